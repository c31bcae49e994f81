package org.zenvenix.player.accessibilityService;

import com.google.gson.annotations.SerializedName;

/**
 * A smart-tip step as it was recorded on the host's screen: the target view and the tip's settings,
 * parsed from the step's step_settings, with the step's own fields set over them.
 */
public class EventData {
    public String stepTitle;
    public String stepDescription;
    public String tour_id;
    public String application_id;
    public String step_id;
    public String step_order;
    /** The content description of the step's target view. */
    @SerializedName("content_description")
    public String contentDescription;
    @SerializedName("smart_tip_info")
    public SmartTipInfo smartTipInfo;

    public static class SmartTipInfo {
        @SerializedName("guidance_message")
        private String guidanceMessage;
        @SerializedName("smart_tip_icon")
        private String smartTipIcon;
        /** left, top, right or bottom of the target view. */
        @SerializedName("smart_tip_icon_position")
        private String smartTipIconPosition;
        /** "on_screen_load" opens the tooltip at once; anything else waits for a tap. */
        @SerializedName("smart_tip_display_on")
        private String smartTipDisplayOn;
        @SerializedName("smart_tip_title_position")
        private String smartTipTitlePosition;

        public String getGuidanceMessage() {
            return guidanceMessage;
        }

        public String getSmartTipIcon() {
            return smartTipIcon;
        }

        public String getSmartTipIconPosition() {
            return smartTipIconPosition;
        }

        public String getSmartTipDisplayOn() {
            return smartTipDisplayOn;
        }

        public String getSmartTipTitlePosition() {
            return smartTipTitlePosition;
        }
    }
}
