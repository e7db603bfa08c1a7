package com.dralavia;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
