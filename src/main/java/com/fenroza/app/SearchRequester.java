/*
 * Sends a search query to a web API chosen by category and reports parsed results through one
 * SearchResultCallback. Music and books go to Google APIs, movies and TV shows to TMDB,
 * destinations to a Bing photo search, and any other category to a Bing image search. Item hits
 * become MCPResultItemData tagged with the query and go to onMcpResults; image hits become
 * BingImageData and go to onImageResults. A movie or TV search with zero hits falls through to
 * searchBingPhotos, so callers of those categories may receive image results instead.
 */
package com.fenroza.app;

import com.fenroza.app.datamodel.BingImageData;
import com.fenroza.app.datamodel.MCPResultItemData;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class SearchRequester {
    /**
     * Set when a destination search is sent.
     * It holds whatever the most recent destination search stored.
     */
    String pendingQuery;
    private String bingApiKey;
    SearchResultCallback listener;
    private ReviewConfig keyStore;

    public SearchRequester(SearchResultCallback listener) {
        this.listener = listener;
        keyStore = new ReviewConfig();
        bingApiKey = keyStore.getString("bing_search_v7_api_key");
    }

    /**
     * All requests are asynchronous, and the listener is called from the callbacks. On failure,
     * the music, movie, book and TV searches report an empty result list to the listener.
     */
    public final void search(final String query, ResultCategory category) {
        switch (category) {
            case MUSIC:
                SearchApis.getGoogleApisService().searchMusic(query, new Callback() {
                    @Override
                    public final void success(final Object o, Response response) {
                        // A missing "items" array comes back as null, and the loop guard treats it
                        // as zero hits, so an empty list is still reported.
                        final JsonArray items = ((JsonElement) o).getAsJsonObject().getAsJsonArray("items");
                        ArrayList<MCPResultItemData> results = new ArrayList<>();

                        for (int listIndex = 0; items != null && listIndex < items.size(); listIndex++) {
                            MCPResultItemData resultData = new MCPResultItemData();
                            resultData.bindJsonData((JsonObject) items.get(listIndex), ResultCategory.MUSIC);
                            resultData.searchQuery = query;
                            results.add(resultData);
                        }
                        listener.onMcpResults(results);
                    }

                    @Override
                    public final void failure(RetrofitError error) {
                        listener.onMcpResults(new ArrayList<MCPResultItemData>());
                    }
                });
                break;
            case MOVIE:
                SearchApis.getTmdbService().searchMovies(query, new Callback() {
                    @Override
                    public final void success(final Object o, Response response) {
                        // Non-empty "results" become item results. An empty array starts the Bing
                        // image search instead, so this request ends in onImageResults rather than
                        // onMcpResults.
                        JsonArray movies = ((JsonElement) o).getAsJsonObject().getAsJsonArray("results");
                        if (movies.size() > 0) {
                            ArrayList<MCPResultItemData> results = new ArrayList<>();
                            for (int listIndex = 0; listIndex < movies.size(); listIndex++) {
                                MCPResultItemData resultData = new MCPResultItemData();
                                resultData.bindJsonData((JsonObject) movies.get(listIndex), ResultCategory.MOVIE);
                                resultData.searchQuery = query;
                                results.add(resultData);
                            }
                            listener.onMcpResults(results);
                        } else {
                            searchBingPhotos(query);
                        }

                    }

                    @Override
                    public final void failure(RetrofitError error) {
                        listener.onMcpResults(new ArrayList<MCPResultItemData>());
                    }
                });
                break;
            case BOOKS:
                SearchApis.getGoogleApisService().searchBooks(query, new Callback() {
                    public final void success(final Object o, Response response) {
                        // The null check skips a missing "items" array, which yields an empty
                        // result list.
                        final JsonArray items = ((JsonElement) o).getAsJsonObject().getAsJsonArray("items");
                        ArrayList<MCPResultItemData> results = new ArrayList<>();

                        if (items != null) {
                            for (int listIndex = 0; listIndex < items.size(); listIndex++) {
                                MCPResultItemData resultData = new MCPResultItemData();
                                resultData.bindJsonData((JsonObject) items.get(listIndex), ResultCategory.BOOKS);
                                resultData.searchQuery = query;
                                results.add(resultData);
                            }
                        }
                        listener.onMcpResults(results);
                    }

                    @Override
                    public final void failure(RetrofitError error) {
                        listener.onMcpResults(new ArrayList<MCPResultItemData>());
                    }
                });
                break;
            case TVSHOW:
                SearchApis.getTmdbService().searchTvShows(query, new Callback() {
                    @Override
                    public final void success(final Object o, Response response) {
                        JsonArray tvShows = ((JsonElement) o).getAsJsonObject().getAsJsonArray("results");
                        // Same rule as movies: an empty "results" array hands the query to the
                        // Bing image search.
                        if (tvShows.size() > 0) {
                            ArrayList<MCPResultItemData> results = new ArrayList<>();
                            for (int listIndex = 0; listIndex < tvShows.size(); listIndex++) {
                                MCPResultItemData resultData = new MCPResultItemData();
                                resultData.bindJsonData((JsonObject) tvShows.get(listIndex), ResultCategory.TVSHOW);
                                resultData.searchQuery = query;
                                results.add(resultData);
                            }
                            listener.onMcpResults(results);
                        } else {
                            searchBingPhotos(query);
                        }
                    }

                    public final void failure(RetrofitError error) {
                        listener.onMcpResults(new ArrayList<MCPResultItemData>());

                    }

                });
                break;
            case DESTINATION:
                // The request below reads this field at once, so a later destination search cannot
                // change this request's query. The callbacks tag items with the captured query
                // parameter.
                pendingQuery = query;

                // Fixed arguments are passed positionally in the order the Bing service method
                // declares; Short.valueOf("5") supplies a boxed short for a Short parameter.
                ApiClient.getBingService().searchPhotos(UserPreferences.getBingSubscriptionKey(), 2000, 2000, "Photo",
                        "Strict", Short.valueOf("5"), pendingQuery,
                        new Callback() {
                            @Override
                            public final void success(final Object o, Response response) {
                                JsonArray photos = ((JsonElement) o).getAsJsonObject().getAsJsonArray("value");
                                List<BingImageData> results = new ArrayList<>();

                                // The size check only skips the loop: an empty "value" array still
                                // reaches the listener as an empty list.
                                if (photos.size() > 0) {
                                    for (int i = 0; i < photos.size(); i++) {
                                        BingImageData resultData = new BingImageData();
                                        JsonObject data = (JsonObject) photos.get(i);
                                        resultData.bindJsonData(data);
                                        resultData.searchQuery = query;
                                        results.add(resultData);
                                    }
                                }
                                listener.onImageResults(results);
                            }

                            @Override
                            public final void failure(RetrofitError error) {
                                // A failure is logged and then reported as an empty image list, so
                                // the listener still hears back once for this request.
                                error.printStackTrace();
                                List<BingImageData> images = new ArrayList<>();
                                listener.onImageResults(images);
                            }
                        });
                break;
            default:
                // Any category without its own case falls back to a general Bing image search.
                searchBingPhotos(query);
                break;
        }
    }

    /**
     * General Bing image search, used by the default category and as the fallback for movie and TV
     * searches that return nothing. Both success and failure end in onImageResults.
     */
    final void searchBingPhotos(final String query) {
        UserPreferences.getBingSubscriptionKey();
        ApiClient.getBingService().searchImages(UserPreferences.getBingSubscriptionKey(), 2000, 2000, query,
                new Callback() {
                    @Override
                    public final void success(final Object o, Response response) {
                        JsonArray photos = ((JsonElement) o).getAsJsonObject().getAsJsonArray("value");
                        List<BingImageData> results = new ArrayList<>();

                        // Each entry of "value" becomes a BingImageData tagged with the query that
                        // produced it. No hits gives an empty list.
                        if (photos.size() > 0) {
                            for (int i = 0; i < photos.size(); i++) {
                                BingImageData resultData = new BingImageData();
                                JsonObject data = (JsonObject) photos.get(i);

                                resultData.bindJsonData(data);
                                resultData.searchQuery = query;
                                results.add(resultData);
                            }
                        }
                        listener.onImageResults(results);
                    }

                    @Override
                    public final void failure(RetrofitError error) {
                        // A failed request is reported as an empty image list rather than being
                        // dropped.
                        List<BingImageData> images = new ArrayList<>();
                        listener.onImageResults(images);
                    }

                });
    }

    /**
     * Which method fires depends on the category and on the movie/TV fallback. Each request ends
     * in exactly one of the two calls, made from its callback.
     */
    public interface SearchResultCallback {
        void onImageResults(List<BingImageData> results);

        void onMcpResults(List<MCPResultItemData> results);
    }
}
