/*
 * Brings stored settings and data forward for installs whose recorded install version code
 * predates each step. Quick setting edits run immediately inside runMigrations. Work that touches
 * files, databases or other models is wrapped in tasks and added to the caller's TaskBase, which
 * runs them later. Most steps check a GeneralSettings key or flag that blocks a second run, but
 * the weather-provider move is queued on every call.
 */
package app.migration;

import android.content.Context;
import android.os.Build;

import app.landscape.MoveLandscapesToPermittedStorageTask;
import access.PermissionType;
import system.AppHolder;
import core.Logger;
import app.services.Services;
import app.services.StorageState;
import app.storagesetup.ServiceConfig;
import core.Clock;

import rs.lib.mp.task.AsyncTask;
import rs.lib.mp.task.TaskBase;

import yo.lib.mp.model.Edition;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;

public class MigrationController {
    /**
     * Context taken from the app holder at construction; the database deletion task uses it.
     */
    private Context context = AppHolder.get().getContext();

    public void runMigrations(TaskBase tasks) {
        GeneralOptions gop = GeneralOptions.INSTANCE;
        if (gop.getInstallVersionCode() < 844) {
            // Copies the launch count into the session count only while the session count is still
            // zero and the launch count is positive, so the copy happens once.
            if (GeneralSettings.getActivitySessionCount() == 0 && GeneralSettings.getLaunchCount() > 0) {
                GeneralSettings.setActivitySessionCount(GeneralSettings.getLaunchCount());
            }
        }

        if (gop.getInstallVersionCode() < 1335) {
            // The seen flag is set in the same step, so this reset of the two landscape hints runs
            // only once.
            if (!GeneralOptions.getSeenLandscapeButtonMoved_2_35()) {
                GeneralOptions.setSeenLandscapeButtonMoved_2_35(true);
                GeneralOptions.setWasAnyLandscapeSelected(false);
                GeneralOptions.setWasLandscapeButtonTapped(false);
            }
        }

        if (YoModel.edition == Edition.UNLIMITED) {
            String key = "unlimited_landscape_references_migrated";
            // All three conditions must hold: API level below 29, an install code below 694, and
            // the key not yet written. The rename task writes that key in doFinish.
            if (Build.VERSION.SDK_INT < 29 && gop.getInstallVersionCode() < 694 && !GeneralSettings.getBoolean(key, false)) {
                tasks.add(new UnlimitedLandscapeReferencesRenameTask());
            }
        }

        if (gop.getInstallVersionCode() < 655 && !GeneralSettings.getBoolean("weather_database_droped", false)) {
            // Runs on the background thread. It removes the database file together with its -shm
            // and -wal companion files, then writes the key so the deletion happens only once.
            tasks.add(new AsyncTask(Clock.getBackgroundThread()) {
                @Override
                public void doRun() {
                    Context context = MigrationController.this.context;
                    context.getDatabasePath("weather.db").delete();
                    context.getDatabasePath("weather.db-shm").delete();
                    context.getDatabasePath("weather.db-wal").delete();
                    GeneralSettings.setBoolean("weather_database_droped", true);
                }
            });
        }

        if (gop.getInstallVersionCode() < 1006) {
            String key = "upgraded_to_2_27_7";
            // Here the key is written synchronously, right after the photo landscape offer is
            // reset.
            if (!GeneralSettings.getBoolean(key, false)) {
                gop.setWasPhotoLandscapeMade(false);
                GeneralOptions.setNextOfferLaunchCount("photoLandscape", 0);
                GeneralSettings.setBoolean(key, true);
            }
        }

        // Uses <= unlike the other thresholds, so an install code of exactly 1045 is included.
        if (gop.getInstallVersionCode() <= 1045) {
            String key = "upgraded_to_2_29_16";
            if (!GeneralSettings.getBoolean(key, false)) {
                Logger.logTagged("MigrationController", key);

                LandscapeInfo landscapeInfo = LandscapeInfoCollection.get("com.yowindow.ocean");
                // Restarts the fetched landscape's trial with a counter of 7, a timestamp of now
                // and rewarded set to false; apply() saves it.
                landscapeInfo.setTrialDaysCounter(7);
                landscapeInfo.setTrialTimestamp(Clock.now());
                landscapeInfo.setRewardedTrial(false);
                landscapeInfo.apply();

                // The key is written only by this task, after the showcase records are deleted.
                tasks.add(new AsyncTask(Clock.getBackgroundThread()) {
                    @Override
                    public void doRun() {
                        YoModel.INSTANCE.getShowcaseRepo().deleteShowcaseRecords();
                        GeneralSettings.setBoolean("upgraded_to_2_29_16", true);
                    }
                });
            }
        }


        // Queued unconditionally. The task moves only ids that are still set, so later runs change
        // nothing.
        tasks.add(new MoveWeatherProvidersTask());

        // FixAerisStationPrefixesTask is not in the tree, nor what prefixes it rewrites (see README)
        // if (gop.getInstallVersionCode() < 904 && !GeneralSettings.isFixAerisStationPrefixesMigrated()) {
        //     tasks.add(new FixAerisStationPrefixesTask());
        // }

        ServiceConfig storageState = StorageState.fallbackStore;
        // Storage permission is read from the fallback store. The move task is added only when
        // shouldMove accepts that result and landscape storage is available.
        boolean havePermission = storageState.forPermission(PermissionType.STORAGE);
        if (MoveLandscapesToPermittedStorageTask.shouldMove(havePermission) && Services.landscapeStorage.isAvailable()) {
            tasks.add(new MoveLandscapesToPermittedStorageTask());
        }
    }
}
