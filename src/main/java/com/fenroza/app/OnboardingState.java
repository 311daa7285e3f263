/*
 * Process-wide static holder for onboarding data: topic selections, caches, the current user, and
 * topic and profile-picture lists built once when the class loads. The static block builds a
 * defaults map and asks a ReviewConfig for the preferences string with those defaults, then parses
 * that string into interests. It also parses three embedded JSON arrays for featured topics and
 * two sets of profile pictures. Other fields start null or empty and are written elsewhere, and
 * reset clears only the selection state. Because everything is static, every caller in the process
 * shares the same objects.
 */
package com.fenroza.app;

import com.fenroza.app.datamodel.User;

import java.util.HashMap;
import java.util.Map;
import com.google.gson.JsonParser;
import com.google.gson.JsonArray;

public final class OnboardingState {
    /**
     * Declared before the static block, so it is already assigned when the block uses it as the
     * defaults key; static initializers run in source order.
     */
    public static String preferencesKey = "rove_onboarding_preferences";

    /**
     * Null until assigned elsewhere; reset sets it back to null.
     */
    public static JsonArray selectedTopics;
    public static JsonArray pendingTopics;
    /**
     * Shared user reference, null until set elsewhere and again after reset.
     */
    public static User currentUser;
    /**
     * Starts empty rather than null. Reset replaces it with a new empty array, so callers still
     * holding the old array keep its contents.
     */
    public static JsonArray selectedTopicCache = new JsonArray();

    /**
     * Survives reset, as do topicListMap, topicIdMap and pendingTopicCache, so their contents last
     * until other code clears them.
     */
    public static JsonArray topicCache = new JsonArray();
    /**
     * The ReviewConfig created in the static block, also reachable from other classes in this
     * package.
     */
    static ReviewConfig remoteConfig;
    /**
     * The raw string from which interests is parsed.
     */
    static String preferencesJson;
    /**
     * Topic objects parsed from preferencesJson; each default entry has is_following, id and name
     * fields.
     */
    public static JsonArray interests;
    public static HashMap<String, JsonArray> topicListMap = new HashMap<>();
    public static HashMap<String, Integer> topicIdMap = new HashMap<>();
    public static JsonArray pendingTopicCache = new JsonArray();
    /**
     * Four topic objects that add an image field to the id, name and is_following fields.
     */
    public static JsonArray featuredTopics;
    /**
     * Fourteen objects, each holding a single profile_picture URL string; otherProfilePictures has
     * the same shape and count.
     */
    public static JsonArray profilePictures;
    public static JsonArray otherProfilePictures;

    /**
     * Clears the current user and topic selections; interests, featured topics, pictures and the
     * other caches are left as they are.
     */
    public static void reset() {
        selectedTopics = null;
        pendingTopics = null;
        currentUser = null;
        selectedTopicCache = new JsonArray();
    }

    static {
        // Fallback value for preferencesKey, passed to the ReviewConfig lookup below.
        Map<String, Object> defaults = new HashMap<>();
        // Thirty topic objects; is_following is the JSON string "false", not a JSON boolean.
        defaults.put(preferencesKey,
                "[{\"is_following\": \"false\", \"id\": 79, \"name\": \"Motor Biking\"}, " +
                        "{\"is_following\": \"false\", \"id\": 30, \"name\": \"Backpacking\"}, " +
                        "{\"is_following\": \"false\", \"id\": 34, \"name\": \"Trekking\"}, " +
                        "{\"is_following\": \"false\", \"id\": 2, \"name\": \"Hiking\"}, " +
                        "{\"is_following\": \"false\", \"id\": 104, \"name\": \"Adventure\"}, " +
                        "{\"is_following\": \"false\", \"id\": 105, \"name\": \"Camping\"}, " +
                        "{\"is_following\": \"false\", \"id\": 106, \"name\": \"River Rafting\"}, " +
                        "{\"is_following\": \"false\", \"id\": 107, \"name\": \"Scuba Diving\"}, " +
                        "{\"is_following\": \"false\", \"id\": 108, \"name\": \"Parasailing\"}, " +
                        "{\"is_following\": \"false\", \"id\": 110, \"name\": \"Digital Nomad\"}, " +
                        "{\"is_following\": \"false\", \"id\": 111, \"name\": \"Budget Travellers\"}, " +
                        "{\"is_following\": \"false\", \"id\": 112, \"name\": \"Luxury\"}, " +
                        "{\"is_following\": \"false\", \"id\": 114, \"name\": \"Road Trip\"}, " +
                        "{\"is_following\": \"false\", \"id\": 117, \"name\": \"Train\"}, " +
                        "{\"is_following\": \"false\", \"id\": 125, \"name\": \"Cultural Events\"}, " +
                        "{\"is_following\": \"false\", \"id\": 130, \"name\": \"Solo\"}, " +
                        "{\"is_following\": \"false\", \"id\": 132, \"name\": \"Snorkeling\"}, " +
                        "{\"is_following\": \"false\", \"id\": 133, \"name\": \"Museum\"}, " +
                        "{\"is_following\": \"false\", \"id\": 134, \"name\": \"Concerts and Shows\"}, " +
                        "{\"is_following\": \"false\", \"id\": 135, \"name\": \"Outdoor\"}, " +
                        "{\"is_following\": \"false\", \"id\": 136, \"name\": \"Nature\"}, " +
                        "{\"is_following\": \"false\", \"id\": 137, \"name\": \"Beaches \"}, " +
                        "{\"is_following\": \"false\", \"id\": 138, \"name\": \"Wildlife\"}, " +
                        "{\"is_following\": \"false\", \"id\": 139, \"name\": \"Desert\"}, " +
                        "{\"is_following\": \"false\", \"id\": 140, \"name\": \"Mountains\"}," +
                        "{\"is_following\": \"false\", \"id\": 1, \"name\": \"Photography\"}, " +
                        "{\"is_following\": \"false\", \"id\": 94, \"name\": \"Food & Drink\"}, " +
                        " {\"is_following\": \"false\", \"id\": 141, \"name\": \"FIFA 2018\"}, " +
                        "{\"is_following\": \"false\", \"id\": 142, \"name\": \"Yoga and Wellness\"}, " +
                        "{\"is_following\": \"false\", \"id\": 83, \"name\": \"Shopping\"}]");
        // One parser serves all four parse calls below.
        JsonParser parser = new JsonParser();
        remoteConfig = new ReviewConfig();
        // Whatever string comes back must be a JSON array, or the parse below fails.
        preferencesJson = remoteConfig.getStringWithDefaults(preferencesKey, defaults);

        // Gson throws JsonSyntaxException for malformed text and IllegalStateException if the top
        // level is not an array. Thrown here, either one surfaces as ExceptionInInitializerError
        // and leaves the class unusable for the rest of the process.
        interests = parser.parse(preferencesJson).getAsJsonArray();

        // The local featuredTopics shadows the static field, hence the class-qualified assignment
        // below; its ids 104, 94, 135 and 1 all appear in the defaults list.
        String featuredTopics = "[{\"image\": \"https://cdn.example/topics/71e28fa9-3c44-48b4-a043-0c4e2d8eb9df.jpg\", \"is_following\": \"false\", \"id\": 104, \"name\": \"Adventure\"}, {\"image\": \"https://cdn.example/topics/c56a3ee4-5afb-4afe-8d6b-b722576c1851.jpg\", \"is_following\": \"false\", \"id\": 94, \"name\": \"Food & Drink\"}, {\"image\": \"https://cdn.example/topics/5ac8d1e9-f94a-4a95-aa7c-ac88ed8cd768.jpg\", \"is_following\": \"false\", \"id\": 135, \"name\": \"Outdoor\"}, {\"image\": \"https://cdn.example/topics/848aa45c-7212-4796-a0ce-169e4332eb2c.jpg\", \"is_following\": \"false\", \"id\": 1, \"name\": \"Photography\"}]";
        OnboardingState.featuredTopics = parser.parse(featuredTopics).getAsJsonArray();

        // This local also shadows its field; unlike interests, this and the other embedded arrays
        // bypass ReviewConfig and are fixed here.
        String profilePictures = "[{\"profile_picture\": \"https://cdn.example/profile_pictures/045c4442-8d5e-4bc6-bc43-63e8f91484de.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/a0a38248-e3e5-4dea-bace-3afb1f21e0b5.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/fb543592-193f-4736-aec0-6eb68c281776.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/38846b30-f5d3-43f1-b5fb-8173950b3960.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/24c97d68-6d4a-4289-b6ee-f92a98e9d800.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/991fdc46-8a53-49fb-a79e-871e61e054ff.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/0cf2392d-2b70-4423-9c5f-dd6f5dbb6ab6.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/79526935-46c6-4e78-9073-9fc0692178b4.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/7809802b-49be-40ad-abf4-97876182ad5d.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/ca66c801-cd1c-4152-a03c-c33aaaa08769.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/c9aecc20-a3e8-487c-90bf-72dec753b349.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/db912c9a-0d0b-47d3-9907-ccb56926218d.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/86c274d3-eb18-4965-aa72-b7679373659b.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/8cc3acbe-fffb-4424-8ab3-dd85c95de829.jpg\"}]";
        OnboardingState.profilePictures = parser.parse(profilePictures).getAsJsonArray();

        // Same shape as profilePictures, with fourteen different URLs.
        String otherProfilePictures = "[{\"profile_picture\": \"https://cdn.example/profile_pictures/5703e919-4eac-4908-95be-6a69e8a8731a.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/a036f374-a179-4bc1-aab7-9789da523cdc.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/dc0ee366-7d18-43a1-8881-0b9267514656.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/2ee97887-f9b3-4dd4-94cf-09f8e38a23d2.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/bc28e971-0128-4ba4-a018-702074e0c9e9.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/e08649c9-47ef-459e-9788-656d011b7d00.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/6cdadf4d-5b17-4354-bffb-8ac9254af9b7.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/9b12326e-0fb7-4ccb-b22e-8774263d5afb.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/f0c9fd7f-fa82-445c-9162-fa07afe8b0f8.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/a81157d3-e0ad-414d-b512-cf199a644788.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/60e418eb-c57a-4938-8e08-740054c38c05.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/01caf257-e423-4888-9b32-81d29dbf4d34.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/c45c290e-f42e-4552-9c02-7c35be851d6c.jpg\"},{\"profile_picture\": \"https://cdn.example/profile_pictures/cfe3a8ec-faa9-431e-9f72-70e8b5ea8dc6.jpg\"}]";
        OnboardingState.otherProfilePictures = parser.parse(otherProfilePictures).getAsJsonArray();
    }
}
