/*
 * Adds child tasks in order: first loading the remote config defaults from XML, then, if a
 * download is needed, the download wrapped in a timeout task.
 */
package app.tasks;

import system.AppHolder;
import core.Logger;
import app.core.RemoteConfigService;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskBase;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TimeoutTask;

import yo.app.AppResources;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.YoRemoteConfig;

/**
 * Waits for RemoteConfigDownloadTask() but no more then 3 sec.
 */
public class RemoteConfigTask extends TaskBase {

	@Override
	protected void doInit() {
		final RemoteConfigService service = (RemoteConfigService) YoModel.remoteConfig.service;
		service.setDebugMode(false);

		// loads the defaults from XML before the download
		Task2 initRemoteConfigTask = service.createInitTask(AppHolder.getInstance().getContext(), AppResources.xml.remote_config_defaults);
		add(initRemoteConfigTask, true, "successive");

		// When no download is required, only the defaults task runs.
		if (!YoModel.remoteConfig.isDownloadRequired()) {
			return;
		}

		final Task2 remoteConfigDownloadTask = YoModel.remoteConfig.createDownloadTask();
		// A first download gets a 3000 ms timeout; after an earlier download the wait is 0.
		long waitMilliseconds = YoRemoteConfig.wasDownloaded() ? 0 : 3000;

		TimeoutTask waitTask = new TimeoutTask(waitMilliseconds, remoteConfigDownloadTask);
		// Only a nonzero wait gets the callback, so timeouts are logged only for a first download.
		if (waitMilliseconds != 0) {
			waitTask.onFinishCallback = e -> onDownloadTimeout(waitTask, e);
		}

		add(waitTask, true, "successive");
	}

	private static void onDownloadTimeout(TimeoutTask task, TaskEvent e) {
		if (task.timedOut) {
			Logger.warning("RemoteConfigDownloadTask timeout");
		}
	}
}
