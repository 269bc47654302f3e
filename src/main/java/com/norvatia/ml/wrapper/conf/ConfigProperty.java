package com.norvatia.ml.wrapper.conf;

/**
 * Configuration keys; toString() gives the key itself.
 */
public enum ConfigProperty {
	/**
	 * LocalFileStorageHandlerTest sets this key to choose the handler.
	 */
	FILE_STORAGE_IMPLEMENTAION("file.storage.implementation");

	private final String key;

	ConfigProperty(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}
}
