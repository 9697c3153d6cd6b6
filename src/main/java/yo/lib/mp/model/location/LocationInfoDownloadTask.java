package yo.lib.mp.model.location;

import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonDownloadTask;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.server.YoServer;

/**
 * Downloads the info of a place from the location server and puts it into
 * {@link LocationInfoCollection}; a place already known keeps what the user chose for it.
 */
public class LocationInfoDownloadTask extends JsonDownloadTask {
    private final ServerLocationInfoRequest request;
    private LocationInfo info;

    public LocationInfoDownloadTask(ServerLocationInfoRequest request) {
        super(LocationServer.composeLocationInfoUrl(YoServer.getLocationServerUrl(), request));
        this.request = request;
        setName("LocationInfoDownloadTask, " + request);
    }

    public ServerLocationInfoRequest getRequest() {
        return request;
    }

    /**
     * The info as kept in the collection; null until the task has succeeded.
     */
    public LocationInfo getInfo() {
        return info;
    }

    @Override
    protected void doJsonComplete() {
        JsonObject json = getJsonObject();
        LocationInfo downloaded = new LocationInfo(null);
        if (json == null || !downloaded.readJson(json)) {
            setError(new RsError("error", "Location info broken"));
            return;
        }
        LocationInfo known = LocationInfoCollection.getOrNull(downloaded.getId());
        if (known == null) {
            LocationInfoCollection.put(downloaded);
            info = downloaded;
        } else {
            known.setServerInfo(downloaded.getServerInfo());
            info = known;
        }
    }
}
