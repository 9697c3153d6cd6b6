package yo.lib.mp.model.database

/** A row of the property table: a JSON document kept under a key. */
data class PropertyEntity(val key: String, val value: String)

/** A row of the location table: a location's info JSON by location id. */
data class LocationEntity(val id: String, val json: String)
