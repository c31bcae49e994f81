package org.zenvenix.player.restapi.model;

/**
 * A tour as the tour call returns it, with its steps; it has the stored Tour's fields so that it can
 * replace it.
 */
public class TourPostTour extends Tour {
}
