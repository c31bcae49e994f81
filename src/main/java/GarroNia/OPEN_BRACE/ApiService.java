/*
 * Wraps a Retrofit-made implementation of the server's paths in callback methods, one per
 * endpoint. Each public method builds its Call from Paths and enqueues it, so the request runs in
 * the background and its answer or failure goes to the callback. The constructor takes a Retrofit
 * already set up with the base URL and converters. Paths lists paths relative to that base URL,
 * except getTimestamp, which takes a full URL.
 */
package GarroNia.OPEN_BRACE;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.zenvenix.player.restapi.model.AllApplicationApiResponse;
import org.zenvenix.player.restapi.model.ApplicationResponse;
import org.zenvenix.player.restapi.model.CDNSignatureResponse;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The library's REST calls. Each method starts its request and hands the reply to the callback,
 * which Retrofit runs on the executor RestfulService gives it (the main thread).
 */
public class ApiService {

    /** The paths on the library's server, relative to its base URL. */
    interface Paths {
        @POST("auth/login") Call<LogInResponse> logIn(@Body LogInBody body);
        @POST("auth/sso") Call<LogInResponse> ssoLogin(@Body SSOLoginBody body);
        /**
         * Logout sends no body.
         */
        @POST("auth/logout") Call<LogoutResponse> logout();
        @GET("cdn/signature") Call<CDNSignatureResponse> getCdnSignature(@Query("path") String filePath);
        @POST("auth/otp/verify") Call<LogInResponse> verifyOtp(@Body LogInOtpVerifyBody body);
        @POST("auth/otp/resend") Call<LogInResponse> resendOtp(@Body LogInResendOtpVerifyBody body);
        @POST("auth/keys") Call<LogInResponse> logInWithKeys(@Body LogInBody body);
        @GET("applications") Call<AllApplicationApiResponse> getApplications(@Query("limit") int limit, @Query("offset") int offset,
                @Query("organization_id") String organizationId, @Query("type") String type);
        @GET("tours/{tour_id}") Call<TourApiResponse> getTour(@Path("tour_id") String tourId);
        @POST("clients/{client_id}/register") Call<RegisterClientApiResponse> registerClient(@Path("client_id") String clientId);
        @POST("clients/{ref_id}/secret") Call<ClientSecretApiResponse> getClientSecret(@Path("ref_id") String refId, @Body ClientSecretBody body);
        @POST("insights/{ref_id}/analytics") Call<PushClientApiResponse> pushInsightAnalytics(@Path("ref_id") String refId,
                @Body InsightAnalyticsPushClientBody body);
        /**
         * Takes a ready RequestBody, so the JSON goes out as built and skips the converter.
         */
        @POST("insights/{ref_id}/events") Call<PushClientApiResponse> pushEvent(@Path("ref_id") String refId, @Body RequestBody body);
        @GET("applications/{app_id}/organizations/{org_id}") Call<OrgJsonResponse> getOrganization(@Path("app_id") String appId,
                @Path("org_id") String orgId);
        @GET Call<ResponseBody> getTimestamp(@Url String url);
        @GET("categories/{category_id}") Call<CategoryResponse> getCategories(@Path("category_id") String categoryId);
        @POST("tours/list") Call<TourListResponse> getTourList(@Body TourRequest request);
        @GET("applications/{app_id}") Call<ApplicationResponse> getApplication(@Path("app_id") String appId);
    }

    /**
     * Content type for pushEvent's body: JSON in UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final Paths paths;

    /**
     * Package-private, so only code in this package can build one; create makes the Paths
     * implementation once, here.
     */
    ApiService(Retrofit retrofit) {
        paths = retrofit.create(Paths.class);
    }

    public void logIn(LogInBody body, Callback<LogInResponse> callback) {
        // enqueue returns at once; a Call can run only once, so each method call builds a fresh
        // one.
        paths.logIn(body).enqueue(callback);
    }

    public void ssoLogin(SSOLoginBody body, Callback<LogInResponse> callback) {
        paths.ssoLogin(body).enqueue(callback);
    }

    public void logout(Callback<LogoutResponse> callback) {
        paths.logout().enqueue(callback);
    }

    public void getCdnSignature(String filePath, Callback<CDNSignatureResponse> callback) {
        paths.getCdnSignature(filePath).enqueue(callback);
    }

    public void verifyOtp(LogInOtpVerifyBody body, Callback<LogInResponse> callback) {
        paths.verifyOtp(body).enqueue(callback);
    }

    public void resendOtp(LogInResendOtpVerifyBody body, Callback<LogInResponse> callback) {
        paths.resendOtp(body).enqueue(callback);
    }

    public void logInWithKeys(LogInBody body, Callback<LogInResponse> callback) {
        paths.logInWithKeys(body).enqueue(callback);
    }

    public void getApplications(int limit, int offset, String organizationId, String type, Callback<AllApplicationApiResponse> callback) {
        paths.getApplications(limit, offset, organizationId, type).enqueue(callback);
    }

    public void getTour(String tourId, Callback<TourApiResponse> callback) {
        paths.getTour(tourId).enqueue(callback);
    }

    public void registerClient(String clientId, Callback<RegisterClientApiResponse> callback) {
        paths.registerClient(clientId).enqueue(callback);
    }

    public void getClientSecret(String refId, ClientSecretBody body, Callback<ClientSecretApiResponse> callback) {
        paths.getClientSecret(refId, body).enqueue(callback);
    }

    public void pushInsightAnalytics(String refId, InsightAnalyticsPushClientBody body, Callback<PushClientApiResponse> callback) {
        paths.pushInsightAnalytics(refId, body).enqueue(callback);
    }

    /** The body is already JSON and goes out as it is. */
    public void pushEvent(String refId, String body, Callback<PushClientApiResponse> callback) {
        // With a charset in the media type, RequestBody.create encodes the string in it, UTF-8
        // here.
        paths.pushEvent(refId, RequestBody.create(JSON, body)).enqueue(callback);
    }

    public void getOrganization(String appId, String orgId, Callback<OrgJsonResponse> callback) {
        paths.getOrganization(appId, orgId).enqueue(callback);
    }

    public void getTimestamp(String url, Callback<ResponseBody> callback) {
        // The url may be absolute, in which case it need not be on the library's server.
        paths.getTimestamp(url).enqueue(callback);
    }

    public void getCategories(String categoryId, Callback<CategoryResponse> callback) {
        paths.getCategories(categoryId).enqueue(callback);
    }

    public void getTourList(TourRequest request, Callback<TourListResponse> callback) {
        paths.getTourList(request).enqueue(callback);
    }

    public void getApplication(String appId, Callback<ApplicationResponse> callback) {
        paths.getApplication(appId).enqueue(callback);
    }
}
