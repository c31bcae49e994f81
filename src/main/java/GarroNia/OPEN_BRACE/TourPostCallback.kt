package GarroNia.OPEN_BRACE

import org.zenvenix.player.restapi.model.TourPostTour

/**
 * Receives a tour fetched with its steps, or the error message. onDone follows either.
 */
interface TourPostCallback {
    fun onTourPosted(tourPostTour: TourPostTour)
    fun onError(message: String?)
    fun onDone() {}
}
