package prefs

/**
 * Settings controller that AppContext creates after the model has started and hands out through
 * getSettings(). Nothing calls it yet, so it has no members.
 */
class SettingsController
