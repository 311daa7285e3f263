package com.fenroza.app;

public class DisplayUtils {
}
