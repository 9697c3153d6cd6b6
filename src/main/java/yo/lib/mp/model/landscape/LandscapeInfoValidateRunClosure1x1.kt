/*
 * Sets sentInfo as the content of owner.mainInfo, then marks the main info's delta as a thread
 * copy.
 */
package yo.lib.mp.model.landscape

internal class LandscapeInfoValidateRunClosure1x1(
  private val owner: LandscapeInfo,
  private val sentInfo: LandscapeInfo
) : () -> Unit {
  override fun invoke() {
    owner.mainInfo.setContent(sentInfo)
    owner.mainInfo.delta?.let { it.isThreadCopy = true }
  }
}
