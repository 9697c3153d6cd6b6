package billing

/**
 * How long a subscription variant runs: a month, a year, or for good (the lifetime licence).
 */
enum class Period {
    MONTH,
    YEAR,
    LIFETIME
}
