package model

/**
 * The kinds of rows in a weather station list; an adapter keys its view types on the ordinal.
 */
enum class ItemType {
    TYPE_LOADING,
    TYPE_ERROR,
    TYPE_HEADER,
    TYPE_PROVIDER,
    TYPE_STATION,
    TYPE_ADD_CUSTOM_WEATHER_STATION,
}
