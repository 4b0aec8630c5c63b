package com.solrito.slingshot;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
