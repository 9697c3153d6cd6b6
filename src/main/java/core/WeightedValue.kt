package core

/**
 * A value with the relative weight that a weighted randomiser draws it by.
 */
class WeightedValue<T>(val weight: Float, val value: T)
