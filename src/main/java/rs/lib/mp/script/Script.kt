/*
 * Base lifecycle for scripts. start() marks the script started and running, dispatches
 * onStartSignal, subscribes to the optional Ticker and calls doStart. Each tick goes first to any
 * sub-script and then to doTick, but only while playing or simulating play. finish() unsubscribes
 * from the ticker, clears isRunning, calls doFinish, then notifies onFinishCallback and
 * onFinishSignal. cancel() sets isCancelled, cancels a running sub-script, calls doCancel and
 * finishes if the script is still running. Subclasses override the do* hooks and call finish()
 * themselves; a parent runs one sub-script at a time.
 */
package rs.lib.mp.script

import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import timing.Ticker

abstract class Script {

    fun interface FinishCallback {
        fun onEvent(s: Script)
    }

    class ScriptEvent(@JvmField var script: Script, s: String) : Event(s)

    /**
     * Listens once to a sub-script's finish and clears the parent's reference only if it still
     * points at this sub-script, so a newer sub-script set meanwhile is kept.
     */
    private class SubScriptFinishListener(
        private val subScript: Script,
        private val parent: Script,
        private val callback: FinishCallback?
    ) : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            handleFinished(e as ScriptEvent)
        }

        private fun handleFinished(event: ScriptEvent) {
            if (subScript == parent.subScript) {
                parent.subScript = null
            }
            val callback = this.callback
            if (callback != null) {
                val script = this.subScript
                // A cancelled sub-script never reaches the callback, though the parent's reference
                // is still cleared above.
                if (!script.isCancelled) {
                    callback.onEvent(script)
                }
            }
        }
    }


    class FunctionFinishCallback(private val function: (script: Script) -> Unit) : FinishCallback {
        override fun onEvent(s: Script) {
            function(s)
        }
    }

    @JvmField
    var isCancelled = false

    private var isStarted: Boolean = false

    private var startStack: Exception? = null

    private var finishStack: Exception? = null

    private var ticker: Ticker? = null

    @JvmField
    protected var subScript: Script? = null

    private var isPlaySimulation = false

    @JvmField
    var isRunning = false

    @JvmField
    var onFinishCallback: FinishCallback? = null

    private var onFinishCallbackFun: ((script: Script) -> Unit)? = null

    open fun getTicker(): Ticker? {
        return ticker
    }

    @JvmField
    var onStartSignal = Signal()
    @JvmField
    var onFinishSignal = Signal()

    protected fun setStarted(value: Boolean) {
        isStarted = value
    }

    fun isStarted(): Boolean {
        return isStarted
    }

    /**
     * Becomes true at start and stays true through and after a normal finish; it is false for a
     * script never started or one that was cancelled.
     */
    fun isComplete(): Boolean {
        return isStarted && !isCancelled
    }

    /**
     * Stops this script before it finishes. Calls onFinishCallback and dispatches onFinishSignal.
     */
    fun cancel() {
        if (isCancelled) {
            Log2.i("Script.cancel(), already cancelled, this=" + this)
            return
        }
        // Cancelling before any start still notifies both the callback and the signal, so waiters
        // are released without the script ever running.
        if (!isStarted) {
            isCancelled = true
            this.onFinishCallback?.onEvent(this)
            this.onFinishSignal.dispatch(tempFinishEvent)
            return
        }
        // A script that started and already finished is left alone, and isCancelled stays false so
        // isComplete stays true.
        if (!isRunning) return

        isCancelled = true
        val subScript = this.subScript
        // The sub-script is cancelled before this script's own doCancel, so the hook sees the
        // child already stopped.
        if (subScript != null && subScript.isRunning) {
            subScript.cancel()
        }

        doCancel()
        //some doCancel implementations can call finish and thus cancel itself.

        if (!isRunning) return

        finish()
    }

    /**
     * to be override in subclass
     */
    protected open fun doCancel() {
        // do nothing
    }

    /**
     * Use this call if you need to finish the script immediately
     */
    protected open fun finish() {
        // The ticker listener is removed before the running check, so even an unexpected call
        // stops further ticks; finishStack records every call.
        getTicker()?.signal?.remove(onTickerTick)
        finishStack = Exception()
        if (!isRunning) {
            Log2.i("Script.finish(), unexpected call, the script is not running")
            return
        }
        isRunning = false

        doFinish()

        // Listeners run after doFinish, so subclass cleanup is done and isRunning is already false
        // when they react.
        onFinishCallback?.onEvent(this)
        onFinishSignal.dispatch(tempFinishEvent)
    }

    /**
     * to be override in subclass
     */
    protected open fun doFinish() {
        // do nothing
    }

    private var _isPlay = true

    /**
     * Property form that routes through the open isPlay()/setPlay() functions, so subclass
     * overrides apply to it too.
     */
    var isPlay: Boolean
        @JvmName("isPlayProperty") get() = isPlay()
        @JvmName("setPlayProperty") set(value) { setPlay(value) }

    open fun isPlay(): Boolean {
        return _isPlay
    }

    /**
     * An unchanged value does nothing; otherwise the new state goes to the sub-script before the
     * subclass hook runs.
     */
    open fun setPlay(play: Boolean) {
        if (_isPlay == play) return
        _isPlay = play
        subScript?.setPlay(play)
        doPlay(play)
    }

    /**
     * to be override in subclass
     */
    protected open fun doPlay(play: Boolean) {
        // do nothing
    }

    fun isPlaySimulation(): Boolean {
        return isPlaySimulation
    }

    fun setPlaySimulation(value: Boolean) {
        isPlaySimulation = value
    }

    /**
     * Ignored while running because start() subscribed to the current ticker and finish() removes
     * the listener from whatever getTicker() returns then.
     */
    open fun setTicker(value: Ticker?) {
        if (isRunning) {
            Log2.i("Script is already running, skipped, script=" + this)
            return
        }
        ticker = value
    }

    private var uin: Float = 0F

    fun getUin(): Float {
        return uin
    }

    fun setUin(value: Float) {
        uin = value
    }

    open fun start() {
        startStack = Exception()
        // Restarting a running script cancels it first, which notifies finish listeners, and then
        // the flags below are reset so it runs again.
        if (isRunning) {
            Log2.i("Script is already running, cancelled.")
            cancel()
        }

        isCancelled = false
        isStarted = true
        isRunning = true

        // onStartSignal dispatches the same shared event object that finish uses.
        onStartSignal.dispatch(tempFinishEvent)

        // Listened to before doStart, so a script that finishes in doStart stops listening.
        getTicker()?.signal?.add(onTickerTick)
        doStart()

    }

    /**
     * to be override in subclass
     */
    protected open fun doStart() {
        // do nothing
    }

    private val tempFinishEvent = ScriptEvent(this, "finish")

    /**
     * A paused script skips ticks unless play simulation is on; the sub-script applies its own
     * play check inside its tick.
     */
    fun tick(delta: Long) {
        if (!isPlay() && !isPlaySimulation) return
        subScript?.tick(delta)

        doTick(delta)
    }

    /**
     * to be override in subclass
     */
    protected open fun doTick(delta: Long) {
        // do nothing
    }

    fun runSubScript(subScript: Script?) {
        runSubScript(subScript, null)
    }

    /**
     * Cancels any current sub-script before replacing it; a null argument only logs.
     */
    protected fun runSubScript(subScript: Script?, callback: FinishCallback? = null) {
        if (subScript == null) {
            Log2.i("Script.runSubScript(), script missing")
            return
        }
        this.subScript?.cancel()
        this.subScript = subScript
        subScript.onFinishSignal.addOnce(SubScriptFinishListener(subScript, this, callback))
        subScript.start()
        // The sub-script may finish inside start(); its listener has then cleared the reference,
        // and the play state is not copied to it.
        if (this.subScript == null) return
        subScript.setPlay(isPlay())
    }

    private val onTickerTick = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // Passes the ticker's time value as the tick delta and throws if getTicker() has
            // become null.
            tick(checkNotNull(getTicker()).time)
        }
    }

    private var constructionStack: Exception?

    init {
        // Each instance takes the next value of a shared float counter as its uin: 0 for the
        // first, 1 for the next.
        uin = ourCounter++
        constructionStack = Exception()
    }

    fun getConstructionStack(): Exception? {
        return constructionStack
    }

    fun getStartStack(): Exception? {
        return startStack
    }

    fun getFinishStack(): Exception? {
        return finishStack
    }

    fun getOnFinishCallbackFun(): ((Script) -> Unit)? {
        return onFinishCallbackFun
    }

    /**
     * The same lambda is ignored; otherwise it is wrapped in a FunctionFinishCallback that
     * replaces onFinishCallback, and null clears both.
     */
    fun setOnFinishCallbackFun(value: ((script: Script) -> Unit)?) {
        if (onFinishCallbackFun == value) return
        onFinishCallbackFun = value
        onFinishCallback = value?.let { FunctionFinishCallback(it) }
    }

    fun setFinishStack(value: Exception?) {
        finishStack = value
    }

    fun setStartStack(value: Exception?) {
        startStack = value
    }

    fun setConstructionStack(value: Exception?) {
        constructionStack = value
    }

    companion object {
        private var ourCounter = 0f
    }
}
