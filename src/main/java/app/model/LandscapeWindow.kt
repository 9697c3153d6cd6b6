/*
 * Drives the landscape shown in the main window, on top of the shared landscape controller.
 * Construction prepares the landscape context and resumes the egg hunt from its saved options.
 * Each landscape opening runs a licence check and may count down the landscape's trial days,
 * reporting through trialCallback. Between attachLandscape and detachLandscape, a listener writes
 * the egg hunt's JSON back to the options on every change.
 */
package app.model

import sensor.AccelerometerController
import settings.AppSettings
import time.TimeUtils
import app.bridge.BuildFlags
import app.bridge.Callback2
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtils
import landscape2.LandscapeContext
import java.util.LinkedHashMap
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeController
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.GeneralOptions

class LandscapeWindow (win: AppWindow, host: LandscapeHost, landscapeContext: LandscapeContext): LandscapeController(host, landscapeContext) {
    private val window: AppWindow = win
    /**
     * Receives the landscape id and whether this opening started the trial, i.e. the stored trial
     * timestamp was undefined before the check.
     */
    var trialCallback: (id: String, expired: Boolean) -> Unit = {_, _ ->}
    private val eggHuntListener = EggHuntJsonListener(host)

    init {
        context.name = "Window"
        context.clipMode = "clip"
        context.revision = win.state
        context.dense = !BuildFlags.isLite
        // The egg hunt goes on from its saved state, which the hunt writes back as it changes.
        context.eggHunt = EggHuntModel(EggHuntOptions.json)
    }

    /**
     * For example, with 3 days left and the last count 30 hours ago, the counter drops to 2, the
     * timestamp moves to now, and the callback fires unless the trial was rewarded. Going from 1
     * to 0 always notifies, through the zero check further down.
     */
    private fun checkTrial(landscapeId: String) {
        // Throws if the id has no entry in the collection.
        val info = checkNotNull(LandscapeInfoCollection.get(landscapeId))
        var trialDaysCounter = info.trialDaysCounter
        if (trialDaysCounter < 0) {
            ErrorReporter.report(IllegalStateException("trialDaysCounter is negative, fixed"))
            trialDaysCounter = 0
        }
        val trialTimestamp = info.trialTimestamp
        val time = Clock.now()
        var notify = false
        if (TimeUtils.isUndefined(trialTimestamp)) {
            notify = true
        } else {
            // one trial day is used up once more than 24 hours have passed since the last count
            if (time - trialTimestamp > 86400000 && trialDaysCounter > 0) {
                trialDaysCounter--
                info.trialDaysCounter = trialDaysCounter
                info.trialTimestamp = time
                if (trialDaysCounter != 0 && !info.rewardedTrial) {
                    notify = true
                }
            }
        }
        // A timestamp ahead of the clock is reset to now; otherwise the 24-hour difference would
        // stay negative and no day would ever be counted.
        if (TimeUtils.isUndefined(trialTimestamp) || trialTimestamp > time) {
            info.trialTimestamp = time
        }
        info.trialDaysCounter = trialDaysCounter
        // Runs after both fields are settled, even when neither changed.
        info.apply()
        if (trialDaysCounter == 0) {
            notify = true
        }
        Log2.log(info.run { if (hasManifest) manifest.name else "?" } + ", oldTimestamp=${TimeUtils.format(trialTimestamp)}, trialDaysCounter=${info.trialDaysCounter}, notify=$notify")
        if (!notify) {
            return
        }
        trialCallback(landscapeId, TimeUtils.isUndefined(trialTimestamp))
    }

    override fun attachLandscape(landscape: Landscape) {
        super.attachLandscape(landscape)
        host.name = "Window.host"
        val eggHuntContext = context.eggHunt
        eggHuntContext.onChange.add(eggHuntListener)
    }

    override fun detachLandscape() {
        val eggHuntContext = context.eggHunt
        if (eggHuntContext.onChange.hasListener(eggHuntListener)) {
            eggHuntContext.onChange.remove(eggHuntListener)
        }
        super.detachLandscape()
    }

    /**
     * Trial days are counted only for premium landscapes under a free licence. Several cases skip
     * the count: the sky landscape, window state 2, a location set to a random landscape, a native
     * landscape under an unlimited licence, and disabled locking.
     */
    override fun onLandscapeOpened(landscapeId: String) {
        Clock.threadController().checkThread()
        if (landscapeId == "com.yowindow.sky") {
            return
        }
        val locationId = YoModel.locationManager.selectedId
        val landscapeManager = YoModel.landscapeManager
        val isRandomLandscapeLocation = landscapeManager.findLandscapeIdForLocationId(locationId) == "#random"
        if (window.state == 2) return
        val info = checkNotNull(LandscapeInfoCollection.get(landscapeId))
        val licenseManager = YoModel.licenseManager
        val isLicenceFullLike = isRandomLandscapeLocation ||
                (LandscapeInfo.isNative(landscapeId) && licenseManager.isUnlimited)
        if (info.isPremium()) {
            if (licenseManager.isFree) {
                if (!DebugOptions.isLandscapesLockingDisabled && !isLicenceFullLike) {
                    // A premium landscape whose counter is 0 and whose timestamp is undefined is
                    // never checked. That case is only reached through rewardedTrial.
                    if (info.trialDaysCounter != 0 || !TimeUtils.isUndefined(info.trialTimestamp)) {
                        checkTrial(landscapeId)
                    }
                }
            }
        }
    }

    /**
     * Each change event serializes the host's whole egg hunt state, not just the changed part.
     */
    class EggHuntJsonListener(private val host: LandscapeHost): EventListener<Any?>
    {
        override fun onEvent(event: Any?) {
            val r = host.context.eggHunt
            val map = LinkedHashMap<String, JsonElement>()
            r.writeJson(map)
            val json = JsonUtils.stringify(JsonObject(map))
            // The string is built when the event arrives, while storing it is posted to the
            // clock's thread.
            Clock.threadController().post { EggHuntOptions.setJsonString(json)}
        }
    }

    /**
     * Lite builds keep the dense flag as set at construction, which was false there. Other builds
     * replace it with the parallax setting, for example false when parallax is off in the options
     * or disabled by the build flag.
     */
    override fun prepareSettings() {
        val isParallax = GeneralOptions.parallax.isEnabled && !BuildFlags.disableParallax
        if (BuildFlags.isLite) return
        // The flag is written through the host's own thread controller, not the caller's thread.
        host.threadController.post(object : Callback2 {
            override fun run() {
                host.context.dense = isParallax
            }
        });
    }

    override fun getLandscapeView(): AccelerometerController {
        return window.accelerometerController
    }

    /**
     * A landscape is premium when it is handed out on trial: it has trial days, a started trial or
     * a rewarded trial. The landscape info carries no other premium mark.
     */
    private fun LandscapeInfo.isPremium(): Boolean =
        trialDaysCounter > 0 || !TimeUtils.isUndefined(trialTimestamp) || rewardedTrial
}
