/*
 * Builds Retrofit clients for several search services, each with its own endpoint: Google Maps
 * places and geocoding, Google Books and YouTube, Google search suggestions, TMDB movies and TV,
 * the Knowledge Graph, and LinkedIn company and school search. Each client is created once, in a
 * static block when the class loads, and kept in a private static field. The getters return those
 * shared instances. Request methods are asynchronous and hand raw JsonElement results to the
 * caller's Callback.
 */
package com.fenroza.app;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

public final class SearchApis {


    /**
     * The static blocks below read these URL fields and run in textual order after these
     * initializers, so moving a block above them would build its adapter with a null endpoint.
     * Changing a URL field after class load leaves the already-built clients unchanged.
     */
    public static String mapsApiUrl = ServerAddress.of("https://maps.googleapis.com", "");
    public static String googleApisUrl = ServerAddress.of("https://www.googleapis.com", "");
    public static String googleSuggestUrl = ServerAddress.of("http://clients1.google.com/complete", "/complete");
    public static String knowledgeGraphUrl = "https://kgsearch.googleapis.com";
    public static String tmdbUrl = ServerAddress.of("http://api.themoviedb.org", "");
    public static String linkedinUrl = ServerAddress.of("https://www.linkedin.com", "");
    private static PlacesService placesService;

    static {
        // Uses Retrofit's default converter, while the suggest, TMDB and Knowledge Graph clients
        // below use LenientGsonConverter.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(mapsApiUrl)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        placesService = adapter.create(PlacesService.class);
    }
    private static GoogleApiSearchService googleApisService;

    static {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(googleApisUrl)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        googleApisService = adapter.create(GoogleApiSearchService.class);
    }
    private static GoogleSuggestService suggestService;

    static {
        // Suggestion replies go through LenientGsonConverter, which parses the body leniently.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(googleSuggestUrl)
                .setConverter(new LenientGsonConverter(new Gson()))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        suggestService = adapter.create(GoogleSuggestService.class);
    }
    private static TmdbSearchService tmdbService;

    static {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(tmdbUrl)
                .setConverter(new LenientGsonConverter(new Gson()))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        tmdbService = adapter.create(TmdbSearchService.class);
    }
    private static KnowledgeGraphService knowledgeGraphService;

    static {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(knowledgeGraphUrl)
                .setConverter(new LenientGsonConverter(new Gson()))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        knowledgeGraphService = adapter.create(KnowledgeGraphService.class);
    }
    private static LinkedinSearchService linkedinService;

    static {
        // Adds a fixed browser User-Agent header to every LinkedIn request.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36");
            }
        };

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(linkedinUrl)
                .setRequestInterceptor(requestInterceptor)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        linkedinService = adapter.create(LinkedinSearchService.class);
    }

    public static final LinkedinSearchService getLinkedinService() {
        return linkedinService;
    }

    public static final PlacesService getPlacesService() {
        return placesService;
    }

    public static final GoogleApiSearchService getGoogleApisService() {
        return googleApisService;
    }

    public static final GoogleSuggestService getSuggestService() {
        return suggestService;
    }

    public static final TmdbSearchService getTmdbService() {
        return tmdbService;
    }

    public interface PlacesService {
        @GET("/maps/api/place/autocomplete/json?radius=500&key=YOUR_GOOGLE_API_KEY")
        void autocompletePlaces(@Query("input") String query, @Query("location") String location, Callback<JsonElement> listener);

        @GET("/maps/api/place/textsearch/json?key=YOUR_GOOGLE_API_KEY")
        void textSearchPlaces(@Query("query") String query, Callback<JsonElement> listener);

        /**
         * Same autocomplete endpoint as autocompletePlaces, but restricted by the types filter and
         * sent without location or radius.
         */
        @GET("/maps/api/place/autocomplete/json?&types=(regions)&key=YOUR_GOOGLE_API_KEY")
        void searchSuggest(@Query("input") String query, Callback<JsonElement> listener);

        @GET("/maps/api/place/autocomplete/json?&types=(cities)&key=YOUR_GOOGLE_API_KEY")
        void autocompleteCities(@Query("input") String query, Callback<JsonElement> listener);

        /**
         * The latlng value carries the coordinates to look up as one string.
         */
        @GET("/maps/api/geocode/json?key=YOUR_GOOGLE_API_KEY")
        void reverseGeocode(@Query("latlng") String query, Callback<JsonElement> listener);

        @GET("/maps/api/place/details/json?sensor=false&key=YOUR_GOOGLE_API_KEY")
        void placeDetails(@Query("reference") String query, Callback<JsonElement> listener);
    }

    public interface GoogleApiSearchService {
        /**
         * Books search sends only the q parameter, with no key in the path.
         */
        @GET("/books/v1/volumes")
        void searchBooks(@Query("q") String query, Callback<JsonElement> listener);

        /**
         * The YouTube search fixes its filters in the path: video results only, at most 10, medium
         * duration, ordered by view count, with strict safe search.
         */
        @GET("/youtube/v3/search?type=video&maxResults=10&videoDuration=medium&order=viewCount&part=snippet&safeSearch=strict&key=YOUR_GOOGLE_API_KEY")
        void searchMusic(@Query("q") String query, Callback<JsonElement> listener);
    }

    public interface GoogleSuggestService {
        /**
         * Both methods send the same request to the same path and differ only in name.
         */
        @GET("/search?output=firefox")
        void getSuggestions(@Query("q") String query, Callback<JsonElement> listener);

        @GET("/search?output=firefox")
        void textSearchPlaces(@Query("q") String query, Callback<JsonElement> listener);
    }

    public interface TmdbSearchService {
        /**
         * The TMDB key travels as the api_key query parameter fixed in the path.
         */
        @GET("/3/search/movie?api_key=YOUR_TMDB_API_KEY")
        void searchMovies(@Query("query") String query, Callback<JsonElement> listener);

        @GET("/3/search/tv?api_key=YOUR_TMDB_API_KEY")
        void searchTvShows(@Query("query") String query, Callback<JsonElement> listener);
    }

    public interface KnowledgeGraphService {
        @GET("/v1/entities:search?indent=True&key=YOUR_GOOGLE_API_KEY")
        void searchEntities(@Query("query") String query, Callback<JsonElement> listener);
    }


    public interface LinkedinSearchService {
        /**
         * Company and school searches share one path and differ only in the fixed types value.
         */
        @GET("/ta/federator?types=company")
        void searchCompanies(@Query("query") String query, Callback<JsonElement> listener);

        @GET("/ta/federator?types=school")
        void searchSchools(@Query("query") String query, Callback<JsonElement> listener);
    }
}
