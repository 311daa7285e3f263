package com.fenroza.app;

public class MessageDialog {
}
