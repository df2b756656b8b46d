/*
 * Builds, in a static initializer, one Retrofit ApiService that POSTs form fields to a single
 * endpoint under App.BASE_URL and parses each reply into ResponseModel with a lenient Gson. An
 * OkHttp interceptor adds an is_app header to every request. When a non-empty cookie is saved in
 * App's shared preferences under KeyWords.COOKIE, it also adds that cookie. The cookie is read on
 * each request, so a cookie saved later applies without rebuilding the client.
 */
package app.lorvetra.phonesho.connection.retrofit;

import android.util.Log;
import android.webkit.JavascriptInterface;

import app.lorvetra.phonesho.models.ResponseModel;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class RetrofitProvider {
    /**
     * Lenient mode lets the converter accept JSON that strict parsing would reject.
     */
    private static final Gson gson = new GsonBuilder().setLenient().create();
    private static final ApiService api;

    static {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(chain -> {
            Request original = chain.request();

            // header replaces any existing is_app value; method keeps the original verb and body
            // unchanged.
            Request.Builder requestBuilder = original.newBuilder()
                    .header("is_app", "1")
                    .method(original.method(), original.body());

            String SavedCookie = App.getShared().getString(KeyWords.COOKIE.name(), null);
            if (SavedCookie != null && !SavedCookie.isEmpty()) {
                requestBuilder.addHeader("Cookie", SavedCookie);
            }
            Request request = requestBuilder.build();
            // An empty saved cookie still logs true here, although no Cookie header was added.
            Log.i("test-login", "getInstance: hasSavedCookie: " + (SavedCookie != null) + "\turl: " + request.url());
            return chain.proceed(request);
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(App.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build()).build();

        api = retrofit.create(ApiService.class);
    }

    public static ApiService getApi() {
        return api;
    }

    public interface ApiService {
        /**
         * Every call goes to the same endpoint; the caller's "request" field selects the
         * operation. encoded = true makes Retrofit send the map values as given, so callers must
         * percent-encode them.
         */
        @JavascriptInterface
        @FormUrlEncoded
        @POST("controlPanel/app/app.php")
        Call<ResponseModel> post(@FieldMap(encoded = true) Map<String, String> params);
    }
}
