package com.fenroza.app;

public class InfoPopup {
}
