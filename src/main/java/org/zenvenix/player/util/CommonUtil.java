/*
 * Static helpers with no shared state beyond two public flags. They parse a tour's settings JSON
 * with Gson, read screen and density figures from an activity's resources, build signed icon URLs
 * and HS256 tokens from the session or the caller's keys, and show toasts and two-button dialogs.
 * Each method stands alone, so they can be called in any order.
 */
package org.zenvenix.player.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.zenvenix.player.R;
import org.zenvenix.player.restapi.model.tourSettings.TourSettings;

import timber.log.Timber;

public class CommonUtil {
    /** Whether the library writes its logs. */
    public static boolean CAN_LOG = true;
    public static boolean isDebug = true;

    /** A tour's tour_settings text parsed; empty settings when there is none. */
    public static TourSettings getTourSettings(String tourSettings) {
        // Null text skips Gson, and a null parse result also falls back to new TourSettings, so
        // the result is never null; malformed JSON is not caught here, and Gson's exception
        // reaches the caller.
        TourSettings settings = tourSettings == null ? null : new Gson().fromJson(tourSettings, TourSettings.class);
        return settings != null ? settings : new TourSettings();
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The platform dimen is looked up by name; an id of 0 means it is absent, and the height
        // is then 0.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 24 dp at density 2.75 gives 66 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A smart-tip icon's URL: a path is taken on the library's server. Signed like the other media. */
    public static String resolveIconPath(Context context, String icon) {
        // Anything starting with http, https included, is kept whole; otherwise one leading slash
        // is removed, so "/icons/a.png" is joined to the base URL as "icons/a.png".
        String url = icon.startsWith("http") ? icon : context.getString(R.string.player_base_url) + icon.replaceFirst("^/", "");
        String signature = new AppSessionManager(context).getUser().cdnSignature;
        // The CDN signature is appended directly to the URL text; without one the URL is returned
        // unsigned.
        return signature != null ? url + signature : url;
    }

    /** Asks the question with the two buttons; the listener hears which was pressed. */
    public static void showDialog(Context context, String message, String positive, String negative,
                                  DialogInterface.OnClickListener listener) {
        // Both buttons share the listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .show();
    }

    /** An HS256 JWT that names the organization key, signed with its secret; null without both. */
    public static String buildAuthToken(String orgKey, String secret) {
        if (orgKey == null || orgKey.isEmpty() || secret == null || secret.isEmpty()) return null;
        try {
            // JWT segments use URL-safe Base64 with no line breaks and no '=' padding.
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            String header = Base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags);
            // iat is in whole seconds since the epoch.
            JSONObject claims = new JSONObject().put("org_key", orgKey).put("iat", System.currentTimeMillis() / 1000);
            String payload = Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The HMAC covers the exact header.payload text, so both segments must be encoded
            // before signing.
            byte[] signature = mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8));
            return header + "." + payload + "." + Base64.encodeToString(signature, flags);
        } catch (Exception e) {
            Timber.e("Could not build the auth token %s", e.getMessage());
            return null;
        }
    }

    public static void showMessage(Context context, String message) {
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
