/*
 * Man is a street creature that places itself from a StreetLocation, can grow to double size after
 * repeated taps, and shows an umbrella depending on weather. Placement runs from
 * selectStreetLocation through addToRoad, or through direct coordinates, or is handed to a
 * GateLocation. Taps go through doTap and bigAction into isBigRequest, which validateBig combines
 * with isBigThreat to derive isBig, and tick then animates bigPhase into scale. Weather changes,
 * being added, isOutside changes and parachute switches all lead to updateUmbrella, which informs
 * manBody only when the umbrella state actually changes.
 */
package yo.lib.gl.town.man

import app.bridge.BuildFlags
import log.Log2
import landscape2.ChangeFlags
import random.MathUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.creature.CreatureDragScript
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation
import yo.lib.mp.model.weather.MomentWeather

open class Man(creatureContext: StreetCreatureContext) : StreetCreature(creatureContext) {
    /**
     * How much age the Man has
     */
    @JvmField
    var age = Float.NaN
    @JvmField
    var canHoldUmbrella = true

    @JvmField
    var canBeBig = true

    @JvmField
    var type = 1
    @JvmField
    var randomHeight = true
    /**
     * Taps counted within the current reset window; a value of 3 or more allows toggling the big
     * request.
     */
    private var tapCounter = 0
    /**
     * Countdown in dt units restarted to 10000 on every tap; -1 means no countdown, and when it
     * drops below zero tick clears tapCounter.
     */
    private var tapCounterResetMs = -1f

    /**
     * 0-1
     */
    private var bigPhase = 0f

    /**
     * Derived only in validateBig: true while a tap request stands and no threat is set.
     */
    var isBig = false
        private set

    /**
     * big man requested by tapping
     */
    private var isBigRequest = false

    /**
     * while set, the man can not become big
     */
    private var isBigThreat = false
    @JvmField
    var role = 0

    @JvmField
    var canSitFront = false

    @JvmField
    var requireSit = false
    @JvmField
    var streetLocation: StreetLocation? = null
    var heartsController: ManHeartsController? = null
    var previousMan: Man? = null
    /**
     * Phase change per unit of dt, so a full transition from 0 to 1 takes 1000 units, while scale
     * goes from identityScale to twice that.
     */
    private val bigPhaseSpeed = 0.001f
    var isUmbrellaSelected = false
        private set
    private var isOutsideField = true

    /**
     * Whether the man is at a point where he may step into the traffic (a door or a crossing
     * near the road), so that the vehicles around take care.
     */
    var bigThreat: Boolean
        get() = isBigThreat
        /**
         * Delegates to setBigThreat so that a change also re-derives isBig; the JvmName keeps the
         * property setter apart from that method for Java callers.
         */
        @JvmName("setBigThreatProperty") set(value) = setBigThreat(value)

    private fun addToRoad(location: StreetLocation) {
        if (isDisposed()) return
        if (!location.z.isNaN()) {
            setWorldZ(location.z)
        }
        //safely set new x
        var x = location.x
        // The Avenue fallback reads worldZ, so it depends on location.z having been applied just
        // above.
        if (x.isNaN()) {
            val road = location.road
            if (road is Avenue) {
                x = road.getXForZ(worldZ, location.direction)
            }
        }
        if (!x.isNaN()) {
            screenX = x
        }
        val direction = location.direction
        if (direction != 0) setDirection(direction)
        location.road?.add(this)
        val road = location.road
        // The Street anchors override the x computed above after the man is added: anchor 1 puts
        // his centre half a width left of x1, and anchor 2 puts it half a width right of x2.
        if (road is Street) {
            _body.selectArmature("Profile")
            if (location.anchor == 1) {
                screenX = road.x1 - width / 2
            } else if (location.anchor == 2) {
                screenX = road.x2 + width / 2
            }
        } else if (road is Avenue) {
            _body.selectArmature(if (location.direction == 4) "Front" else "Back")
        }
    }

    val manBody: ManBody
        get() = _body as ManBody


    override fun getWeather(): MomentWeather {
        // Falls back to testWeather; checkNotNull throws IllegalStateException if both are null.
        return super.getWeather() ?: checkNotNull(testWeather)
    }

    override fun doArmatureChange() {
        updateLight()
    }

    override fun onLandscapeContextChange(e: DeltaEvent) {
        if (isDisposed()) return
        val flags = e.value as ChangeFlags
        if (flags.allChanged || flags.weatherChanged) {
            reflectWeather()
        }
        super.onLandscapeContextChange(e)
    }

    private fun bigAction() {
        // The bell plays only when the request is about to switch on, because isBigRequest still
        // holds the old value here.
        if (!isBigRequest) makeBigSound("bike_bell-02")
        isBigRequest = !isBigRequest
        validateBig()
    }

    private fun makeBigSound(name: String) {
        val soundPool = checkNotNull(landscapeView.context.soundPool)
        // Pan maps screenX linearly onto -1..1, so 0 gives -1, the screen centre gives 0 and the
        // full width gives 1.
        val pan = 2 * (screenX / landscapeView.getScreenWidth()) - 1
        var volume = 0.2f
        if (!streetLife.identityVolumeZ.isNaN()) {
            val sqvz = streetLife.identityVolumeZ * streetLife.identityVolumeZ
            val sqz = worldZ * worldZ
            // Volume falls with the square of depth, e.g. identityVolumeZ 100 and worldZ 200 give
            // 0.2 * 0.25 = 0.05.
            volume *= sqvz / sqz
        }
        soundPool.playSound("yolib/$name", volume, pan)
    }

    // Hook for subclasses
    protected open fun doToast() {
    }

    override fun doTap(e: PixiEvent) {
        // Every tap is consumed and restarts the 10000 window, even when it only plays a sound.
        e.consumed = true
        tapCounter++
        tapCounterResetMs = 10000f
        if (!canBeBig) {
            makeTapSound()
            return
        }
        // With no request active, the first two taps only sound, and the third tap (with no
        // threat) resets the counter and turns the request on. While the request is active, any
        // tap turns it off; when a threat is set and no request exists, taps only sound.
        if (tapCounter >= 3 && !isBigThreat) tapCounter = 0 else if (!isBigRequest) {
            makeTapSound()
            return
        }
        bigAction()
        if (!isBigRequest) makeTapSound()
    }

    fun findInPreviousMen(child: Man, depth: Int): Boolean {
        // The depth limit stops the walk after about 21 links, so a long chain or a cycle yields
        // false instead of recursing forever.
        if (depth > 20) {
            Log2.i("findInPreviousMen(), stack overflow")
            return false
        }
        val previousMan = previousMan
        return if (previousMan == null) false else if (previousMan === child) true else previousMan.findInPreviousMen(child, depth + 1)
    }

    fun requestToast() {
        doToast()
    }

    open fun randomise() {
        // For example, a value of 21 from interpolate gives 21 / 1000 / 0.35 = 0.06, times
        // vectorScale, used both as preferred and current speed.
        animationXSpeed = 13f / vectorScale
        animationZSpeed = 30f / vectorScale
        val manSpeed = MathUtil.interpolate(20f, 27f)
        val speed = manSpeed / 1000.0f / SYMBOL_SCALE * vectorScale
        preferredSpeed = speed
        this.speed = speed
        manBody.randomise()
    }

    fun selectStreetLocation(streetLocation: StreetLocation?) {
        val oldLocation = this.streetLocation
        // Reference comparison: passing the current location again does nothing.
        if (oldLocation === streetLocation) return
        if (oldLocation != null) {
            // A disposed man returns before anything changes, so his old location stays stored.
            if (isDisposed()) return
            this.streetLocation?.road?.remove(this)
        }
        if (streetLocation != null) {
            // A GateLocation handles the man itself, and he is neither placed here nor added to
            // streetLife.
            if (streetLocation is GateLocation) {
                streetLocation.selected(this)
            } else {
                if (streetLocation.road != null) {
                    addToRoad(streetLocation)
                } else {
                    if (!streetLocation.z.isNaN()) {
                        setWorldZ(streetLocation.z)
                    }
                    if (!streetLocation.x.isNaN()) {
                        screenX = streetLocation.x
                    }
                    if (!streetLocation.y.isNaN()) {
                        screenY = streetLocation.y
                    }
                    if (streetLocation.direction != 0) setDirection(streetLocation.direction)
                }
                // The check keeps the man from being added to streetLife twice when he moves
                // between locations.
                if (!streetLife.isChild(this)) {
                    streetLife.addActor(this)
                }
            }
        }
        // Stored last for every case, including null and gate locations.
        this.streetLocation = streetLocation
    }

    fun setBigThreat(isBigThreat: Boolean) {
        // Returning on an unchanged value means validateBig runs only on real changes.
        if (this.isBigThreat == isBigThreat) return
        this.isBigThreat = isBigThreat
        validateBig()
    }

    private fun validateBig() {
        isBig = isBigRequest && !isBigThreat
    }

    private fun reflectWeather() {
        updateUmbrella()
    }

    private fun selectUmbrella(b: Boolean) {
        if (isUmbrellaSelected == b) return
        isUmbrellaSelected = b
        manBody.reflectUmbrellaState()
    }

    var isOutside: Boolean
        get() = isOutsideField
        set(isOutside) {
            if (isOutsideField == isOutside) return
            isOutsideField = isOutside
            updateUmbrella()
        }


    override fun doDispose() {
        // Unlike doRemoved, disposal also clears streetLocation, so the man keeps no reference to
        // the road afterwards.
        if (heartsController != null) heartsController!!.dispose()
        val streetLocation = streetLocation
        if (streetLocation != null) {
            val road = streetLocation.road
            road?.remove(this)
            this.streetLocation = null
        }
        super.doDispose()
    }

    private fun updateUmbrella() {
        val precipitation = getWeather().sky.precipitation
        // Rain, hail or a subclass demand shows the umbrella only outdoors, while an open
        // parachute forces it regardless of isOutside.
        selectUmbrella(
            ((precipitation.isRain || precipitation.isHail || doNeedUmbrellaHand()) && isOutside)
                    || isParachuteOpen
        )
    }

    protected open fun doNeedUmbrellaHand(): Boolean {
        return false
    }

    override fun doParachuteSwitch(on: Boolean) {
        updateUmbrella()
    }

    override fun doRemoved() {
        // The location is kept so the man can be re-added later with the same data.
        val streetLocation = streetLocation
        if (streetLocation != null) {
            val road = streetLocation.road
            road?.remove(this)
        }
        super.doRemoved()
    }

    override fun doAdded() {
        super.doAdded()
        reflectWeather()
    }

    override fun doParachutePivotPoint(): MutablePoint {
        return MutablePoint(-4 * vectorScale, -174 * vectorScale)
    }

    override fun tick(dt: Long) {
        if (isDisposed()) return
        // Debug builds throw with context about the man and his parent; other builds skip the
        // tick.
        if (landscapeView.isDisposed) {
            if (BuildFlags.Debug) {
                var message = "Man.tick(), Landscape is disposed, myLandscape=" + landscapeView.landscape
                message += ", man.name=$name"
                message += ", parent=$parent"
                val parent = parent
                if (parent != null) {
                    message += ", parent.name=" + parent.name
                }
                throw RuntimeException(message)
            }
            return
        }
        var phase = bigPhase //used twice
        _body.advanceTime(dt)
        if (isBig) {
            // The phase eases toward 1 while big and toward 0 otherwise, e.g. a dt of 16 moves it
            // by 0.016, and scale = identityScale * (1 + phase) is recomputed only while the phase
            // moves.
            if (phase != 1f) {
                phase += bigPhaseSpeed * dt
                if (phase > 1) phase = 1f
                bigPhase = phase
                scale = identityScale * (1 + 1f * phase)
            }
        } else {
            if (phase != 0f) {
                phase -= bigPhaseSpeed * dt
                if (phase < 0) phase = 0f
                bigPhase = phase
                scale = identityScale * (1 + 1f * phase)
            }
        }
        // The tap window expires only through tick, so taps spread over more than 10000 units
        // start counting again from zero.
        if (tapCounterResetMs != -1f) {
            tapCounterResetMs -= dt.toFloat()
            if (tapCounterResetMs < 0) {
                tapCounterResetMs = -1f
                tapCounter = 0
            }
        }
        if (heartsController != null) {
            heartsController!!.tick(dt)
        }
        // The base tick runs after the body, growth, tap window and hearts have been advanced.
        super.tick(dt)
    }

    companion object {
        const val SYMBOL_SCALE = 0.35f

        @JvmField
        protected var ourManNameCounter = 0
    }

    init {
        name = "man-" + ourManNameCounter
        ourManNameCounter++
        toDisposeOnExit = true
        // The drag script is built lazily through this factory, bound to this man.
        createDragScript = {
            CreatureDragScript(this)
        }
    }
}
