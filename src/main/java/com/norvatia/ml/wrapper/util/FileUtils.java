package com.norvatia.ml.wrapper.util;

/**
 * File and folder names shared by the path helpers.
 */
public class FileUtils {

	/**
	 * Each constant carries the name it stands for on disk.
	 */
	public enum Filename {
		/**
		 * Names carry no separator; callers join them to a folder path.
		 */
		MODEL_DIR("model"),
		DATA_DIR("data"),
		MODEL_PROP_JSON("property.json"),
		TRAINING_FILE_DIR("training"),
		ML_TOOLS_PROPERTIES("mltools.properties"),
		DATA_PROCESS_PROP_FILE("dataprocess.properties"),
		UNIQUEVALUE_PROPERTIES("uniquevalue.properties"),
		ALGORITHM_CONF("algorithm.conf"),
		ALGORITHM_CONF_DIR("algorithms"),
		MLTOOL_CONF_DIR("mltools");

		private final String name;

		Filename(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
