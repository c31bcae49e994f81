/*
 * Holds one analytics event as a mutable object that Gson maps to and from the snake_case keys in
 * the annotations. Every field starts null.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.annotations.SerializedName

import org.zenvenix.player.restapi.model.ScreenSize

class InsightEventPayload {
    @SerializedName("app_code")
    var appCode: String? = null

    @SerializedName("client_code")
    var clientCode: String? = null

    @SerializedName("entity_code")
    var entityCode: String? = null

    @SerializedName("event_time")
    var eventTime: String? = null

    @SerializedName("event_type")
    var eventType: String? = null

    /**
     * Declared as Any, so Gson writes whatever object is assigned using its runtime type. When
     * parsing, Gson builds plain maps and lists here.
     */
    @SerializedName("miscellaneous")
    var miscellaneous: Any? = null

    @SerializedName("org_id")
    var orgId: String? = null

    @SerializedName("role_id")
    var roleId: String? = null

    @SerializedName("screen_size")
    var screenSize: ScreenSize? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("user_agent")
    var userAgent: String? = null

    @SerializedName("user_id")
    var userId: String? = null
}
