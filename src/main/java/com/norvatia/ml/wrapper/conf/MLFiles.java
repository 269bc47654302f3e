/*
 * Builds file-system path strings for the ML wrapper by joining a root directory with the platform
 * separator and fixed names. The configuration, resource and model-storage roots come from
 * ConfManager. Every per-model path starts from the storage root followed by the model id. The
 * methods here only join strings and do not create or check folders, so callers must create what
 * they write into. Per-model artifacts use two layouts: some files sit directly in the model
 * folder, and others sit under its MODEL_DIR subfolder.
 */
package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;
import com.zoho.conf.Configuration;

import java.io.File;

public class MLFiles {
	
	public static String getHomePath() {
		return ConfManager.getAppHomePath();
	}

	public static String getConfDirPath() {
		return ConfManager.getConfDirPath();
	}

	public static String getModelStoragePath() {
		return ConfManager.getModelStoragePath();
	}

	public static String getResourceDirPath() {
		return ConfManager.getResourceDirPath();
	}

	/**
	 * With storage root /data/models and id m1 this gives /data/models/m1/model.zip, the same path
	 * StratusStorageHandler builds inline for uploads and downloads.
	 */
	public static String getModelZipPath(String modelId) {
		return getModelFolderPath(modelId) + File.separator + "model.zip";
	}

	public static String getDataZipPath(String modelId) {
		return getModelFolderPath(modelId) + File.separator + "data.zip";
	}

	public static String getModelFolderPath(String modelId) {
		return ConfManager.getModelStoragePath() + File.separator + modelId;
	}

	/**
	 * Gives the same result as getModelFolderPath plus the MODEL_DIR name, but it is built
	 * directly from the storage root.
	 */
	public static String getModelModelFolderPath(String modelId) {
		return ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + FileUtils.Filename.MODEL_DIR.getName();
	}

	public static String getModelDataFolderPath(String modelId) {
		return ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + FileUtils.Filename.DATA_DIR.getName();
	}

	/**
	 * The CSV is named after the model, so id m1 gives .../m1/<DATA_DIR>/m1.csv.
	 */
	public static String getModelDataFilePath(String modelId) {
		return MLFiles.getModelDataFolderPath(modelId) + File.separator + modelId + ".csv";
	}
	
	/**
	 * StratusStorageHandler writes its own literal property.json path and does not call this
	 * method, so the two names must agree to reach one file.
	 */
	public static String getPropertyPath(String modelId) {
		return MLFiles.getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_PROP_JSON.getName();
	}

	/**
	 * Appends tmp_ plus Utils.getRandom() under the training-file folder of the temp root, so
	 * calls get distinct folders whenever the random value differs.
	 */
	public static String getTempTrainFolderPath() {
		return getTempFolderPath() + File.separator+ FileUtils.Filename.TRAINING_FILE_DIR.getName() + File.separator + "tmp_" + Utils.getRandom();
	}

	/**
	 * The temp root reads the model.storage.path setting directly rather than going through
	 * ConfManager, and falls back to the JVM's java.io.tmpdir when that setting is absent.
	 */
	public static String getTempFolderPath() {
		return Configuration.getString("model.storage.path", System.getProperty("java.io.tmpdir"));
	}
	
	public static String getMLToolsPropFilePath() {
		return ConfManager.getConfDirPath()+File.separator+FileUtils.Filename.ML_TOOLS_PROPERTIES.getName();
	}
	
	/**
	 * This file and the next two sit directly in the model folder, named by the model id plus a
	 * suffix.
	 */
	public static String getForecastCacheModelPath(String modelId) {
		return MLFiles.getModelFolderPath(modelId) + File.separator + modelId + "-forecastCache";
	}
	
	public static String getMarkovChainsModelPath(String modelId) {
		return MLFiles.getModelFolderPath(modelId) + File.separator + modelId + "-markovChainsModel";
	}
	
	public static String getEMAModelPath(String modelId) {
		return MLFiles.getModelFolderPath(modelId) + File.separator + modelId + "-emaModel";
	}
	
	/**
	 * From here on, model files sit under the MODEL_DIR subfolder, e.g.
	 * .../m1/<MODEL_DIR>/m1-sketchmatrix.
	 */
	public static String getMatrixSketchingModelPath(String modelId) {
		return MLFiles.getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName() + File.separator + modelId + "-sketchmatrix";
	}
	
	public static String getSOMModelPath(String modelId) {
		return MLFiles.getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName() + File.separator + modelId + "-som.ser";
	}
	
	public static String getOutagePredictionModelPath(String modelId) {
		return MLFiles.getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName() + File.separator + modelId + "-outagemodel.ser";
	}
	
	public static String getEventCorrelationPath(String modelId) {
		return MLFiles.getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName() + File.separator + modelId + "-live";
	}
	
	public static String getSpellCheckCorpusModelPath(String modelId) {
		return MLFiles.getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName() + File.separator + modelId + "-corpus.ser";
	}
	
	public static String getDataPropertyFile(String modelId) {
		return getModelFolderPath(modelId)+File.separator+FileUtils.Filename.DATA_PROCESS_PROP_FILE.getName();
	}
	
	public static String getUniqueValuePropertyFile(String modelId) {
		return getModelFolderPath(modelId)+File.separator+FileUtils.Filename.UNIQUEVALUE_PROPERTIES.getName();
	}
	
	public static String getAlgorithmConfFile() {
		return getConfDirPath()+File.separator+FileUtils.Filename.ALGORITHM_CONF.getName();
	}
	
	public static String getAlgorithmConfDir() {
		return getConfDirPath()+File.separator+FileUtils.Filename.ALGORITHM_CONF_DIR.getName();
	}
	
	public static String getMLToolsConfDir() {
		return getConfDirPath()+File.separator+FileUtils.Filename.MLTOOL_CONF_DIR.getName();
	}
	
	/**
	 * The stop-word list is fixed under the resource directory, not per model.
	 */
	public static String getDefaultStopWordPath() {
		return getResourceDirPath()+File.separator+"stopwords"+File.separator+"stopwords.txt";
	}
}
