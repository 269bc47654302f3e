/*
 * Checks that MLFiles puts per-model paths under model.storage.path and the conf folder under
 * app.home, that each temporary training folder is new, and that clearing model.storage.path falls
 * back to "models" under app.home.
 */
package com.norvatia.ml.wrapper.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MLFilesTest {

	@Test
	public void pathsComeFromConfiguredRoots() {
		// These are JVM-wide properties; app.home stays set after this test.
		System.setProperty("app.home", "/opt/app");
		System.setProperty("model.storage.path", "/data/models");
		assertEquals("/data/models/m1/model.zip", MLFiles.getModelZipPath("m1"));
		assertEquals("/data/models/m1/data/m1.csv", MLFiles.getModelDataFilePath("m1"));
		assertEquals("/data/models/m1/property.json", MLFiles.getPropertyPath("m1"));
		assertEquals("/data/models/m1/model", MLFiles.getModelModelFolderPath("m1"));
		assertEquals("/opt/app/conf", MLFiles.getConfDirPath());

		String first = MLFiles.getTempTrainFolderPath();
		String second = MLFiles.getTempTrainFolderPath();
		// Two calls in a row differ, so each call yields a fresh folder under training.
		assertNotEquals(first, second);
		assertTrue(first.startsWith("/data/models/training/"));
		assertTrue(second.startsWith("/data/models/training/"));

		System.clearProperty("model.storage.path");
		assertEquals("/opt/app/models", MLFiles.getModelStoragePath());
	}
}
