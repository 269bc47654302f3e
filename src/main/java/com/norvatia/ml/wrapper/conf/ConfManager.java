package com.norvatia.ml.wrapper.conf;

import com.zoho.conf.Configuration;

import java.io.File;

/**
 * Resolves the application's root folders from configuration.
 */
public class ConfManager {

	/**
	 * Reads "app.home", falling back to the working directory.
	 */
	public static String getAppHomePath() {
		// The conf, resources and default models folders all build on this value, so changing
		// app.home moves all three.
		return Configuration.getString("app.home", System.getProperty("user.dir"));
	}

	public static String getConfDirPath() {
		return getAppHomePath() + File.separator + "conf";
	}

	public static String getResourceDirPath() {
		return getAppHomePath() + File.separator + "resources";
	}

	/**
	 * Reads "model.storage.path", the key MLFiles.getTempFolderPath also reads, falling back to
	 * "models" under the home folder.
	 */
	public static String getModelStoragePath() {
		return Configuration.getString("model.storage.path", getAppHomePath() + File.separator + "models");
	}
}
