package com.briravik.english.book;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
