/*
 * A room belongs to one house and joins it while it is being built. It passes attach, detach,
 * dispose, play and light changes on to its RoomChild list, and it keeps a RoomLight that decides
 * whether the room is lit.
 */
package yo.lib.gl.town.house

class Room (val house: House, type: Int) {
    var isDisposed = false
        private set
    private var isPlay = false
    @JvmField
    var name: String? = null
    private val children = ArrayList<RoomChild>()
    /**
     * NaN by default; when these are copied into a shop's RoomLight, a NaN bound makes that light
     * treat the room as asleep.
     */
    @JvmField
    var wakeTime = Float.NaN
    @JvmField
    var sleepTime = Float.NaN
    var type = TYPE_DEFAULT
    @JvmField
    var light = RoomLight(this)

    init {
        this.type = type
        // Registering here pushes the house's play state into this room at once through setPlay.
        house.addRoom(this)
    }

    fun addChild(child: RoomChild) {
        // A new child is told the current play state before it is stored, so children added later
        // stay in step.
        child.roomPlayChange(isPlay)
        children.add(child)
    }

    fun attach() {
        children.forEach { it.attach() }
    }

    fun detach() {
        children.forEach { it.detach() }
    }

    fun dispose() {
        isDisposed = true
        children.forEach { it.dispose() }
    }

    fun setPlay(isPlay: Boolean) {
        if (this.isPlay == isPlay) return
        this.isPlay = isPlay
        children.forEach { it.roomPlayChange(isPlay) }
    }

    override fun toString(): String {
        return name ?: "[Room]"
    }

    fun updateLight(ct:FloatArray, airCt:FloatArray) {
        light.update()
        children.forEach { it.updateLight(ct, airCt) }
    }

    companion object {
        const val TYPE_DEFAULT = 0
        const val TYPE_LIVING = 1
        const val TYPE_SHOP = 2
    }
}
