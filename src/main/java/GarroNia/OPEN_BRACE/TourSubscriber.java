/*
 * Holds a tour id and a repository, and on each subscription starts one getTour request whose
 * reply is handled by a new TourCallback.
 */
package GarroNia.OPEN_BRACE;

import org.zenvenix.player.restapi.model.TourApiResponse;

import rx.Single;
import rx.SingleSubscriber;

public class TourSubscriber implements Single.OnSubscribe<TourApiResponse> {

    public final String tourId;
    public final ApiRepository apiRepository;

    public TourSubscriber(ApiRepository apiRepository, String tourId) {
        this.apiRepository = apiRepository;
        this.tourId = tourId;
    }

    @Override
    public void call(final SingleSubscriber<? super TourApiResponse> subscriber) {

        try {

            // It uses the static ApiService rather than one taken from apiRepository.
            ApiRepository.getApiService().getTour(tourId, new TourCallback(this, subscriber));

        } catch (Exception e) {

        }
    }
}
