/*
 * The start command's entry (see README): launches the app as Android does, from the manifest's
 * launcher intent, under Robolectric, and prints what MainActivity loaded and which bridge it put
 * on the page. Not part of the test suite.
 */
package hu.dortetra.adminchat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("launched " + launch.getComponent().flattenToShortString() + " as " + activity.getClass().getName()
            + " (resumed=" + activity.getLifecycle().getCurrentState() + ")");
        System.out.println("loaded " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("bridge " + activity.bridge.getClass().getSimpleName() + " installed=" + activity.bridgeInstalled);
    }
}
