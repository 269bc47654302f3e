/*
 * Checks that naming LocalFileStorageHandler in file.storage.implementation makes
 * FileStorageHandler.getImplementation return that class, and that persist, fetch and delete leave
 * the local data zip's bytes unchanged.
 */
package com.norvatia.ml.wrapper.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norvatia.ml.wrapper.conf.MLFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalFileStorageHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void configuredLocalHandlerLeavesFilesAsTheyWere() throws Exception {
        // getImplementation reads this key, the value of
        // ConfigProperty.FILE_STORAGE_IMPLEMENTAION.
        System.setProperty("file.storage.implementation", LocalFileStorageHandler.class.getName());
        System.setProperty("model.storage.path", folder.getRoot().getPath());
        FileStorageHandler handler = FileStorageHandler.getImplementation();
        assertEquals(LocalFileStorageHandler.class, handler.getClass());

        Path data = Paths.get(MLFiles.getDataZipPath("m1"));
        Files.createDirectories(data.getParent());
        Files.write(data, new byte[] {1, 2, 3});
        handler.persistData("m1", "42");
        handler.fetchData("m1", "42");
        handler.deleteData("m1", "42");
        // Even after deleteData, the file still holds 1, 2, 3.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(data));
    }
}
