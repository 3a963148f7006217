package com.brirovik.patient.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
