/*
 * Rewrites a directory segment inside the stored landscape references of every location and of the
 * geo location info. Each changed record is saved with apply(), and then the location collection
 * and the location manager are saved. doStart finishes synchronously with done(). doFinish writes
 * the key that MigrationController checks before queueing this task again.
 */
package app.migration;

import util.Check;
import app.host.startup.AppContext;
import core.Logger;

import java.util.Map;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.options.GeneralSettings;

public class UnlimitedLandscapeReferencesRenameTask extends Task2 {
    private String renameLandscapeReference(String ref) {
        // String.replace changes every occurrence of the segment and returns the input unchanged
        // when the segment is absent.
        return ref.replace("/YoWindow/", "/YoWindowWeather/");
    }

    @Override
    protected void doFinish(TaskEvent e) {
        GeneralSettings.setBoolean("unlimited_landscape_references_migrated", true);
    }

    @Override
    protected void doStart() {
        Logger.log("UnlimitedLandscapeReferencesRenameTask.doStart()");
        for (Map.Entry<String, LocationInfo> entry: LocationInfoCollection.getMap().entrySet()) {
            LocationInfo info = entry.getValue();

            String landscapeId = info.getLandscapeId();
            // Only non-null ids that LandscapeInfo.isLocal accepts are rewritten; every other
            // location is left as it is.
            if (landscapeId == null || !LandscapeInfo.isLocal(landscapeId)) continue;

            String newLandscapeId = renameLandscapeReference(landscapeId);
            // A location is logged and saved only when Check.isEqual reports that the rename
            // changed its id.
            if (!Check.isEqual(landscapeId, newLandscapeId)) {
                Logger.log("Migration, location, id=" + info.getId() + ", " + landscapeId + " replaced with " + newLandscapeId);
                info.setLandscapeId(newLandscapeId);
                info.apply();
            }
        }

        LocationManager lm = AppContext.getInstance().getModel().getLocationManager();

        GeoLocationInfo geoInfo = lm.getGeoLocationInfo();
        // Either a null geo location info or a null landscape skips this step.
        if (geoInfo != null) {
            String landscape = geoInfo.getLandscape();
            if (landscape != null) {
                String newLandscape = renameLandscapeReference(landscape);
                if (!Check.isEqual(landscape, newLandscape)) {
                    Logger.log("Migration, geoLocationInfo, " + landscape + " replaced with " + newLandscape);
                    geoInfo.setLandscape(newLandscape);
                    geoInfo.apply();
                }
            }
        }

        // Both saves run even when no record changed.
        LocationInfoCollection.apply();
        lm.apply();
        done();
    }
}
