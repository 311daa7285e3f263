package com.fenroza.app;

public class ActionDialog {
}
