/*
 * Handles the reply to a tour request as the login-style calls in ApiRepository do. A 2xx body is
 * emitted as success, and a non-2xx reply whose error body parses as a JSON object is mapped into
 * TourApiResponse and also emitted as success. Any other non-2xx reply goes to onError with the
 * first "message" entry. The error-body parsers are reached through the repository held by
 * tourSubscriber.
 */
package GarroNia.OPEN_BRACE;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.zenvenix.player.restapi.model.TourApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.SingleSubscriber;

public class TourCallback implements Callback<TourApiResponse> {

    public final TourSubscriber tourSubscriber;
    public final SingleSubscriber subscriber;

    public TourCallback(TourSubscriber tourSubscriber, SingleSubscriber subscriber) {
        this.tourSubscriber = tourSubscriber;
        this.subscriber = subscriber;
    }

    @Override
    public void onResponse(Call<TourApiResponse> call, Response<TourApiResponse> response) {
        if (response.isSuccessful()) {
            TourApiResponse tourApiResponse = response.body();
            subscriber.onSuccess(tourApiResponse);
        } else {
            assert response.errorBody() != null;
            JSONObject jObjError = ApiRepository.getJsonResponse(tourSubscriber.apiRepository,response.errorBody());
            if (jObjError != null) {
                Gson gson = new Gson();
                TourApiResponse tourResponse = gson.fromJson(jObjError.toString(), TourApiResponse.class);
                subscriber.onSuccess(tourResponse);
                // This return stops a second signal from reaching the subscriber.
                return;
            }

            subscriber.onError(new Throwable(ApiRepository.getErrorMessage(tourSubscriber.apiRepository,response.errorBody())));
        }
    }

    @Override
    public void onFailure(Call<TourApiResponse> call, Throwable t) {
        subscriber.onError(t);
    }
}
