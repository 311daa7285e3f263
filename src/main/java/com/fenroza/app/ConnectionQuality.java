package com.fenroza.app;

/**
 * Quality bands by smoothed rate; UNKNOWN means no usable estimate yet.
 */
public enum ConnectionQuality {
    POOR, MODERATE, GOOD, EXCELLENT, UNKNOWN
}
