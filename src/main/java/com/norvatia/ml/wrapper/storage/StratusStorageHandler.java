/*
 * Stores each model's data.zip, model.zip and property.json as objects in a Stratus bucket chosen
 * by zuid. Persist calls createBucket and then uploads the local file from the model folder. Fetch
 * downloads into that same local path, and delete removes only the stored object. Bucket names
 * join a fixed prefix with the zuid, and keys join the model id with -data, -model or -property,
 * so one bucket holds every model of a zuid.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.conf.ConfManager;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.stratus.StratusClient;

import java.io.File;

public class StratusStorageHandler implements FileStorageHandler {

    @Override
    public void persistData(String modelId, String zuid) throws MLException {
        // This path matches MLFiles.getDataZipPath. For zuid 42 and model m1 the bucket is
        // zlabsml-non-versioned-42 and the key is m1-data.
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "data.zip";
        String bucketName = "zlabsml-non-versioned-" + zuid;
        String key = modelId + "-data";
        // createBucket runs on every upload with private-read access, so the bucket is requested
        // before any object is put.
        StratusClient.createBucket(bucketName, false, true, StratusClient.BucketACL.PRIVATE_READ);
        StratusClient.putObject(filePath, key, bucketName);
    }

    @Override
    public void fetchData(String modelId, String zuid) throws MLException {
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "data.zip";
        String bucketName = "zlabsml-non-versioned-" + zuid;
        String key = modelId + "-data";
        // getObject takes the bucket before the key, the reverse of putObject's argument order.
        StratusClient.getObject(filePath, bucketName, key);
    }

    @Override
    public void deleteData(String modelId, String zuid) throws MLException {
        // Only the bucket and key are passed, so the local file path plays no part in deletion.
        String bucketName = "zlabsml-non-versioned-" + zuid;
        String key = modelId + "-data";
        StratusClient.deleteObject(bucketName, key);
    }

    @Override
    public void persistModel(String modelId, String zuid) throws MLException {
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "model.zip";
        String bucketName = "zlabsml-non-versioned-" + zuid;
        String key = modelId + "-model";
        StratusClient.createBucket(bucketName, false, true, StratusClient.BucketACL.PRIVATE_READ);
        StratusClient.putObject(filePath, key, bucketName);
    }

    @Override
    public void fetchModel(String modelId, String zuid) throws MLException {
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "model.zip";
        String bucketName = "zlabsml-non-versioned-" + zuid;
        String key = modelId + "-model";
        StratusClient.getObject(filePath, bucketName, key);
    }

    @Override
    public void deleteModel(String modelId, String zuid) throws MLException {
        String bucketName = "zlabsml-non-versioned-" + zuid;
        String key = modelId + "-model";
        StratusClient.deleteObject(bucketName, key);
    }

    @Override
    public void persistProperty(String modelId, String zuid) throws MLException {
        // The literal property.json must stay equal to the name MLFiles.getPropertyPath builds
        // from the Filename enum.
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "property.json";
        String bucketName = "zlabsml-non-versioned-" + zuid;
        String key = modelId + "-property";
        StratusClient.createBucket(bucketName, false, true, StratusClient.BucketACL.PRIVATE_READ);
        StratusClient.putObject(filePath, key, bucketName);
    }

    @Override
    public void fetchProperty(String modelId, String zuid) throws MLException {
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "property.json";
        String bucketName = "zlabsml-non-versioned-" + zuid;
        String key = modelId + "-property";
        StratusClient.getObject(filePath, bucketName, key);
    }

    @Override
    public void deleteProperty(String modelId, String zuid) throws MLException {
        String bucketName = "zlabsml-non-versioned-" + zuid;
        String key = modelId + "-property";
        StratusClient.deleteObject(bucketName, key);
    }
}
