package kr.co.cyroza.gallery.droid.widget.transparent;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
