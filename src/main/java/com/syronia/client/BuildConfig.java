package com.syronia.client;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
