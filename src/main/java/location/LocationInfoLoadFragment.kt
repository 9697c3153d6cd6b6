package location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import i18n.Strings
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2
import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * The step of the TV location search that loads the picked place's info from the location
 * server, showing the place's name and a progress bar meanwhile. [finishSignal] fires when the
 * load is over: [locationInfo] holds the info, or stays null when the load failed (the error is
 * shown then).
 */
class LocationInfoLoadFragment : Fragment() {
    @JvmField
    var locationId: String? = null

    @JvmField
    var locationName: String? = null

    @JvmField
    var locationInfo: LocationInfo? = null

    @JvmField
    val finishSignal = Signal<Any?>()

    private var task: LocationInfoDownloadTask? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tv_location_info_load_fragment, container, false)
        view.findViewById<TextView>(R.id.text).text = locationName
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (task != null || locationInfo != null) return
        val id = checkNotNull(locationId)
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest(id.removePrefix("gn:")))
        this.task = task
        task.onFinishCallback = Task2.FinishCallback {
            this.task = null
            if (task.isSuccess) {
                locationInfo = task.info
            } else if (!task.isCancelled && getView() != null) {
                view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                view.findViewById<TextView>(R.id.text).text = task.error?.message ?: Strings.get("Error")
            }
            finishSignal.dispatch(null)
        }
        task.start()
    }

    override fun onDestroy() {
        task?.cancel()
        task = null
        super.onDestroy()
    }
}
