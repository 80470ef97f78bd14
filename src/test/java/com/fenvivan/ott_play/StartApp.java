/*
 * Builds MainActivity under Robolectric and prints the loaded page and the registered bridge
 * object, which shows the app starting without a device.
 */
package com.fenvivan.ott_play;

import static org.robolectric.Shadows.shadowOf;

// Starts the app as Android does: mvn -q test -Dtest=StartApp
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
public class StartApp {
    @org.junit.Test
    public void start() {
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("page " + shadowOf(a.webView).getLastLoadedUrl() + ", AppInterface: " + shadowOf(a.webView).getJavascriptInterface("AppInterface"));
    }
}
