package org.zenvenix.player.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvenix.player.restapi.model.Tour;
import org.zenvenix.player.restapi.model.User;

/**
 * The library's session, kept in SharedPreferences: the signed-in user, the stored tours and their
 * notification statuses, the host's codes and its client keys, and the session flags.
 */
public class AppSessionManager {
    private static final String USER = "user";
    private static final String TOURS = "tours";
    private static final String NOTIFICATION_STATUSES = "notification_statuses";
    private static final String APP_CODE = "app_code";
    private static final String CLIENT_CODE = "client_code";
    private static final String APP_CLIENT_ID = "app_client_id";
    private static final String SECRET_KEY = "secret_key";
    private static final String SESSION_ACTIVE = "session_active";
    private static final String PLAYER_MODE = "player_mode";
    private static final String AUTHORIZED = "authorized";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public AppSessionManager(Context context) {
        preferences = context.getSharedPreferences("player_session", Context.MODE_PRIVATE);
    }

    /** The signed-in user, or an empty one when nobody has signed in. */
    public User getUser() {
        User user = gson.fromJson(preferences.getString(USER, null), User.class);
        return user != null ? user : new User();
    }

    public void updateUser(User user) {
        preferences.edit().putString(USER, gson.toJson(user)).apply();
    }

    /** The stored tours, or null when none are stored. */
    public List<Tour> getTours() {
        return gson.fromJson(preferences.getString(TOURS, null), new TypeToken<List<Tour>>() {}.getType());
    }

    public void setTours(List<Tour> tours) {
        preferences.edit().putString(TOURS, gson.toJson(tours)).apply();
    }

    /** Each overlay tour's NotificationStatus as JSON, keyed by tour_id. */
    public JSONObject getNotificationStatuses() {
        try {
            return new JSONObject(preferences.getString(NOTIFICATION_STATUSES, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setNotificationStatuses(JSONObject statuses) {
        preferences.edit().putString(NOTIFICATION_STATUSES, statuses.toString()).apply();
    }

    /** The host app's code, as its maker was given it. */
    public String getAppCode() {
        return preferences.getString(APP_CODE, null);
    }

    public void setAppCode(String appCode) {
        preferences.edit().putString(APP_CODE, appCode).apply();
    }

    /** The host app's client code, which it registered the client with. */
    public String getClientCode() {
        return preferences.getString(CLIENT_CODE, null);
    }

    public void setClientCode(String clientCode) {
        preferences.edit().putString(CLIENT_CODE, clientCode).apply();
    }

    /** The id the server gave the registered client (ApiRepository.registerClient). */
    public String getAppClientId() {
        return preferences.getString(APP_CLIENT_ID, null);
    }

    public void setAppClientId(String appClientId) {
        preferences.edit().putString(APP_CLIENT_ID, appClientId).apply();
    }

    /** The key that signs the client's analytics (ApiRepository.getClientSecret). */
    public String getSecretKey() {
        return preferences.getString(SECRET_KEY, null);
    }

    public void setSecretKey(String secretKey) {
        preferences.edit().putString(SECRET_KEY, secretKey).apply();
    }

    public boolean isGuestSession() {
        return getUser().isGuest;
    }

    /** Whether the user's organization has player mode. */
    public boolean isPlayerModeSupported() {
        User.Organization organization = getUser().organization;
        return organization != null && organization.playerMode;
    }

    /** Whether the user's current role is above a plain "user". */
    public boolean isRoleAllowed() {
        return !"user".equals(getUser().getRole());
    }

    public boolean isPlayerModeActive() {
        return preferences.getBoolean(PLAYER_MODE, false);
    }

    public void setPlayerModeFlag(boolean active) {
        preferences.edit().putBoolean(PLAYER_MODE, active).apply();
    }

    public void setSessionFlag(boolean active) {
        preferences.edit().putBoolean(SESSION_ACTIVE, active).apply();
    }

    /** Forgets the signed-in session; the host's codes and client keys stay. */
    public void resetSession() {
        preferences.edit().remove(USER).remove(TOURS).remove(NOTIFICATION_STATUSES).remove(SESSION_ACTIVE)
                .remove(PLAYER_MODE).remove(AUTHORIZED).apply();
    }

    /** Null until setAuthorized has been called for this session. */
    public Boolean isAuthorized() {
        return preferences.contains(AUTHORIZED) ? preferences.getBoolean(AUTHORIZED, false) : null;
    }

    public void setAuthorized(boolean authorized) {
        preferences.edit().putBoolean(AUTHORIZED, authorized).apply();
    }
}
