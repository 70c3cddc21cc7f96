/*
 * Stand-in for the device maker's FusionManager, which can't be had here: only the members that
 * FusionLogger calls. The storage path is the device's external storage directory.
 */
package com.symbol.fusionapi;

import android.content.Context;
import android.os.Environment;

public class FusionManager {
	private static FusionManager instance;

	public static synchronized FusionManager getInstance(Context context) {
		if (instance == null)
			instance = new FusionManager();
		return instance;
	}

	public String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
