package GarroNia.OPEN_BRACE;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.zenvenix.player.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit/OkHttp client of the library. Its base URL is the player_base_url resource. The
 * tokens and the organization key it is given go out with every request until they are cleared.
 */
public class RestfulService {
    private static RestfulService instance;
    private final ApiService apiService;
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile String jwtToken;
    private volatile String organizationKey;

    private RestfulService(Context context) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            if (accessToken != null) request.header("Authorization", "Bearer " + accessToken);
            if (refreshToken != null) request.header("X-Refresh-Token", refreshToken);
            if (jwtToken != null) request.header("X-Auth-Token", jwtToken);
            if (organizationKey != null) request.header("X-Organization-Key", organizationKey);
            return chain.proceed(request.build());
        }).build();
        Handler mainThread = new Handler(Looper.getMainLooper());
        apiService = new ApiService(new Retrofit.Builder()
                .baseUrl(context.getString(R.string.player_base_url))
                .client(client)
                .callbackExecutor(mainThread::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build());
    }

    public static synchronized RestfulService getInstance(Context context) {
        if (instance == null) {
            instance = new RestfulService(context.getApplicationContext());
        }
        return instance;
    }

    public ApiService getApiService() {
        return apiService;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public void setOrganizationKey(String organizationKey) {
        this.organizationKey = organizationKey;
    }

    public void resetOrganizationKey() {
        organizationKey = null;
    }

    /** Drops the signed-in session's tokens. */
    public void clearSessionData() {
        accessToken = null;
        refreshToken = null;
    }

    /** Drops the JWT of a sign-in with keys once that sign-in is done; the access token stays. */
    public void reset() {
        jwtToken = null;
    }
}
