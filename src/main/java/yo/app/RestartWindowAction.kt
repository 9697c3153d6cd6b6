package yo.app

import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions

internal class RestartWindowAction(private val activity: MainActivity2) : () -> Unit {
    override fun invoke() {
        // Once the activity is disposed the window session is gone, so skip.
        if (activity.isDisposed()) {
            return
        }
        // The hunt starts over: the landscapes get a fresh hunt state, and the saved one is cleared.
        activity.glView.scene.landscapeHost.context.eggHunt = EggHuntModel(JsonObject(emptyMap()))
        EggHuntOptions.setJsonString("{}")
    }
}
