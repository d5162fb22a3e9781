package net.lorletor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
