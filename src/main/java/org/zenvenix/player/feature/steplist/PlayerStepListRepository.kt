package org.zenvenix.player.feature.steplist

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.TourPostCallback

import android.content.Context

/**
 * Fetches a tour with its steps (ApiRepository.getTour) and reports it to the callback.
 */
class PlayerStepListRepository(private val context: Context) {
    private var callback: TourPostCallback? = null

    fun setCallback(callback: TourPostCallback) {
        this.callback = callback
    }

    fun fetchTour(tourId: String) {
        ApiRepository.getInstance(context).getTour(tourId).subscribe({ response ->
            // A refusal with a JSON body arrives here too, without a tour.
            val tour = response?.data
            if (tour != null) callback?.onTourPosted(tour) else callback?.onError(response?.message?.firstOrNull())
            callback?.onDone()
        }, { error ->
            callback?.onError(error?.message)
            callback?.onDone()
        })
    }
}
