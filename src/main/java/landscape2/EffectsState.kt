package landscape2

/**
 * Per-context state of the landscape's effects; a context starts with a fresh one.
 */
class EffectsState
