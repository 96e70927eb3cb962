package com.tutk.P2PCamLive;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
