package com.fenroza.app;

public class ThanksLikesViewsDialog {
}
