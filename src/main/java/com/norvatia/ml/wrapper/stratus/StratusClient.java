/*
 * Static helpers that create, check and delete buckets and upload, download and delete objects
 * through the storage service's REST API over HTTPS. Each method builds its URI from the
 * configured service domain, the bucket path and, for objects, "/k/" plus the key. It sends the
 * access token held by the shared oauth object as the Authorization header, through the one shared
 * HTTP client. The static initialiser starts token refresh before any method can run: a local
 * timer when no Redis cluster is configured, otherwise a single OAuthRefreshTask run. Status 200
 * means success, 404 or 409 turn into a false result or a specific exception depending on the
 * method, and any other status or URI or I/O error becomes an MLException.
 */
package com.norvatia.ml.wrapper.stratus;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.oauth.OAuth2;
import com.norvatia.ml.wrapper.oauth.OAuthRefreshTask;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Client for the Stratus storage REST API, built on Apache HttpClient.
 */
public class StratusClient {
	
	/**
	 * Maps each ACL choice to the text that createBucket sends in the x-bucket-acl header.
	 */
	public enum BucketACL {

        PUBLIC_READ("public-read"),
        PRIVATE_READ("authenticated-read");

        private String value;

        BucketACL(String value){
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
	
	private static final Logger LOGGER = Logger.getLogger(StratusClient.class.getName());

    /**
     * In this code the token and lock names are passed only to the OAuthRefreshTask used when a
     * Redis cluster is configured.
     */
    private static final String TOKEN_NAME = "stratus.access_token";
    private static final String LOCK_NAME = "stratus.lock";
    /**
     * These four are configuration key names handed to the OAuth2 constructor, not credential
     * values themselves.
     */
    public static final String CLIENT_ID = "stratus.client_id";
    public static final String CLIENT_SECRET = "stratus.client_secret";
    public static final String REFRESH_TOKEN = "stratus.refresh_token";
    public static final String ACCOUNTS_DOMAIN = "accounts.internal.domain";
    /**
     * Key read through Configuration.getString in every request method to get the host placed
     * after the scheme.
     */
    public static final String STRATUS_DOMAIN = "stratus.internal.domain";
    
    /**
     * Path prefix for bucket URIs; bucket "models" gives scheme, domain, then
     * /api/storage/v1/b/models, and key "a.bin" then appends /k/a.bin.
     */
    public static final String BUCKET_URI = "/api/storage/v1/b/";
    public static final String AUTHORIZATION = "Authorization";
    
    public static final String NONVERSIONED_BUCKET_NAME = "zlabsml-non-versioned-";
    public static final String HTTPS_SCHEME = "https://";
    
    /**
     * Shared by every request; each method closes its response in try-with-resources, which hands
     * the connection back to this client for reuse.
     */
    public static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();


    /**
     * How long the start waits for the first token refresh before it goes on without a token.
     */
    private static final long FIRST_TOKEN_WAIT_MILLIS = 30 * 1000;

    /**
     * Source of the token that every request puts in its Authorization header; its monitor is also
     * what the static initialiser waits on for the first refresh.
     */
    public static OAuth2 oauth = new OAuth2(CLIENT_ID, CLIENT_SECRET, REFRESH_TOKEN, ACCOUNTS_DOMAIN);

    static {
        // Without a Redis cluster, refresh the token locally on a timer and wait for the first token
        if (Configuration.getString("redis.cluster.hostandport", null) == null) {
            // A daemon timer, so the refresh thread does not keep the JVM running on its own.
            Timer timer = new Timer(true);
            // First run at once, then every 59 minutes.
            timer.schedule(oauth, 0, 59 * 60 * 1000);
            // wait() must hold the monitor of oauth. Initialisation resumes once the first run has
            // finished, even if it finished before this wait began, or after FIRST_TOKEN_WAIT_MILLIS.
            synchronized (oauth) {
                try {
                    // The deadline is fixed once, so early wake-ups do not stretch the total wait;
                    // if woken after 10 s with no run yet, left is about 20000 ms and the loop
                    // waits again.
                    long deadline = System.currentTimeMillis() + FIRST_TOKEN_WAIT_MILLIS;
                    long left;
                    while (!oauth.hasRun() && (left = deadline - System.currentTimeMillis()) > 0) {
                        oauth.wait(left);
                    }
                    if (!oauth.hasRun()) {
                        LOGGER.log(Level.SEVERE, "No access token after {0} ms; going on without one", FIRST_TOKEN_WAIT_MILLIS);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; class loading then carries on without waiting
                    // any longer.
                    Thread.currentThread().interrupt(); 
                }
            }
        } else {
            // With Redis, the task runs once on the loading thread, taking the lock and token
            // names.
            OAuthRefreshTask refreshTask = new OAuthRefreshTask(oauth, LOCK_NAME, TOKEN_NAME);
            refreshTask.run();
        }
    }

    /**
     * Holds only static members, so no instances are made.
     */
    private StratusClient() {

    }
    
    /**
     * Returns true on 200 and false on 409 (bucket already exists); any other status throws. acl
     * is dereferenced, so a null acl fails with NullPointerException before any request is sent.
     */
    public static boolean createBucket(String bucketName, boolean versioning, boolean encryption, BucketACL acl) throws MLException {
        try {
            URI uri = new URIBuilder(HTTPS_SCHEME+Configuration.getString(STRATUS_DOMAIN)+BUCKET_URI+bucketName).build();
            HttpPut request = new HttpPut(uri);

            // The two booleans are sent as the text "true" or "false".
            request.addHeader("x-bucket-default-encryption", String.valueOf(encryption));
            request.addHeader("versioning", String.valueOf(versioning));
            request.addHeader("x-bucket-acl", acl.getValue());
            request.addHeader(AUTHORIZATION, oauth.getAccessToken());

            try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK) {
                    LOGGER.log(Level.FINE, "Bucket {0} created", bucketName);
                    return true;
                } else if (status == HttpStatus.SC_CONFLICT) {
                    LOGGER.log(Level.FINE, "Bucket {0} already exists!", bucketName);
                    return false;
                } else {
                    // The error body is read here because the response is closed when the try
                    // block ends.
                    String errorString = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, errorString});
                    throw new MLException("Cannot create bucket; status : "+status, null);
                }
            }
        } catch (URISyntaxException | IOException ex){
            // URI and I/O failures are wrapped, keeping the cause's message and the cause itself.
            throw new MLException(ex.getMessage(), ex);
        }
    }

    /**
     * Sends HEAD; 200 gives true, 404 gives false, any other status throws.
     */
    public static boolean isBucketExists(String bucketName) throws MLException{
        try{
            URI uri = new URIBuilder(HTTPS_SCHEME+Configuration.getString(STRATUS_DOMAIN)+BUCKET_URI+bucketName).build();
            HttpHead request = new HttpHead(uri);
            request.addHeader(AUTHORIZATION, oauth.getAccessToken());

            try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK) {
                    LOGGER.log(Level.FINE, "Bucket {0} exists", bucketName);
                    return true;
                } else if (status == HttpStatus.SC_NOT_FOUND) {
                    LOGGER.log(Level.FINE, "Bucket {0} does not exist", bucketName);
                    return false;
                } else {
                    // A HEAD response carries no body to log.
                    String errorString = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, errorString});
                    throw new MLException("Cannot check bucket; status :"+status, null);
                }
            }
        } catch (URISyntaxException | IOException ex) {
            throw new MLException(ex.getMessage(), ex);
        }
    }

    /**
     * 200 gives true; 404 gives false but is still logged at SEVERE; any other status throws.
     */
    public static boolean deleteBucket(String bucketName) throws MLException {
        try {
            URI uri = new URIBuilder(HTTPS_SCHEME+Configuration.getString(STRATUS_DOMAIN)+BUCKET_URI+bucketName).build();
            HttpDelete request = new HttpDelete(uri);
            request.addHeader(AUTHORIZATION, oauth.getAccessToken());

            try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK) {
                    LOGGER.log(Level.FINE, "Bucket {0} deleted", bucketName);
                    return true;
                } else if (status == HttpStatus.SC_NOT_FOUND) {
                    LOGGER.log(Level.SEVERE, "Bucket {0} not found", bucketName);
                    return false;
                } else {
                    String errorString = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, errorString});
                    throw new MLException("Cannot delete bucket; status :"+status, null);
                }
            }
        } catch (URISyntaxException | IOException ex) {
            throw new MLException(ex.getMessage(), ex);
        }
    }

    /**
     * Uploads the file at filePath as the request body under key. Note the argument order differs
     * from getObject: key comes before bucketName here. Only 200 counts as success.
     */
    public static void putObject(String filePath, String key, String bucketName) throws MLException {
        try {
            URI uri = new URIBuilder(HTTPS_SCHEME+Configuration.getString(STRATUS_DOMAIN)+BUCKET_URI+bucketName+"/k/"+key).build();
            HttpPut request = new HttpPut(uri);
            request.addHeader(AUTHORIZATION, oauth.getAccessToken());
            // Asks the service to replace an object already stored under the same key.
            request.addHeader("x-overwrite", "true");
            // The file is streamed from disk while the request executes, so a read failure there
            // surfaces as an IOException and is wrapped by the outer catch.
            FileEntity fileEntity = new FileEntity(new File(filePath));
            request.setEntity(fileEntity);
            try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK) {
                    LOGGER.log(Level.FINE, "Object {0} uploaded to bucket", filePath);
                } else {
                    String errorString = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, errorString});
                    throw new MLException("Cannot put object into bucket; status :"+status, null);
                }
            }
        } catch (URISyntaxException | IOException ex) {
            throw new MLException(ex.getMessage(), ex);
        }
    }

    /**
     * Downloads the object stored under key into filePath; 404 becomes a BAD_REQUEST MLException,
     * and any other non-200 status a generic one.
     */
    public static void getObject(String filePath, String bucketName, String key) throws MLException {
        try {
            URI uri = new URIBuilder(HTTPS_SCHEME+Configuration.getString(STRATUS_DOMAIN)+BUCKET_URI+bucketName+"/k/"+key).build();
            HttpGet request = new HttpGet(uri);

            request.addHeader(AUTHORIZATION, oauth.getAccessToken());

            try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
                int status = response.getStatusLine().getStatusCode();

                if (status == HttpStatus.SC_OK) {
                    Path objectPath = Paths.get(filePath);

                    File file = objectPath.toFile();
                    file.mkdirs();
                    file.createNewFile();


                    // The body is copied while the response is still open; REPLACE_EXISTING lets
                    // the copy overwrite what already sits at filePath rather than failing.
                    Files.copy(
                            response.getEntity().getContent(),
                            objectPath, 
                            StandardCopyOption.REPLACE_EXISTING);

                    LOGGER.log(Level.FINE, "Object {0} downloaded from bucket", filePath);
                } else if(status == HttpStatus.SC_NOT_FOUND){
                	String errorString = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, errorString});
                	// A missing object is reported as a client error with its own message, so
                	// callers can tell it apart from a service failure.
                	throw new MLException(StatusCode.BAD_REQUEST, "Model not found", "File not found in Stratus", null);
                } else {
                    String errorString = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, errorString});
                    throw new MLException("Cannot get object from bucket; status :"+status, null);
                }
            }
        } catch (URISyntaxException | IOException ex ) {
            throw new MLException(ex.getMessage(), ex);
        }
    }


    /**
     * Returns normally on 200; unlike deleteBucket, a 404 throws the same BAD_REQUEST MLException
     * that getObject uses instead of returning a flag.
     */
    public static void deleteObject(String bucketName, String key) throws MLException {
        try {
            URI uri = new URIBuilder(HTTPS_SCHEME+Configuration.getString(STRATUS_DOMAIN)+BUCKET_URI+bucketName+"/k/"+key).build();
            HttpDelete request = new HttpDelete(uri);
            request.addHeader(AUTHORIZATION, oauth.getAccessToken());

            try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK) {
                    LOGGER.log(Level.FINE, "Object {0} deleted from bucket", key);
                } else if(status == HttpStatus.SC_NOT_FOUND){
                	String errorString = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, errorString});
                	throw new MLException(StatusCode.BAD_REQUEST, "Model not found", "File not found in Stratus", null);
                } else {
                    String errorString = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, errorString});
                    // Any status other than 200 or 404 ends up here, with its body logged and its
                    // code in the message.
                    throw new MLException("Cannot delete object in bucket; status :"+status, null);
                }
            }
        } catch (URISyntaxException | IOException ex) {
            throw new MLException(ex.getMessage(), ex);
        }
    }

}
