/*
 * Defines how a model's data, model and property files are persisted, fetched and deleted by model
 * id and zuid. It also picks one implementation at class load. init reads a class name from
 * configuration, defaulting to StratusStorageHandler, and instantiates it reflectively.
 * getImplementation returns that single shared instance.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.conf.ConfigProperty;
import com.norvatia.ml.wrapper.exception.MLException;
import com.zoho.conf.Configuration;

public interface FileStorageHandler {
    
    public static FileStorageHandler INSTANCE = init();
    
    /**
     * The named class needs an accessible no-argument constructor. Lookup and instantiation
     * failures are rethrown unchecked, which fails this interface's initialization. A class that
     * does not implement the interface raises an uncaught ClassCastException.
     */
    public static FileStorageHandler init() {
        String imple = Configuration.getString(ConfigProperty.FILE_STORAGE_IMPLEMENTAION.toString(), "com.norvatia.ml.wrapper.storage.StratusStorageHandler");
        try {
            Class<?> clazz = Class.forName(imple);
            return (FileStorageHandler) clazz.newInstance();
        }
        catch(IllegalAccessException | ClassNotFoundException | InstantiationException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public void persistData(String modelId, String zuid) throws MLException;
    
    public void fetchData(String modelId, String zuid) throws MLException;
    
    public void deleteData(String modelId, String zuid) throws MLException;
    
    public void persistModel(String modelId, String zuid) throws MLException;
    
    public void fetchModel(String modelId, String zuid) throws MLException;
    
    public void deleteModel(String modelId, String zuid) throws MLException;
    
    public void persistProperty(String modelId, String zuid) throws MLException;
    
    public void fetchProperty(String modelId, String zuid) throws MLException;
    
    public void deleteProperty(String modelId, String zuid) throws MLException;
    
    public static FileStorageHandler getImplementation() {
        return INSTANCE;
    }
}
