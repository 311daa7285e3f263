/*
 * Reads string values from Firebase Remote Config and exposes the key names used for a review card
 * as static fields. Each lookup activates previously fetched values, applies settings with
 * developer mode off, starts an asynchronous fetch and immediately returns the currently active
 * value. A fetch started by one call therefore only affects what later calls return.
 */
package com.fenroza.app;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Map;

public final class ReviewConfig {

	/**
	 * Reassigned to the shared FirebaseRemoteConfig instance on every lookup.
	 */
	public FirebaseRemoteConfig remoteConfig;
	public static String showReviewCardKey = "show_review_card";
	public static String showReviewOnSessionCountKey = "show_review_on_session_count";
	public static String dontShowReviewOnSessionKey = "dont_show_review_on_session";
	public static String reviewCardMessageKey = "review_card_message";

	public ReviewConfig() {
	}

	public final String getString( final String key )
	{
		remoteConfig = FirebaseRemoteConfig.getInstance();
		// Activating first makes values fetched by an earlier call visible to this lookup.
		remoteConfig.activateFetched();

		final FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
		settingsBuilder.setDeveloperModeEnabled(false);
		final FirebaseRemoteConfigSettings configSettings = settingsBuilder.build();
		remoteConfig.setConfigSettings( configSettings );

		long cacheExpiration = 3600;

		// Developer mode was just turned off, so this check leaves the expiry at 3600 seconds, one
		// hour of cached results before the next real fetch.
		if ( remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() )
		{
			cacheExpiration = 0;
		}

		// The fetch finishes later; its activation does not change the value returned below.
		remoteConfig.fetch( cacheExpiration ).addOnCompleteListener( new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete( final Task<Void> task )
			{
				if ( task.isSuccessful() )
				{
					remoteConfig.activateFetched();
				}
			}
		} );

		// The second argument is a namespace, so the value is read from that namespace rather than
		// from the default one.
		return remoteConfig.getString( key, "configns:firebase" );
	}

	/**
	 * Follows the same steps as getString. It first passes defaults under the same
	 * namespace string that is used for the lookup.
	 */
	public final String getStringWithDefaults( final String key, final Map<String, Object> defaults )
	{
		remoteConfig = FirebaseRemoteConfig.getInstance();
		remoteConfig.setDefaults( defaults, "configns:firebase" );

		final FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
		settingsBuilder.setDeveloperModeEnabled(false);
		final FirebaseRemoteConfigSettings configSettings = settingsBuilder.build();
		remoteConfig.setConfigSettings( configSettings );

		long cacheExpiration = 3600;

		if ( remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() )
		{
			cacheExpiration = 0;
		}

		remoteConfig.fetch( cacheExpiration ).addOnCompleteListener( new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete( final Task<Void> task )
			{
				if ( task.isSuccessful() )
				{
					remoteConfig.activateFetched();
				}
			}
		} );

		return remoteConfig.getString( key, "configns:firebase" );
	}
}
