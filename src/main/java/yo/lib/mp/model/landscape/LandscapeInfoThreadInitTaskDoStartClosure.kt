/*
 * Resolves the main info for the owner's id, falling back to a fixed default id, and stores it as
 * owner.mainInfo. A sealed copy with views is posted to the task's thread, where, unless the task
 * was cancelled, it becomes the owner's content, marks the delta as a thread copy and completes
 * the task. Finally it subscribes onMainInfoChange so that later changes are relayed.
 */
package yo.lib.mp.model.landscape

import app.bridge.ErrorReporter
import yo.lib.mp.model.YoModel

internal class LandscapeInfoThreadInitTaskDoStartClosure(
  private val task: LandscapeInfo.ThreadInitTask,
  private val owner: LandscapeInfo
) : () -> Unit {
  override fun invoke() {
    if (task.isCancelled) return
    var mainInfo: LandscapeInfo? = LandscapeInfoCollection.get(owner.id!!)
    if (mainInfo == null) {
      mainInfo = LandscapeInfoCollection.get("com.yowindow.village")
      if (mainInfo == null) throw IllegalStateException("Required value was null.")
    }
    owner.mainInfo = mainInfo
    // An info without views is reported with its id and root domain before the exception is
    // thrown.
    if (mainInfo.views.isEmpty()) {
      val e = IllegalStateException("info.views.size is empty")
      val errorReporter = ErrorReporter.Debug
      errorReporter.put("id", mainInfo.id)
      errorReporter.put("rootDomain", YoModel.rootDomain)
      throw e
    }
    val info = owner.mainInfo.copy()
    if (info.views.size == 0) throw IllegalStateException("Check failed.")
    info.seal()
    task.threadController.post {
      if (task.isCancelled) return@post
      owner.setContent(info)
      if (owner.views.size == 0) throw IllegalStateException("Check failed.")
      owner.delta?.isThreadCopy = true
      task.done()
    }
    owner.mainInfo.onChange.add(owner.onMainInfoChange)
  }
}
