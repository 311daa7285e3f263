package com.fenroza.app;

import static org.junit.Assert.assertEquals;

import com.fenroza.server.AccountRoutes;
import com.fenroza.server.Call;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Users for tests: made as the server replacement makes them, signed in as the app signs in; and
 * the rows that tests store, written as JSON.
 */
public final class TestUsers {

    private TestUsers() {
    }

    /** A new user on the server replacement, with the given first name. */
    public static JsonObject create(String firstName) throws IOException {
        RestServer server = LocalServers.start();
        JsonObject user = AccountRoutes.newUser(server.store, "facebook", "token-" + server.store.nextId());
        user.addProperty("first_name", firstName);
        user.addProperty("last_name", "Test");
        user.addProperty("is_onboarded_rove", true);
        return user;
    }

    /** A new user, signed in: the app keeps the user and the session as its login callback does. */
    public static JsonObject signIn(String firstName) throws IOException {
        return signIn(create(firstName));
    }

    /** The stored user, signed in on this device as the app's login callback keeps a user. */
    public static JsonObject signIn(JsonObject user) throws IOException {
        UserPreferences.saveUserData(AccountRoutes.answer(user));
        UserPreferences.saveCookie(Call.COOKIE + "=" + LocalServers.start().store.newSession(user.get("id").getAsString()));
        UserPreferences.markLoggedIn();
        return user;
    }

    /** The server's answer to one of the app's calls, which must pass. */
    public static JsonObject answer(Consumer<Callback<JsonElement>> call) {
        JsonElement[] answer = new JsonElement[1];
        call.accept(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement result, Response response) {
                answer[0] = result;
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        Waits.until(5000, false, () -> answer[0] != null);
        assertEquals("PASS", answer[0].getAsJsonObject().get("status").getAsString());
        return answer[0].getAsJsonObject();
    }

    /** A row or answer written as JSON (gson's lenient form: single quotes, bare names). */
    public static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
