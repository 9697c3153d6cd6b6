/*
 * Shows a snowman, loaded from "landscape/share/snowman", that gains parts day by day in December
 * and blinks while awake. Content loads only while the part is attached in winter. createContent
 * registers the moment, ticker and sleep listeners, and onContentDetached removes them. Each
 * ticker tick runs resetListener, which plays both eye clips to frame 11 and re-arms the ticker
 * with a random delay. A SleepMonitor switches to "sleep" at 20 and to "wake" at 9; while asleep,
 * updateEyes holds the eyes at frame 11 and the ticker stays stopped.
 */
package yo.lib.mp.gl.landscape.parts

import app.bridge.BuildFlags
import landscape2.ChangeFlags
import random.MathUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.SpriteTree
import timer.DelayTimer
import timing.SleepEvent as SleepEntry
import app.bridge.FloatRange
import rs.lib.mp.event.Event as MomentEvent
import time.SleepMonitor
import time.ThreadLoopFactory
import time.TimeUtils
import java.util.Calendar
import yo.lib.mp.gl.landscape.core.PreloadedLandscapePart

class SnowmanPart(name: String?, nameOverride: String? = null) : PreloadedLandscapePart("landscape/share/snowman", name, nameOverride) {
  private lateinit var sleepMonitor: SleepMonitor
  private var leftEyeBlink: MovieClipPlayer? = null
  private var rightEyeBlink: MovieClipPlayer? = null
  private val ticker = DelayTimer(1000, 1)
  private val resetListener = object : EventListener<Event?> {
    override fun onEvent(event: Event?) {
      // Without eye players no blink plays, but the ticker is still re-armed.
      val leftPlayer = leftEyeBlink
      if (leftPlayer != null) {
        leftPlayer.gotoStartFrame()
        // Each tick runs both eyes forward from the start frame to end frame 11, then schedules
        // the next blink.
        leftPlayer.setEndFrame(11)
        leftPlayer.setRunning(true)
        leftPlayer.reversed = false
        val rightPlayer = rightEyeBlink ?: error("Required value was null.")
        rightPlayer.gotoStartFrame()
        rightPlayer.setEndFrame(11)
        rightPlayer.setRunning(true)
        rightPlayer.reversed = false
      }
      restartTicker()
    }
  }
  private val sleepListener = object : EventListener<SleepEntry?> {
    override fun onEvent(event: SleepEntry?) {
      updateEyes()
    }
  }
  private val timeListener = object : EventListener<MomentEvent> {
    override fun onEvent(event: MomentEvent) {
      refreshContent()
    }
  }

  init {
    // distance 20 is the distance used for the snow color transform in updateLight.
    distance = 20f
  }

  private fun restartTicker() {
    // Every blink picks a fresh delay between 1500 and 4000 ms through MathUtil.randomPowerInRange
    // with exponent 2.
    val delay = MathUtil.randomPowerInRange(FloatRange(1500f, 4000f), 2f).toLong()
    ticker.setDelay(delay)
    ticker.reset()
    ticker.start()
  }

  private fun updateTicker() {
    val content = this.content
    if (content == null) {
      return
    }
    // sleepMonitor is lateinit, but content only exists after createContent has assigned it, so
    // the content check above keeps this read safe.
    val sleepMonitor = this.sleepMonitor
    val sleep = sleepMonitor.state == "sleep"
    // The ticker runs only while playing, with content present and not asleep; every other case
    // stops it.
    if (isPlay()) {
      if (this.content != null) {
        if (!sleep) {
          ticker.start()
          return
        }
      }
    }
    ticker.stop()
  }

  private fun update() {
    val content = this.content
    if (content == null) {
      return
    }
    updateDayVisibility()
    updateLight()
    updateTicker()
  }

  private fun updateDayVisibility() {
    val content = this.content ?: error("Required value was null.")
    val time = context.moment.getLocalTime()
    val month = TimeUtils.getMonth(time)
    var daysLeft = 7
    // Only in December is a countdown computed; in any other month daysLeft stays 7, which shows
    // the full snowman.
    val yearHavingPresents = month + 1 == 12
    if (!yearHavingPresents) {
      daysLeft = 7
    } else {
      val timeZone = context.moment.timeZone
      // Local times are read in UTC, so the calendar is seeded with the local time (its year).
      var cal = ThreadLoopFactory.create()
      cal.time = time
      cal.set(Calendar.MONTH, Calendar.DECEMBER)
      cal.set(Calendar.DAY_OF_MONTH, 24)
      if (forceSnow || BuildFlags.isDebug) {
        cal = ThreadLoopFactory.create()
        cal.time = time
        cal.set(Calendar.MONTH, Calendar.DECEMBER)
        cal.set(Calendar.DAY_OF_MONTH, 24)
      }
      // counted against six days before December 24
      daysLeft = (TimeUtils.getDaysBetween(time, cal.time - 6 * 24 * 3600 * 1000L) + 1).toInt()
    }
    // Clamping maps out-of-range counts to the ends, so 10 gives 7 and -3 gives 1; forceSnow
    // always gives 7.
    val day = Math.min(7, Math.max(1, if (forceSnow) 7 else daysLeft))
    // Parts appear cumulatively: day 1 shows only the body, 2 adds button2, 3 adds the head and
    // button1, 4 adds button3, 5 adds the eyes, smile and hands, 6 adds the nose and 7 adds the
    // hat.
    val head = content.getChildByName("head") as DisplayObjectContainer
    content.getChildByName("button2").visible = day >= 2
    head.visible = day >= 3
    content.getChildByName("button1").visible = day >= 3
    content.getChildByName("button3").visible = day >= 4
    head.getChildByName("leftEye").visible = day >= 5
    head.getChildByName("rightEye").visible = day >= 5
    head.getChildByName("smile").visible = day >= 5
    content.getChildByName("leftHand").visible = day >= 5
    content.getChildByName("rightHand").visible = day >= 5
    head.getChildByName("nose").visible = day >= 6
    content.getChildByName("hat").visible = day >= 7
    // Eye state is re-synced after visibility changes so the blink matches the current sleep
    // state.
    updateEyes()
  }

  private fun updateEyes() {
    val state =  sleepMonitor.state
    val sleep = state == "sleep"
    val leftEye = leftEyeBlink
    val rightEye = rightEyeBlink
    // Without both eye players nothing can blink, so the ticker is stopped.
    if (leftEye == null || rightEye == null) {
      ticker.stop()
      return
    }
    if (!sleep) {
      leftEye.gotoStartFrame()
      rightEye.gotoStartFrame()
      // The start is guarded so a running countdown is not restarted on every refresh.
      if (!ticker.running) {
        ticker.start()
      }
    } else {
      // Asleep, both eyes stop at frame 11 and blinking stops.
      leftEye.getMovieClip().gotoFrame(11)
      leftEye.setRunning(false)
      rightEye.getMovieClip().gotoFrame(11)
      rightEye.setRunning(false)
      ticker.stop()
    }
  }

  private fun updateLight() {
    val content = this.content
    if (content == null) {
      return
    }
    setDistanceColorTransform(content, distance, "snow")
  }

  override fun doDispose() {
    // The check is needed because dispose can happen before createContent ever assigned the
    // monitor.
    if (this::sleepMonitor.isInitialized) sleepMonitor.dispose()
    if (leftEyeBlink != null) {
      leftEyeBlink!!.dispose()
    }
    leftEyeBlink = null
    if (rightEyeBlink != null) {
      rightEyeBlink!!.dispose()
    }
    rightEyeBlink = null
    super.doDispose()
  }

  override fun doLandscapeContextChange(delta: ChangeFlags) {
    // A day change can load or unload the content, depending on winter, so the content is
    // refreshed before the light is reapplied.
    if (delta.allChanged || delta.dayChanged) {
      refreshContent()
      updateLight()
      return
    }
    if (content == null) {
      return
    }
    if (delta.lightChanged) {
      updateLight()
    }
  }

  override fun onContentAttached() {
    update()
  }

  override fun onContentDetached() {
    ticker.onTick.remove(resetListener)
    ticker.stop()
    // This relies on createContent having run, since sleepMonitor is lateinit.
    sleepMonitor.dispatcher.remove(sleepListener)
    context.moment.onChange.remove(timeListener)
  }

  override fun doPlay(play: Boolean) {
    updateTicker()
  }

  override fun isReadyToAttach(): Boolean {
    // Content loads only while attached and in winter.
    return isAttached && context.getDay().seasonId == "winter"
  }

  override fun createContent(spriteTree: SpriteTree): DisplayObjectContainer {
    val content = spriteTree.getDisplayObject("Snowman") as DisplayObjectContainer
    val sleepMonitor = SleepMonitor(context.moment)
    val entries =  ArrayList<SleepEntry>()
    entries.add(SleepEntry(20f, "sleep"))
    entries.add(SleepEntry(9f, "wake"))
    sleepMonitor.setEvents(entries)
    this.sleepMonitor = sleepMonitor
    // Every moment change refreshes the content, which re-checks the season and redraws the
    // day-based parts.
    context.moment.onChange.add(timeListener)
    content.scaleX = this.scale
    content.scaleY = this.scale
    ticker.onTick.add(resetListener)
    sleepMonitor.dispatcher.add(sleepListener)
    val head = content.getChildByName("head") as DisplayObjectContainer
    val leftEye = head.getChildByName("leftEye") as MovieClip
    val rightEye = head.getChildByName("rightEye") as MovieClip
    // Frame rate scales inversely with frame time: msPerFrame of 1000/60 gives 30 fps, and 1000/30
    // gives 15.
    val fps = (30 / (BuildFlags.msPerFrame / (1000f / 60f))).toInt()
    val leftEyeBlink = MovieClipPlayer(leftEye)
    leftEyeBlink.setFrameRate(fps)
    this.leftEyeBlink = leftEyeBlink
    val rightEyeBlink = MovieClipPlayer(rightEye)
    rightEyeBlink.setFrameRate(fps)
    this.rightEyeBlink = rightEyeBlink
    return content
  }

  companion object {
    /**
     * Shared by all snowmen; when set, every instance shows all its parts regardless of date.
     */
    private var forceSnow = false

    fun setForceSnow(value: Boolean) {
      forceSnow = value
    }
  }
}
