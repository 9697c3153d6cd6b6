package factory

import android.app.Activity
import app.storagesetup.ServiceConfig

/** What a screen's view model is given from its screen: the activity and the storage in use. */
class ViewModelFactory(val activity: Activity, val store: ServiceConfig)
