/*
 * Display settings for an inline or coach-mark message, filled by ConfigItem.parseSettings. The
 * constructor sets defaults that hold for any key the parse skips, and getLocalizedText resolves
 * the shown text against the user's language property.
 */
package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class InlineUiConfig {
    public String campaignId;
    public long autoDismissDuration;
    public String activity;
    public String viewId;
    public String position;
    public String bgColor;
    public String borderColor;
    public String textColor;
    public String textSize;
    public String animationType;
    public String displayType;
    public String coachMarkType;
    public String arrowColor;
    public String textStyle;
    public String fontFamily;
    public boolean hasRipple;
    public boolean hasArrow;
    public boolean dismissOutsideTouch;
    public double cornerWidth;
    public double opacity;
    public int borderWidth;
    public int animationDuration;
    public boolean cornersEnabled;
    public boolean hasTextConfig;
    public long delay;
    public boolean animationEnabled;
    public int arrowStrokeWidth;
    public boolean dynamicViewIdEnabled;
    public String dynamicViewIdEvent;
    public SpacingConfig margin;
    public SpacingConfig padding;
    /**
     * Overwritten by getLocalizedText, so after a successful lookup it keeps the localized value.
     */
    String text;
    boolean localizationEnabled;
    JSONObject localizedMessages;
    String languageAttribute;

    public InlineUiConfig() {
        text = "Tap here";
        bgColor = "#000000";
        borderColor = "#a0a0a0";
        borderWidth = 5;
        textColor = "#ffffff";
        textSize = "16";
        textStyle = "normal";
        fontFamily = "sanserif";
        animationDuration = 400;
        opacity = 1.0;
        displayType = "inline";
        coachMarkType = "";
        delay = 400;
        localizationEnabled = false;
        margin = new SpacingConfig();
        padding = new SpacingConfig();
    }

    /**
     * When localization is on, reads the user property named by languageAttribute and looks that
     * value up in localizedMessages. For example, attribute "lang", user {"lang":"de"} and
     * messages {"de":"Hier tippen"} set text to "Hier tippen". The result is stored in text, so a
     * later failed lookup returns the last success.
     */
    public final String getLocalizedText() {

        if (localizationEnabled) {
            String key = null;
            try {
                key = languageAttribute;

                final JSONObject localeMessages = localizedMessages;
                final JSONObject prop = ApxController.getInstance().userInfo.getUserProperties();
                // Null user properties leave text unchanged. A missing property or message throws,
                // is logged, and text stays as it was.
                final String userLocale = prop == null ? null : prop.getString(key);
                final String newText = userLocale != null ? localeMessages.getString(userLocale) : null;

                if (newText != null) {
                    text = newText;
                }
            } catch (JSONException je) {
                Logger.logException("UIConfig", "Unable to get localized message", je);
                ApxController.getInstance().logError("GET_LCL_MSG", je);
            }
        }

        return text;
    }
}
