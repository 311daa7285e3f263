package com.fenroza.app;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Map;

public final class ReviewConfig {

	public FirebaseRemoteConfig remoteConfig;
	public static String showReviewCardKey = "show_review_card";
	public static String showReviewOnSessionCountKey = "show_review_on_session_count";
	public static String dontShowReviewOnSessionKey = "dont_show_review_on_session";
	public static String reviewCardMessageKey = "review_card_message";

	public ReviewConfig() {
	}

	/**
	 * Each call reassigns the remoteConfig field and registers a new completion callback. The
	 * callbacks read the field, not a local variable.
	 */
	public final String getString( final String key )
	{
		remoteConfig = FirebaseRemoteConfig.a();
		remoteConfig.c();

		final FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
		settingsBuilder.a = false;
		final FirebaseRemoteConfigSettings configSettings = settingsBuilder.a();
		remoteConfig.a( configSettings );

		// 3600 is replaced by 0 when the settings flag checked below is true.
		long cacheExpiration = 3600;

		if ( remoteConfig.d().a().a )
		{
			cacheExpiration = 0;
		}

		remoteConfig.a( cacheExpiration ).a( new OnCompleteCallback<Void>()
		{
			@Override
			public void a( final Task<Void> task )
			{
				if ( task.b() )
				{
					remoteConfig.b();
				}
			}
		} );

		// The return does not wait for the callback registered above, so its outcome does not
		// affect this call's result.
		return remoteConfig.a( key, "configns:firebase" );
	}

	/**
	 * Follows the same steps as getString. It first passes setDefaultsAsync under the same
	 * namespace string that is used for the lookup.
	 */
	public final String getStringWithDefaults( final String key, final Map<String, Object> setDefaultsAsync )
	{
		remoteConfig = FirebaseRemoteConfig.a();
		remoteConfig.a( setDefaultsAsync, "configns:firebase", true );

		final FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
		settingsBuilder.a = false;
		final FirebaseRemoteConfigSettings configSettings = settingsBuilder.a();
		remoteConfig.a( configSettings );

		long cacheExpiration = 3600;

		if ( remoteConfig.d().a().a )
		{
			cacheExpiration = 0;
		}

		remoteConfig.a( cacheExpiration ).a( new OnCompleteCallback<Void>()
		{
			@Override
			public void a( final Task<Void> task )
			{
				if ( task.b() )
				{
					remoteConfig.b();
				}
			}
		} );

		return remoteConfig.a( key, "configns:firebase" );
	}
}
