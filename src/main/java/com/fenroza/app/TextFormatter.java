package com.fenroza.app;

public class TextFormatter {
}
