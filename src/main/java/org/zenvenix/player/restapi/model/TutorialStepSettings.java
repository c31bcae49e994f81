package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * How a tutorial step shows: its type (text, image, video or pdf) and its size in percent of the
 * screen.
 */
public class TutorialStepSettings {
    @SerializedName("step_type")
    public String stepType;
    @SerializedName("step_width")
    public int stepWidth;
    @SerializedName("step_height")
    public int stepHeight;
    @SerializedName("pdf_url")
    public String pdfUrl;
}
