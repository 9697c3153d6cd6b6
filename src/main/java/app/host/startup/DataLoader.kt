package app.host.startup

import yo.lib.mp.model.YoModel

/**
 * Loads the landscape showcase once the model is ready: the stored showcase is read from the
 * database first, then a load from the landscape server is requested (the load task skips the
 * download while the stored one was checked less than a day ago).
 */
class DataLoader {
    private var started = false

    fun start() {
        if (started) return
        started = true
        val repo = YoModel.showcaseRepo
        repo.onReadShowcaseFinished.addOnceLambda {
            repo.requestLoadShowcaseTask()
        }
        repo.readShowcaseDatabase()
    }
}
