package com.meldeno.DueTodayLite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
