/*
 * Callable that invalidates the given moment weather controller when run.
 */
package yo.app

import yo.lib.mp.model.location.moment.MomentWeatherController

internal class InvalidateMomentAction(private val controller: MomentWeatherController) : () -> Unit {
    override fun invoke() {
        controller.invalidate()
    }
}
