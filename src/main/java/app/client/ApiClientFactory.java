package app.client;

import android.content.Context;
import android.content.SharedPreferences;

import app.session.SessionStore;

import com.qualenex.student.net.ExamApi;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Builds the Retrofit client of the student backend. */
public final class ApiClientFactory {
    public static final String DEFAULT_SERVER_URL = "https://portal.example/";

    /**
     * The base URL is the session setting "server_url". An invalid URL (one not ending in '/'
     * included) throws IllegalArgumentException. Every request carries the session's bearer token
     * when there is one.
     */
    public static ExamApi create(Context context) {
        final SharedPreferences prefs = SessionStore.getInstance(context).prefs;
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            String token = prefs.getString("token", null);
            if (token != null) {
                request = request.newBuilder().header("Authorization", "Bearer " + token).build();
            }
            return chain.proceed(request);
        }).build();
        return new Retrofit.Builder()
                .baseUrl(prefs.getString("server_url", DEFAULT_SERVER_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ExamApi.class);
    }
}
