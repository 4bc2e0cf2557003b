/*
 * Stand-in for AVOS Cloud's push installation (a push service, not rebuilt): one installation id
 * per process.
 */
package com.avos.avoscloud;

import android.util.Log;

import java.util.UUID;

public class AVInstallation {
	private static final AVInstallation sCurrent = new AVInstallation();
	private final String mInstallationId = UUID.randomUUID().toString().replace("-", "");

	public static AVInstallation getCurrentInstallation() {
		return sCurrent;
	}

	public String getInstallationId() {
		return mInstallationId;
	}

	/**
	 * Only logs here; the real call saves the installation to the cloud.
	 */
	public void saveInBackground() {
		Log.d("AVInstallation", "save " + mInstallationId + " channels " + PushService.sChannels);
	}
}
