package org.zenvenix.player.restapi.model;

/**
 * One step of a tour. step_settings is a JSON text: TutorialStepSettings for a tutorial step,
 * EventData for a smart tip.
 */
public class TourSteps {
    public String step_id;
    public String tour_id;
    public String application_id;
    public String step_title;
    public String step_description;
    public String step_order;
    public String step_settings;
    public String image_url;
    public String step_video_url;
    public String screen_url;
    public String step_audio;
}
