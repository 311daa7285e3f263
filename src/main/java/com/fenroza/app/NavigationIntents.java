package com.fenroza.app;

public class NavigationIntents {
}
