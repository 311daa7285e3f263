package com.fenroza.app;

/**
 * Posted when a location request ends without a fix: none known, settings declined or GPS off.
 */
public final class LocationUnavailableEvent {
}
