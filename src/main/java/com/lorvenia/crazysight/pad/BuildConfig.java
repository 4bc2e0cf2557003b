package com.lorvenia.crazysight.pad;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
