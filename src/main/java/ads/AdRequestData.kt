package ads

/**
 * One built ad request, as an ad network's request builder hands it to its loaders.
 */
interface AdRequestData
