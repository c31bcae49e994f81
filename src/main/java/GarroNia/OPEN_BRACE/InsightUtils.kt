/*
 * Helpers for the analytics bodies: UTC time stamps, SHA-256 in hex, debug logging of bodies,
 * screen size and random ids.
 */
package GarroNia.OPEN_BRACE

import android.content.Context

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import org.zenvenix.player.util.CommonUtil

import timber.log.Timber

object InsightUtils {
    /** The current time in UTC, ISO 8601 with milliseconds. */
    fun currentTimeString(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /** The lower-case hex SHA-256 of the text's UTF-8 bytes. */
    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    fun logBody(context: Context, body: String) {
        // Bodies are logged only while CommonUtil.CAN_LOG is true.
        if (CommonUtil.CAN_LOG) {
            Timber.d("Insight body %s", body)
        }
    }

    /**
     * Both sizes are in pixels, read from the current display metrics.
     */
    fun screenHeight(context: Context) = context.resources.displayMetrics.heightPixels

    fun screenWidth(context: Context) = context.resources.displayMetrics.widthPixels

    /**
     * A new random UUID on each call.
     */
    fun playInstanceId() = UUID.randomUUID().toString()
}
