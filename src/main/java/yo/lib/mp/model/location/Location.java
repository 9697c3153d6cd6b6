package yo.lib.mp.model.location;

import app.bridge.Callback2;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.weather.WeatherLoadTask;

/**
 * One selected location, as a screen, widget or notification sees it: its id as selected (e.g.
 * "#home"), the place that id stands for now, its info and its weather. Changes reach listeners
 * through onChange, as a DeltaEvent carrying a {@link LocationDelta}.
 */
public class Location {
    public final Signal<Event> onChange = new Signal<>();
    public final LocationWeather weather = new LocationWeather();
    /** A load brought new weather; told on the thread the location serves. */
    public final Signal<Event> onWeatherChange = new Signal<>();

    private final LocationManager locationManager;
    private final String clientItem;
    private String id;
    private String resolvedId;
    private LocationDelta delta;
    private boolean disposed;

    /**
     * The thread whose listeners this location serves (a window's GL thread); the manager's and
     * the info collection's changes, made on the main thread, and selections made elsewhere reach
     * them there. At first the thread that makes the location; null: on the thread of the change.
     */
    private rs.lib.mp.thread.ThreadController threadController;

    public void setThreadController(rs.lib.mp.thread.ThreadController threadController) {
        this.threadController = threadController;
        weather.current.setThreadController(threadController);
        weather.forecast.setThreadController(threadController);
    }

    public Location(LocationManager locationManager, String clientItem) {
        this.locationManager = locationManager;
        this.clientItem = clientItem;
        locationManager.onChange.add(onManagerChange);
        LocationInfoCollection.onChange.add(onInfoChange);
        weather.current.onRecordChange.add(onRecordChange);
        weather.forecast.onRecordChange.add(onRecordChange);
        weather.current.setLoadTaskFactory(WeatherLoadTask::new);
        weather.forecast.setLoadTaskFactory(WeatherLoadTask::new);
        setThreadController(core.Clock.getCurrentThreadController());
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public String getClientItem() {
        return clientItem;
    }

    /**
     * The id as selected, e.g. "#home"; null while nothing is selected.
     */
    public String getId() {
        return id;
    }

    /**
     * The place the id stands for now.
     */
    public String getResolvedId() {
        return resolvedId;
    }

    public LocationInfo getInfo() {
        return LocationInfoCollection.getOrNull(resolvedId);
    }

    /**
     * The info, which must be known.
     */
    public LocationInfo requireInfo() {
        LocationInfo info = getInfo();
        if (info == null) throw new IllegalStateException("LocationInfo missing, id=" + id + ", resolvedId=" + resolvedId);
        return info;
    }

    /**
     * The city whose weather is shown: the place itself, or for a district its city.
     */
    public String getMainId() {
        LocationInfo info = getInfo();
        return info != null ? info.resolveCityId() : null;
    }

    public LocationInfo getMainInfo() {
        return LocationInfoCollection.getOrNull(getMainId());
    }

    public LocationInfo resolveCityInfo() {
        return getMainInfo();
    }

    /**
     * Home while the device's location decides where home is.
     */
    public boolean isMainGeoLocation() {
        return "#home".equals(id) && locationManager.isGeoLocationEnabled();
    }

    /**
     * No place is known for the id yet.
     */
    public boolean isStubLocation() {
        return id != null && getInfo() == null;
    }

    public void select(String id) {
        select(id, null);
    }

    /**
     * Selects the location and reads its weather from the cache; the callback runs when the
     * weather was read. Both run on the thread this location serves.
     */
    public void select(String id, Callback2 callback) {
        if (threadController != null && !threadController.isCurrentThread()) {
            threadController.post(() -> {
                if (!disposed) select(id, callback);
            });
            return;
        }
        checkNotDisposed();
        if (id != null && id.equals(this.id)) {
            if (callback != null) callback.run();
            return;
        }
        this.id = id;
        resolvedId = locationManager.resolveId(id);
        requestDelta().switched = true;
        updateWeatherRequests();
        apply();
        if (callback != null) callback.run();
    }

    /**
     * Forgets the selection; the weather is cleared.
     */
    public void reset() {
        checkNotDisposed();
        if (id == null) return;
        id = null;
        resolvedId = null;
        requestDelta().switched = true;
        updateWeatherRequests();
        apply();
    }

    private void updateWeatherRequests() {
        String mainId = getMainId();
        weather.current.setRequest(mainId == null ? null : locationManager.createWeatherRequest(mainId, "current"));
        weather.forecast.setRequest(mainId == null ? null : locationManager.createWeatherRequest(mainId, "forecast"));
        requestDelta().weather = true;
    }

    private LocationDelta requestDelta() {
        if (delta == null) delta = new LocationDelta();
        return delta;
    }

    /**
     * Dispatches the changes made since the last apply().
     */
    public void apply() {
        LocationDelta d = delta;
        if (d == null) return;
        delta = null;
        onChange.dispatch(new DeltaEvent(Event.Companion.getChange(), d));
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        locationManager.onChange.remove(onManagerChange);
        LocationInfoCollection.onChange.remove(onInfoChange);
        weather.current.onRecordChange.remove(onRecordChange);
        weather.forecast.onRecordChange.remove(onRecordChange);
        weather.current.setRequest(null);
        weather.forecast.setRequest(null);
        weather.current.setAutoUpdate(false);
        weather.forecast.setAutoUpdate(false);
    }

    public boolean isDisposed() {
        return disposed;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("Location disposed, clientItem=" + clientItem);
    }

    private final EventListener<DeltaEvent> onManagerChange = new EventListener<DeltaEvent>() {
        @Override
        public void onEvent(DeltaEvent e) {
            if (threadController != null && !threadController.isCurrentThread()) {
                threadController.post(() -> {
                    if (!disposed) onEvent(e);
                });
                return;
            }
            if (id == null) return;
            LocationManagerDelta managerDelta = (LocationManagerDelta) e.value;
            if (managerDelta == null || !(managerDelta.home || managerDelta.all)) return;
            String newResolvedId = locationManager.resolveId(id);
            if (newResolvedId == null ? resolvedId == null : newResolvedId.equals(resolvedId)) {
                if (managerDelta.all) {
                    requestDelta().info = true;
                    // the weather sources may have changed too
                    updateWeatherRequests();
                    apply();
                }
                return;
            }
            resolvedId = newResolvedId;
            LocationDelta d = requestDelta();
            d.home = true;
            d.info = true;
            updateWeatherRequests();
            apply();
        }
    };

    private final EventListener<LocationInfo> onInfoChange = new EventListener<LocationInfo>() {
        @Override
        public void onEvent(LocationInfo info) {
            if (threadController != null && !threadController.isCurrentThread()) {
                threadController.post(() -> {
                    if (!disposed) onEvent(info);
                });
                return;
            }
            if (info == null || resolvedId == null || !LocationId.normalizeId(resolvedId).equals(info.getId())) return;
            requestDelta().info = true;
            apply();
        }
    };

    /** Told by the updaters on the thread this location serves, which setThreadController gave them. */
    private final EventListener<Object> onRecordChange = new EventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            onWeatherChange.dispatch(null);
        }
    };

    @Override
    public String toString() {
        return "Location, id=" + id + ", resolvedId=" + resolvedId + ", clientItem=" + clientItem;
    }
}
