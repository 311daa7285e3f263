package com.fenroza.app;

public class DrawableUtils {
}
