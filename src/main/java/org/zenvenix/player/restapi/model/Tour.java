package org.zenvenix.player.restapi.model;

import java.util.List;

/**
 * A guide as the server lists it. tour_url and app_name name the activity and package it belongs
 * to; tour_settings is a JSON text (see TourSettings). steps is null when the server left them out.
 */
public class Tour {
    public String tour_id;
    public String tour_title;
    public String tour_type;
    public String tour_url;
    public String app_name;
    public String application_id;
    public String tour_settings;
    public List<TourSteps> steps;
}
