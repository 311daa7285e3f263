/*
 * Retrofit client for the chat server. A single ChatService proxy is built when the class loads
 * and shared through getChatService. Every request it sends carries the current socket token in a
 * "token" header. isPassResponse reads the status field of the JSON those calls return.
 */
package com.fenroza.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public final class ChatClient {

    private static String chatEndpoint = ServerAddress.of("https://chat.example/chat/", "/chat/");

    /**
     * Reads the token on each request, so a token changed after class load is still picked up.
     */
    private static final RequestInterceptor tokenInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("token", UserPreferences.getSocketIoToken());
        }
    };

    private static ChatService chatService;


    static {
        // Headers carry the session token, so they are kept out of the log
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(chatEndpoint)
                .setRequestInterceptor(tokenInterceptor)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setErrorHandler(new ApiClient.RetrofitErrorHandler()).build();
        chatService = adapter.create(ChatService.class);
    }

    public static final ChatService getChatService() {
        return chatService;
    }

    /**
     * Returns true only for a JSON object whose status is exactly "PASS", so {"status":"pass"}
     * gives false. Null or a missing status also gives false, and a non-object element makes
     * getAsJsonObject throw.
     */
    public static boolean isPassResponse(JsonElement r) {
        if (r != null) {
            JsonObject responseData = r.getAsJsonObject();
            if (responseData.has("status")) {
                return ("PASS".equals(responseData.get("status").getAsString()));
            }
        }

        return false;
    }

    public interface ChatService {
        @GET("/get_message_summary/")
        void getMessageSummary(@Query("user_id") String userId, @Query("page") int page, Callback<JsonElement> apiCallback);

        @GET("/get_messages/")
        void getMessages(@Query("user_id") String userId, @Query("room_id") String roomId, @Query("page") int page, Callback<JsonElement> apiCallback);

        @FormUrlEncoded
        @POST("/delete_chat/")
        void deleteChat(@Field("user_id") String userId, @Field("room_id") String roomId, Callback<JsonElement> apiCallback);
    }
}
