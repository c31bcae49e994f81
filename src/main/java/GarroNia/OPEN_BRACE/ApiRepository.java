/*
 * Wraps each backend call made through ApiService in an RxJava 1 Single, turning Retrofit's
 * onResponse and onFailure callbacks into exactly one onSuccess or onError per subscription. One
 * repository is shared per process, and it holds the RestfulService and its ApiService in static
 * fields set up by the first getInstance call. Login, logout, OTP, CDN signature, application list
 * and tour calls treat a non-2xx reply whose error body parses as a JSON object as a result: Gson
 * maps that body into the expected response type and passes it to onSuccess, so callers must check
 * its fields rather than rely on onError. The client, push and lookup calls send any non-2xx reply
 * to onError instead.
 */
package GarroNia.OPEN_BRACE;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvenix.player.restapi.model.AllApplicationApiResponse;
import org.zenvenix.player.restapi.model.ApplicationRequestData;
import org.zenvenix.player.restapi.model.ApplicationResponse;
import org.zenvenix.player.restapi.model.CDNSignatureResponse;
import org.zenvenix.player.restapi.model.CategoryRequestData;
import org.zenvenix.player.restapi.model.CategoryResponse;
import org.zenvenix.player.restapi.model.ClientSecretApiResponse;
import org.zenvenix.player.restapi.model.ClientSecretBody;
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody;
import org.zenvenix.player.restapi.model.LogInBody;
import org.zenvenix.player.restapi.model.LogInOtpVerifyBody;
import org.zenvenix.player.restapi.model.LogInResendOtpVerifyBody;
import org.zenvenix.player.restapi.model.LogInResponse;
import org.zenvenix.player.restapi.model.LogoutResponse;
import org.zenvenix.player.restapi.model.OrgJsonResponse;
import org.zenvenix.player.restapi.model.PushClientApiResponse;
import org.zenvenix.player.restapi.model.RegisterClientApiResponse;
import org.zenvenix.player.restapi.model.SSOLoginBody;
import org.zenvenix.player.restapi.model.TourApiResponse;
import org.zenvenix.player.restapi.model.TourListResponse;
import org.zenvenix.player.restapi.model.TourRequest;
import org.zenvenix.player.util.CommonUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import rx.Single;
import rx.SingleSubscriber;

import timber.log.Timber;

/**
 * Each public method returns a cold Single, so no request is sent until subscription, and each new
 * subscription sends a new request.
 */
public class ApiRepository {
    /**
     * Volatile is needed for double-checked locking, so that a thread reading a non-null value
     * never sees an instance whose constructor has not finished.
     */
    private static volatile ApiRepository instance;
    /**
     * Static and assigned in the constructor from playerRestfulService, then read by every call
     * method and by getApiService; it stays null until the first getInstance call has built the
     * repository.
     */
    private static ApiService apiService;
    /**
     * This is the context given to the first getInstance call. ssoLogin uses it to reach
     * RestfulService, and getContext exposes it.
     */
    private Context context;
    /**
     * Assigned in the constructor, which runs at most once because of the singleton, so every
     * later reader sees the same RestfulService.
     */
    public static RestfulService playerRestfulService;
    /**
     * The RestfulService must be obtained first because apiService is read from it on the next
     * line.
     */
    private ApiRepository(Context context) {
        this.context = context;
        playerRestfulService = RestfulService.getInstance(context);
        apiService = playerRestfulService.getApiService();
    }

    /**
     * Only the first call's context is used. A later call with a different context still returns
     * the existing instance and ignores its argument.
     */
    public static ApiRepository getInstance(Context context) {
        // This first check skips the lock once the instance exists, so repeat calls cost only a
        // volatile read.
        if (instance == null) {
            synchronized (ApiRepository.class) {
                // The check is repeated inside the lock because two threads can both pass the
                // outer check, and without it the second would build another instance.
                if (instance == null) {
                    instance = new ApiRepository(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reads the error body and returns the first entry of its "message" array. For example,
     * {"message":["Invalid OTP"]} gives "Invalid OTP". It returns null when the body can't be read
     * or parsed, or has no "message" array.
     */
    private String getMessageFromResponse(@NonNull ResponseBody errorBody) {
        // Stays null whenever reading or parsing fails, and that null becomes the caller's error
        // message.
        String errorMessage = null;
        try {
            // string() reads the whole error body into memory and closes it.
            String json = errorBody.string();
            JSONObject jObjError = new JSONObject(json);
            // getJSONArray throws when "message" is missing or is not an array, and getString(0)
            // throws when the array is empty. Both land in the catch, so {"message":[]} gives
            // null, just like {"error":"x"}.
            errorMessage = jObjError.getJSONArray("message").getString(0);
        } catch (IOException | JSONException e) {
            // Failures are logged only in debug builds; otherwise the method returns null and
            // nothing is recorded.
            if (CommonUtil.isDebug)
                Timber.e("Exception caught in getMessageFromResponse %s", e.getMessage());
        }

        return errorMessage;
    }

    /**
     * Parses the whole error body as one JSON object and returns null if the body can't be read or
     * isn't an object. For example, a plain-text body such as Bad Gateway, or a JSON array such as
     * [1], both give null. The login-style handlers here use it, and TourCallback reaches it
     * through getJsonResponse.
     */
    private JSONObject getResponse(@NonNull ResponseBody errorBody) {
        JSONObject jObjError = null;
        try {
            String json = errorBody.string();
            jObjError = new JSONObject(json);

        } catch (IOException | JSONException e) {
            if (CommonUtil.isDebug)
                Timber.e("Exception caught in getResponse %s", e.getMessage());
        }

        return jObjError;
    }

    /**
     * Sends the login body. A 2xx reply emits its body, and a non-2xx reply with a JSON object
     * error body is mapped into LogInResponse and emitted as success. Any other non-2xx reply ends
     * in onError.
     */
    public Single<LogInResponse> logIn(LogInBody logInBody) {
            return Single.create(subscriber -> {
                // An exception thrown while starting the call is sent to onError, so it does not
                // escape from subscribe.
                try {
                    apiService.logIn(logInBody, new Callback<LogInResponse>() {
                        @Override
                        public void onResponse(Call<LogInResponse> call, Response<LogInResponse> response) {
                            if (response.isSuccessful()) {
                                LogInResponse logInResponse = response.body();
                                subscriber.onSuccess(logInResponse);
                            } else {
                                assert response.errorBody() != null;
                                // An error body that is valid JSON is still delivered as a response
                                JSONObject jObjError = getResponse(response.errorBody());
                                if (jObjError != null) {
                                    Gson gson = new Gson();
                                    // Gson fills each LogInResponse field from the JSON key that
                                    // matches it. By default it ignores keys that match no field,
                                    // and it leaves fields with no matching key at their defaults.
                                    LogInResponse logInResponse = gson.fromJson(jObjError.toString(), LogInResponse.class);
                                    subscriber.onSuccess(logInResponse);
                                    // This return keeps the subscriber from getting a second
                                    // signal from the onError call below.
                                    return;
                                }
                                // Reached only when the error body could not be parsed as a JSON
                                // object.
                                subscriber.onError(new Throwable(getMessageFromResponse(response.errorBody())));
                            }
                        }

                        @Override
                        public void onFailure(Call<LogInResponse> call, Throwable t) {
                            // onFailure covers failures with no HTTP response at all, such as no
                            // connection or a timeout. This message is logged in every build, not
                            // only in debug builds.
                            Timber.e("logInBody API Response Failure ==>> " + t.getMessage());
                            subscriber.onError(t);
                        }
                    });
                } catch (Exception e) {
                    Timber.e(e);
                    subscriber.onError(e);
                }
            });
    }

    /**
     * Login with an organization key. orgKey is set on the shared RestfulService before the
     * request starts and reset once a reply or a failure arrives. Otherwise the reply is handled
     * as in logIn.
     */
    public Single<LogInResponse> ssoLogin(SSOLoginBody loginBody,String orgKey) {
        return Single.create(subscriber -> {
            try {
                // The key is set inside the subscription, so it changes only when the Single is
                // subscribed, not when ssoLogin is called.
                RestfulService.getInstance(context).setOrganizationKey(orgKey);
                apiService.ssoLogin(loginBody, new Callback<LogInResponse>() {
                    @Override
                    public void onResponse(Call<LogInResponse> call, Response<LogInResponse> response) {
                        if (response.isSuccessful()) {
                            LogInResponse logInResponse = response.body();
                            subscriber.onSuccess(logInResponse);
                        } else {
                            // Unlike the other login handlers, this one uses if/else with no early
                            // return, so both branches fall through to the reset below.
                            JSONObject jObjError = getResponse(response.errorBody());
                            if (jObjError != null) {
                                Gson gson = new Gson();
                                LogInResponse logInResponse = gson.fromJson(jObjError.toString(), LogInResponse.class);
                                subscriber.onSuccess(logInResponse);
                            } else {
                                subscriber.onError(new Throwable(getMessageFromResponse(response.errorBody())));
                            }
                        }
                        // Runs after onSuccess or onError has already been signalled, so a
                        // subscriber reacting at once may still see the key set.
                        RestfulService.getInstance(context).resetOrganizationKey();
                    }

                    @Override
                    public void onFailure(Call<LogInResponse> call, Throwable t) {
                        if (CommonUtil.isDebug)
                            Timber.e("SSO logInBody API Response Failure ==>> " + t.getMessage());
                        // In the failure path the key is reset before onError, so it is already
                        // cleared when the subscriber handles the error.
                        RestfulService.getInstance(context).resetOrganizationKey();
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Sends no request body. Replies are handled as in logIn, including mapping a JSON object
     * error body into LogoutResponse and emitting it as success.
     */
    public Single<LogoutResponse> logout() {
        return Single.create(subscriber -> {
            try {
                apiService.logout(new Callback<LogoutResponse>() {
                    @Override
                    public void onResponse(Call<LogoutResponse> call, Response<LogoutResponse> response) {
                        if (response.isSuccessful()) {
                            LogoutResponse logoutResponse = response.body();
                            subscriber.onSuccess(logoutResponse);
                        } else {
                            assert response.errorBody() != null;
                            JSONObject jObjError = getResponse(response.errorBody());
                            if (jObjError != null) {
                                Gson gson = new Gson();
                                LogoutResponse logoutResponse = gson.fromJson(jObjError.toString(), LogoutResponse.class);
                                subscriber.onSuccess(logoutResponse);
                                return;
                            }
                            subscriber.onError(new Throwable(getMessageFromResponse(response.errorBody())));
                        }
                    }

                    @Override
                    public void onFailure(Call<LogoutResponse> call, Throwable t) {
                        // Transport failures are logged only in debug builds here, and they still
                        // reach onError.
                        if (CommonUtil.isDebug)
                            Timber.e("logInBody API Response Failure ==>> " + t.getMessage());
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Passes filePath to apiService.getCdnSignature as it is. A JSON object error body becomes a
     * CDNSignatureResponse and is emitted as success.
     */
    public Single<CDNSignatureResponse> getCdnSignature(String filePath) {
        return Single.create(subscriber -> {
            try {
                apiService.getCdnSignature(filePath, new Callback<CDNSignatureResponse>() {
                    @Override
                    public void onResponse(Call<CDNSignatureResponse> call, Response<CDNSignatureResponse> response) {
                        if (response.isSuccessful()) {
                            CDNSignatureResponse cdnSignatureResponse = response.body();
                            subscriber.onSuccess(cdnSignatureResponse);
                        } else {
                            assert response.errorBody() != null;
                            JSONObject jObjError = getResponse(response.errorBody());
                            if (jObjError != null) {
                                Gson gson = new Gson();
                                CDNSignatureResponse cdnSignatureResponse = gson.fromJson(jObjError.toString(), CDNSignatureResponse.class);
                                subscriber.onSuccess(cdnSignatureResponse);
                                return;
                            }
                            subscriber.onError(new Throwable(getMessageFromResponse(response.errorBody())));
                        }
                    }

                    @Override
                    public void onFailure(Call<CDNSignatureResponse> call, Throwable t) {
                        Timber.e("cdnSignatureResponse API Response Failure ==>> " + t.getMessage());
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Submits the OTP body. Replies, including error bodies, come back as LogInResponse and follow
     * the same handling as logIn.
     */
    public Single<LogInResponse> verifyOtp(LogInOtpVerifyBody loginBody) {
        return Single.create(subscriber -> {
            try {
                apiService.verifyOtp(loginBody, new Callback<LogInResponse>() {
                    @Override
                    public void onResponse(Call<LogInResponse> call, Response<LogInResponse> response) {
                        if (response.isSuccessful()) {
                            LogInResponse logInResponse = response.body();
                            subscriber.onSuccess(logInResponse);
                        } else {
                            assert response.errorBody() != null;
                            JSONObject jObjError = getResponse(response.errorBody());
                            if (jObjError != null) {
                                Gson gson = new Gson();
                                LogInResponse logInResponse = gson.fromJson(jObjError.toString(), LogInResponse.class);
                                subscriber.onSuccess(logInResponse);
                                return;
                            }
                            subscriber.onError(new Throwable(getMessageFromResponse(response.errorBody())));
                        }
                    }

                    @Override
                    public void onFailure(Call<LogInResponse> call, Throwable t) {
                        Timber.e("Verify Otp API Response Failure ==>> " + t.getMessage());
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Asks for the OTP to be sent again and uses the same result type and handling as verifyOtp.
     * Any JSON object error body is emitted as success.
     */
    public Single<LogInResponse> resendOtp(LogInResendOtpVerifyBody resendOtpVerifyBody) {
        return Single.create(subscriber -> {
            try {
                apiService.resendOtp(resendOtpVerifyBody, new Callback<LogInResponse>() {
                    @Override
                    public void onResponse(Call<LogInResponse> call, Response<LogInResponse> response) {
                        if (response.isSuccessful()) {
                            LogInResponse logInResponse = response.body();
                            subscriber.onSuccess(logInResponse);
                        } else {
                            assert response.errorBody() != null;
                            JSONObject jObjError = getResponse(response.errorBody());
                            if (jObjError != null) {
                                Gson gson = new Gson();
                                LogInResponse logInResponse = gson.fromJson(jObjError.toString(), LogInResponse.class);
                                subscriber.onSuccess(logInResponse);
                                return;
                            }
                            subscriber.onError(new Throwable(getMessageFromResponse(response.errorBody())));
                        }
                    }

                    @Override
                    public void onFailure(Call<LogInResponse> call, Throwable t) {
                        Timber.e("Resend Verify Otp API Response Failure ==>> " + t.getMessage());
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Only a 2xx reply with non-null data and a code of 1000 or 1015 reaches onSuccess. Every
     * other HTTP response goes to onError, and a non-2xx one or one without data is also logged
     * under the "PlayerSDK" tag. Transport failures and exceptions thrown while starting the call
     * go to onError too.
     */
    public Single<LogInResponse> logInWithKeys(LogInBody logInBody) {
        return Single.create(subscriber -> {
            try {
                apiService.logInWithKeys(logInBody, new Callback<LogInResponse>() {
                    @Override
                    public void onResponse(Call<LogInResponse> call, Response<LogInResponse> response) {
                        // A code of 0 is handled the same as missing data. For example, a 2xx
                        // reply with data and code 1015 reaches onSuccess, code 1001 reaches the
                        // refusal branch below, and code 0 falls to the invalid-keys branch.
                        if (response.isSuccessful() && response.body().data != null && response.body().code != 0) {
                            LogInResponse logInResponse = response.body();
                            if (response.body().code == 1000) {
                                subscriber.onSuccess(logInResponse);
                            } else if (response.body().code == 1015){
                                subscriber.onSuccess(logInResponse);
                            } else {
                                // Refusals with a non-zero code other than 1000 or 1015 are not
                                // logged. Only the Throwable carries the code.
                                subscriber.onError(new Throwable("Sign-in with keys refused with code " + logInResponse.code));
                            }
                        } else {
                            // The same text is used for a non-2xx status, for null data and for
                            // code 0, so the message alone doesn't tell these cases apart.
                            Log.e("PlayerSDK", "OrganizationKey Or SecretKey  Invalid");
                            subscriber.onError(new Throwable("OrganizationKey Or SecretKey  Invalid"));
                        }
                    }

                    @Override
                    public void onFailure(Call<LogInResponse> call, Throwable t) {
                            Timber.e("logInBody API Response Failure ==>> " + t.getMessage());
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                // Only the exception's message is logged here, not its stack trace as in the other
                // methods.
                Timber.e(e.getMessage());
                subscriber.onError(e);
            }
        });
    }

    /**
     * Sends limit, offset, organization_id and type from requestData, in that order, as the four
     * call arguments. There is no try/catch around the call here. A JSON object error body becomes
     * an AllApplicationApiResponse and is emitted as success.
     */
    public Single<AllApplicationApiResponse> getApplications(ApplicationRequestData requestData) {
        return Single.create(subscriber -> apiService.getApplications(requestData.getLimit(), requestData.getOffset(), requestData.getOrganization_id(), requestData.getType(), new Callback<AllApplicationApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<AllApplicationApiResponse> call, Response<AllApplicationApiResponse> response) {
                if (response.isSuccessful()) {
                    AllApplicationApiResponse applicationResponse = response.body();
                    subscriber.onSuccess(applicationResponse);
                } else {
                    assert response.errorBody() != null;
                    JSONObject jObjError = getResponse(response.errorBody());
                    if (jObjError != null) {
                        Gson gson = new Gson();
                        AllApplicationApiResponse applicationApiResponse = gson.fromJson(jObjError.toString(), AllApplicationApiResponse.class);
                        subscriber.onSuccess(applicationApiResponse);
                        return;
                    }
                    subscriber.onError(new Throwable(getMessageFromResponse(response.errorBody())));
                }
            }

            @Override
            public void onFailure(@NonNull Call<AllApplicationApiResponse> call, Throwable t) {
                // Transport failures go straight to onError without being logged.
                subscriber.onError(t);
            }
        }));
    }

    /**
     * The response handling lives in TourCallback, which TourSubscriber creates for each
     * subscription. It gets this repository so it can reuse the error-body parsers.
     */
    public Single<TourApiResponse> getTour(String tourId) {
        return Single.create(new TourSubscriber(this, tourId));
    }

    /**
     * A non-2xx reply is logged with its HTTP status code and goes to onError as an HttpException;
     * its error body is not read. Unlike the login calls, there is no JSON-to-onSuccess path here.
     */
    public Single<RegisterClientApiResponse> registerClient(String clientId) {
        // Unlike the login calls, the error body is never read here, so a JSON error body from the
        // server does not become a success result.
        return Single.create(new Single.OnSubscribe<RegisterClientApiResponse>() {

            @Override
            public void call(final SingleSubscriber<? super RegisterClientApiResponse> subscriber) {

                apiService.registerClient(clientId, new Callback<RegisterClientApiResponse>() {
                    @Override
                    public void onResponse(Call<RegisterClientApiResponse> call, Response<RegisterClientApiResponse> response) {
                        if (response.isSuccessful()) {
                            RegisterClientApiResponse registerClientApiResponse = response.body();
                            subscriber.onSuccess(registerClientApiResponse);
                        } else {
                            Log.e("error", "Failed to postRegisterClint Error code" + response.code());
                            // HttpException keeps the whole Response, so a subscriber can read the
                            // status code and error body from it.
                            subscriber.onError(new HttpException(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<RegisterClientApiResponse> call, Throwable t) {
                        subscriber.onError(t);
                    }
                });
            }
        });
    }

    /**
     * Same handling as registerClient: a 2xx reply emits the body, and anything else is logged
     * with its status code and goes to onError.
     */
    public Single<ClientSecretApiResponse> getClientSecret(String refId, ClientSecretBody body) {
        return Single.create(new Single.OnSubscribe<ClientSecretApiResponse>() {

            @Override
            public void call(final SingleSubscriber<? super ClientSecretApiResponse> subscriber) {

                apiService.getClientSecret(refId, body, new Callback<ClientSecretApiResponse>() {
                    @Override
                    public void onResponse(Call<ClientSecretApiResponse> call, Response<ClientSecretApiResponse> response) {
                        if (response.isSuccessful()) {
                            ClientSecretApiResponse clientSecretApiResponse = response.body();
                            subscriber.onSuccess(clientSecretApiResponse);
                        } else {
                            Log.e("error", "Failed to getClientSecret Error code" + response.code());
                            subscriber.onError(new HttpException(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<ClientSecretApiResponse> call, Throwable t) {
                        subscriber.onError(t);
                    }
                });
            }
        });
    }

    /**
     * Sends body under refId and handles replies as in registerClient, so any non-2xx status ends
     * in onError with an HttpException.
     */
    public Single<PushClientApiResponse> pushInsightAnalytics(String refId, InsightAnalyticsPushClientBody body) {
        return Single.create(new Single.OnSubscribe<PushClientApiResponse>() {

            @Override
            public void call(final SingleSubscriber<? super PushClientApiResponse> subscriber) {

                apiService.pushInsightAnalytics(refId, body, new Callback<PushClientApiResponse>() {
                    @Override
                    public void onResponse(Call<PushClientApiResponse> call, Response<PushClientApiResponse> response) {
                        if (response.isSuccessful()) {
                            PushClientApiResponse pushClientApiResponse = response.body();
                            subscriber.onSuccess(pushClientApiResponse);
                        } else {
                            Log.e("error", "Failed to post PushEvent Error code" + response.code());
                            subscriber.onError(new HttpException(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<PushClientApiResponse> call, Throwable t) {
                        subscriber.onError(t);
                    }
                });
            }
        });
    }

    /**
     * pushEventBody is sent as a raw String. A non-2xx reply is handled as in registerClient.
     */
    public Single<PushClientApiResponse> pushEvent(String refId, String pushEventBody) {
        // Replies are mapped as in pushInsightAnalytics and give the same PushClientApiResponse
        // type.
        return Single.create(subscriber -> apiService.pushEvent(refId, pushEventBody, new Callback<PushClientApiResponse>() {
            @Override
            public void onResponse(Call<PushClientApiResponse> call, Response<PushClientApiResponse> response) {
                if (response.isSuccessful()) {
                    PushClientApiResponse pushClientApiResponse = response.body();
                    subscriber.onSuccess(pushClientApiResponse);
                } else {
                    Log.e("error", "Failed to post PushEvent Error code" + response.code());
                    subscriber.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<PushClientApiResponse> call, Throwable t) {
                subscriber.onError(t);
            }
        }));
    }

    /**
     * Only a 2xx reply emits a result. Any other status goes to onError with the first entry of
     * the error body's "message" array, so {"message":["Not found"]} gives a Throwable whose
     * message is Not found.
     */
    public Single<OrgJsonResponse> getOrganization(String appId, String orgId) {
        return Single.create(subscriber -> apiService.getOrganization(appId, orgId, new Callback<OrgJsonResponse>() {
            @Override
            public void onResponse(Call<OrgJsonResponse> call, Response<OrgJsonResponse> response) {
                if (response.isSuccessful()) {
                    OrgJsonResponse orgJsonResponse = response.body();
                    subscriber.onSuccess(orgJsonResponse);
                } else {
                    // When the error body has no usable "message" array, the Throwable's message
                    // is null.
                    subscriber.onError(new Throwable(getMessageFromResponse(response.errorBody())));
                }
            }

            @Override
            public void onFailure(Call<OrgJsonResponse> call, Throwable t) {
                subscriber.onError(t);
            }
        }));
    }

    /**
     * Downloads a timestamp JSON file for app_id and emits it as a JSONObject. The result can be
     * null, as the comment below explains.
     */
    public Single<JSONObject> syncTimestamp(String app_id, String token) {
        return Single.create(subscriber -> {
            // The app_id goes inside the path, and token is appended directly after the file name
            // with no separator, so anything token needs, such as a leading query mark, must
            // already be part of it. The whole URL is passed to apiService.getTimestamp.
            String url = "https://cdn.vendor.example/organization-v3-"+app_id+"/json/timestamp.json"+token;
            apiService.getTimestamp(url, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            // A 2xx body that is a JSON array or not JSON at all throws here and
                            // falls through to the null result below.
                            JSONObject timestamp = new JSONObject(response.body().string());
                            subscriber.onSuccess(timestamp);
                            return;
                        } catch (JSONException | IOException e) {
                        }
                        // An unreadable body is reported as a null result
                        subscriber.onSuccess(null);
                    } else {
                        // The message is null when the error body has no usable "message" array.
                        // It is still logged and used for the Throwable.
                        String message = getMessageFromResponse(response.errorBody());
                        Timber.e("Auto sync failed due to %s", message);
                        subscriber.onError(new Throwable(message));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // toString is logged rather than getMessage, so the exception's class name
                    // appears even when it has no message.
                    Timber.e("Auto sync failed due to %s", t.toString());
                    subscriber.onError(t);
                }
            });
        });
    }

    /**
     * Only category_id from requestData is sent. Non-2xx replies end in onError with the error
     * body's first "message" entry.
     */
    public Single<CategoryResponse> getCategories(CategoryRequestData requestData) {
        return Single.create(subscriber -> apiService.getCategories(requestData.getCategory_id(), new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                if (response.isSuccessful()) {
                    CategoryResponse categoryResponse = response.body();
                    subscriber.onSuccess(categoryResponse);
                } else {
                    subscriber.onError(new Throwable(getMessageFromResponse(response.errorBody())));
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                subscriber.onError(t);
            }
        }));
    }

    /**
     * The whole TourRequest is passed to apiService, and errors are handled as in getCategories.
     */
    public Single<TourListResponse> getTourList(TourRequest requestData) {
        return Single.create(subscriber -> apiService.getTourList(requestData, new Callback<TourListResponse>() {
            @Override
            public void onResponse(Call<TourListResponse> call, Response<TourListResponse> response) {
                if (response.isSuccessful()) {
                    TourListResponse tourListResponse = response.body();
                    subscriber.onSuccess(tourListResponse);
                } else {
                    subscriber.onError(new Throwable(getMessageFromResponse(response.errorBody())));
                }
            }

            @Override
            public void onFailure(Call<TourListResponse> call, Throwable t) {
                subscriber.onError(t);
            }
        }));
    }

    /**
     * Fetches one application by appId. Non-2xx replies go to onError with the first "message"
     * entry and are never turned into a result.
     */
    public Single<ApplicationResponse> getApplication(String appId) {
        return Single.create(subscriber -> apiService.getApplication(appId, new Callback<ApplicationResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApplicationResponse> call, Response<ApplicationResponse> response) {
                if (response.isSuccessful()) {
                    ApplicationResponse applicationResponse = response.body();
                    subscriber.onSuccess(applicationResponse);
                } else {
                    subscriber.onError(new Throwable(getMessageFromResponse(response.errorBody())));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApplicationResponse> call, @NonNull Throwable t) {
                subscriber.onError(t);
            }
        }));
    }

    /**
     * Static bridge that lets TourCallback, a separate class, use the private getResponse through
     * a repository instance.
     */
    public static JSONObject getJsonResponse(ApiRepository repository, ResponseBody body) {
        return repository.getResponse(body);
    }

    /**
     * Static bridge to the private getMessageFromResponse, used by TourCallback when the error
     * body is not a JSON object.
     */
    public static String getErrorMessage(ApiRepository repository, ResponseBody body) {
        return repository.getMessageFromResponse(body);
    }

    /**
     * Returns the shared static ApiService, which is null until getInstance has built the
     * repository.
     */
    public static ApiService getApiService() {
        return apiService;
    }

    /**
     * Gives other classes the context that the repository captured when it was first created.
     */
    public static Context getContext(ApiRepository repository) {
        return repository.context;
    }
}
