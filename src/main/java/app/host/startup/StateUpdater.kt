package app.host.startup

/**
 * Host state updater that AppContext creates once the model has loaded and keeps for the life of
 * the process. Nothing calls it yet, so it has no members.
 */
class StateUpdater
