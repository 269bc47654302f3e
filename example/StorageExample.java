/*
 * Stores two models' data, model and property files through the configured storage handler (Stratus
 * by default), fetches them back, deletes them, and shows the error for fetching a deleted model.
 * example/run starts the Stratus stand-in and runs this against it.
 */
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Stored copies outlive each loop pass until the three delete calls run, and m1's are gone before
 * the closing fetch.
 */
public class StorageExample {

    public static void main(String[] args) throws Exception {
        FileStorageHandler storage = FileStorageHandler.getImplementation();
        String zuid = "42";
        for (String modelId : new String[] {"m1", "m2"}) {
            // The three paths and the three contents are index-aligned: data, model, then
            // property.
            Path[] paths = {Paths.get(MLFiles.getDataZipPath(modelId)), Paths.get(MLFiles.getModelZipPath(modelId)), Paths.get(MLFiles.getPropertyPath(modelId))};
            byte[][] contents = {("data of " + modelId).getBytes(), ("model of " + modelId).getBytes(), ("{\"model\":\"" + modelId + "\"}").getBytes()};
            // Files.write does not create missing folders, so the data zip's folder is made first.
            Files.createDirectories(paths[0].getParent());
            for (int i = 0; i < paths.length; i++) {
                Files.write(paths[i], contents[i]);
            }
            storage.persistData(modelId, zuid);
            storage.persistModel(modelId, zuid);
            storage.persistProperty(modelId, zuid);
            // The local copies are removed so that the later read can only see what the fetch
            // calls wrote back.
            for (Path path : paths) {
                Files.delete(path);
            }
            storage.fetchData(modelId, zuid);
            storage.fetchModel(modelId, zuid);
            storage.fetchProperty(modelId, zuid);
            // With &=, one mismatch keeps match false: true & false gives false, and later true
            // results cannot undo it.
            boolean match = true;
            for (int i = 0; i < paths.length; i++) {
                // readAllBytes throws if a fetch did not recreate the file, which ends main with
                // that exception.
                match &= Arrays.equals(contents[i], Files.readAllBytes(paths[i]));
            }
            System.out.println(modelId + ": persisted, fetched back, files match: " + match);
            storage.deleteData(modelId, zuid);
            storage.deleteModel(modelId, zuid);
            storage.deleteProperty(modelId, zuid);
            System.out.println(modelId + ": deleted");
        }
        // StratusStorageHandlerTest expects BAD_REQUEST and "Model not found" here with the
        // default handler; only MLException is caught.
        try {
            storage.fetchModel("m1", zuid);
        } catch (MLException ex) {
            System.out.println("fetching deleted m1: " + ex.getStatusCode() + " " + ex.getMessage() + " (" + ex.getDetail() + ")");
        }
    }
}
