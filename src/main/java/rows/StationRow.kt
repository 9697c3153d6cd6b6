package rows

/** One row of a station list: the row's [id], the station or choice it stands for, and its title. */
class StationRow(@JvmField val id: String, @JvmField val value: String) {
    var title: String? = null
}
