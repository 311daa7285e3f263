package com.fenroza.app;

public class SignOutDialog {
}
