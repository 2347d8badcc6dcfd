/*
 * A bean for one account row: the full constructor takes every column at once, while the empty one
 * is filled through setters. Dates are kept as Timestamp and cross the boundary as text through
 * Timestamps.text and Timestamps.parse, except getBirthDate and setBirthDate, which work on the
 * dob field directly. getToken(Context) turns the stored, session-encrypted token into the form
 * used with the service, and getSignedInToken does the same for whichever row UserDao returns for
 * flag 1.
 */
package model;

import android.content.Context;
import android.provider.Settings;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.backup.ApiAction;
import app.backup.CryptoHelper;
import app.dravavik.support.BackupManager;
import app.session.SessionInfo;
import app.storage.UserDao;

/**
 * A row of table {@code user}: the signed-in account. The email is the account's id; the safe
 * holds the hash of the account password.
 */
public class AccountInfo implements SessionInfo, Serializable {

    private String emailId;
    private String id;
    private String name;
    private String cc;
    private String mobile;
    private String safe;
    /**
     * Encrypted with the session key that this account's created date seeds; getToken(Context)
     * undoes that.
     */
    private String token;
    private String folderPass;
    private Timestamp updatedDate;
    private Timestamp createdDate;
    private Timestamp dob;
    private Timestamp sed;
    private byte active;
    private byte sync;
    private byte activeProfile;

    /**
     * Empty account for code that fills each field through the setters.
     */
    public AccountInfo() {
    }

    /** An account as the service's login answer gives it. */
    public AccountInfo(String emailId, String id, String name, String cc, String mobile, String safe, String token,
                       Timestamp updatedDate, Timestamp createdDate, Timestamp dob, Timestamp sed, byte active,
                       byte sync, byte activeProfile, String folderPass) {
        this.emailId = emailId;
        this.id = id;
        this.name = name;
        this.cc = cc;
        this.mobile = mobile;
        this.safe = safe;
        this.token = token;
        this.updatedDate = updatedDate;
        this.createdDate = createdDate;
        this.dob = dob;
        this.sed = sed;
        this.active = active;
        this.sync = sync;
        this.activeProfile = activeProfile;
        this.folderPass = folderPass;
    }

    @Override
    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSafe() {
        return safe;
    }

    public void setSafe(String safe) {
        this.safe = safe;
    }

    @Override
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFolderPass() {
        return folderPass;
    }

    public void setFolderPass(String folderPass) {
        this.folderPass = folderPass;
    }

    public String getUpdatedDate() {
        return Timestamps.text(updatedDate);
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = Timestamps.parse(updatedDate);
    }

    @Override
    public String getCreatedDate() {
        return Timestamps.text(createdDate);
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = Timestamps.parse(createdDate);
    }

    public String getDob() {
        return Timestamps.text(dob);
    }

    /**
     * Null when no birth date is set, otherwise the date in the given pattern and the device's
     * default locale.
     */
    public String getDob(String format) {
        return format(dob, format);
    }

    /** The date the account was created, in the given format. */
    public String getJoinDate(String format) {
        // Null when the created date is unknown.
        return format(createdDate, format);
    }

    public Timestamp getBirthDate() {
        return dob;
    }

    /**
     * Writes the same field as setDob, but takes the Timestamp as it is instead of parsing text.
     */
    public void setBirthDate(Timestamp birthDate) {
        this.dob = birthDate;
    }

    public void setDob(String dob) {
        this.dob = Timestamps.parse(dob);
    }

    public String getSed() {
        return Timestamps.text(sed);
    }

    public void setSed(String sed) {
        this.sed = Timestamps.parse(sed);
    }

    public byte getActive() {
        return active;
    }

    public void setActive(byte active) {
        this.active = active;
    }

    public byte getSync() {
        return sync;
    }

    public void setSync(byte sync) {
        this.sync = sync;
    }

    public byte getActiveProfile() {
        return activeProfile;
    }

    public void setActiveProfile(byte activeProfile) {
        this.activeProfile = activeProfile;
    }

    /**
     * The service's key for this account as the service hands it out and expects it back: the
     * stored token is decrypted with the session key and encrypted with the UQ_KEY action key.
     */
    public String getToken(Context context) {
        // The cipher is built on a new BackupManager, not on BaseActivity's shared one.
        CryptoHelper cipher = new CryptoHelper(new BackupManager());
        // First step: the stored token back to the plain key, using the session key this account's
        // created date seeds.
        String key = cipher.decryptAesKey(token, cipher.sessionKey(this));
        // Second step: the plain key encrypted again under the UQ_KEY action key with the helper's
        // AES algorithm.
        return cipher.encryptWith(key, cipher.actionKeyFor(ApiAction.UQ_KEY), cipher.aesAlgorithm);
    }

    /** The signed-in account's key, as getToken gives it. */
    public String getSignedInToken(Context context) {
        // Flag 1 picks the signed-in account's row; its token then goes through getToken above.
        return new UserDao(context).getUserByFlag((byte) 1).getToken(context);
    }

    /** The device's Android id, sent with the account's requests. */
    public String getDeviceId(Context context) {
        // Settings.Secure.ANDROID_ID, read through the content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String format(Timestamp date, String format) {
        // A new SimpleDateFormat per call, as the pattern comes from the caller; a null date gives
        // null rather than throwing.
        return date == null ? null : new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

}
