// Stand-in for the app's account and backup web service (the server app.backup.BackupApi calls); not the real service.
package app.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.backup.ApiAction;
import app.backup.AppSecrets;
import app.backup.CryptoHelper;
import app.dravavik.support.BackupManager;
import crypto.PasswordHasher;

/**
 * Serves the endpoints BackupApi names on 127.0.0.1, inside the JVM the app runs in (its keys come
 * from the app's CryptoHelper, which reads the platform's API level). Each request's fields are
 * decrypted, and the answer's encrypted, with the key CryptoHelper derives from the request's time
 * stamp (objA) and action; the obj1 header must decrypt to a token ending in the action key and the
 * header key. Users (passwords hashed), OTPs, reference ids and uploaded files are kept in memory;
 * each OTP is printed to the console, as the service would mail it. A login hands out a new account
 * key, so a device still holding the older one is answered "TK". Requests are served one at a time.
 */
public final class BackupServiceStandIn {

    private static final Map<String, ApiAction> ACTIONS = new HashMap<>();

    static {
        String[][] paths = {{"login", "LOGIN"}, {"getOtp", "GET_OTP"}, {"verifyOtpAndRegister", "OTP_N_REGIS"},
                {"sendForgetPassOtp", "SEND_FORGET_PASS_OTP"}, {"validateForgetPassOtp", "VALIDATE_FORGET_PASS_OTP"},
                {"resetPassword", "RESET_PASSWORD"}, {"sendOtpToReferenceId", "SEND_OTP_TO_REFERENCE_ID"},
                {"getReferenceIdDetails", "GET_REFERENCE_ID_DETAILS"}, {"verifyOtpToReferenceId", "VERIFY_OTP_TO_REFERENCE_ID"},
                {"getBkpToken", "GET_BKP_TOKEN"}, {"putBkpFile", "PUT_BKP_FILE"}, {"getBkpFile", "GET_BKP_FILE"},
                {"deleteJtrImgs", "DELETE_JTR_IMGS"}, {"getJtrImagesList", "GET_JTR_IMAGES_LIST"},
                {"getUsersExtraDetails", "GET_USER_EXTRA_DETAILS"}, {"saveFldPass", "SAVE_FLD_PASS"}};
        for (String[] path : paths) {
            ACTIONS.put(path[0], ApiAction.valueOf(path[1]));
        }
    }

    /** A registered account. */
    private static final class User {
        String email, name, safe, token, resetToken, referenceId, folderPass;
        boolean referenceVerified;
        Long dob, sed;
        long created, updated;
        byte[] backup;
        final Map<String, byte[]> images = new ConcurrentHashMap<>();
    }

    private final CryptoHelper cipher = new CryptoHelper(new BackupManager());
    private final PasswordHasher hasher = new PasswordHasher();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** "purpose email" to the OTP mailed for it. */
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    /** One-time upload keys (getBkpToken) to the email they were given to. */
    private final Map<String, String> uploadKeys = new ConcurrentHashMap<>();
    private final PrintStream console;
    private final HttpServer server;

    /** Starts serving on 127.0.0.1 at the port (0: a free one), printing its mails to the console. */
    public BackupServiceStandIn(int port, PrintStream console) throws IOException {
        this.console = console;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to point the app at (system property jotter.serviceUrl). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ApiAction action = ACTIONS.get(path.substring(path.lastIndexOf('/') + 1));
        byte[] body = exchange.getRequestBody().readAllBytes();
        Headers headers = exchange.getRequestHeaders();
        try {
            if (action == null) {
                send(exchange, 404, "No such service".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            if (action == ApiAction.PUT_BKP_FILE) {
                send(exchange, putBkpFile(headers, body));
                return;
            }
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String key = cipher.authToken(request.getString("objA"), action);
            if (!validHeader(headers.getFirst("obj1"), key, action)) {
                send(exchange, msg("Unauthorised request"));
            } else if (action == ApiAction.GET_BKP_FILE) {
                getBkpFile(exchange, request, key);
            } else {
                send(exchange, answer(action, request, key));
            }
        } catch (Exception e) {
            send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private boolean validHeader(String header, String key, ApiAction action) {
        return cipher.decryptWithAlgorithm(header, key, "AES")
                .endsWith(cipher.actionKeyFor(action) + cipher.actionKeyFor(ApiAction.CNST_HEADER_TKN));
    }

    private String field(JSONObject request, String name, String key) throws JSONException {
        return cipher.decryptWithAlgorithm(request.getString(name), key, "AES");
    }

    private String encrypt(Object value, String key) {
        return cipher.encryptWith(String.valueOf(value), key, "AES");
    }

    private static JSONObject msg(String msg) throws JSONException {
        return new JSONObject().put("MSG", msg);
    }

    /** The user whose current account key the request carries (as login handed it out), else null. */
    private User signedIn(String email, String token) {
        User user = users.get(email);
        String key = cipher.decryptWithAlgorithm(token, cipher.actionKeyFor(ApiAction.UQ_KEY), "AES");
        return user != null && key.equals(user.token) ? user : null;
    }

    private void mail(String purpose, String to) {
        String otp = String.valueOf(100000 + random.nextInt(900000));
        otps.put(purpose, otp);
        console.println("Jotter service stand-in mail to " + to + ": your OTP is " + otp);
    }

    private JSONObject answer(ApiAction action, JSONObject r, String key) throws JSONException {
        User user;
        switch (action) {
            case GET_OTP: { // obj1 time stamp, obj2 email
                String email = field(r, "obj2", key);
                if (users.containsKey(email)) return msg("User Id is already registered");
                mail("register " + email, email);
                return msg("Y");
            }
            case OTP_N_REGIS: { // obj1 time stamp, obj2 random, obj3 email, obj4 password, obj5 OTP, obj1A name, obj1B birth millis
                String email = field(r, "obj3", key);
                if (users.containsKey(email)) return msg("User Id is already registered");
                if (!field(r, "obj5", key).equals(otps.get("register " + email))) return msg("Invalid OTP");
                otps.remove("register " + email);
                user = new User();
                user.email = email;
                user.name = r.getString("obj1A");
                user.safe = hasher.hash(field(r, "obj4", key));
                user.dob = r.optString("obj1B").isEmpty() ? null : Long.valueOf(r.optString("obj1B"));
                user.created = user.updated = System.currentTimeMillis();
                users.put(email, user);
                return msg("Y");
            }
            case LOGIN: // obj1 email, obj2 time stamp, obj3 password
                user = users.get(field(r, "obj1", key));
                if (user == null || !hasher.verify(field(r, "obj3", key), user.safe)) return msg("Invalid User Id or Password");
                user.token = UUID.randomUUID().toString();
                JSONObject account = msg("Y").put("EMAIL", encrypt(user.email, key)).put("NAME", encrypt(user.name, key))
                        .put("CC", encrypt("", key)).put("MOBILE", encrypt("", key))
                        .put("UPDATED_DATE", encrypt(user.updated, key)).put("CREATED_DATE", encrypt(user.created, key))
                        .put("IS_ACTIVE", encrypt(1, key))
                        .put("TOKEN", encrypt(user.token, cipher.actionKeyFor(ApiAction.UQ_KEY)));
                if (user.dob != null) account.put("DOB", encrypt(user.dob, key));
                if (user.sed != null) account.put("SED", encrypt(user.sed, key));
                return account;
            case GET_USER_EXTRA_DETAILS: // obj1 account key, obj2 email, obj3 time stamp
                user = signedIn(field(r, "obj2", key), r.getString("obj1"));
                if (user == null) return msg("TK");
                return user.folderPass == null ? msg("N") : msg("Y").put("FPASS", encrypt(user.folderPass, key));
            case SAVE_FLD_PASS: // obj1 time stamp, obj2 email, obj3 user id + time stamp, obj4 user id, obj5 device id, obj6 folder password
                user = users.get(field(r, "obj2", key));
                if (user == null) return msg("User Id is not registered");
                user.folderPass = field(r, "obj6", key);
                return msg("Y");
            case SEND_FORGET_PASS_OTP: { // obj1 email, obj2 time stamp
                user = users.get(field(r, "obj1", key));
                if (user == null) return msg("User Id is not registered");
                mail("reset " + user.email, user.email);
                JSONObject sent = msg("Y");
                if (user.referenceVerified) {
                    mail("reset reference " + user.email, user.referenceId);
                    sent.put("MSG2", "Y").put("REFER_ID", user.referenceId);
                }
                return sent;
            }
            case VALIDATE_FORGET_PASS_OTP: // obj1 email, obj2 time stamp, obj3 OTP, obj4 reference id's OTP
                user = users.get(field(r, "obj1", key));
                if (user == null || !field(r, "obj3", key).equals(otps.get("reset " + user.email))
                        || user.referenceVerified && !field(r, "obj4", key).equals(otps.get("reset reference " + user.email))) {
                    return msg("Invalid OTP");
                }
                otps.remove("reset " + user.email);
                otps.remove("reset reference " + user.email);
                user.resetToken = UUID.randomUUID().toString();
                return msg("Y").put("registerTkn", encrypt(user.resetToken, key));
            case RESET_PASSWORD: // obj1 time stamp, obj2 email, obj3 check, obj4 password, obj5 token of the validation
                user = users.get(field(r, "obj2", key));
                if (user == null || user.resetToken == null || !user.resetToken.equals(field(r, "obj5", key))) {
                    return msg("Please validate the OTP again");
                }
                user.resetToken = null;
                user.safe = hasher.hash(field(r, "obj4", key));
                user.updated = System.currentTimeMillis();
                return msg("Y");
            case GET_REFERENCE_ID_DETAILS: // obj1 time stamp, obj2 email, obj3 account key
                user = signedIn(field(r, "obj2", key), r.getString("obj3"));
                if (user == null) return msg("TK");
                if (user.referenceId == null) return msg("N");
                return msg("Y").put("ReferenceId", encrypt(user.referenceId, key)).put("IsVerified", user.referenceVerified ? "Yes" : "No");
            case SEND_OTP_TO_REFERENCE_ID: // obj1 email, obj2 time stamp, obj3 reference id
                user = users.get(field(r, "obj1", key));
                if (user == null) return msg("User Id is not registered");
                user.referenceId = field(r, "obj3", key);
                user.referenceVerified = false;
                mail("reference " + user.email, user.referenceId);
                return msg("Y");
            case VERIFY_OTP_TO_REFERENCE_ID: // obj1 OTP, obj2 time stamp, obj3 email, obj4 account key
                user = signedIn(field(r, "obj3", key), r.getString("obj4"));
                if (user == null) return msg("TK");
                if (!field(r, "obj1", key).equals(otps.get("reference " + user.email))) return msg("Invalid OTP");
                otps.remove("reference " + user.email);
                user.referenceVerified = true;
                user.sed = System.currentTimeMillis();
                return msg("Y");
            case GET_BKP_TOKEN: { // obj1 time stamp, obj2 email, obj3 account key
                user = signedIn(field(r, "obj2", key), r.getString("obj3"));
                if (user == null) return msg("TK");
                String uploadKey = UUID.randomUUID().toString();
                uploadKeys.put(uploadKey, user.email);
                return msg("Y").put("bkpTkn", encrypt(uploadKey, key));
            }
            case DELETE_JTR_IMGS: // obj1 time stamp, obj2 email, obj3 account key, obj4 image names
                user = signedIn(field(r, "obj2", key), r.getString("obj3"));
                if (user == null) return msg("TK");
                user.images.keySet().removeAll(Arrays.asList(field(r, "obj4", key).split(",")));
                return msg("Y");
            case GET_JTR_IMAGES_LIST: // obj1 time stamp, obj2 email
                user = users.get(field(r, "obj2", key));
                if (user == null || user.images.isEmpty()) return msg("No images found");
                return msg("Y").put("JTRIMGLIST", String.join(",", user.images.keySet()));
            default:
                return msg("Unknown request");
        }
    }

    /** Headers: message4 the time stamp, message1 the email, obj2 an upload key; the body one file part. */
    private JSONObject putBkpFile(Headers headers, byte[] body) throws JSONException {
        String key = cipher.authToken(cipher.decryptWithAlgorithm(headers.getFirst("message4"), "help@example.com", "AES"),
                ApiAction.PUT_BKP_FILE);
        if (!validHeader(headers.getFirst("obj1"), key, ApiAction.PUT_BKP_FILE)) return msg("Unauthorised request");
        String email = uploadKeys.remove(String.valueOf(headers.getFirst("obj2")));
        User user = email == null ? null : users.get(email);
        if (user == null || !email.equals(cipher.decryptWithAlgorithm(headers.getFirst("message1"), key, "AES"))) {
            return msg("Invalid backup token");
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int nameStart = text.indexOf("filename=\"") + 10;
        String name = text.substring(nameStart, text.indexOf('"', nameStart));
        int dataStart = text.indexOf("\r\n\r\n", nameStart) + 4;
        byte[] data = Arrays.copyOfRange(body, dataStart, text.indexOf("\r\n" + text.substring(0, text.indexOf("\r\n")), dataStart));
        if (name.startsWith("_Ig")) {
            user.images.put(name, data);
        } else {
            user.backup = data;
        }
        return msg("Y");
    }

    /** obj1 the app token, obj3 the account key, obj4 "1" for the image named obj5, else the backup. */
    private void getBkpFile(HttpExchange exchange, JSONObject r, String key) throws IOException, JSONException {
        String token = cipher.decryptWithAlgorithm(r.getString("obj3"), cipher.actionKeyFor(ApiAction.UQ_KEY), "AES");
        byte[] file = null;
        for (User user : users.values()) {
            if (token.equals(user.token) && AppSecrets.appToken.equals(field(r, "obj1", key))) {
                file = "1".equals(r.optString("obj4")) ? user.images.get(r.optString("obj5")) : user.backup;
            }
        }
        if (file == null) {
            exchange.getResponseHeaders().set("Content-Disposition", "FNP");
            send(exchange, 404, "File not present".getBytes(StandardCharsets.UTF_8), "text/plain");
        } else {
            send(exchange, 200, file, "application/octet-stream");
        }
    }

    private static void send(HttpExchange exchange, JSONObject answer) throws IOException {
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
