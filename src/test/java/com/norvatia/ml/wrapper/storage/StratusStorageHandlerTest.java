/*
 * Runs the default storage handler and StratusClient against the local HTTPS server started once
 * for the class. It checks a full persist, fetch and delete round trip of one model's three files,
 * then how StratusClient reports bucket and object cases. The server keeps buckets and objects in
 * static maps, so state from one test is visible to the other.
 */
package com.norvatia.ml.wrapper.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norvatia.ml.wrapper.StandIn;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.stratus.StratusClient;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StratusStorageHandlerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static HttpsServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // StandIn must run before StratusClient loads; the handler tests use StratusClient as the
        // default handler.
        server = StandIn.start(folder.getRoot());
        // Model files go under this class's temporary folder.
        System.setProperty("model.storage.path", folder.newFolder("models").getPath());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void defaultHandlerRoundTrip() throws Exception {
        FileStorageHandler handler = FileStorageHandler.getImplementation();
        Path data = Paths.get(MLFiles.getDataZipPath("m1"));
        Path model = Paths.get(MLFiles.getModelZipPath("m1"));
        Path property = Paths.get(MLFiles.getPropertyPath("m1"));
        // 4096 random bytes make the byte-for-byte comparison after the round trip meaningful.
        byte[] bytes = new byte[4096];
        new Random().nextBytes(bytes);
        Files.createDirectories(data.getParent());
        Files.write(data, bytes);
        Files.write(model, "model".getBytes());
        Files.write(property, "{\"a\":1}".getBytes());

        handler.persistData("m1", "42");
        handler.persistModel("m1", "42");
        handler.persistProperty("m1", "42");
        // Removing the local files means the three fetches must recreate them from the server.
        Files.delete(data);
        Files.delete(model);
        Files.delete(property);
        handler.fetchData("m1", "42");
        handler.fetchModel("m1", "42");
        handler.fetchProperty("m1", "42");
        assertArrayEquals(bytes, Files.readAllBytes(data));
        assertArrayEquals("model".getBytes(), Files.readAllBytes(model));
        assertArrayEquals("{\"a\":1}".getBytes(), Files.readAllBytes(property));

        handler.deleteData("m1", "42");
        handler.deleteModel("m1", "42");
        handler.deleteProperty("m1", "42");
        // After deletion, fetching is reported as a client error (BAD_REQUEST), not a server
        // failure.
        MLException ex = assertThrows(MLException.class, () -> handler.fetchModel("m1", "42"));
        assertEquals(StatusCode.BAD_REQUEST, ex.getStatusCode());
        assertEquals("Model not found", ex.getMessage());
    }

    @Test
    public void bucketAndObjectRules() throws Exception {
        // true on the first create; false when the bucket already exists, which the server answers
        // with 409.
        assertTrue(StratusClient.createBucket("rules", false, true, StratusClient.BucketACL.PRIVATE_READ));
        assertFalse(StratusClient.createBucket("rules", false, true, StratusClient.BucketACL.PRIVATE_READ));
        assertTrue(StratusClient.isBucketExists("rules"));
        // The server's 404 for a missing object comes back as an MLException with BAD_REQUEST.
        MLException ex = assertThrows(MLException.class, () -> StratusClient.deleteObject("rules", "missing"));
        assertEquals(StatusCode.BAD_REQUEST, ex.getStatusCode());
        assertTrue(StratusClient.deleteBucket("rules"));
        assertFalse(StratusClient.isBucketExists("rules"));
        // Deleting a bucket that is already gone gives false rather than an exception.
        assertFalse(StratusClient.deleteBucket("rules"));
    }
}
