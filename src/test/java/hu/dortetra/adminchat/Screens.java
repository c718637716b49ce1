package hu.dortetra.adminchat;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the app's screens for a test and pauses and stops them after it: the app counts visible
 * activities for the whole process, so a test leaves none behind.
 */
public class Screens extends ExternalResource {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(screen, intent).setup();
        opened.add(activity);
        return activity.get();
    }

    /** Leaves the screen at once, as when the user moves on to another. */
    public void leave(Activity screen) {
        opened.removeIf(activity -> {
            if (activity.get() != screen) return false;
            activity.pause().stop();
            return true;
        });
    }

    @Override
    protected void after() {
        for (ActivityController<?> activity : opened) activity.pause().stop();
        opened.clear();
    }
}
