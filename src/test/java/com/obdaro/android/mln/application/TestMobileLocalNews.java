package com.obdaro.android.mln.application;

/**
 * The Application that Robolectric creates for the tests: Android never calls onTerminate on a
 * device, but Robolectric calls it after every test, and the real one shuts down the shared
 * executor that every later test in the JVM still needs.
 */
public class TestMobileLocalNews extends MobileLocalNews {
    @Override
    public void onTerminate() {
    }
}
