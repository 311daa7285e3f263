/*
 * Builds the Retrofit 1 REST proxies for the app's own backend, a configuration endpoint and the
 * Bing image search service once, when the class initializes, and hands them out through static
 * getters. Every interface method is asynchronous: it takes a Callback, and Retrofit calls success
 * with the parsed body or failure with the error. Only the main service attaches the session
 * cookie and client headers, and only it uses the shared 15-second OkHttp client, whose wrapper
 * gives body-less POSTs an empty form body. checkStatusPass saves each Set-Cookie header before it
 * judges a response's status field, and a few static helpers wrap common calls, a connectivity
 * check and the invite share.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenroza.app.application.FenrozaApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

public final class ApiClient {
    /**
     * Public and not final, so any code may replace it at runtime. The referrer value is
     * percent-encoded so that its own key/value pairs stay inside the single referrer parameter
     * instead of becoming parameters of the store link.
     */
    public static String playStoreUrl = "https://play.google.com/store/apps/details?id=com.rove.travel.app&referrer=" + "utm_source%3Din_app%26utm_medium%3Din_app";
    /**
     * Base endpoint for every MainApi path, computed once from the two arguments given to
     * ServerAddress.of. Static initializers run in textual order, so these endpoint fields must
     * stay above the static block that passes them to setEndpoint; below it they would still be
     * null when the adapters are built.
     */
    private static String apiUrl = ServerAddress.of("https://app.example/", "/app");
    /**
     * Endpoint for BingImageApi, resolved the same way as apiUrl but with an empty second
     * argument.
     */
    private static String bingUrl = ServerAddress.of("https://api.cognitive.microsoft.com", "");
    /**
     * Used only to build the PageUrls constants; no RestAdapter is pointed at it.
     */
    private static String webUrl = "https://web.example/";
    /**
     * Endpoint for ConfigApi. Requests to it go through their own adapter and carry none of the
     * main service's cookie or Client-* headers.
     */
    private static String opsUrl = ServerAddress.of("https://ops.example", "/ops");
    /**
     * Each of the three service fields is assigned only in the static block and never reassigned,
     * so the getters always return the same proxy.
     */
    private static MainApi mainService;
    private static BingImageApi bingService;
    private static ConfigApi configService;
    /**
     * Used by mainService alone, through EmptyBodyPostClient; the Bing and config adapters get
     * Retrofit's default client and so do not share these timeouts.
     */
    private static OkHttpClient httpClient;
    /**
     * Registered only on mainService and run by Retrofit for each of its requests before sending.
     * It calls UserPreferences.getCookie anew every time instead of caching the value.
     */
    private static final RequestInterceptor headerInterceptor = new RequestInterceptor() {
        @Override
        public final void intercept(RequestFacade requestFacade) {
            String cookie = UserPreferences.getCookie();
            // A null or zero-length cookie adds no Cookie header at all, rather than an empty one.
            if (cookie != null && cookie.length() > 0) {
                requestFacade.addHeader("Cookie", cookie);
            }
            // These three headers go on every main-service request whether or not a cookie is
            // present; the version is a fixed literal here and is not read from the installed
            // package.
            requestFacade.addHeader("Client-Version", "176");
            requestFacade.addHeader("Client-Type", "android");
            requestFacade.addHeader("Client-Flavour", "travel");
        }
    };

    /**
     * The first use of any static member runs the static block, so by the time this returns the
     * proxy is already built.
     */
    public final static MainApi getMainService() {
        return mainService;
    }

    /**
     * Unlike mainService, this proxy has no header interceptor and no empty-body client.
     */
    public final static BingImageApi getBingService() {
        return bingService;
    }

    public final static ConfigApi getConfigService() {
        return configService;
    }

    /**
     * Each Set-Cookie header found is passed to saveCookie in header order. When a response
     * carries several, each later one is saved after the earlier ones. Header names are matched
     * ignoring case, as HTTP defines them.
     */
    public static void storeCookies(Response response) {
        for (Header header : response.getHeaders()) {
            // The null check keeps equalsIgnoreCase from running on a header without a name; such
            // a header is skipped.
            if (header.getName() != null && header.getName().equalsIgnoreCase("Set-Cookie")) {
                // The whole header value, attributes included, is handed on as received; nothing
                // is parsed here.
                UserPreferences.saveCookie(header.getValue());
            }
        }
    }

    /**
     * Cookies are stored before the body is looked at. A response with a null or non-PASS body
     * still updates the saved session. The result is true only when "status" is exactly "PASS"
     * (case-sensitive). A null apiResponse, or one that is not a JSON object, always gives false.
     */
    public static boolean checkStatusPass(JsonElement apiResponse, Response response) {
        // With a null Response the cookie step is skipped but the body is still judged, so a
        // caller that has only the parsed JSON can still use this for the status check.
        if (response != null) {
            storeCookies(response);
        }
        if (apiResponse != null && apiResponse.isJsonObject()) {
            // Any JSON object that reaches this line must hold a primitive status member: Gson's
            // get yields null for a missing member, and getAsString is called on the result.
            String value = apiResponse.getAsJsonObject().get("status").getAsString();
            "FAIL".equals(value);
            // The literal is the receiver of equals, so the comparison itself cannot fail on the
            // string. Example: {"status":"PASS"} gives true, while {"status":"FAIL"} or
            // {"status":"Pass"} gives false.
            return "PASS".equals(value);
        }
        return false;
    }

    /**
     * Installed on all three adapters. Retrofit passes each failed call's RetrofitError through
     * handleError before the callback's failure runs.
     */
    static final class RetrofitErrorHandler implements ErrorHandler {
        @Override
        public final Throwable handleError(RetrofitError retrofitError) {
            if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
            }
            // Returning the same object unchanged means failure receives the original error with
            // its kind, URL and any response intact.
            return retrofitError;
        }
    }

    /**
     * Retrofit sends a @POST without fields with no body, and OkHttp refuses a POST without one:
     * such a request goes out with an empty form body instead.
     */
    static final class EmptyBodyPostClient extends OkClient {
        /**
         * Wraps the shared httpClient, so requests through this adapter keep its 15-second
         * timeouts.
         */
        EmptyBodyPostClient(OkHttpClient client) {
            super(client);
        }

        @Override
        public Response execute(Request request) throws IOException {
            // Only a POST that has no body is rebuilt. A form-encoded POST already has a body and
            // a GET needs none, so both pass through untouched.
            if (request.getBody() == null && "POST".equals(request.getMethod())) {
                // Request objects are not modified in place: a new one is built with the same URL
                // and header list and a zero-byte body typed as a URL-encoded form, the same
                // content type the form-encoded POSTs send.
                request = new Request("POST", request.getUrl(), request.getHeaders(),
                        new TypedByteArray("application/x-www-form-urlencoded", new byte[0]));
            }
            // OkClient then executes whichever request applies, the original or the rebuilt one,
            // on the shared OkHttpClient.
            return super.execute(request);
        }
    }

    /**
     * Interface fields are implicitly static and final, but these are not compile-time constants
     * because webUrl is not final. They are computed when PageUrls is first initialized, and
     * reading ApiClient.webUrl then initializes ApiClient first, so the field is already set.
     */
    public static interface PageUrls {
        public static final String about = webUrl + "/about";
        public static final String learnMore = webUrl + "/learn_more";
        public static final String terms = webUrl + "/terms";
        public static final String privacy = webUrl + "/privacy";
    }

    public static interface MainApi {

        @GET("/auto_suggest/")
        void getSearchSuggestions(@Query(value = "q") String query, Callback<JsonElement> callback);

        /**
         * page is a primitive int and so always appears in the query, 0 included, while a null
         * meetup_id is dropped from the URL; the next call sends the same two keys to the requests
         * path.
         */
        @GET("/users_going_to_meetup/")
        void getMeetupAttendees(
                @Query(value = "meetup_id") String meetup_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/users_requested_to_meetup/")
        void getMeetupRequests(
                @Query(value = "meetup_id") String meetup_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/get_profile_pictures/")
        void getProfilePictures(
                @Query(value = "user_id") String user_id,
                @Query(value = "order") String order,
                Callback<JsonElement> callback
        );

        /**
         * query is a CharSequence and is turned into text with its toString method, so text taken
         * straight from an edit field can be passed as is.
         */
        @GET("/get_users_for_mentions")
        void searchUsers(
                @Query(value = "content_id") String content_id,
                @Query(value = "page") int page,
                @Query(value = "content_type") String content_type,
                @Query(value = "q") CharSequence query,
                Callback<JsonElement> callback
        );

        @GET("/get_users_for_mentions/")
        void searchMentionUsers(
                @Query(value = "content_id") String content_id,
                @Query(value = "page") int page,
                @Query(value = "content_type") String content_type,
                @Query(value = "q") CharSequence query,
                Callback<JsonElement> callback
        );

        /**
         * Form-encoded, so the registration id goes in the request body as reg_id instead of the
         * URL.
         */
        @FormUrlEncoded
        @POST("/gcm_device/register/")
        void registerGcmToken(
                @Field(value = "reg_id") String reg_id,
                Callback<JsonElement> callback
        );

        /**
         * Takes no arguments besides the callback, so Retrofit builds a POST with no body;
         * EmptyBodyPostClient gives it an empty form body before OkHttp runs it.
         */
        @POST("/gcm_device/inactivate/")
        void inactivateGcmDevice(
                Callback<JsonElement> callback
        );

        /**
         * Called by markMessagesReceived below; it reaches the server with a zero-length form body
         * like every parameterless POST in this interface.
         */
        @POST("/set_messages_received/")
        void setMessagesReceived(
                Callback<JsonElement> callback
        );

        /**
         * Posts room_id to the set-messages-seen path, so opening a room is reported to the server
         * as that room's messages being seen.
         */
        @FormUrlEncoded
        @POST("/set_messages_seen/")
        void reportRoomOpened(
                @Field(value = "room_id") String room_id,
                Callback<JsonElement> callback
        );

        @GET("/external_auto_suggest/")
        void externalAutoSuggest(
                @Query(value = "q") String q,
                Callback<JsonElement> callback
        );

        /**
         * Posts the given status string as a form field to the go-offline path; setOnline and
         * setOffline below take no fields at all.
         */
        @FormUrlEncoded
        @POST("/set_go_offline/")
        void updateOnlineStatus(
                @Field(value = "status") String status,
                Callback<JsonElement> callback
        );

        @POST("/set_online/")
        void setOnline(
                Callback<JsonElement> callback
        );

        @POST("/set_offline/")
        void setOffline(
                Callback<JsonElement> callback
        );

        /**
         * The image travels as a string form field, not as a file part, so the caller supplies it
         * already as text; uploadImageMultipart is the only method here that sends a file.
         */
        @FormUrlEncoded
        @POST("/upload_profile_pic/")
        void uploadProfilePicture(
                @Field(value = "image") String image,
                Callback<JsonElement> callback
        );

        /**
         * profile_pic_id is sent exactly as given; deleteProfilePicture below posts the same key
         * to the remove path.
         */
        @FormUrlEncoded
        @POST("/set_default_profile_pic/")
        void setDefaultProfilePicture(
                @Field(value = "profile_pic_id") String profile_pic_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/remove_profile_pic/")
        void deleteProfilePicture(
                @Field(value = "profile_pic_id") String profile_pic_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/update_email/")
        void updateEmail(
                @Field(value = "email") String email,
                Callback<JsonElement> callback
        );

        /**
         * Parameterless POST: the server works only from the session sent in the Cookie header.
         */
        @POST("/update_fb_profile_pic/")
        void refreshFacebookProfilePicture(
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/request_chat/")
        void requestChat(
                @Field(value = "user_id") String user_id,
                @Field(value = "message") String message,
                Callback<JsonElement> callback
        );

        /**
         * addToNotifyList and removeFromNotifyList each send a single user_id, one to the add path
         * and one to the remove path.
         */
        @FormUrlEncoded
        @POST("/add_to_notify_list/")
        void addToNotifyList(
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/remove_from_notify_list/")
        void removeFromNotifyList(
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/set_profile_pic_private/")
        void setProfilePicPrivacy(
                @Field(value = "privacy") String privacy,
                Callback<JsonElement> callback
        );

        @GET("/get_common_things/")
        void getThingsInCommon(
                @Query(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/request_to_post/")
        void requestPost(
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        /**
         * private_mode is a String, so the caller decides the exact text that is sent; the same
         * holds for settings and auto_play in the next two calls.
         */
        @FormUrlEncoded
        @POST("/set_private_mode/")
        void setPrivateMode(
                @Field(value = "private_mode") String private_mode,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/set_discover_settings/")
        void setDiscoverySetting(
                @Field(value = "settings") String settings,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/set_auto_play/")
        void setAutoPlay(
                @Field(value = "auto_play") String auto_play,
                Callback<JsonElement> callback
        );

        @GET("/get_users_invited_to_event/")
        void getEventInvitees(
                @Query(value = "event_id") String event_id,
                Callback<JsonElement> callback
        );

        @GET("/check_participation_in_event/")
        void checkParticipationInEvent(
                @Query(value = "event_id") String event_id,
                Callback<JsonElement> callback
        );

        /**
         * removeAlbumPhoto and reportAlbumPhoto both send only image_id, one to the delete path
         * and one to the report path.
         */
        @FormUrlEncoded
        @POST("/delete_event_image/")
        void removeAlbumPhoto(
                @Field(value = "image_id") String image_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/report_event_image/")
        void reportAlbumPhoto(
                @Field(value = "image_id") String image_id,
                Callback<JsonElement> callback
        );

        /**
         * muteEvent posts to the unfollow-event path and unmuteEvent below to the follow-event
         * path; each sends only event_id.
         */
        @FormUrlEncoded
        @POST("/unfollow_event/")
        void muteEvent(
                @Field(value = "event_id") String event_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/follow_event/")
        void unmuteEvent(
                @Field(value = "event_id") String event_id,
                Callback<JsonElement> callback
        );

        /**
         * type selects which text the server returns; it goes out as a query parameter, and a null
         * type leaves it out.
         */
        @GET("/get_user_message/")
        void getAppText(
                @Query(value = "type") String type,
                Callback<JsonElement> callback
        );

        /**
         * blockChat and unblockChat send the same single user_id key to their own paths.
         */
        @FormUrlEncoded
        @POST("/block_chat/")
        void blockChat(
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/unblock_chat/")
        void unblockChat(
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        /**
         * Posts room_id to the path that resets the unread message count; its reply arrives as a
         * JsonElement like the other calls.
         */
        @FormUrlEncoded
        @POST("/reset_unread_message_count/")
        void getRoomInfo(
                @Field(value = "room_id") String room_id,
                Callback<JsonElement> callback
        );

        @GET("/get_overall_match/")
        void getOverallMatch(
                @Query(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @GET("/get_place_details/")
        void getPlaceDetails(
                @Query(value = "place_id") String place_id,
                Callback<JsonElement> callback
        );

        /**
         * checkOut sends place_id, while checkIn further down sends google_place_id together with
         * a place name and text.
         */
        @FormUrlEncoded
        @POST("/check_out/")
        void checkOut(
                @Field(value = "place_id") String place_id,
                Callback<JsonElement> callback
        );

        @GET("/get_common_user_likes/")
        void getCommonLikes(
                @Query(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @GET("/get_common_people_to_meet_options/")
        void getCommonPreferences(
                @Query(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        /**
         * Overloaded with the parameterless getPeopleToMeet further down, which hits the same path
         * without sort_order.
         */
        @GET("/get_my_people_to_meet_options/")
        void getPeopleToMeet(
                @Query(value = "sort_order") String sort_order,
                Callback<JsonElement> callback
        );

        /**
         * deleteAccount and deactivateAccount send the same single feedback field to different
         * paths; reactivateAccount further down takes no fields.
         */
        @FormUrlEncoded
        @POST("/delete_account/")
        void deleteAccount(
                @Field(value = "feedback") String feedback,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/deactivate_account/")
        void deactivateAccount(
                @Field(value = "feedback") String feedback,
                Callback<JsonElement> callback
        );

        @GET("/get_people_to_meet_options_auto/")
        void getPeopleToMeetOptionsAuto(
                @Query(value = "q") String q,
                Callback<JsonElement> callback
        );

        /**
         * The whole text is placed in the URL query, so long text makes the request URL
         * correspondingly long.
         */
        @GET("/fetch_preview/")
        void getLinkPreview(
                @Query(value = "text") String text,
                Callback<JsonElement> callback
        );

        /**
         * post_id is an int here, unlike the String ids elsewhere, and is written in decimal form;
         * a null text, user_mentions or entry_point is left out of the form.
         */
        @FormUrlEncoded
        @POST("/recreate_post_reco/")
        void recreatePostRecommendation(
                @Field(value = "post_id") int post_id,
                @Field(value = "text") String text,
                @Field(value = "user_mentions") String user_mentions,
                @Field(value = "entry_point") String entry_point,
                Callback<JsonElement> callback
        );

        /**
         * The booleans go out as the strings true and false, and page always appears. Example:
         * page 2, a null gender, currently_online true and from_feed false give page=2,
         * people_to_meet, distance_filter, currently_online=true and from_feed=false, with no
         * gender key.
         */
        @GET("/get_people_discovery/")
        void fetchPeople(
                @Query(value = "page") int page,
                @Query(value = "people_to_meet") String people_to_meet,
                @Query(value = "distance_filter") String distance_filter,
                @Query(value = "gender") String gender,
                @Query(value = "currently_online") boolean currently_online,
                @Query(value = "from_feed") boolean from_feed,
                Callback<JsonElement> callback
        );

        @GET("/get_single_meetup/")
        void getMeetup(
                @Query(value = "meetup_id") String meetup_id,
                Callback<JsonElement> callback
        );

        /**
         * joinLiveMeetup posts to the request-join path and joinMeetup to the join path; both send
         * only meetup_id.
         */
        @FormUrlEncoded
        @POST("/request_join_meetup/")
        void joinLiveMeetup(
                @Field(value = "meetup_id") String meetup_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/join_meetup/")
        void joinMeetup(
                @Field(value = "meetup_id") String meetup_id,
                Callback<JsonElement> callback
        );

        /**
         * hideMeetup and unhideMeetup post meetup_id to the stop-requests and start-requests
         * paths.
         */
        @FormUrlEncoded
        @POST("/stop_meetup_requests/")
        void hideMeetup(
                @Field(value = "meetup_id") String meetup_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/start_meetup_requests/")
        void unhideMeetup(
                @Field(value = "meetup_id") String meetup_id,
                Callback<JsonElement> callback
        );

        /**
         * acceptChatRequest, cancelChatRequest and declineChatRequest further down all send only
         * user_id, each to its own path.
         */
        @FormUrlEncoded
        @POST("/approve_chat/")
        void acceptChatRequest(
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/cancel_chat_request/")
        void cancelChatRequest(
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @GET("/topics_all/")
        void getAllTopics(
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * option_id is a boxed Long, so a null id is left out of the form rather than failing;
         * unvotePoll below takes the poll id instead of the option id.
         */
        @FormUrlEncoded
        @POST("/_vote/")
        void votePoll(
                @Field(value = "option_id") Long option_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/_revert/")
        void unvotePoll(
                @Field(value = "poll_id") Long poll_id,
                Callback<JsonElement> callback
        );

        /**
         * amount is a float written through its string form, so 4.99f goes out as 4.99 and 10f as
         * 10.0; vendor_response is passed through as a plain string.
         */
        @FormUrlEncoded
        @POST("/subscribe_payment/")
        void savePurchase(
                @Field(value = "currency") String currency,
                @Field(value = "amount") float amount,
                @Field(value = "vendor_response") String vendor_response,
                Callback<JsonElement> callback
        );

        /**
         * Each preference id becomes its own preference_ids[] parameter: a list of "3" and "8"
         * yields two preference_ids[] pairs, one per id. An empty list adds no pair, and a null
         * list is left out.
         */
        @GET("/get_feed/")
        void getFeed(
                @Query(value = "page") int page,
                @Query(value = "content_type") String content_type,
                @Query(value = "preference_ids[]") List<String> preference_id,
                @Query(value = "sort") String sort,
                Callback<JsonElement> callback
        );

        @GET("/get_users_checked_in/")
        void getCheckedInPeople(
                @Query(value = "place_id") String place_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * page is always sent; a null connection_code leaves that key out of the query.
         */
        @GET("/get_messages/")
        void getMessages(
                @Query(value = "page") int page,
                @Query(value = "connection_code") String connection_code,
                Callback<JsonElement> callback
        );

        /**
         * notify_user is an int and is sent in decimal form; room_id and message go in the form
         * body.
         */
        @FormUrlEncoded
        @POST("/send_message_sally/")
        void sendChatMessage(
                @Field(value = "room_id") String room_id,
                @Field(value = "message") String message,
                @Field(value = "notify_user") int notify_user,
                Callback<JsonElement> callback
        );

        /**
         * All four search inputs are query parameters; only page is a primitive and always
         * present.
         */
        @GET("/search/")
        void search(
                @Query(value = "q") String q,
                @Query(value = "content_type") String content_type,
                @Query(value = "sort_order") String sort_order,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * Like getFeed, each topic id becomes its own topic_ids[] parameter.
         */
        @GET("/get_event_feed/")
        void getEventFeed(
                @Query(value = "page") int page,
                @Query(value = "topic_ids[]") List<String> topic_id,
                @Query(value = "content_type") String content_type,
                Callback<JsonElement> callback
        );

        /**
         * Six fields in one form; message_status and message_user_id are passed through as given,
         * and notify_user is sent as a decimal int.
         */
        @FormUrlEncoded
        @POST("/update_message_summary/")
        void notifyMessage(
                @Field(value = "room_id") String room_id,
                @Field(value = "message_id") String message_id,
                @Field(value = "message") String message,
                @Field(value = "message_status") String message_status,
                @Field(value = "message_user_id") String message_user_id,
                @Field(value = "notify_user") int notify_user,
                Callback<JsonElement> callback
        );

        /**
         * version_code is a query parameter on the authentication check, so every call of this
         * method reports a version number to the server.
         */
        @GET("/check_authentication/")
        void getUserData(
                @Query(value = "version_code") int version_code,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/delete_post/")
        void deletePost(
                @Field(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        @GET("/get_initial_post_notif/")
        void getInitialPostNotifications(
                Callback<JsonElement> callback
        );

        /**
         * Each id in user_ids becomes its own user_ids[] form field alongside the single post_id.
         */
        @FormUrlEncoded
        @POST("/internal_post_invite/")
        void internalPostInvite(
                @Field(value = "post_id") String post_id,
                @Field(value = "user_ids[]") List<String> user_ids,
                Callback<JsonElement> callback
        );

        /**
         * markTabSeen and toggleNotification each post a single type string, one to the
         * reset-unseen-count path and one to the user-settings path.
         */
        @FormUrlEncoded
        @POST("/reset_unseen_notification_num/")
        void markTabSeen(
                @Field(value = "type") String type,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/set_user_settings/")
        void toggleNotification(
                @Field(value = "type") String type,
                Callback<JsonElement> callback
        );

        /**
         * This and the next three methods are parameterless POSTs, each sent to its own path with
         * an empty form body.
         */
        @POST("/set_app_rated/")
        void setAppRated(
                Callback<JsonElement> callback
        );

        @POST("/set_play_store_rated/")
        void reportRatedYes(
                Callback<JsonElement> callback
        );

        @POST("/set_like_the_app/")
        void reportEnjoyingYes(
                Callback<JsonElement> callback
        );

        @POST("/set_dont_like_the_app/")
        void reportEnjoyingNo(
                Callback<JsonElement> callback
        );

        @GET("/check_new_my_feed_posts/")
        void checkNewFeedPosts(
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/set_website/")
        void updateWebsite(
                @Field(value = "website") String website,
                Callback<JsonElement> callback
        );

        /**
         * day, month and year are ints sent in decimal with no padding, so 5 March goes out as
         * day=5 and month=3; gender travels in the same form to the date-of-birth and gender path.
         */
        @FormUrlEncoded
        @POST("/set_dob_gender/")
        void updateBirthdate(
                @Field(value = "day") int day,
                @Field(value = "month") int month,
                @Field(value = "year") int year,
                @Field(value = "gender") String gender,
                Callback<JsonElement> callback
        );

        /**
         * Posts version_code as a form field to the app-version path; getUserData above sends the
         * same key as a query parameter instead.
         */
        @FormUrlEncoded
        @POST("/set_android_app_version/")
        void fetchInitialData(
                @Field(value = "version_code") int version_code,
                Callback<JsonElement> callback
        );

        /**
         * Posts to the same feedback path as sendFeedback below and adds error_log; the two differ
         * only in that field.
         */
        @FormUrlEncoded
        @POST("/write_feedback/")
        void sendErrorReport(
                @Field(value = "feedback") String feedback,
                @Field(value = "device") String device,
                @Field(value = "issue") String issue,
                @Field(value = "error_log") String error_log,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/write_feedback/")
        void sendFeedback(
                @Field(value = "feedback") String feedback,
                @Field(value = "device") String device,
                @Field(value = "issue") String issue,
                Callback<JsonElement> callback
        );

        /**
         * The event comment calls below share one shape: an event_comment_id for delete, like,
         * unlike and edit, with edit also sending the new comment text.
         */
        @GET("/get_event_comments/")
        void getEventComments(
                @Query(value = "event_id") String event_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/create_event_comment/")
        void createEventComment(
                @Field(value = "event_id") String event_id,
                @Field(value = "comment") String comment,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/delete_event_comment/")
        void deleteEventComment(
                @Field(value = "event_comment_id") String event_comment_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/like_event_comment/")
        void likeEventComment(
                @Field(value = "event_comment_id") String event_comment_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/unlike_event_comment/")
        void unlikeEventComment(
                @Field(value = "event_comment_id") String event_comment_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/edit_event_comment/")
        void editEventComment(
                @Field(value = "event_comment_id") String event_comment_id,
                @Field(value = "comment") String comment,
                Callback<JsonElement> callback
        );

        /**
         * Sends post_id and user_id together to the references path; getReferences further down
         * reads from a separate path with no parameters.
         */
        @FormUrlEncoded
        @POST("/set_references/")
        void sendReferral(
                @Field(value = "post_id") String post_id,
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        /**
         * Like internalPostInvite, each user id becomes its own user_ids[] form field.
         */
        @FormUrlEncoded
        @POST("/internal_event_invite/")
        void inviteToEvent(
                @Field(value = "event_id") String event_id,
                @Field(value = "user_ids[]") List<String> user_ids,
                Callback<JsonElement> callback
        );

        @GET("/get_sorted_topics/")
        void getSortedTopics(
                @Query(value = "user_id") String user_id,
                @Query(value = "sort_type") String sort_type,
                Callback<JsonElement> callback
        );

        /**
         * The boolean is written as the string true or false in the form body.
         */
        @FormUrlEncoded
        @POST("/allow_anyone_to_message/")
        void setAllowAnyoneToMessage(
                @Field(value = "allow_anyone_to_message") boolean allow_anyone_to_message, Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/accept_invite_opinion_match/")
        void acceptInviteOpinionMatch(
                @Field(value = "notification_id") String notification_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/decline_invite_opinion_match/")
        void declineInviteOpinionMatch(
                @Field(value = "notification_id") String notification_id,
                Callback<JsonElement> callback
        );

        /**
         * filter and page go out as single parameters, and each topic id as its own topic_ids[]
         * parameter.
         */
        @GET("/get_people_network/")
        void getMatchedUsers(
                @Query(value = "filter") String filter,
                @Query(value = "topic_ids[]") List<String> topic_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * The form field is named long, a Java keyword, so the parameter is called lng while the
         * key sent stays long; several later methods follow the same pattern.
         */
        @FormUrlEncoded
        @POST("/update_lat_lng/")
        void saveLocation(
                @Field(value = "lat") String lat,
                @Field(value = "long") String lng,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/un_friend_user/")
        void unfriendUser(
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/delete_chat/")
        void deleteChat(
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/ignore_chat/")
        void declineChatRequest(
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        /**
         * Coordinates are Strings, so the caller chooses their formatting; force_update is sent as
         * true or false.
         */
        @FormUrlEncoded
        @POST("/update_last_location/")
        void updateLocation(
                @Field(value = "latitude") String latitude,
                @Field(value = "longitude") String longitude,
                @Field(value = "force_update") boolean force_update,
                Callback<JsonElement> callback
        );

        @GET("/get_friend_request_status/")
        void getFriendRequestStatus(
                @Query(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        /**
         * setNextDestination and updatePreviousDestination further down send the same two keys to
         * different paths.
         */
        @FormUrlEncoded
        @POST("/set_next_destination/")
        void setNextDestination(
                @Field(value = "destination_place_id") String destination_place_id,
                @Field(value = "destination_name") String destination_name,
                Callback<JsonElement> callback
        );

        /**
         * Sends only people_to_meet to the across-country discovery path; no page is sent.
         */
        @GET("/get_people_discovery_across_country/")
        void fetchByMeetupId(
                @Query(value = "people_to_meet") String people_to_meet,
                Callback<JsonElement> callback
        );

        @GET("/get_initial_people_network/")
        void getInitialPeopleNetwork(
                Callback<JsonElement> callback
        );

        /**
         * Parameterless POST to the path that starts the people network computation.
         */
        @POST("/start_people_network_computation/")
        void refreshMatches(
                Callback<JsonElement> callback
        );

        @GET("/get_people_suggestions/")
        void getPeopleSuggestions(
                Callback<JsonElement> callback
        );

        /**
         * Multipart: object_type is sent as a text part and image as a file part whose content
         * type and bytes come from the TypedFile. uploadImage below posts to the same path with
         * the image as a form string instead.
         */
        @Multipart
        @POST("/upload_image/")
        void uploadImageMultipart(
                @Part(value = "object_type") String object_type,
                @Part(value = "image") TypedFile image,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/upload_image/")
        void uploadImage(
                @Field(value = "object_type") String object_type,
                @Field(value = "image") String image,
                Callback<JsonElement> callback
        );

        /**
         * Overloaded with the later getPolls that takes a user id, a single topic id and a page;
         * this one sends a list of topic ids to the polls path.
         */
        @GET("/polls/")
        void getPolls(
                @Query(value = "topic_ids[]") List<String> topic_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/get_poll/")
        void getPollDetails(
                @Query(value = "unique_url") String unique_url,
                Callback<JsonElement> callback
        );

        @GET("/number_of_topic_matching/")
        void fetchMatchingCount(
                Callback<JsonElement> callback
        );

        @GET("/total_user_matching/")
        void getTotalUserMatching(
                @Query(value = "filter") String filter,
                Callback<JsonElement> callback
        );

        /**
         * getTopicMatch and getUserTopicMatch further down send the same user_id and topic_id pair
         * to different paths.
         */
        @GET("/get_topic_match/")
        void getTopicMatch(
                @Query(value = "user_id") String user_id,
                @Query(value = "topic_id") String topic_id,
                Callback<JsonElement> callback
        );

        @GET("/get_user_follow_data/")
        void getUserFollowData(
                @Query(value = "username") int username,
                Callback<JsonElement> callback
        );

        /**
         * Unlike the user_ids[] fields, options has no bracket suffix, so each element is repeated
         * under the bare name options; reset is a separate single field.
         */
        @FormUrlEncoded
        @POST("/set_people_to_meet_option/")
        void followPeople(
                @Field(value = "options") List<String> options,
                @Field(value = "reset") String reset,
                Callback<JsonElement> callback
        );

        /**
         * Each history entry becomes a separate form field named history.
         */
        @FormUrlEncoded
        @POST("/search_feedback/")
        void submitSearchFeedback(
                @Field(value = "history") List<String> history,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/process_feed_on_topics/")
        void saveTopicSelections(
                @Field(value = "topic_operations") Map<String, Boolean> topic_operations,
                Callback<JsonElement> callback
        );

        @GET("/get_references/")
        void getReferences(
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/turn_on_comments/")
        void enableComments(
                @Field(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/turn_off_comments/")
        void disableComments(
                @Field(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        /**
         * Sends the options list the same way as followPeople, without a reset field, to the
         * remove path.
         */
        @FormUrlEncoded
        @POST("/remove_people_to_meet_option/")
        void unfollowPeople(
                @Field(value = "options") List<String> options,
                Callback<JsonElement> callback
        );

        @GET("/initial_polls/")
        void getOnboardingPolls(
                Callback<JsonElement> callback
        );

        @GET("/get_notifications/")
        void getNotifications(
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/track_push_notif/")
        void sendNotifEvent(
                @Field(value = "action") String action,
                @Field(value = "label") String label,
                Callback<JsonElement> callback
        );

        /**
         * Called by refreshUnseenNotifications below, which reads unseen_notifications from the
         * reply.
         */
        @GET("/get_unseen_notification_num/")
        void getUnseenNotificationNum(
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/update_user_status/")
        void updateStatus(
                @Field(value = "status") String status,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/update_user_city/")
        void updateCity(
                @Field(value = "city_place_id") String city_place_id,
                @Field(value = "city_name") String city_name,
                Callback<JsonElement> callback
        );

        @GET("/get_user_friends/")
        void getUserFriends(
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/get_user_followers/")
        void getUserFollowers(
                @Query(value = "user_id") String user_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/get_following_users/")
        void getFollowing(
                @Query(value = "user_id") String user_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/user_liked_posts/")
        void getUserLikedPosts(
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * The key here is requestee, while unfollowUser below sends the same kind of id under
         * other_user.
         */
        @FormUrlEncoded
        @POST("/follow_user/")
        void followUser(
                @Field(value = "requestee") String requestee,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/unfollow_user/")
        void unfollowUser(
                @Field(value = "other_user") String other_user,
                Callback<JsonElement> callback
        );

        /**
         * Called by sendIssueReport, which passes its two arguments in this order.
         */
        @FormUrlEncoded
        @POST("/report_issue/")
        void reportIssue(
                @Field(value = "issue") String issue,
                @Field(value = "issue_des") String issue_des,
                Callback<JsonElement> callback
        );

        /**
         * Reads from the get-user-settings path; toggleNotification writes through the
         * set-user-settings path.
         */
        @GET("/get_user_settings/")
        void getNotificationSettings(
                Callback<JsonElement> callback
        );

        @GET("/get_chat_requests/")
        void getChatRequests(
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @POST("/reset_show_settings_dot_flag/")
        void notifySettingsVisited(
                Callback<JsonElement> callback
        );

        @GET("/user_topic_detail/")
        void getUserTopicMatch(
                @Query(value = "user_id") String user_id,
                @Query(value = "topic_id") String topic_id,
                Callback<JsonElement> callback
        );

        /**
         * getUserDetailsByUsername, getUserDetailsUpdatingNetwork and getUserDetails all hit the
         * same path; they differ only in which query parameters they send.
         */
        @GET("/user_details/")
        void getUserDetailsByUsername(
                @Query(value = "username") String username,
                Callback<JsonElement> callback
        );

        @GET("/get_user_posts/")
        void getUserPosts(
                @Query(value = "user_id") String user_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/mcp_topics/")
        void fetchTopics(
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/follow_topic/")
        void followTopic(
                @Field(value = "topic_id") String topic_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/unfollow_topic/")
        void unfollowTopic(
                @Field(value = "topic_id") String topic_id,
                Callback<JsonElement> callback
        );

        @GET("/cache_topics/")
        void getTopics(
                Callback<JsonElement> callback
        );

        @GET("/topics_categories/")
        void getTopicsCategories(
                Callback<JsonElement> callback
        );

        /**
         * getTopicDetailByUniqueId and getTopic further down hit the same path, one keyed by
         * unique_id and the other by topic_id.
         */
        @GET("/topic_detail/")
        void getTopicDetailByUniqueId(
                @Query(value = "unique_id") String unique_id,
                Callback<JsonElement> callback
        );

        @GET("/user_details/")
        void getUserDetailsUpdatingNetwork(
                @Query(value = "user_id") String user_id,
                @Query(value = "update_network") String update_network,
                Callback<JsonElement> callback
        );

        @GET("/get_user_activities/")
        void getUserActivities(
                @Query(value = "user_id") String user_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/get_common_user_activities/")
        void getCommonActivities(
                @Query(value = "user_id") String user_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/user_details/")
        void getUserDetails(
                @Query(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        /**
         * Parameterless POST to the logout path; it carries the session cookie like every
         * main-service call.
         */
        @POST("/logout_app_post/")
        void logoutApp(
                Callback<JsonElement> callback
        );

        /**
         * Sends user_id and page to the favourited-users path, not the followers path that
         * getUserFollowers uses.
         */
        @GET("/get_favourited_users/")
        void getFollowers(
                @Query(value = "user_id") String user_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/topics_followed/")
        void getUserTopics(
                @Query(value = "user_id") String user_id,
                @Query(value = "type") String type,
                Callback<JsonElement> callback
        );

        /**
         * All eight fields are strings, and a null one is left out of the form, so a caller may
         * send, say, only the hometown pair.
         */
        @FormUrlEncoded
        @POST("/update_home_work_college/")
        void updateHomeWorkCollege(
                @Field(value = "hometown_place_id") String hometown_place_id,
                @Field(value = "hometown_name") String hometown_name,
                @Field(value = "workplace_id") String workplace_id,
                @Field(value = "workplace_name") String workplace_name,
                @Field(value = "workplace_image_url") String workplace_image_url,
                @Field(value = "college_id") String college_id,
                @Field(value = "college_name") String college_name,
                @Field(value = "college_image_url") String college_image_url,
                Callback<JsonElement> callback
        );

        @GET("/get_post_comments/")
        void getComments(
                @Query(value = "post_id") String post_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * entry_point and user_mentions are plain strings passed through unchanged; a null one is
         * omitted.
         */
        @FormUrlEncoded
        @POST("/create_post_comment/")
        void createPostComment(
                @Field(value = "post_id") String post_id,
                @Field(value = "comment") String comment,
                @Field(value = "entry_point") String entry_point,
                @Field(value = "user_mentions") String user_mentions,
                Callback<JsonElement> callback
        );

        /**
         * deleteComment sends comment_id, while likeComment and unlikeComment below send
         * post_comment_id.
         */
        @FormUrlEncoded
        @POST("/delete_post_comment/")
        void deleteComment(
                @Field(value = "comment_id") String comment_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/like_post_comment/")
        void likeComment(
                @Field(value = "post_comment_id") String post_comment_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/unlike_post_comment/")
        void unlikeComment(
                @Field(value = "post_comment_id") String post_comment_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/like_post/")
        void likePost(
                @Field(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/unlike_post/")
        void unlikePost(
                @Field(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        @GET("/get_meetups/")
        void getMeetups(
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/get_user_events/")
        void getUserEvents(
                @Query(value = "user_id") String user_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/get_meetup_comments/")
        void getMeetupComments(
                @Query(value = "meetup_id") String meetup_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * Creating a meetup comment sends text and user_mentions; editMeetupComment below sends
         * only the comment id and the new text.
         */
        @FormUrlEncoded
        @POST("/create_meetup_comment/")
        void postMeetupComment(
                @Field(value = "meetup_id") String meetup_id,
                @Field(value = "user_mentions") String user_mentions,
                @Field(value = "text") String text,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/edit_meetup_comment/")
        void editMeetupComment(
                @Field(value = "meetup_comment_id") String meetup_comment_id,
                @Field(value = "text") String text,
                Callback<JsonElement> callback
        );

        @GET("/get_poll_recommendations/")
        void getRecommendedPolls(
                @Query(value = "poll_id") String poll_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * Each recipient id becomes its own user_ids[] form field next to post_id.
         */
        @FormUrlEncoded
        @POST("/share_post_req/")
        void sharePost(
                @Field(value = "post_id") String post_id,
                @Field(value = "user_ids[]") List<String> user_ids,
                Callback<JsonElement> callback
        );

        @GET("/topic_detail/")
        void getTopic(
                @Query(value = "topic_id") String topic_id,
                Callback<JsonElement> callback
        );

        /**
         * The save, report, unsave, mute and unmute calls below each send only post_id to their
         * own path; deleteMeetup in between sends meetup_id.
         */
        @FormUrlEncoded
        @POST("/save_post/")
        void savePost(
                @Field(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/report_spam_post/")
        void reportPost(
                @Field(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/unsave_post/")
        void unsavePost(
                @Field(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/delete_meetup/")
        void deleteMeetup(
                @Field(value = "meetup_id") String meetup_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/unmute_post/")
        void unmutePost(
                @Field(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/mute_post/")
        void mutePost(
                @Field(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        @GET("/get_saved_posts/")
        void getSavedPosts(
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * getUserCredits and getCredits further down are parameterless GETs on separate paths.
         */
        @GET("/get_user_credits/")
        void getUserCredits(
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/set_previous_destination/")
        void updatePreviousDestination(
                @Field(value = "destination_place_id") String destination_place_id,
                @Field(value = "destination_name") String destination_name,
                Callback<JsonElement> callback
        );

        @GET("/get_credits_config/")
        void getCredits(
                Callback<JsonElement> callback
        );

        @GET("/get_public_events/")
        void getPublicEvents(
                Callback<JsonElement> callback
        );

        /**
         * event_id and page are query parameters; uploadEventPhoto and removeAlbumPhoto elsewhere
         * change the same album.
         */
        @GET("/get_event_album/")
        void getEventAlbum(
                @Query(value = "event_id") String event_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/get_user_college_info/")
        void fetchUserCollege(
                Callback<JsonElement> callback
        );

        @GET("/get_college_followers/")
        void getCollegeFollowers(
                @Query(value = "user_id") String user_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/get_college_friends/")
        void getCollegeFriends(
                @Query(value = "user_id") String user_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @POST("/set_seen_college_info/")
        void fetchCollegeOnboarding(
                Callback<JsonElement> callback
        );

        /**
         * join_date and end_date are Strings, so their format is set by the caller; id names the
         * college chosen, and a null field is left out.
         */
        @FormUrlEncoded
        @POST("/set_user_college/")
        void saveCollegeInfo(
                @Field(value = "id") String id,
                @Field(value = "college_relation") String college_relation,
                @Field(value = "join_date") String join_date,
                @Field(value = "end_date") String end_date,
                @Field(value = "department") String department,
                Callback<JsonElement> callback
        );

        @GET("/get_event_partners/")
        void getEvents(
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * num_friend_requests is an int and is always sent in decimal form.
         */
        @FormUrlEncoded
        @POST("/update_friend_requests_per_day/")
        void setMaxChatRequests(
                @Field(value = "num_friend_requests") int num_friend_requests,
                Callback<JsonElement> callback
        );

        @GET("/get_daily_activity/")
        void getDailyActivity(
                Callback<JsonElement> callback
        );

        @GET("/get_all_activities/")
        void getAllActivities(
                Callback<JsonElement> callback
        );

        /**
         * Sends post_id to the path that checks whether the user can comment; the reply comes back
         * to the callback as a JsonElement.
         */
        @GET("/check_if_user_can_comment_v14/")
        void getMatchScore(
                @Query(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        /**
         * getCommentLikers pages through comment_id and getPostLikers through post_id, each on its
         * own path.
         */
        @GET("/users_following_post_comment/")
        void getCommentLikers(
                @Query(value = "comment_id") String comment_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/users_following_post/")
        void getPostLikers(
                @Query(value = "post_id") String post_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/can_post_in_topic/")
        void canPostInTopic(
                @Query(value = "topic_id") String topic_id,
                Callback<JsonElement> callback
        );

        @GET("/get_single_event/")
        void getEvent(
                @Query(value = "event_id") String event_id,
                Callback<JsonElement> callback
        );

        @GET("/get_single_post/")
        void getSinglePost(
                @Query(value = "post_id") String post_id,
                Callback<JsonElement> callback
        );

        /**
         * getInterestThemes and fetchInterestThemes send the same topic_id to different theme
         * paths.
         */
        @GET("/get_themes/")
        void getInterestThemes(
                @Query(value = "topic_id") String topic_id,
                Callback<JsonElement> callback
        );

        @GET("/get_random_theme/")
        void fetchInterestThemes(
                @Query(value = "topic_id") String topic_id,
                Callback<JsonElement> callback
        );

        /**
         * Same path as getSinglePost, keyed by unique_url instead of post_id.
         */
        @GET("/get_single_post/")
        void getPostByPath(
                @Query(value = "unique_url") String unique_url,
                Callback<JsonElement> callback
        );

        /**
         * Reading takes place_id and page as query parameters; postPlaceConversation below posts
         * place_id and text in a form.
         */
        @GET("/get_place_conversation/")
        void getPlaceConversation(
                @Query(value = "place_id") String place_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/create_place_conversation/")
        void postPlaceConversation(
                @Field(value = "place_id") String place_id,
                @Field(value = "text") String text,
                Callback<JsonElement> callback
        );

        @GET("/number_of_total_topics/")
        void getNumberOfTotalTopics(
                Callback<JsonElement> callback
        );

        @GET("/topic_matching/")
        void getTopicMatching(
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/get_place_events/")
        void getPlaceEvents(@Query(value = "place_id") String place_id, @Query(value = "page") int page, Callback<JsonElement> callback);

        /**
         * One of three editPost overloads, each on its own path. This one sends activity and
         * privacy fields and lists of locations and people-to-meet ids, each list element as its
         * own field.
         */
        @FormUrlEncoded
        @POST("/edit_post/")
        void editPost(
                @Field(value = "post_id") String post_id,
                @Field(value = "title") String title,
                @Field(value = "activity_id") String activity_id,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "text") String text,
                @Field(value = "post_type") String post_type,
                @Field(value = "privacy") String privacy,
                @Field(value = "image_url") String image_url,
                @Field(value = "locations") List<String> locations,
                @Field(value = "people_to_meet_ids") List<String> people_to_meet_ids,
                Callback<JsonElement> callback
        );

        /**
         * editMeetup below sends these same fields with meetup_id in front, to the edit path.
         */
        @FormUrlEncoded
        @POST("/create_meetup/")
        void createMeetup(
                @Field(value = "title") String title,
                @Field(value = "text") String text,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "activity_id") String activity_id,
                @Field(value = "post_type") String post_type,
                @Field(value = "image_url") String image_url,
                @Field(value = "lat") String lat,
                @Field(value = "long") String lng,
                @Field(value = "locations") List<String> locations,
                @Field(value = "people_to_meet_ids") List<String> people_to_meet_ids,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/edit_meetup/")
        void editMeetup(
                @Field(value = "meetup_id") String meetup_id,
                @Field(value = "title") String title,
                @Field(value = "text") String text,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "activity_id") String activity_id,
                @Field(value = "post_type") String post_type,
                @Field(value = "image_url") String image_url,
                @Field(value = "lat") String lat,
                @Field(value = "long") String lng,
                @Field(value = "locations") List<String> locations,
                @Field(value = "people_to_meet_ids") List<String> people_to_meet_ids,
                Callback<JsonElement> callback
        );

        @GET("/get_people_to_meet_options/")
        void getPeopleToMeetOptions(
                Callback<JsonElement> callback
        );

        @GET("/get_my_people_to_meet_options/")
        void getPeopleToMeet(
                Callback<JsonElement> callback
        );

        /**
         * One of four createPost overloads, chosen by argument list. This one goes to the
         * create-post-reco path, and each entry of options becomes one more form field next to the
         * named ones.
         */
        @FormUrlEncoded
        @POST("/create_post_reco/")
        void createPost(
                @Field(value = "title") String title,
                @Field(value = "text") String text,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "preview_link") String preview_link,
                @Field(value = "preview_image") String preview_image,
                @Field(value = "preview_text") String preview_text,
                @Field(value = "source") String source,
                @Field(value = "source_id") String source_id,
                @Field(value = "image_url") String image_url,
                @Field(value = "lat") String lat,
                @Field(value = "long") String lng,
                @Field(value = "place_id") String place_id,
                @FieldMap Map<String, String> options,
                @Field(value = "user_mentions") String user_mentions,
                @Field(value = "people_to_meet_ids") List<String> people_to_meet_ids,
                @Field(value = "entry_point") String entry_point,
                Callback<JsonElement> callback
        );

        /**
         * The overload of editPost for the edit-post-reco path; it mirrors the reco createPost
         * fields with post_id in front and without entry_point.
         */
        @FormUrlEncoded
        @POST("/edit_post_reco/")
        void editPost(
                @Field(value = "post_id") String post_id,
                @Field(value = "title") String title,
                @Field(value = "text") String text,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "preview_link") String preview_link,
                @Field(value = "preview_image") String preview_image,
                @Field(value = "preview_text") String preview_text,
                @Field(value = "source") String source,
                @Field(value = "source_id") String source_id,
                @Field(value = "image_url") String image_url,
                @Field(value = "lat") String lat,
                @Field(value = "long") String lng,
                @Field(value = "place_id") String place_id,
                @FieldMap Map<String, String> options,
                @Field(value = "user_mentions") String user_mentions,
                @Field(value = "people_to_meet_ids") List<String> people_to_meet_ids,
                Callback<JsonElement> callback
        );

        /**
         * Sends the reco createPost fields plus parent_post_id to the same create-post-reco path.
         */
        @FormUrlEncoded
        @POST("/create_post_reco/")
        void repostPost(
                @Field(value = "title") String title,
                @Field(value = "text") String text,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "preview_link") String preview_link,
                @Field(value = "preview_image") String preview_image,
                @Field(value = "preview_text") String preview_text,
                @Field(value = "source") String source,
                @Field(value = "source_id") String source_id,
                @Field(value = "image_url") String image_url,
                @Field(value = "lat") String lat,
                @Field(value = "long") String lng,
                @Field(value = "place_id") String place_id,
                @FieldMap Map<String, String> options,
                @Field(value = "people_to_meet_ids") List<String> people_to_meet_ids,
                @Field(value = "user_mentions") String user_mentions,
                @Field(value = "parent_post_id") String parent_post_id,
                @Field(value = "entry_point") String entry_point,
                Callback<JsonElement> callback
        );

        /**
         * The editPost overload for the ask path; its fields match the ask createPost below with
         * post_id in front.
         */
        @FormUrlEncoded
        @POST("/edit_ask_reco/")
        void editPost(
                @Field(value = "post_id") String post_id,
                @Field(value = "title") String title,
                @Field(value = "text") String text,
                @Field(value = "post_type") String post_type,
                @Field(value = "user_mentions") String user_mentions,
                @Field(value = "image_url") String image_url,
                @Field(value = "lat") String lat,
                @Field(value = "long") String lng,
                @Field(value = "locations") List<String> locations,
                @Field(value = "place_id") String place_id,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "people_to_meet_ids") List<String> people_to_meet_ids,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/create_ask_reco/")
        void createPost(
                @Field(value = "title") String title,
                @Field(value = "text") String text,
                @Field(value = "post_type") String post_type,
                @Field(value = "user_mentions") String user_mentions,
                @Field(value = "image_url") String image_url,
                @Field(value = "lat") String lat,
                @Field(value = "long") String lng,
                @Field(value = "locations") List<String> locations,
                @Field(value = "place_id") String place_id,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "people_to_meet_ids") List<String> people_to_meet_ids,
                Callback<JsonElement> callback
        );

        /**
         * Sends only post_id and text to the mandatory-edit path.
         */
        @FormUrlEncoded
        @POST("/mandatory_edit_post/")
        void updatePost(
                @Field(value = "post_id") String post_id,
                @Field(value = "text") String text,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/edit_post_privacy/")
        void editPostPrivacy(
                @Field(value = "post_id") String post_id,
                @Field(value = "privacy") String privacy,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/report_meetup/")
        void reportMeetup(
                @Field(value = "meetup_id") String meetup_id,
                Callback<JsonElement> callback
        );

        /**
         * approveMeetupRequest and rejectMeetupRequest both need the meetup id and the requesting
         * user's id.
         */
        @FormUrlEncoded
        @POST("/approve_meetup_request/")
        void approveMeetupRequest(
                @Field(value = "meetup_id") String meetup_id,
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/reject_meetup_request/")
        void rejectMeetupRequest(
                @Field(value = "meetup_id") String meetup_id,
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @POST("/activate_account/")
        void reactivateAccount(
                Callback<JsonElement> callback
        );

        @GET("/search_college/")
        void searchColleges(@Query(value = "q") String q, @Query(value = "page") int page, Callback<JsonElement> callback);

        /**
         * All three fields are form strings; google_place_id is the place key here, where checkOut
         * uses place_id.
         */
        @FormUrlEncoded
        @POST("/check_in/")
        void checkIn(@Field(value = "google_place_id") String google_place_id, @Field(value = "place_name") String place_name, @Field(value = "text") String text, Callback<JsonElement> callback);

        @GET("/get_message_summary/")
        void getMessageSummary(@Query(value = "page") int page, Callback<JsonElement> callback);

        /**
         * The access token and device details travel as URL query parameters of a GET, not in a
         * form body; loginInstagram and loginGoogle further down use the same shape on their own
         * paths.
         */
        @GET("/register-by-token/facebook")
        void loginFacebook(
                @Query(value = "access_token") String access_token,
                @Query(value = "manufacturer") String manufacturer,
                @Query(value = "model") String model,
                @Query(value = "device") String device,
                @Query(value = "mac") String mac,
                Callback<JsonElement> callback
        );

        /**
         * logScreenState and reportUserDrop further down post to the same analytics path;
         * reportUserDrop adds device_id.
         */
        @FormUrlEncoded
        @POST("/set_analytics/")
        void logScreenState(
                @Field(value = "type") String type,
                @Field(value = "status") String status,
                Callback<JsonElement> callback
        );

        /**
         * start_time and end_time are Strings whose format is set by the caller; updateEvent
         * further down sends the same fields after event_id.
         */
        @FormUrlEncoded
        @POST("/create_event/")
        void createEvent(
                @Field(value = "privacy") String privacy,
                @Field(value = "title") String title,
                @Field(value = "description") String description,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "theme_id") String theme_id,
                @Field(value = "start_time") String start_time,
                @Field(value = "end_time") String end_time,
                @Field(value = "location") String location,
                @Field(value = "latitude") String latitude,
                @Field(value = "longitude") String longitude,
                @Field(value = "image_url") String image_url,
                Callback<JsonElement> callback
        );

        @GET("/get_create_post_topics/")
        void getCreatePostTopics(
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/leave_meetup/")
        void leaveMeetup(
                @Field(value = "meetup_id") String meetup_id,
                Callback<JsonElement> callback
        );

        /**
         * Sends only end_date to the unsubscribe path, the counterpart of savePurchase's subscribe
         * path.
         */
        @FormUrlEncoded
        @POST("/unsubscribe_payment/")
        void unsubscribePayment(
                @Field(value = "end_date") String end_date,
                Callback<JsonElement> callback
        );

        @GET("/can_create_meetup/")
        void checkCanCreateMeetup(
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/report_spam_post_comment/")
        void reportComment(
                @Field(value = "comment_id") String comment_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/delete_event/")
        void deleteEvent(
                @Field(value = "event_id") String event_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/not_going_to_event/")
        void rsvpNotGoing(
                @Field(value = "event_id") String event_id,
                Callback<JsonElement> callback
        );

        @GET("/user_answered_questions/")
        void getUserAnsweredQuestions(
                @Query(value = "user_id") String user_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * This getPolls overload reads from the topic-user-questions path with a user id and one
         * topic id.
         */
        @GET("/topic_user_questions/")
        void getPolls(
                @Query(value = "user_id") String user_id,
                @Query(value = "topic_id") String topic_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/edit_event/")
        void updateEvent(
                @Field(value = "event_id") String event_id,
                @Field(value = "privacy") String privacy,
                @Field(value = "title") String title,
                @Field(value = "description") String description,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "theme_id") String theme_id,
                @Field(value = "start_time") String start_time,
                @Field(value = "end_time") String end_time,
                @Field(value = "location") String location,
                @Field(value = "latitude") String latitude,
                @Field(value = "longitude") String longitude,
                @Field(value = "image_url") String image_url,
                Callback<JsonElement> callback
        );

        /**
         * The createPost overload for the plain create-post path, with activity, privacy and list
         * fields like the first editPost.
         */
        @FormUrlEncoded
        @POST("/create_post/")
        void createPost(
                @Field(value = "title") String title,
                @Field(value = "activity_id") String activity_id,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "text") String text,
                @Field(value = "post_type") String post_type,
                @Field(value = "privacy") String privacy,
                @Field(value = "image_url") String image_url,
                @Field(value = "lat") String lat,
                @Field(value = "long") String lng,
                @Field(value = "locations") List<String> locations,
                @Field(value = "people_to_meet_ids") List<String> people_to_meet_ids,
                Callback<JsonElement> callback
        );

        /**
         * The createPost overload for the mandatory create path; options is merged into the form
         * as extra fields.
         */
        @FormUrlEncoded
        @POST("/mandatory_create_post/")
        void createPost(
                @Field(value = "title") String title,
                @Field(value = "text") String text,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "preview_link") String preview_link,
                @Field(value = "preview_text") String preview_text,
                @Field(value = "preview_image") String preview_image,
                @Field(value = "source") String source,
                @Field(value = "source_id") String source_id,
                @Field(value = "image_url") String image_url,
                @FieldMap Map<String, String> options,
                Callback<JsonElement> callback
        );

        /**
         * The createPost overload that builds a post from a link, with the people-to-meet ids sent
         * one field per element.
         */
        @FormUrlEncoded
        @POST("/create_post_from_link/")
        void createPost(
                @Field(value = "text") String text,
                @Field(value = "topic_id") String topic_id,
                @Field(value = "link") String link,
                @Field(value = "people_to_meet_ids") List<String> people_to_meet_ids,
                @Field(value = "entry_point") String entry_point,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/edit_post_comment/")
        void editPostComment(
                @Field(value = "comment_id") String comment_id,
                @Field(value = "text") String text,
                @Field(value = "user_mentions") String user_mentions,
                Callback<JsonElement> callback
        );

        /**
         * Unlike the login methods, this posts the access token in a form body together with the
         * account id.
         */
        @FormUrlEncoded
        @POST("/connect_facebook/")
        void verifyFacebookToken(
                @Field(value = "access_token") String access_token,
                @Field(value = "facebook_id") String facebook_id,
                Callback<JsonElement> callback
        );

        @GET("/register-by-token/instagram")
        void loginInstagram(
                @Query(value = "access_token") String access_token,
                @Query(value = "manufacturer") String manufacturer,
                @Query(value = "model") String model,
                @Query(value = "device") String device,
                @Query(value = "mac") String mac,
                Callback<JsonElement> callback
        );

        @GET("/user_matching/")
        void getUserMatching(
                @Query(value = "filter") String filter,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @GET("/register-by-token/google-oauth2")
        void loginGoogle(
                @Query(value = "access_token") String access_token,
                @Query(value = "manufacturer") String manufacturer,
                @Query(value = "model") String model,
                @Query(value = "device") String device,
                @Query(value = "mac") String mac,
                Callback<JsonElement> callback
        );

        /**
         * The callback is typed Object rather than JsonElement, so Gson builds a general Java
         * object (maps, lists, strings, numbers) from the body.
         */
        @FormUrlEncoded
        @POST("/mark_notification_as_read/")
        void markNotificationRead(
                @Field(value = "key") String key,
                Callback<Object> callback
        );

        @GET("/ /")
        void getIndex(
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * Pages through voters of the poll given by unique_url.
         */
        @GET("/user_answered_question/")
        void getPollVoters(
                @Query(value = "unique_url") String unique_url,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * Same analytics path as logScreenState, with device_id sent in addition.
         */
        @FormUrlEncoded
        @POST("/set_analytics/")
        void reportUserDrop(
                @Field(value = "device_id") String device_id,
                @Field(value = "type") String type,
                @Field(value = "status") String status,
                Callback<JsonElement> callback
        );

        @GET("/topic_questions/")
        void getTopicPolls(
                @Query(value = "topic_id") String topic_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/suggest_college/")
        void suggestCollege(
                @Field(value = "name") String name,
                @Field(value = "city") String city,
                Callback<JsonElement> callback
        );

        @GET("/verify_chat/")
        void fetchChatStatus(
                @Query(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @GET("/tracking_polls/")
        void getTrackingPolls(
                @Query(value = "unique_id") String unique_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        /**
         * src is posted alongside event_id; rsvpNotGoing sends only event_id to its own path.
         */
        @FormUrlEncoded
        @POST("/going_to_event/")
        void rsvpGoing(
                @Field(value = "event_id") String event_id,
                @Field(value = "src") String src,
                Callback<JsonElement> callback
        );

        /**
         * The image is a String form field, as in uploadProfilePicture, not a file part.
         */
        @FormUrlEncoded
        @POST("/add_event_image/")
        void uploadEventPhoto(
                @Field(value = "event_id") String event_id,
                @Field(value = "image") String image,
                Callback<JsonElement> callback
        );

        @GET("/number_of_following_topic/")
        void getNumberOfFollowingTopic(
                @Query(value = "unique_id") String unique_id,
                Callback<JsonElement> callback
        );

        /**
         * A GET with no parameters on the mark-all-read path; markNotificationRead marks a single
         * key through a POST.
         */
        @GET("/mark_all_notifications_as_read/")
        void markAllNotificationsRead(
                Callback<JsonElement> callback
        );

        @POST("/set_post_follow_trained/")
        void setPostFollowTrained(
                Callback<JsonElement> callback
        );

        @GET("/get_users_attending_event/")
        void getEventFollowers(
                @Query(value = "event_id") String event_id,
                @Query(value = "page") int page,
                Callback<JsonElement> callback
        );

        @POST("/set_post_type_training/")
        void setPostTypeTraining(
                Callback<JsonElement> callback
        );

        /**
         * removeMeetupUser sends the meetup and user ids as two form fields.
         */
        @FormUrlEncoded
        @POST("/remove_meetup_user/")
        void removeMeetupUser(
                @Field(value = "meetup_id") String meetup_id,
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/report_user/")
        void reportUser(
                @Field(value = "user_id") String user_id,
                @Field(value = "issue_text") String issue_text,
                Callback<JsonElement> callback
        );

        @GET("/get_online_status/")
        void getOnlineStatus(
                @Query(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        @FormUrlEncoded
        @POST("/report_chat_opened/")
        void reportChatOpened(
                @Field(value = "user_id") String user_id,
                Callback<JsonElement> callback
        );

        /**
         * status is an int and text a CharSequence written through its toString method; content_id
         * and content_type name what is being typed into.
         */
        @FormUrlEncoded
        @POST("/update_typing_status/")
        void updateTypingStatus(
                @Field(value = "content_id") String content_id,
                @Field(value = "status") int status,
                @Field(value = "content_type") String content_type,
                @Field(value = "text") CharSequence text,
                Callback<JsonElement> callback
        );

        @POST("/complete_onboarding/")
        void completeOnboarding(
                Callback<JsonElement> callback
        );

        @POST("/report_page_closed/")
        void reportPageClosed(
                Callback<JsonElement> callback
        );

        /**
         * The body is converted to a String rather than a JsonElement, unlike the rest of the
         * interface.
         */
        @POST("/notify_polls_answered/")
        void notifyPollsAnswered(
                Callback<String> callback
        );

        @GET("/fetch_status/")
        void fetchStatus(
                Callback<JsonElement> callback
        );
    }

    /**
     * Built on opsUrl without the header interceptor, so checkMaintenance sends no Cookie or
     * Client-* headers.
     */
    public static interface ConfigApi {
        @GET("/get_configurations/")
        void checkMaintenance(
                Callback<JsonElement> callback
        );

    }

    /**
     * The subscription key is sent as a query parameter, so it is part of the request URL. Boxed
     * Integer and Short let callers pass null to leave a limit out.
     */
    public static interface BingImageApi {

        @GET("/bing/v7.0/images/search")
        void searchPhotos(
                @Query(value = "Subscription-Key") String subscription_key,
                @Query(value = "maxHeight") Integer maxHeight,
                @Query(value = "maxWidth") Integer maxWidth,
                @Query(value = "imageType") String type,
                @Query(value = "safeSearch") String safeSearch,
                @Query(value = "count") Short count,
                @Query(value = "q") String q,
                Callback<JsonElement> callback
        );

        /**
         * The smaller variant: only the size limits and the query are sent, without imageType,
         * safeSearch or count.
         */
        @GET("/bing/v7.0/images/search")
        void searchImages(
                @Query(value = "Subscription-Key") String subscription_key,
                @Query(value = "maxHeight") Integer maxHeight,
                @Query(value = "maxWidth") Integer maxWidth,
                @Query(value = "q") String q,
                Callback<JsonElement> callback
        );
    }

    static {
        // Runs once at class initialization, after every field initializer above, so the endpoints
        // and headerInterceptor are already set.
        httpClient = new OkHttpClient();
        // Reads and connects each time out after 15 seconds; other settings keep the client's
        // defaults.
        httpClient.setReadTimeout(15, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        // Only this adapter gets the header interceptor and the empty-body client; logging is off
        // here and on the two adapters below.
        mainService = new RestAdapter.Builder().setEndpoint(apiUrl).setRequestInterceptor(headerInterceptor).setLogLevel(RestAdapter.LogLevel.NONE).setErrorHandler(new RetrofitErrorHandler()).setClient(new EmptyBodyPostClient(httpClient)).build().create(MainApi.class);
        // With no setClient call, Retrofit supplies its own default client, without httpClient's
        // timeouts or the empty-body handling.
        bingService = new RestAdapter.Builder().setEndpoint(bingUrl).setLogLevel(RestAdapter.LogLevel.NONE).setErrorHandler(new RetrofitErrorHandler()).build().create(BingImageApi.class);
        configService = new RestAdapter.Builder().setEndpoint(opsUrl).setLogLevel(RestAdapter.LogLevel.NONE).setErrorHandler(new RetrofitErrorHandler()).build().create(ConfigApi.class);
    }

    /**
     * Returns true when the active network is in the CONNECTED state, or else when the Wi-Fi entry
     * is; any exception on the way, such as a null context or a missing network-state permission,
     * gives false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network, or one in any state other than CONNECTED (connecting, for
            // example), counts as not connected.
            boolean isConnected = activeNetworkInfo != null
                    && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
            if (!isConnected) {
                // A second check through the Wi-Fi entry; a null entry, as on a device without
                // Wi-Fi, leaves the result false.
                NetworkInfo wifiInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                isConnected = (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);
            }
            return isConnected;
        } catch (Exception e) {
            // The stack trace is printed and the failure reported as no network rather than
            // rethrown.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent from the invite label resource and the stored invite
     * link, then hands it to ShareHelper.startShareChooser with the invite title resource.
     */
    public static void shareInvite(Context context) {
        // With no link stored the empty default applies, so the shared text is just the label
        // followed by a single space.
        String link = UserPreferences.getSharedPreferences().getString("KEY_INVITE_FENROZA_URL", "");
        String shareText = context.getResources().getString(R.string.menu_invite_friends) + " " + link;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // The text/plain type matches the EXTRA_TEXT payload, so the chooser offers apps that
        // accept plain text.
        intent.setType("text/plain");
        ShareHelper.startShareChooser(context, intent, context.getString(R.string.fenroza_invite_friends_title));
    }

    /**
     * The issue is sent as the report's "issue" field and description as "issue_des". The result
     * is discarded: neither callback does anything, and response cookies are not stored.
     */
    public static void sendIssueReport(String issue, String description) {
        // The request is queued asynchronously and this method returns before it completes.
        ApiClient.getMainService().reportIssue(issue, description, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Fire-and-forget call to setMessagesReceived; both callbacks are empty, so neither the status
     * nor any Set-Cookie header of the reply is processed.
     */
    public static void markMessagesReceived() {
        ApiClient.getMainService().setMessagesReceived(new Callback<JsonElement>() {
            public void success(JsonElement apiResponse, Response response) {
            }

            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Asks for the unseen counts and, when the status is PASS, posts an UnseenCountEvent carrying
     * unseen_notifications to the app's event bus; a failed request or a non-PASS status posts
     * nothing.
     */
    public static void refreshUnseenNotifications() {
        ApiClient.getMainService().getUnseenNotificationNum(new Callback<JsonElement>() {
            public void success(JsonElement apiResponse, Response response) {
                // The body must already be a JSON object here, since getAsJsonObject runs before
                // checkStatusPass examines it.
                JsonObject data = apiResponse.getAsJsonObject();
                // checkStatusPass also saves any Set-Cookie headers of this response, even when
                // the status is not PASS.
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    // Example: a body of
                    // {"status":"PASS","unseen_notifications":4,"unseen_messages":1} posts an
                    // event with 4; the member must be present and numeric for getAsInt.
                    int unseenNotificationCount = data.get("unseen_notifications").getAsInt();
                    data.get("unseen_messages").getAsInt();
                    // On Android, Retrofit 1 delivers callbacks on the main thread, so the event
                    // is posted from there.
                    FenrozaApp.eventBus.post(new UnseenCountEvent(unseenNotificationCount));
                }
            }

            // Failures are dropped and no event is posted.
            public void failure(RetrofitError retrofitError) {
            }
        });
    }
}
