/*
 * Holds a complete in-app dialog description and turns JSON arrays into lists of button, image and
 * text configs that CustomDialog applies in onCreate. Each parse method builds a fresh list in
 * array order. Each throws JSONException at the first element that lacks a required key.
 */
package com.fenroza.app;

import android.graphics.Color;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DialogLayoutConfig {
	public DialogConfig dialog;
	public ArrayList<ButtonConfig> buttons;
	public ArrayList<IdentifiedTextConfig> texts;
	public ArrayList<ImageConfig> images;
	/**
	 * A positive value makes CustomDialog dismiss itself after that many milliseconds; zero or
	 * less disables the timer.
	 */
	public long durationMillis;
	public long animationDurationMillis = 200L;
	/**
	 * Passed to every ActionClickListener and to the auto-dismiss tracking as the screen name.
	 */
	public String eventName;
	public String layoutName;
	
	public static ArrayList<ButtonConfig> parseButtons(JSONArray array) throws JSONException {
		ArrayList<ButtonConfig> buttonsConfig = new ArrayList();
		for (int i = 0; i < array.length(); i++) {
			ButtonConfig buttonConfig = new ButtonConfig();
			JSONObject buttonJson = array.getJSONObject(i);
			buttonConfig.viewId = buttonJson.getString("id");
			try {
				// A missing or invalid color is logged and leaves backgroundColor at its default;
				// it does not abort the parse.
				buttonConfig.backgroundColor = Color.parseColor(buttonJson.getString("color"));
			} catch (Exception e) {
				ApxController.getInstance().logError("CLR_PRS_EXC_BTN_CNF", e);
				e.getLocalizedMessage();
			}
			
			// visibility, text_config and action_config are required here. margin_config and
			// padding_config may be absent, in which case parseBounds receives null.
			buttonConfig.visibility = buttonJson.getInt("visibility");
			buttonConfig.text.parse(buttonJson.getJSONObject("text_config"));
			buttonConfig.action.parse(buttonJson.getJSONObject("action_config"));
			
			buttonConfig.margin.parseBounds(buttonJson.optJSONObject("margin_config"));
			buttonConfig.padding.parseBounds(buttonJson.optJSONObject("padding_config"));
			
			buttonsConfig.add(buttonConfig);
		}
		
		return buttonsConfig;
	}
	
	public static ArrayList<ImageConfig> parseImages(JSONArray array) throws JSONException, IOException {
		ArrayList<ImageConfig> imagesConfig = new ArrayList();
		for (int i = 0; i < array.length(); i++) {
			ImageConfig imageConfig = new ImageConfig();
			JSONObject imageJson = array.getJSONObject(i);
			imageConfig.viewId = imageJson.getString("id");
			imageConfig.visibility = imageJson.getInt("visibility");
			imageConfig.description = imageJson.getString("description");
			// optString yields an empty string for an absent key, which CustomDialog treats as
			// having no url or uri.
			imageConfig.url = imageJson.optString("url");
			imageConfig.uri = imageJson.optString("uri");
			
			// action_config is optional for images. When it is absent, parse gets null and leaves
			// parsed false, so clicks on the image do nothing.
			imageConfig.action.parse(imageJson.optJSONObject("action_config"));
			imageConfig.margin.parseBounds(imageJson.optJSONObject("margin_config"));
			imageConfig.padding.parseBounds(imageJson.optJSONObject("padding_config"));
			imagesConfig.add(imageConfig);
		}
		return imagesConfig;
	}
	
	public static ArrayList<IdentifiedTextConfig> parseTexts(JSONArray array) throws JSONException {
		ArrayList<IdentifiedTextConfig> textsConfig = new ArrayList();
		for (int i = 0; i < array.length(); i++) {
			IdentifiedTextConfig textConfig = new IdentifiedTextConfig();
			textConfig.parse(array.getJSONObject(i));
			textsConfig.add(textConfig);
		}
		return textsConfig;
	}
}
