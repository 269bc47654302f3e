/*
 * Implements every storage operation as an empty method. Selecting it through configuration turns
 * every persist, fetch and delete into a call that returns at once, leaving local files as they
 * are.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Each method ignores modelId and zuid and throws nothing, despite declaring MLException.
 */
public class LocalFileStorageHandler implements FileStorageHandler {

    @Override
    public void persistData(String modelId, String zuid) throws MLException {
      
    }

    @Override
    public void fetchData(String modelId, String zuid) throws MLException {
      
    }

    @Override
    public void deleteData(String modelId, String zuid) throws MLException {
      
    }

    @Override
    public void persistModel(String modelId, String zuid) throws MLException {
      
    }

    @Override
    public void fetchModel(String modelId, String zuid) throws MLException {
      
    }

    @Override
    public void deleteModel(String modelId, String zuid) throws MLException {
      
    }

    @Override
    public void persistProperty(String modelId, String zuid) throws MLException {
      
    }

    @Override
    public void fetchProperty(String modelId, String zuid) throws MLException {
      
    }

    @Override
    public void deleteProperty(String modelId, String zuid) throws MLException {
      
    }
}
