package com.pridevio.glasscast.client;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
