/*
 * Wraps one private preferences file holding the user's name, mobile, id, balance, login flag,
 * last-seen notification id and push token. Each setter writes a single key and calls apply, which
 * updates the in-memory values at once and writes to disk in the background. The saveUserData
 * method sets the login flag and four profile fields in one editor. The clearUserData method
 * removes every key, after which the getters return their defaults: false, null, 0 or "0". The FCM
 * accessors delegate to the Firebase token methods, so both pairs share one key.
 */
package com.ixvatia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Simple SharedPreferences wrapper for the user's session data.
 */
public final class PreferenceManager {

    private static final String PREFS_NAME = "Bheedu555_prefs";

    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_MOBILE = "user_mobile";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_BALANCE = "user_balance";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_LAST_SEEN_NOTIFICATION_ID = "last_seen_notification_id";
    private static final String KEY_FIREBASE_TOKEN = "firebase_token";

    public static final Companion Companion = new Companion();

    /**
     * Bound once in the constructor; instances built from any context with the same package open
     * the same named file.
     */
    private final SharedPreferences prefs;

    public PreferenceManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean isLoggedIn) {
        prefs.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, null);
    }

    public void setUserName(String name) {
        prefs.edit().putString(KEY_USER_NAME, name).apply();
    }

    public String getUserMobile() {
        return prefs.getString(KEY_USER_MOBILE, null);
    }

    public void setUserMobile(String mobile) {
        prefs.edit().putString(KEY_USER_MOBILE, mobile).apply();
    }

    /**
     * Returns 0 when no id has been stored, so a stored id of 0 cannot be told apart from none.
     */
    public int getUserId() {
        return prefs.getInt(KEY_USER_ID, 0);
    }

    public void setUserId(int userId) {
        prefs.edit().putInt(KEY_USER_ID, userId).apply();
    }

    /**
     * Balance is kept as text, not a number; the default "0" is returned when the key is absent.
     */
    public String getUserBalance() {
        return prefs.getString(KEY_USER_BALANCE, "0");
    }

    public void setUserBalance(String balance) {
        prefs.edit().putString(KEY_USER_BALANCE, balance).apply();
    }

    public int getLastSeenNotificationId() {
        return prefs.getInt(KEY_LAST_SEEN_NOTIFICATION_ID, 0);
    }

    public void setLastSeenNotificationId(int id) {
        prefs.edit().putInt(KEY_LAST_SEEN_NOTIFICATION_ID, id).apply();
    }

    public String getFirebaseToken() {
        return prefs.getString(KEY_FIREBASE_TOKEN, null);
    }

    public void setFirebaseToken(String token) {
        prefs.edit().putString(KEY_FIREBASE_TOKEN, token).apply();
    }

    /** FCM token; stored together with the Firebase token. */
    public String getFcmToken() {
        // Reads the same key as getFirebaseToken, so a value set through either setter is returned
        // by both getters.
        return getFirebaseToken();
    }

    public void setFcmToken(String token) {
        setFirebaseToken(token);
    }

    /**
     * Puts all five values in one editor and commits once, so readers never see the login flag set
     * with only some profile fields updated.
     */
    public void saveUserData(String name, String mobile, int id, String balance) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putString(KEY_USER_NAME, name);
        editor.putString(KEY_USER_MOBILE, mobile);
        editor.putInt(KEY_USER_ID, id);
        editor.putString(KEY_USER_BALANCE, balance);
        editor.apply();
    }

    public void clearUserData() {
        // Clears every key in this file, not only the user fields, so the push token and last-seen
        // notification id are reset as well.
        prefs.edit().clear().apply();
    }

    /**
     * Has only a private constructor and no members; the static Companion field holds its single
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
