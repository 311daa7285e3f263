package com.fenroza.app;

public class YesNoDialog {
}
