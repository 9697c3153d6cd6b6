/*
 * A road segment spanning x1 to x2 at depths z1 to z2 that tracks its actors and intersections.
 * add and remove update the actor list and fire onActorAdded or onActorRemoved. Both reuse a
 * single event object whose actor is set only for the duration of the dispatch.
 */
package yo.lib.gl.town.street

import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.actor.ActorEvent

open class Road @JvmOverloads constructor(x1: Float, x2: Float, z1: Float, z2: Float = Float.NaN) {
    @JvmField
    var id: String? = null

    @JvmField
    var x1: Float = 0f

    @JvmField
    var x2: Float = 0f

    @JvmField
    var z1: Float = 0f

    @JvmField
    var z2: Float = 0f

    private var streetLife: StreetLife? = null

    @JvmField
    var onActorAdded = Signal()

    @JvmField
    var onActorRemoved = Signal()

    /**
     * Temporary event object to dispatch.
     */
    private val currentActorEvent = ActorEvent("child", null)

    /**
     * Reference to intersections of this street.
     */
    @JvmField
    var intersections: ArrayList<Intersection>

    /**
     * The list of actors on the street
     */
    val actors: ArrayList<Actor2d>

    init {
        this.x1 = x1
        this.x2 = x2

        this.z1 = z1
        // Passing NaN, the default, for z2 makes the road flat at depth z1.
        this.z2 = if (!z2.isNaN()) z2 else z1

        intersections = ArrayList<Intersection>()

        actors = ArrayList<Actor2d>()
    }

    /**
     * Duplicates are not checked, so adding an actor twice lists it twice and fires the signal
     * both times.
     */
    fun add(actor: Actor2d) {
        actors.add(actor)
        currentActorEvent.actor = actor
        onActorAdded.dispatch(currentActorEvent)
        // Listeners must read event.actor during dispatch, because it is cleared right after and
        // the object is shared.
        currentActorEvent.actor = null
    }

    /**
     * Set separately from the constructor, and null is accepted.
     */
    fun init(streetLife: StreetLife?) {
        this.streetLife = streetLife
    }

    fun remove(actor: Actor2d) {
        // Removing an actor that is not on the road does nothing and fires no signal. Only the
        // first occurrence is removed.
        var index = actors.indexOf(actor)
        if (index == -1) return
        actors.removeAt(index)
        currentActorEvent.actor = actor
        onActorRemoved.dispatch(currentActorEvent)
        currentActorEvent.actor = null
    }

    override fun toString(): String {
        return "id=" + id + ", x1=" + x1 + ", x2=" + x2 + ", z1=" + this.z1 + ", z2=" + this.z2
    }

}
