package com.fenroza.app;

public class ViewUtils {
}
