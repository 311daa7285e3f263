package com.fenroza.app;

public class MathUtils {
}
