/*
 * Formats and parses timestamps through one shared SimpleDateFormat whose pattern carries
 * milliseconds and a numeric time-zone offset.
 */
package com.fenroza.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class IsoDateFormatter
{
	private static IsoDateFormatter instance = new IsoDateFormatter();
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
	
	public static IsoDateFormatter getInstance() {
		return instance;
	}
	
	public final String format(Date date) {
		return formatter.format(date);
	}
	
	public final String formatMillis(long millis) {
		Date copy = new Date(millis);
		return format(copy);
	}
	
	public final Date parse(String iso) {
		try {
			Date copy = formatter.parse(iso);
			
			return copy;
		} catch (ParseException e) {
			// Unparsable input yields null rather than an exception, so callers must check the
			// result.
			return null;
		}
	}
}
