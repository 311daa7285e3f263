package com.fenroza.app;

public class PermissionHelper {
}
