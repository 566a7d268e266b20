package com.obmetra.amberalert;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
