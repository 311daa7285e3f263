/*
 * Parses one message campaign from JSON into its validity window, audience, frequency cap, reset
 * rule, UI settings and trigger conditions, and keeps its runtime state. init runs parseSettings,
 * then parseConditions. A false from settings skips condition parsing; causes are a disabled
 * config, an out-of-window date, hours outside the daily limits, an exhausted frequency or
 * malformed JSON. Each condition and the reset rule register with ApxController under an
 * "eventType___name" key, and the audience filter registers for user and session updates. A
 * matching reset event zeroes the conditions and ends cooldown. replayAppEvents feeds stored
 * session events back through app-event conditions.
 */
package com.fenroza.app;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigItem implements HelperNotificationListener {
    public MetaInfo meta;
    public ArrayList<ConditionState> conditions;
    public AudienceFilter audience;
    public InlineUiConfig inlineUi;
    public DialogLayoutConfig layoutUi;
    public FrequencyConfig frequency;
    public boolean inApp;
    public boolean sequenceEnabled;
    public boolean enabled;
    /**
     * Cleared by dismissRunnable, by a matching reset event and by each settings parse that
     * reaches terminate_info; nothing in this class sets it to true.
     */
    public boolean inCooldown;
    /**
     * Reset to zero whenever parseSettings reaches the terminate_info step; nothing in this class
     * increments it.
     */
    public int impressions;
    /**
     * A pending run of this on handler is cancelled by a matching reset event, which then clears
     * cooldown directly.
     */
    public Runnable dismissRunnable;
    public Handler handler;
    private boolean timeLimitsInDay;
    private long duration;
    private boolean autoDismiss;
    private ResetConfig reset;
    private String startTime;
    private String endTime;
    private ValidityChecker validity;

    /**
     * Every sub-config is built up front, so the parse methods can assign into them without null
     * checks. The handler is bound to the main looper, so anything posted to it, such as
     * dismissRunnable, runs on the main thread.
     */
    public ConfigItem() {
        meta = new MetaInfo();
        audience = new AudienceFilter();
        inlineUi = new InlineUiConfig();
        layoutUi = new DialogLayoutConfig();
        reset = new ResetConfig();
        validity = new ValidityChecker();
        frequency = new FrequencyConfig();
        conditions = new ArrayList();
        inCooldown = false;
        enabled = false;
        impressions = 0;
        sequenceEnabled = false;

        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                inCooldown = false;
            }
        };
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Settings must come first, because parseConditions copies meta.id, which parseSettings sets,
     * into every condition. When settings fail, conditions are not parsed and keep whatever the
     * previous init left.
     */
    public final void init(JSONObject jobj) {
        if (!parseSettings(jobj)) {
            Logger.log("ConfigItem", "Failed to initialize the config item");
            return;
        }

        if (!parseConditions(jobj)) {
            Logger.log("ConfigItem", "Failed to initialize the config item");
            return;
        }
    }

    private boolean parseConditions(JSONObject jobj) {

        try {
            // Cleared first so re-initialising after a modify push rebuilds the list instead of
            // appending to it.
            conditions.clear();

            JSONArray conditionsArray = jobj.getJSONArray("conditions");

            for (int i = 0; i < conditionsArray.length(); i++) {

                ConditionRule cr = new ConditionRule();
                ConditionState cs = new ConditionState();

                // Rules that ConditionRule.parseFromJson rejects are skipped without error, so the
                // list can be shorter than the JSON array.
                if (cr.parseFromJson(conditionsArray.getJSONObject(i))) {
                    String id = meta.id;
                    cs.conditionRule = cr;
                    cs.configId = id;
                    // && binds tighter than ||, so this reads as (count <= 1 with "<") or (count
                    // <= 0 with "<="). For example, "< 1" or "<= 0" mark the state completed at
                    // once, while "< 2" does not.
                    if (cr.countConfig.count <= 1 && cr.countConfig.operator.equals("<") || cr.countConfig.count <= 0 && cr.countConfig.operator.equals("<=")) {
                        cs.completed = true;
                    }
                    ConditionRule.Trigger trigger = cr.trigger;
                    // Listeners are keyed as eventType + "___" + name; for example "app_event" and
                    // "checkout" give "app_event___checkout". removeCallback must build the
                    // identical key to find it.
                    ApxController.getInstance().addCallback(trigger.eventType.concat("___").concat(trigger.details.name), cs);
                    conditions.add(cs);
                }
            }
        } catch (JSONException e) {
            Logger.log("ConfigItem", "Failed to initialize conditions for: " + meta.id);
            ApxController.getInstance().logError("COND_INIT", e);

            conditions.clear();
            return false;
        }
        return true;
    }

    /**
     * Each gate that fails returns false before later sections run. The gates are: disabled,
     * outside the date window, outside today's time limits, no frequency left, or any required
     * outer key missing (caught at the end). Sections after a failure keep values from any earlier
     * init.
     */
    private boolean parseSettings(JSONObject jobj) {

        try {
            enabled = jobj.getBoolean("enabled");
            if (!enabled) {
                return false;
            }
            JSONObject validityJson = jobj.getJSONObject("validity");
            // Missing or unparseable dates are logged and mark validity invalid instead of
            // aborting, so the window check below rejects the config.
            try {
                validity.startDateText = validityJson.getString("start_date");
                validity.endDateText = validityJson.getString("end_date");
                // dates are parsed as local time and then shifted to UTC
                if (!validity.startDateText.isEmpty()) {
                    validity.startDate = validity.dateFormat.parse(validity.startDateText);
                    validity.startDate = new Date(validity.startDate.getTime() + -validity.startDate.getTimezoneOffset() * 60 * 1000);
                }
                if (!validity.endDateText.isEmpty()) {
                    validity.endDate = validity.dateFormat.parse(validity.endDateText);
                    validity.endDate = new Date(validity.endDate.getTime() + -validity.endDate.getTimezoneOffset() * 60 * 1000);
                }
                validity.valid = true;
            } catch (JSONException | ParseException e) {
                ApxController.getInstance().logError("ON_VAL_CONF", e);
                validity.valid = false;
            }
            Date now = new Date();
            // Both bounds are exclusive: the config passes only strictly after startDate and
            // strictly before endDate.
            if (!(validity.valid
                    && (validity.startDate == null || validity.startDate.before(now))
                    && (validity.endDate == null || validity.endDate.after(now)))) {
                Logger.log("ConfigItem", "Configuration is not in fall between provided dates");
                return false;
            }

            timeLimitsInDay = jobj.getBoolean("time_limits_in_day");
            if (timeLimitsInDay) {
                JSONObject timelimits = jobj.getJSONObject("time_limits");

                startTime = timelimits.getString("start_time");
                endTime = timelimits.getString("end_time");

                // An empty start or end time leaves that side open. Otherwise the start time must
                // already have passed today and the end time must still lie ahead, judged against
                // the clock at parse time.
                boolean satisfied = startTime == null || startTime.isEmpty() || validity.checkTime(startTime, true);
                if (endTime != null && !endTime.isEmpty()) {
                    satisfied = satisfied && validity.checkTime(endTime, false);
                }

                if (!satisfied) {
                    Logger.log("ConfigItem", "Time limits check is failed");
                    return false;
                }
            }

            JSONObject metaJson = jobj.getJSONObject("meta");
            String id = jobj.getString("_id");
            // Errors inside meta are only logged, so parsing goes on with whatever name and type
            // were set before the failure. The id comes from the top-level "_id", read before this
            // block.
            try {
                meta.name = metaJson.getString("name");
                meta.id = id;
                meta.type = metaJson.getString("type");
            } catch (JSONException e) {
                ApxController.getInstance().logError("MET_INFO_INIT", e);
            }
            // inApp selects the UI branch below: "IN_APP" parses a dialog layout, and any other
            // type parses an inline view.
            inApp = meta.type.equals("IN_APP");

            JSONObject audienceJson = jobj.getJSONObject("audience");
            // satisfied and id are reset on every parse, so a modified config must meet its
            // audience again.
            audience.satisfied = false;
            audience.id = meta.id;
            AudienceConfig audienceConfig = audience.audience;
            try {
                audienceConfig.audienceType = audienceJson.getString("audience_type");
                JSONObject attributes = audienceJson.getJSONObject("attributes");
                audienceConfig.userAttributes = attributes.getJSONObject("user");
                audienceConfig.sessionAttributes = attributes.getJSONObject("session");
            } catch (JSONException e) {
                audienceConfig.valid = false;
                ApxController.getInstance().logError("USR_GRP_INIT", e);
            }
            // Three outcomes. Both attribute sets present and empty means no audience restriction.
            // An invalid config is never satisfied and registers no handlers. Otherwise the maps
            // are reset to false and the filter listens for "user" and "session" updates.
            if (audienceConfig.userAttributes != null && audienceConfig.userAttributes.length() <= 0
                    && audienceConfig.sessionAttributes != null && audienceConfig.sessionAttributes.length() <= 0) {
                audience.satisfied = true;
            } else if (!audienceConfig.valid) {
                audience.satisfied = false;
            } else {
                AudienceFilter.fillAttributeMap(audience.userSatisfied, audienceConfig.userAttributes);
                AudienceFilter.fillAttributeMap(audience.sessionSatisfied, audienceConfig.sessionAttributes);
                ApxController sdk = ApxController.getInstance();
                // The filter is removed before being added, so repeated inits of the same item
                // re-register it rather than adding it a second time.
                sdk.removeHandler("user", audience);
                sdk.removeHandler("session", audience);
                sdk.addHandler("user", audience);
                sdk.addHandler("session", audience);
            }

            JSONObject frequencyJson = jobj.getJSONObject("frequency");
            try {
                frequency.count = frequencyJson.getInt("count");
                frequency.timeInterval = frequencyJson.getLong("time_interval");
                frequency.validityType = frequencyJson.getString("validity");
                // For non-SESSION validity, the consumed count is loaded from frequencyDatabase by
                // message id; for SESSION it keeps its current value (zero on first init). count
                // then becomes what is left: 5 with 3 consumed leaves 2, and 3 with 3 consumed
                // leaves 0, which rejects the config below.
                if (!frequency.validityType.equals("SESSION")) {
                    frequency.consumed = ApxController.getInstance().frequencyDatabase.getMessageCount(meta.id);
                }
                frequency.count -= frequency.consumed;
            } catch (JSONException e) {
                ApxController.getInstance().logError("FREQ_CONF_INIT", e);
            }
            if (frequency.count <= 0) {
                Logger.log("ConfigItem", "Frequency count reached it's maximum");
                return false;
            }

            JSONObject terminateInfo = jobj.getJSONObject("terminate_info");
            autoDismiss = terminateInfo.getBoolean("auto_dismiss");
            duration = terminateInfo.getLong("duration");
            // Every pass that reaches this point restarts impressions and cooldown, so a modified
            // config starts fresh.
            impressions = 0;
            inCooldown = false;

            // ResetConfig.parse logs its own errors. Only when enabled is true does this item
            // listen for the reset event, which onHelperNotification handles.
            reset.parse(jobj.getJSONObject("reset"));
            if (reset.enabled) {
                ApxController.getInstance().addCallback(reset.eventType.concat("___").concat(reset.name), this);
            }

            if (inApp) {
                JSONObject uiJson = jobj.getJSONObject("ui");
                // A UI error is logged and leaves layoutUi partly filled instead of failing the
                // whole config.
                try {
                    layoutUi.layoutName = uiJson.getString("layout");
                    JSONObject windowJson = uiJson.getJSONObject("window_attributes");
                    DialogConfig windowConfig = new DialogConfig();
                    windowConfig.gravity = windowJson.getString("position");
                    windowConfig.animation = windowJson.getString("animation");
                    windowConfig.dimming = windowJson.getString("background");
                    windowConfig.backgroundColor = windowJson.getString("bg_color");
                    windowConfig.canceledOnTouchOutside = windowJson.optBoolean("dismiss_outside_touch");
                    layoutUi.dialog = windowConfig;
                    layoutUi.buttons = DialogLayoutConfig.parseButtons(uiJson.getJSONArray("buttons_config"));
                    layoutUi.texts = DialogLayoutConfig.parseTexts(uiJson.getJSONArray("text_views_config"));
                    layoutUi.images = DialogLayoutConfig.parseImages(uiJson.getJSONArray("images_config"));
                    layoutUi.eventName = meta.id;
                    // The "delay" value is stored in animationDurationMillis; when the key is
                    // absent the current value is kept.
                    layoutUi.animationDurationMillis = uiJson.optLong("delay", layoutUi.animationDurationMillis);
                } catch (JSONException | IOException e) {
                    ApxController.getInstance().logError("ON_LAY_CONF_INIT", e);
                }
                // -1 marks no automatic dismissal; otherwise the terminate duration is used.
                if (autoDismiss) {
                    layoutUi.durationMillis = duration;
                } else {
                    layoutUi.durationMillis = -1;
                }
            } else {
                JSONObject uiJson = jobj.getJSONObject("ui");
                String campaignId = meta.id;
                try {
                    inlineUi.activity = uiJson.getString("activity");
                    // A dynamic view id event replaces the static view id, which is nulled so only
                    // one targeting mode is set.
                    if (uiJson.has("dynamic_viewId_app_event")) {
                        inlineUi.dynamicViewIdEvent = uiJson.getString("dynamic_viewId_app_event");
                        inlineUi.dynamicViewIdEnabled = true;
                        inlineUi.viewId = null;
                    } else {
                        inlineUi.viewId = uiJson.getString("view_id");
                    }
                    inlineUi.position = uiJson.getString("position");
                    inlineUi.bgColor = uiJson.getString("bg_color");
                    inlineUi.opacity = uiJson.getDouble("opacity");
                    inlineUi.displayType = uiJson.getString("display_type");
                    JSONObject corners = uiJson.getJSONObject("corners");
                    // An empty corners object keeps the constructor defaults, as do the empty
                    // text_config and animation objects below.
                    if (corners.length() > 0) {
                        inlineUi.cornersEnabled = corners.getBoolean("enabled");
                        inlineUi.cornerWidth = corners.getDouble("width");
                    }
                    // border is optional: optJSONObject returns null when the key is absent, and
                    // the default colour and width stay.
                    JSONObject border = uiJson.optJSONObject("border");
                    if (border != null) {
                        inlineUi.borderColor = border.getString("color");
                        inlineUi.borderWidth = border.getInt("width");
                    }
                    inlineUi.localizationEnabled = uiJson.getBoolean("localization_enabled");
                    inlineUi.languageAttribute = uiJson.getString("language_attribute");
                    JSONObject textConfig = uiJson.getJSONObject("text_config");
                    if (textConfig.length() > 0) {
                        if (inlineUi.localizationEnabled) {
                            inlineUi.localizedMessages = textConfig.getJSONObject("localized_messages");
                        }
                        inlineUi.text = textConfig.getString("text");
                        // An empty text falls back to the same "Tap here" default the constructor
                        // sets.
                        if (inlineUi.text.isEmpty()) {
                            inlineUi.text = "Tap here";
                        }
                        inlineUi.textSize = textConfig.getString("size");
                        inlineUi.textStyle = textConfig.getString("style");
                        inlineUi.textColor = textConfig.getString("color");
                        inlineUi.fontFamily = textConfig.getString("font_family");
                        // margin and padding are optional; a missing object leaves that
                        // SpacingConfig with parsed false.
                        inlineUi.margin.parseBounds(textConfig.optJSONObject("margin_config"));
                        inlineUi.padding.parseBounds(textConfig.optJSONObject("padding_config"));
                    }
                    JSONObject animation = uiJson.getJSONObject("animation");
                    if (animation.length() > 0) {
                        inlineUi.animationEnabled = animation.getBoolean("enabled");
                        inlineUi.animationType = animation.getString("type");
                        inlineUi.animationDuration = animation.getInt("duration");
                    }
                    // Any display type other than "inline" is treated as a coach mark and requires
                    // coach_mark_details; hasTextConfig is only recorded in that case.
                    if (!inlineUi.displayType.equals("inline")) {
                        JSONObject coachMark = uiJson.getJSONObject("coach_mark_details");
                        inlineUi.coachMarkType = coachMark.getString("type");
                        inlineUi.hasRipple = coachMark.getBoolean("has_ripple");
                        inlineUi.hasArrow = coachMark.getBoolean("has_arrow");
                        if (inlineUi.hasArrow) {
                            inlineUi.arrowColor = coachMark.getString("arrow_color");
                            inlineUi.arrowStrokeWidth = coachMark.getInt("arrow_stroke_width");
                        }
                        inlineUi.hasTextConfig = textConfig.length() > 0;
                    }
                    inlineUi.dismissOutsideTouch = uiJson.getBoolean("dismiss_outside_touch");
                    inlineUi.delay = uiJson.optLong("delay", inlineUi.delay);
                } catch (JSONException e) {
                    // Any inline UI error stops the remaining fields but keeps those already set;
                    // campaignId and the dismiss duration below are assigned regardless.
                    ApxController.getInstance().logError("IN_INLINE_CONG", e);
                }
                inlineUi.campaignId = campaignId;
                if (autoDismiss) {
                    inlineUi.autoDismissDuration = duration;
                } else {
                    inlineUi.autoDismissDuration = -1;
                }
            }

            // Required: a missing "sequence_enabled" fails the whole parse through the outer
            // catch, even though every section above was already applied.
            sequenceEnabled = jobj.getBoolean("sequence_enabled");

        } catch (JSONException e) {
            ApxController.getInstance().logError("SUB_MOD_INIT", e);
            return false;
        }

        return true;
    }

    /**
     * The reset event applies only when its name, its activity, the custom info and the additional
     * info all match the reset rule; both info checks compare against reset.additionalInfo. On a
     * match every condition is zeroed (completed false, count 0, threshold -1). Activity
     * conditions tied to another activity go back to listening for their trigger, and any pending
     * dismissal is cancelled.
     */
    @Override
    public void onHelperNotification(final double time, final String name, final EventAttribute activity, final HashMap<String, String> customInfo, final JSONObject additionalInfo) {
        boolean applicable = true;

        // we first compare event name, then activity name, then custom info and additional info, if all are matching then event is applicable
        applicable = name.equals(reset.name) && activity.matches(reset.activity)
                && matchesCustomInfo(customInfo, reset.additionalInfo) && matchesAdditionalInfo(additionalInfo, reset.additionalInfo);

        if (applicable) {
            // remove event callback
            ApxController.getInstance().removeCallback(reset.eventType.concat("___").concat(reset.name), this);

            for (ConditionState cs : conditions) {
                cs.completed = false;
                cs.count = 0;
                cs.conditionRule.threshold = -1;

                ConditionRule.Trigger trigger = cs.conditionRule.trigger;
                // Activity-triggered conditions whose trigger activity differs from the reset
                // event's label move from their condition key back to their trigger key, and
                // forAllActivities is cleared.
                if (trigger.eventType.equals("activity_event")) {
                    if (!trigger.activity.equals(activity.label)) {
                        cs.forAllActivities = false;
                        ApxController.getInstance().removeCallback(cs.conditionRule.eventType.concat("___").concat(cs.conditionRule.conditionDetails.name), cs);
                        ApxController.getInstance().addCallback(cs.conditionRule.trigger.eventType.concat("___").concat(trigger.details.name), cs);
                    }
                }
            }

            ApxController.getInstance().addCallback(reset.eventType.concat("___").concat(reset.name), this);

            // Cancelling the pending dismissRunnable and clearing inCooldown here ends any
            // cooldown at once, rather than when the runnable would have run.
            if (handler != null) {
                handler.removeCallbacks(dismissRunnable);
                inCooldown = false;
            }
        }
    }

    /**
     * Every key of conditionInfo must exist in additionalInfo with an equal value; extra keys are
     * ignored, and a null additionalInfo matches. Values are compared with equals against a
     * String, so a numeric 5 does not match "5". Example: condition {"plan":"pro"} matches
     * {"plan":"pro","x":1} but not {"plan":"free"}.
     */
    private static boolean matchesAdditionalInfo(JSONObject additionalInfo, JSONObject conditionInfo) {
        boolean matches = true;
        if (additionalInfo != null) {
            Iterator<String> iterator = conditionInfo.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    String value = conditionInfo.getString(key);
                    if (additionalInfo.get(key).equals(value)) {
                        // continue checking
                        matches = true;
                    } else {
                        matches = false;
                        break;
                    }
                } catch (JSONException e) {
                    matches = false;
                    ApxController.getInstance().logError("COMP_ADD_INFO", e);
                    break;
                }
            }
        }
        return matches;
    }

    /**
     * Same rule over a map: a null map matches, and a missing key yields null from get, which
     * fails the equals test without an exception.
     */
    private static boolean matchesCustomInfo(HashMap<String, String> customInfo, JSONObject conditionInfo) {
        boolean matches = true;
        if (customInfo != null) {
            Iterator<String> iterator = conditionInfo.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    String value = conditionInfo.getString(key);
                    if (value.equals(customInfo.get(key))) {
                        // continue checking
                        matches = true;
                    } else {
                        matches = false;
                        break;
                    }
                } catch (JSONException e) {
                    matches = false;
                    ApxController.getInstance().logError("COMP_CUST_INFO", e);
                    break;
                }
            }
        }
        return matches;
    }

    /**
     * Rebuilds this config's state from the current session after a push created or modified it.
     * Session attributes go to the audience filter first. Then an app_start event, the current
     * screen's activity event and each stored app event are replayed while the controller is
     * marked not ready. Stored events reach only conditions whose eventType is "app_event", with
     * null custom info.
     */
    public final void replayAppEvents() {

        ApxController sdk = ApxController.getInstance();
        SdkUserInfo userdata = sdk.userInfo;
        Session sessiondata = sdk.sessionData;

        if (userdata != null) {
            userdata.getUserProperties();
        }

        if (sessiondata != null) {
            // init the attribute of the audience
            audience.onAttributes(sessiondata.customInfo);

            // setReady(false) here and setReady(true) at the end bracket the whole replay.
            sdk.setReady(false);

            EventAttribute ea = new EventAttribute();
            ea.label = "";
            // The synthetic app_start event uses the session's startup time and an empty activity
            // label.
            sdk.addDataItem("app_start", sessiondata.startupTime, "", ea, null, null);

            ea = sdk.lifecycleTracker.currentScreen;
            // For the current screen, its amount field is passed as the event time.
            sdk.addDataItem("activity_event", ea.amount, ea.label, ea, null, null);

            JSONArray events = sessiondata.getAppEventsJson();
            for (int i = 0; i < events.length(); i++) {
                try {
                    JSONObject jevent = events.getJSONObject(i);

                    String name = jevent.getString("name");
                    String activityname = jevent.getString("activity");
                    double time = jevent.getDouble("time");
                    JSONObject additionalInfo = jevent.getJSONObject("additional_info");

                    EventAttribute activity = new EventAttribute();
                    activity.label = activityname;

                    for (ConditionState cs : conditions) {
                        if (cs.conditionRule.eventType.equals("app_event")) {
                            cs.onHelperNotification(time, name, activity, null, additionalInfo);
                        }
                    }
                } catch (JSONException e) {
                    ApxController.getInstance().logError("UPD_USR_GRP_COND", e);
                }
            }
            sdk.setReady(true);
        }
    }

    /**
     * Unregisters each condition under both its trigger key and its condition key, drops its rule
     * and empties the list, so later replays reach no conditions.
     */
    public final void clearConditions() {
        for (ConditionState state : conditions) {
            ApxController sdk = ApxController.getInstance();
            sdk.removeCallback(state.conditionRule.trigger.eventType.concat("___").concat(state.conditionRule.trigger.details.name), state);
            sdk.removeCallback(state.conditionRule.eventType.concat("___").concat(state.conditionRule.conditionDetails.name), state);
            state.conditionRule = null;
        }
        conditions.clear();
    }
}
