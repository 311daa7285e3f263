package com.fenroza.app;

public class ImagePicker {
}
