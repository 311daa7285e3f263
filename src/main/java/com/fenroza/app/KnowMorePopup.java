package com.fenroza.app;

public class KnowMorePopup {
}
