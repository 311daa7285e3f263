/*
 * Retrofit client for a URL-shortening endpoint that posts a map of parameters and returns the
 * JSON reply. Each getUrlShortenerService call builds a fresh adapter and service.
 * UrlShortenerErrorHandler turns network failures into exceptions with user-facing messages.
 */
package com.fenroza.app;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.POST;
import com.google.gson.JsonElement;

public final class UrlShortener {

    public static String urlShortenerBaseUrl = "https://www.googleapis.com/urlshortener/v1";

    private static final RequestInterceptor urlShortenerInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            String authToken = UserPreferences.getCookie();
            if (authToken != null && authToken.length() > 0) {
            }
        }
    };


    /**
     * Because the adapter is rebuilt on each call, a change to urlShortenerBaseUrl takes effect on
     * the next call, and logging is off for these requests.
     */
    public static final UrlShortenerService getUrlShortenerService() {


        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(urlShortenerBaseUrl)
                .setRequestInterceptor(urlShortenerInterceptor)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setErrorHandler(new UrlShortenerErrorHandler())
                .build();

        return adapter.create(UrlShortenerService.class);
    }

    public interface UrlShortenerService {
        @POST("/url?fields=id,longUrl&key=YOUR_GOOGLE_API_KEY")
        void shortenUrl(@Body HashMap<String, Object> params, Callback<JsonElement> apiCallback);
    }

    /**
     * Only network errors are rewritten. A message containing "authentication" (case-sensitive)
     * becomes a credentials error, a SocketTimeoutException cause becomes a timeout error, and any
     * other network error becomes a ConnectException. HTTP and conversion errors come back
     * unchanged. The replacement exceptions carry only a fixed message, not the original error.
     */
    static final class UrlShortenerErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError cause) {
            if (cause.isNetworkError()) {
                if (cause.getMessage() != null && cause.getMessage().contains("authentication")) {
                    return new Exception("Invalid credentials. Please verify login info.");
                } else {
                    if (cause.getCause() instanceof SocketTimeoutException) {
                        return new SocketTimeoutException("Connection Timeout. Please verify your internet connection.");
                    } else {
                        return new ConnectException("No Connection. Please verify your internet connection.");
                    }
                }
            }
            return cause;
        }
    }
}
