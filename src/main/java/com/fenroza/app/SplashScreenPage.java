/*
 * Builds one splash screen page from three parallel arrays indexed by pagePosition, which supply
 * its icon, tagline text and gradient image.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rove.travel.app.R;

public final class SplashScreenPage extends FrameLayout {

	/**
	 * Each of the three arrays holds five entries, so pagePosition must be 0 to 4; anything else
	 * throws ArrayIndexOutOfBoundsException in the constructor.
	 */
	static int taglineResIds[] = {
			R.string.splash_screen1_text,
			R.string.splash_screen2_text,
			R.string.splash_screen3_text,
			R.string.splash_screen4_text,
			R.string.splash_screen5_text
	};

	static int gradientResIds[] = {
			R.drawable.splash_gradient_1,
			R.drawable.splash_gradient_2,
			R.drawable.splash_gradient_3,
			R.drawable.splash_gradient_4,
			R.drawable.splash_gradient_5
	};
	static int iconResIds[] = {
			R.drawable.splash_icon_02,
			R.drawable.splash_icon_02,
			R.drawable.splash_icon_03,
			R.drawable.splash_icon_04,
			R.drawable.splash_icon_05
	};

	public SplashScreenPage(Context context, int pagePosition) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.splash_screen_page, this);

        ImageView pageIconView = (ImageView) findViewById(R.id.page_icon);
        ImageView gradientView = (ImageView) findViewById(R.id.gradient_layer);
        TextView splashTagline = (TextView) findViewById(R.id.splash_tagline);
        pageIconView.setImageResource(iconResIds[pagePosition]);
        splashTagline.setText(taglineResIds[pagePosition]);
        // The gradient layer is made slightly see-through with alpha 0.9.
        gradientView.setAlpha(0.9f);

        gradientView.setImageResource(gradientResIds[pagePosition]);
    }
}
