/*
 * Shows an in-app message as a dialog whose layout and look come from a DialogLayoutConfig.
 * onCreate inflates the layout resource named in the config and looks up every configured button,
 * image and text by its id name. It applies colours, text, spacing and visibility, and binds each
 * button and image to an ActionClickListener. It then sets the window's gravity, dimming and
 * width. When durationMillis is positive, the constructor posts an auto-dismiss on the main
 * looper, and the dismissed flag, shared by that timer and the dismiss listener, keeps an already
 * closed dialog from being dismissed and tracked again.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class CustomDialog extends Dialog {
	
	DialogLayoutConfig config;
	
	/**
	 * Set by the dismiss listener and by the timer; autoDismissTask checks it before acting.
	 */
	private boolean dismissed;
	private final long durationMillis;
	private Handler handler;
	
	private final Runnable autoDismissTask = new Runnable() {
		@Override
		public void run() {
			if (dismissed) {
				return;
			}
			// Tracking here runs only when the timeout closes the dialog, because a user or action
			// dismissal sets dismissed first through the listener registered in onCreate.
			dismiss();
			dismissed = true;
			ApxController.getInstance().trackInAppShown(true, config.eventName);
		}
	};
	
	public CustomDialog(Context context, DialogLayoutConfig config) {
		super(context);
		this.config = config;
		durationMillis = config.durationMillis;
		// The countdown starts when the dialog is constructed, not when it is shown. A zero or
		// negative duration posts nothing, so the dialog stays until closed another way.
		if (durationMillis > 0) {
			handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(autoDismissTask, durationMillis);
		}
	}
	
	/**
	 * Wraps the whole text in one StyleSpan. An unrecognised style name gives Typeface.NORMAL, and
	 * a null style throws from the switch.
	 */
	private static SpannableString applyStyle(String text, String style) {
		SpannableString styled = new SpannableString(text);
		
		int span;
		switch (style) {
			default:
				span = Typeface.NORMAL;
				break;
			case "bold": 
				span = Typeface.BOLD;
				break;
			case "italic": 
				span = Typeface.ITALIC;
				break;
			case "bold_italic": 
				span = Typeface.BOLD_ITALIC;
				break;
		}
		styled.setSpan(new StyleSpan(span), 0, text.length(), 0);
		
		return styled;
	}
	
	/**
	 * Maps the config codes -1, 0 and 1 to GONE, INVISIBLE and VISIBLE; any other code leaves the
	 * view's visibility as inflated.
	 */
	private static void applyVisibility(View v, int visibility) {
		switch (visibility) {
			case -1: 
				v.setVisibility(View.GONE);
				break;
			case 0: 
				v.setVisibility(View.INVISIBLE);
				break;
			case 1: 
				v.setVisibility(View.VISIBLE);
			default: 
				break;
		}
	}
	
	/**
	 * Each listener carries the config's eventName, so the action reports which in-app message it
	 * came from.
	 */
	private void bindAction(View view, ActionConfig action) {
		View.OnClickListener l = new ActionClickListener(this, action, config.eventName);
		view.setOnClickListener(l);
	}
	
	// values are in dp and are converted to pixels with the screen density
	private static void applyMargins(double dpi, View v, SpacingConfig margin) {
		// Spacing whose parse did not complete is skipped, leaving the view's layout params from
		// the XML in place.
		if (!margin.parsed) {
			return;
		}
		double l = margin.left;
		double t = margin.top;
		double r = margin.right;
		double b = margin.bottom;
		
		// Example: 8 dp at densityDpi 480 gives 8 * 480 / 160 = 24 px, and the later int cast
		// drops any fraction.
		l *= dpi / 160.0D;
		t *= dpi / 160.0D;
		r *= dpi / 160.0D;
		b *= dpi / 160.0D;
		
		// New WRAP_CONTENT LinearLayout params replace whatever params the view had, including any
		// width or height from the XML.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int) l, (int) t, (int) r, (int) b);
		v.setLayoutParams(params);
	}
	
	/**
	 * Converts padding from dp to pixels the same way as applyMargins and skips spacing whose
	 * parse did not complete.
	 */
	private static void applyPadding(double dpi, View v, SpacingConfig padding) {
		if (!padding.parsed) {
			return;
		}
		double l = padding.left;
		double t = padding.top;
		double r = padding.right;
		double b = padding.bottom;
		
		l *= dpi / 160.0D;
		t *= dpi / 160.0D;
		r *= dpi / 160.0D;
		b *= dpi / 160.0D;
		
		v.setPadding((int) l, (int) t, (int) r, (int) b);
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window.FEATURE_NO_TITLE must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Resources res = getContext().getResources();
		// getIdentifier resolves the layout by its name at run time and returns 0 when the app
		// package has no layout of that name.
		int layoutId = res.getIdentifier(config.layoutName, "layout", getContext().getPackageName());
		View layout = LayoutInflater.from(getContext()).inflate(layoutId, null);
		
		String color = config.dialog.backgroundColor;
		// An empty colour string keeps the layout's own background. Color.parseColor throws
		// IllegalArgumentException on any other string it cannot parse.
		if (!color.isEmpty()) {
			layout.setBackgroundColor(Color.parseColor(color));
		}
		setContentView(layout);
		for (ButtonConfig buttonConfig : config.buttons) {
			// Views can be found only after setContentView. Each configured id must name a Button
			// in that layout; otherwise findViewById returns null or the cast fails.
			Button button = (Button)findViewById(res.getIdentifier(buttonConfig.viewId, "id", getContext().getPackageName()));
			button.setBackgroundColor(buttonConfig.backgroundColor);
			button.setTextColor(buttonConfig.text.color);
			button.setTypeface(Typeface.create(buttonConfig.text.fontFamily, Typeface.NORMAL));
			button.setText(applyStyle(buttonConfig.text.text, buttonConfig.text.style));
			button.setTextSize(buttonConfig.text.size);
			
			double dpi = res.getDisplayMetrics().densityDpi;
			applyPadding(dpi, button, buttonConfig.padding);
			applyMargins(dpi, button, buttonConfig.margin);
			
			applyVisibility(button, buttonConfig.visibility);
			
			bindAction(button, buttonConfig.action);
		}
		
		for (ImageConfig imageConfig : config.images) {
			ImageView imageView = (ImageView)findViewById(res.getIdentifier(imageConfig.viewId, "id", getContext().getPackageName()));
			imageView.setContentDescription(imageConfig.description);
			applyVisibility(imageView, imageConfig.visibility);
			
			bindAction(imageView, imageConfig.action);
			
			double dpi = res.getDisplayMetrics().densityDpi;
			applyPadding(dpi, imageView, imageConfig.padding);
			applyMargins(dpi, imageView, imageConfig.margin);
			InputStream is;
			// An image loads only for visibility 1. A non-empty url wins over uri and is fetched
			// off the main thread by ImageLoadTask, keyed by the view id name.
			if (imageConfig.visibility == 1) {
				if (!imageConfig.url.isEmpty()) {
					new ImageLoadTask().execute(new String[] { imageConfig.url, imageConfig.viewId });
				} else if (!imageConfig.uri.isEmpty()) {
					String uri = imageConfig.uri;
					// A uri such as "drawable/banner" is split on "/" and its second part,
					// "banner", is looked up as a drawable resource; any other uri is read as an
					// asset path.
					if (!uri.startsWith("drawable")) {
						try {
							is = ApxController.getContext().getAssets().open(uri);
							Drawable drawable = Drawable.createFromStream(is, null);
							imageView.setImageDrawable(drawable);
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
							imageView.setVisibility(View.GONE);
						}
					} else {
						String resourceName = uri.split("/")[1];
						int drawable = ApxController.getContext().getResources().getIdentifier(resourceName, "drawable", ApxController.getContext().getPackageName());
						// 0 means no drawable of that name exists, so the view is hidden and the
						// loop moves on to the next image.
						if (drawable == 0) {
							imageView.setVisibility(View.GONE);
							continue;
						}
						
						imageView.setImageResource(drawable);
					}
				}
			}
		}
		for (IdentifiedTextConfig textConfig : config.texts) {
			TextView textView = (TextView)findViewById((res.getIdentifier(textConfig.id, "id", getContext().getPackageName())));
			textView.setTypeface(Typeface.create(textConfig.fontFamily, Typeface.NORMAL));
			textView.setText(applyStyle(textConfig.text, textConfig.style));
			textView.setTextColor(textConfig.color);
			textView.setTextSize(textConfig.size);

			double dpi = res.getDisplayMetrics().densityDpi;
			applyPadding(dpi, textView, textConfig.padding);
			applyMargins(dpi, textView, textConfig.margin);
		}

		DialogConfig dialogConfig = config.dialog;
		Window dw = getWindow();
		if (dw != null) {
			WindowManager.LayoutParams lp = dw.getAttributes();
			// Gravity values other than TOP, BOTTOM and CENTER keep the window's current gravity.
			switch (dialogConfig.gravity) {
				default: break;
				case "TOP": lp.gravity = Gravity.TOP;
					break;case "BOTTOM": lp.gravity = Gravity.BOTTOM;
					break;case "CENTER": lp.gravity = Gravity.CENTER;
			}
			// Any value other than "dimmed" clears FLAG_DIM_BEHIND.
			if (!dialogConfig.dimming.equals("dimmed")) {
				lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			}
			// The window spans the full width and takes its height from the content.
			dw.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dw.setAttributes(lp);
			switch (dialogConfig.animation) {
				default: break;
				case "fade_in_fade_out": lp.windowAnimations = AppResources.StyleResources.DialogThemeFiFo;
					break;case "left_in_right_out": lp.windowAnimations = AppResources.StyleResources.DialogThemeLeftRight;
					break;case "slide_up_slide_down": lp.windowAnimations = AppResources.StyleResources.DialogThemeUpDown;
			}
		}

		// Touches outside close the dialog only when the config allows it.
		setCanceledOnTouchOutside(config.dialog.canceledOnTouchOutside);
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Stops a pending autoDismissTask from dismissing and tracking a second time after
				// a user or action dismissal.
				dismissed = true;
			}
		});
	}
	
	/**
	 * Downloads a bitmap for one ImageView. execute takes the url and the view id name,
	 * doInBackground does the download, and onPostExecute sets the result on the view on the main
	 * thread.
	 */
	final class ImageLoadTask extends AsyncTask {
		private String targetId;
		private ImageLoadTask() {
			targetId = null;
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Object result = loadBitmap((String[]) params);
			return result;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap) result;
			try {
				
				// Any failure here, such as an id name that resolves to no ImageView, is printed
				// and the image stays unset.
				int id = getContext().getResources().getIdentifier(targetId, "id", getContext().getPackageName());
				((ImageView) findViewById(id)).setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Records the target id before fetching so onPostExecute knows which view to fill. Any
		 * fetch or decode error returns null, which is then passed to setImageBitmap.
		 */
		private Bitmap loadBitmap(String... ids) {
			try {
				targetId = ids[1];
				URL url = new URL(ids[0]);
				InputStream is = (InputStream) url.getContent();
				try {
					return BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}
}
