/*
 * Sends the app's account and backup requests to the web service with Volley and turns every
 * outcome into a JSONObject or a message for the caller. Most endpoints go through sendEncrypted,
 * which answers later through the callback, or sendEncryptedAndWait, which blocks. Both POST the
 * caller's JSON plus the device fields from addDeviceInfo, with an obj1 header: the CryptoHelper
 * header token encrypted with the auth token built from userId and the action. downloadBackup
 * builds an encrypted body for fetchBackupFile, whose raw bytes storeBackupFile writes to disk.
 * uploadBackupFile and fetchBackupToken block and return a string, so every blocking method must
 * run off the main thread.
 */
package app.backup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import settings.AppSettings;
import app.session.Clearable;
import app.session.DataCallback;
import app.session.SessionInfo;
import app.session.SessionSource;



/**
 * API client for the Jotter backup / account service.
 *
 * <p>Every request carries its JSON body as is, together with an
 * {@code obj1} header that holds the header token of the action,
 * AES-encrypted with an auth token built from the user info and the action.
 * The low-level crypto work is delegated to this package's
 * {@code CryptoHelper}; this class is concerned with building the requests
 * and routing their results.</p>
 */
public final class BackupApi {

    private final AppSettings settings;
    private final AppSecrets keys;
    private final StoragePaths paths;

    /**
     * Sent unchanged as objH in every request body built by addDeviceInfo.
     */
    private final String clientId;

    final String zoneIst = "IST";
    final String zoneUtc = "UTC";
    final String zoneCet = "CET";
    final String zoneGmt = "GMT";

    public final String keyDerivationAlgorithm = "PBKDF2WithHmacSHA256";
    public final String aesAlgorithm = "AES";
    public final String pbkdf2Sha1Algorithm = "PBKDF2withHmacSHA1";
    public final String rsaAlgorithm = "RSA";
    public final String md5Algorithm = "MD5";
    public final String pbeMd5DesAlgorithm = "PBEWithMD5AndDES";
    public final String hmacSha256Algorithm = "HmacSHA256";
    public final String pbkdf2Sha1Bit8Algorithm = "PBKDF2withHmacSHA1And8BIT";

    public BackupApi(AppSettings config, String taggedClientId) {
        // StoragePaths fixes its paths when the instance is first built, so
        // StoragePaths.initialize must have run before this constructor for downloaded files to
        // land under the external files directory.
        keys = AppSecrets.getInstance();
        paths = StoragePaths.getInstance();
        settings = config;
        clientId = taggedClientId;
    }

    /**
     * Success handler of fetchBackupFile, and it calls back exactly once. A null body gives MSG
     * "No online backup found". With no onlineFileName the bytes go to backupFileName in tempDir,
     * replacing any earlier download; otherwise they are saved under that name in tigDir. If
     * writing throws, the callback gets an empty object with no MSG key.
     */
    private void storeBackupFile(String onlineFileName, DataCallback callback, byte[] bkpFile) {
        JSONObject resObj = new JSONObject();
        try {
            if (bkpFile != null) {
                String filePath;
                if (onlineFileName == null) {
                    // mkdirs also creates the missing parent directories, such as backups and data
                    // under rootDir, and leaves existing ones as they are.
                    new File(paths.tempDir).mkdirs();
                    filePath = paths.tempDir + "/" + paths.backupFileName;
                } else {
                    new File(paths.tigDir).mkdirs();
                    filePath = paths.tigDir + "/" + onlineFileName;
                }
                settings.writeFile(filePath, bkpFile);
                resObj.put("MSG", "Y");
            } else {
                resObj.put("MSG", "No online backup found");
            }
        } catch (Exception ignored) {
        }
        callback.onResult(resObj);
    }

    /**
     * Error handler of fetchBackupFile. The server marks a missing backup with "FNP" (any case) in
     * Content-Disposition, which becomes "No online backup found"; every other failure, whatever
     * its cause, is reported as a connection timeout.
     */
    private static void respondBackupError(DataCallback callback, VolleyError error) {
        JSONObject resObj = new JSONObject();
        try {
            // A timeout or a lost connection brings no network response.
            boolean serverFileAbsent = error.networkResponse != null
                    && "FNP".equalsIgnoreCase(error.networkResponse.headers.get("Content-Disposition"));
            String msg = serverFileAbsent
                    ? "No online backup found"
                    : "Connection Timeout while getting online backup file.";
            resObj.put("MSG", msg);
        } catch (Exception ignored) {
        }
        callback.onResult(resObj);
    }

    /* ---------------- identity & request construction ---------------- */

    private void addDeviceInfo(JSONObject jsonObject, String userId) throws JSONException {
        // Writes objA to objH into the caller's own object, so after sending, the payload also
        // holds these fields; put replaces existing keys, so repeated getBody calls leave the same
        // eight entries.
        jsonObject.put("objA", userId);                              // user
        jsonObject.put("objB", settings.formatTwoDigits(Build.VERSION.SDK_INT)); //api
        jsonObject.put("objC", Build.VERSION.RELEASE);               // OS version
        jsonObject.put("objD", Build.BRAND);                         // make of the device
        jsonObject.put("objE", Build.DEVICE);                        // device
        jsonObject.put("objF", Build.MANUFACTURER);                  // manuf
        jsonObject.put("objG", "JT01");
        jsonObject.put("objH", clientId);                            // client id
    }

    /**
     * Builds a JSON POST request with the encrypted header token and
     * enqueues it.
     *
     * @param requestPath relative URL of the web service endpoint
     * @param action      the requested action, which drives key and token derivation
     * @param userId      identifier of the authenticated user
     * @param jsonObject  the payload to send
     * @param requestQueue the queue used to dispatch the request
     * @param callback    receives the parsed response
     */
    private void sendEncrypted(final String requestPath, final ApiAction action, final String userId, final JSONObject jsonObject,
                               RequestQueue requestQueue, final DataCallback callback) {
        // The base URL is joined straight to relative paths such as user/api/login, so it has to
        // end with a slash.
        String reqUrl = settings.getWebsiteUrl() + requestPath;
        // jsonRequest is null because the body comes from getBody below. On success the server's
        // JSON goes straight to the callback, and any Volley error, not only a timeout, becomes
        // ERR_MSG through respondConnectionError.
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, reqUrl, null, callback::onResult, error -> respondConnectionError(callback, error)) {

            /**
             * Content type of the request body
             * */
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            /**
             * Setting the header token in header of the request
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> mp = new HashMap<>();
                // Volley asks for headers when it performs the request, so the header token, which
                // embeds the current UTC time and random digits, is built at send time and anew on
                // every call.
                CryptoHelper cipher = new CryptoHelper(settings);
                // authToken splits userId on ':' and reads parts 1 to 3, so userId needs at least
                // four colon-separated fields or this throws ArrayIndexOutOfBoundsException.
                String authTkn = cipher.authToken(userId, action);
                // authTkn is the raw AES key. encrypt returns an empty string on any failure,
                // including a key that is not 16, 24 or 32 bytes, and that empty value is then
                // sent as obj1.
                mp.put("obj1", cipher.encryptWith(cipher.headerToken(action).toString(), authTkn, cipher.aesAlgorithm));
                return mp;
            }

            /**
             * Passing the parameters of the request in the body
             * */
            @Override
            public byte[] getBody() {
                String requestBody = null;
                try {
                    // Device fields are added at send time, into the object the caller passed in.
                    addDeviceInfo(jsonObject, userId);
                    requestBody = jsonObject.toString();
                } catch (JSONException ignored) {
                }
                try {
                    return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                }
                return null;
            }
        };
        // A 120000 ms timeout, zero retries and a backoff multiplier of 1.0, so each request gets
        // a single attempt of up to two minutes.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));

        // Returns at once; Volley later runs the callback on the main thread.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Builds a JSON POST request with the encrypted header token and blocks
     * the caller until the response is available (up to five minutes).
     *
     * @param requestPath  relative URL of the web service endpoint
     * @param action       the requested action, which drives key and token derivation
     * @param userId       identifier of the authenticated user
     * @param jsonObject   the payload to send
     * @param requestQueue the queue used to dispatch the request
     * @param callback     receives the parsed response or the error message
     * @throws JSONException if the error response cannot be built
     */
    private void sendEncryptedAndWait(final String requestPath, final ApiAction action, final String userId, final JSONObject jsonObject,
                                      RequestQueue requestQueue, final DataCallback callback) throws JSONException {
        String reqUrl = settings.getWebsiteUrl() + requestPath;
        // The future serves as both success and error listener, so get() below either returns the
        // JSON or throws.
        RequestFuture<JSONObject> requestFuture = RequestFuture.newFuture();
        // Headers and body are built exactly as in sendEncrypted; only the way the result is
        // delivered differs.
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, reqUrl, null, requestFuture, requestFuture) {

            /**
             * Content type of the request body
             * */
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            /**
             * Setting the header token in header of the request
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> mp = new HashMap<>();
                CryptoHelper cipher = new CryptoHelper(settings);
                String authTkn = cipher.authToken(userId, action);
                mp.put("obj1", cipher.encryptWith(cipher.headerToken(action).toString(), authTkn, cipher.aesAlgorithm));
                return mp;
            }

            /**
             * Passing the parameters of the request in the body
             * */
            @Override
            public byte[] getBody() {
                String requestBody = null;
                try {
                    addDeviceInfo(jsonObject, userId);
                    requestBody = jsonObject.toString();
                } catch (JSONException ignored) {
                }

                try {
                    return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                }
                return null;
            }
        };
        // Volley gives up after 120 s with no retry, well inside the 300 s wait below. A network
        // timeout therefore usually ends the wait as an ExecutionException rather than a
        // TimeoutException.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));

        requestQueue.add(jsonObjectRequest);

        JSONObject response;
        try {
            // Blocks the calling thread for up to five minutes. It must not be the main thread,
            // where Volley delivers results, or get() would wait out the full limit.
            response = requestFuture.get(300000, TimeUnit.MILLISECONDS);
            callback.onResult(response);
        } catch (TimeoutException e) {
            response = new JSONObject();
            response.put("ERR_MSG", "Connection Timeout");
            callback.onResult(response);
        } catch (Exception e) {
            response = new JSONObject();
            response.put("ERR_MSG", "Unknown error occurred");
            callback.onResult(response);
        }
    }

    /**
     * Discards the error details, so callers of sendEncrypted get ERR_MSG "Connection Timeout" for
     * timeouts, server errors and unparsable replies alike.
     */
    private static void respondConnectionError(DataCallback callback, VolleyError error) {
        JSONObject resObj = new JSONObject();
        try {
            resObj.put("ERR_MSG", "Connection Timeout");
        } catch (Exception ignored) {
        }
        callback.onResult(resObj);
    }

    /* ---------------- file transfer ---------------- */

    public String uploadBackupFile(final String userId, Context ctx, File source, String otKey) {
        // Uploads source as a multipart request and blocks until the server answers, returning its
        // MSG value or a local message; when source does not exist, no request is made.
        JSONObject response;
        String msg;
        if (!source.exists()) {
            msg = "Today's Back-up file not available";
        } else {
            RequestFuture<JSONObject> requestFuture = RequestFuture.newFuture();
            // The current timestamp, not userId, feeds authToken here, so obj1, message1 and data2
            // are all keyed from it; the timestamp itself is sent as message4 under a fixed key.
            String appId = settings.timestampNow();
            String reqUrl = settings.getWebsiteUrl() + "jotter/apis/putBkpFile";
            Request<JSONObject> jsonObjectRequest = new MultipartRequest(Request.Method.POST, reqUrl, requestFuture, requestFuture) {
                // Reads the whole file into one array sized by file.length(); if reading fails it
                // returns null, and the part is then sent with null data.
                byte[] convertFileToByte(File file) {
                    byte[] byteArray = null;
                    try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                        byte[] b = new byte[(int) file.length()];
                        DataInputStream dis = new DataInputStream(inputStream);
                        dis.readFully(b);
                        byteArray = b;
                    } catch (Exception ignored) {
                    }
                    return byteArray;
                }

                @Override
                protected Map<String, FilePart> getFileParts() {
                    Map<String, FilePart> params = new HashMap<>();
                    String fileName = source.getName();
                    byte[] fileData = convertFileToByte(source);
                    params.put("file", new FilePart(fileName, fileData));
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    CryptoHelper cipher = new CryptoHelper(settings);
                    String authTkn = cipher.authToken(appId, ApiAction.PUT_BKP_FILE);
                    params.put("obj1", cipher.encryptWith(
                            cipher.headerToken(ApiAction.PUT_BKP_FILE).toString(),
                            authTkn,
                            cipher.aesAlgorithm));
                    // otKey is sent unencrypted, exactly as the caller passed it.
                    params.put("obj2", otKey);

                    // Only message1 and data2 use the per-request authTkn; message2 to message4
                    // are encrypted with a fixed key written in the code.
                    params.put("message1", cipher.encryptWith(userId, authTkn, cipher.aesAlgorithm));
                    String sysInfo = settings.formatTwoDigits(Build.VERSION.SDK_INT);
                    params.put("message2", cipher.encryptWith(sysInfo, "help@example.com", cipher.aesAlgorithm));
                    params.put("message3", cipher.encryptWith(AppSecrets.appToken, "help@example.com", cipher.aesAlgorithm));
                    params.put("message4", cipher.encryptWith(appId, "help@example.com", cipher.aesAlgorithm));

                    Random random = new Random();

                    params.put("request-for", "Jotter");
                    // nextInt(8999) + 1000 ranges from 1000 to 9998, e.g. a draw of 0 gives 1000
                    // and 8998 gives 9998. data2 is a separate draw, not the encrypted form of
                    // data1.
                    params.put("data1", "" + (random.nextInt(8999) + 1000));
                    params.put("data2", cipher.encryptWith("" + (random.nextInt(8999) + 1000), authTkn, cipher.aesAlgorithm));
                    params.put("request-code", "JTR");
                    return params;
                }
            };
            // The timeout and the wait below are both 300000 ms (five minutes), with no retry.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0F));
            RequestDispatcher.getInstance(ctx).add(jsonObjectRequest);
            try {
                // A response without MSG makes getString throw JSONException, which ends in
                // "Unknown error occurred".
                response = requestFuture.get(300000, TimeUnit.MILLISECONDS);
                msg = response.getString("MSG");
            } catch (TimeoutException e) {
                msg = "Connection Timeout. Please ensure internet availability";
            } catch (Exception e) {
                msg = "Unknown error occurred";
            }
        }

        return msg;
    }

    /* ---------------- endpoints ---------------- */
    public void deleteImages(String userId, JSONObject jsonObject, DataCallback callback, Context ctx) throws JSONException {
        // Blocking: the callback has already run by the time this returns, so it must not be
        // called on the main thread.
        String requestPath = "jotter/apis/deleteJtrImgs";
        // Every endpoint builds a new queue with Volley.newRequestQueue, so no queue is shared
        // between calls.
        sendEncryptedAndWait(requestPath, ApiAction.DELETE_JTR_IMGS, userId, jsonObject, Volley.newRequestQueue(ctx), callback);
    }

    public void listImages(String userId, JSONObject jsonObject, DataCallback callback, Context ctx) throws JSONException {
        // Blocking like deleteImages; the server's reply reaches the callback before this returns.
        String requestPath = "jotter/apis/getJtrImagesList";
        sendEncryptedAndWait(requestPath, ApiAction.GET_JTR_IMAGES_LIST, userId, jsonObject, Volley.newRequestQueue(ctx), callback);
    }

    public void requestOtp(String userId, JSONObject jsonObject, Context ctx, DataCallback callback) {

        String requestPath = "user/api/getOtp";
        // Asynchronous: returns at once, and the callback later gets the server JSON or ERR_MSG.
        sendEncrypted(requestPath, ApiAction.GET_OTP, userId, jsonObject, Volley.newRequestQueue(ctx), callback);

    }

    public void getReferenceDetails(String userId, JSONObject jsonObject, Context ctx, DataCallback callback) {

        String requestPath = "user/api/getReferenceIdDetails";
        sendEncrypted(requestPath, ApiAction.GET_REFERENCE_ID_DETAILS, userId, jsonObject, Volley.newRequestQueue(ctx), callback);

    }

    public void getExtraDetails(String userId, JSONObject jsonObject, Context ctx, DataCallback callback) {

        String requestPath = "jotter/apis/getUsersExtraDetails";
        sendEncrypted(requestPath, ApiAction.GET_USER_EXTRA_DETAILS, userId, jsonObject, Volley.newRequestQueue(ctx), callback);

    }

    public void login(String userId, JSONObject jsonObject, Context ctx, DataCallback callback) {

        String requestPath = "user/api/login";
        // userId must already hold the colon-separated fields that authToken needs, even for
        // login.
        sendEncrypted(requestPath, ApiAction.LOGIN, userId, jsonObject, Volley.newRequestQueue(ctx), callback);

    }

    public void resetPassword(String userId, JSONObject jsonObject, Context ctx, DataCallback callback) {

        String requestPath = "user/api/resetPassword";
        sendEncrypted(requestPath, ApiAction.RESET_PASSWORD, userId, jsonObject, Volley.newRequestQueue(ctx), callback);

    }

    public void savePassword(String userId, JSONObject jsonObject, Context ctx, DataCallback callback) throws JSONException {
        String requestPath = "jotter/apis/saveFldPass";
        // One of the three blocking endpoints, together with deleteImages and listImages.
        sendEncryptedAndWait(requestPath, ApiAction.SAVE_FLD_PASS, userId, jsonObject, Volley.newRequestQueue(ctx), callback);

    }

    public void sendForgetPassOtp(String userId, JSONObject jsonObject, Context ctx, DataCallback callback) {

        String requestPath = "user/api/sendForgetPassOtp";
        sendEncrypted(requestPath, ApiAction.SEND_FORGET_PASS_OTP, userId, jsonObject, Volley.newRequestQueue(ctx), callback);

    }

    public void sendOtpToReference(String userId, JSONObject jsonObject, Context ctx, DataCallback callback) {

        String requestPath = "user/api/sendOtpToReferenceId";
        sendEncrypted(requestPath, ApiAction.SEND_OTP_TO_REFERENCE_ID, userId, jsonObject, Volley.newRequestQueue(ctx), callback);

    }

    public void validateForgetPassOtp(String userId, JSONObject jsonObject, Context ctx, DataCallback callback) {

        String requestPath = "user/api/validateForgetPassOtp";
        // Asynchronous like requestOtp; only the path and the action that keys the tokens differ.
        sendEncrypted(requestPath, ApiAction.VALIDATE_FORGET_PASS_OTP, userId, jsonObject, Volley.newRequestQueue(ctx), callback);

    }

    public void verifyOtpAndRegister(String userId, JSONObject jsonObject, Context ctx, DataCallback callback) {

        String requestPath = "user/api/verifyOtpAndRegister";
        sendEncrypted(requestPath, ApiAction.OTP_N_REGIS, userId, jsonObject, Volley.newRequestQueue(ctx), callback);

    }

    public void verifyOtpToReference(String userId, JSONObject jsonObject, Context ctx, DataCallback callback) {

        String requestPath = "user/api/verifyOtpToReferenceId";
        sendEncrypted(requestPath, ApiAction.VERIFY_OTP_TO_REFERENCE_ID, userId, jsonObject, Volley.newRequestQueue(ctx), callback);

    }

    public void downloadBackup(DataCallback callback, Context ctx, final String onlineFileName, SessionSource sessionSource) {
        try {
            // A null session makes getToken below throw, and the outer catch turns that into the
            // generic unknown-error message.
            SessionInfo sessionInfo = sessionSource.getCurrentUser();

            CryptoHelper cipher = new CryptoHelper(settings);
            // The timestamp is used as userId for authToken and sent encrypted as obj2; like any
            // userId here, it must split into at least four ':' fields.
            String userId = settings.timestampNow();
            String authTkn = cipher.authToken(userId, ApiAction.GET_BKP_FILE);
            JSONObject reqObj = new JSONObject();

            // Body fields obj1 and obj2 share their key with the obj1 header that fetchBackupFile
            // adds, since both come from authToken of this userId and GET_BKP_FILE.
            reqObj.put("obj1", cipher.encryptWith(AppSecrets.appToken, authTkn, cipher.aesAlgorithm));

            reqObj.put("obj2", cipher.encryptWith(userId, authTkn, cipher.aesAlgorithm));

            // The stored session token is decrypted with the session key built from the email and
            // creation date, then re-encrypted under the UQ_KEY action key. If decryption fails,
            // actPass is empty and an encrypted empty string is sent.
            String actPass = cipher.decryptAesKey(sessionInfo.getToken(), cipher.sessionKey(sessionInfo));

            reqObj.put("obj3", cipher.encryptWith(actPass, cipher.actionKeyFor(ApiAction.UQ_KEY), cipher.aesAlgorithm));

            // "1" together with obj5 asks for the named file, which storeBackupFile saves in
            // tigDir; "0" asks for the default backup, saved in tempDir.
            if (onlineFileName != null) {
                reqObj.put("obj4", "1");
                reqObj.put("obj5", onlineFileName);
            } else {
                reqObj.put("obj4", "0");
            }

            ApiAction action = ApiAction.GET_BKP_FILE;
            fetchBackupFile(action, userId, reqObj, ctx, callback, onlineFileName);

        } catch (Exception e) {
            try {
                callback.onResult(new JSONObject().put("MSG", "Unknown Error! Please try again after some time"));
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * The reply is raw bytes, not JSON: storeBackupFile writes them to disk and failures go to
     * respondBackupError. The body is jsonObject plus device fields, so a body from downloadBackup
     * carries obj1 to obj5 next to objA to objH.
     */
    public void fetchBackupFile(final ApiAction action, final String userId, final JSONObject jsonObject,
                                Context ctx, final DataCallback callback, final String onlineFileName) {
        String reqUrl = settings.getWebsiteUrl() + "jotter/apis/getBkpFile";
        RequestQueue requestQueue = Volley.newRequestQueue(ctx);

        // ByteArrayRequest hands the response body over as bytes; a null array counts as no backup
        // in storeBackupFile.
        Request<byte[]> jsonObjectRequest = new ByteArrayRequest(Request.Method.POST, reqUrl, bytes -> storeBackupFile(onlineFileName, callback, bytes), error -> respondBackupError(callback, error)) {

            /**
             * Content type of the request body
             * */
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            /**
             * Setting the header token in header of the request
             * */
            @Override
            public Map<String, String> getHeaders() {
                CryptoHelper cipher = new CryptoHelper(settings);
                Map<String, String> mp = new HashMap<>();
                String authTkn = cipher.authToken(userId, action);
                mp.put("obj1", cipher.encryptWith(cipher.headerToken(action).toString(), authTkn, cipher.aesAlgorithm));
                return mp;
            }

            /**
             * Passing the parameters of the request in the body
             * */
            @Override
            public byte[] getBody() {
                String requestBody = null;
                try {
                    addDeviceInfo(jsonObject, userId);
                    requestBody = jsonObject.toString();
                } catch (JSONException ignored) {
                }
                try {
                    return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                }
                return null;
            }
        };
        // 120000 ms timeout with no retry, the same as sendEncrypted.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Blocks for up to two minutes and returns the decrypted backup token, or throws with a
     * message meant for the user. On MSG "TK" it clears the session through logoutSession, saves
     * chkIsLogoutInformed as false and throws the logged-out message.
     */
    public String fetchBackupToken(final ApiAction action, final String userId, final JSONObject jsonObject,
                                   Context ctx, Clearable logoutSession) throws Exception {
        JSONObject response;
        String msg, bkpTkn;
        RequestFuture<JSONObject> requestFuture = RequestFuture.newFuture();
        String reqUrl = settings.getWebsiteUrl() + "user/api/getBkpToken";
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, reqUrl, null, requestFuture, requestFuture) {

            /**
             * Content type of the request body
             * */
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            /**
             * Setting the header token in header of the request
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> mp = new HashMap<>();
                CryptoHelper cipher = new CryptoHelper(settings);
                String authTkn = cipher.authToken(userId, action);
                mp.put("obj1", cipher.encryptWith(cipher.headerToken(action).toString(), authTkn, cipher.aesAlgorithm));
                return mp;
            }

            /**
             * Passing the parameters of the request in the body
             * */
            @Override
            public byte[] getBody() {
                String requestBody = null;
                try {
                    addDeviceInfo(jsonObject, userId);
                    requestBody = jsonObject.toString();
                } catch (JSONException ignored) {
                }
                try {
                    return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                }
                return null;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));


        // Dispatched through RequestDispatcher, like uploadBackupFile, rather than through a new
        // Volley queue.
        RequestDispatcher.getInstance(ctx).add(jsonObjectRequest);
        try {
            response = requestFuture.get(120000, TimeUnit.MILLISECONDS);
            msg = response.getString("MSG");

            if (msg.equals("Y")) {

                CryptoHelper cipher = new CryptoHelper(settings);
                // The same userId and action rebuild the authTkn that keyed the request header,
                // and that key also decrypts bkpTkn.
                String authTkn = cipher.authToken(userId, action);
                bkpTkn = cipher.decryptWithAlgorithm(response.getString("bkpTkn"), authTkn, "AES");
                // decrypt returns an empty string on any failure, so this check covers both a
                // reply that would not decrypt and an empty token.
                if (bkpTkn.equals(""))
                    throw new Exception("Invalid Token received");
                return bkpTkn;

            } else if (msg.equals("TK")) {
                logoutSession.clear();
                settings.saveFlag("chkIsLogoutInformed", false, ctx);
                throw new Exception("You have been logged out of device");
            } else {
                // Any other MSG becomes the exception message shown to the caller.
                throw new Exception(msg);
            }
        } catch (TimeoutException | TimeoutError e) {
            throw new Exception("Connection Timeout. Please ensure internet availability");
        }

    }
}
