package app.events;

import android.app.Activity;

/**
 * Checks made before touching an activity from a background task.
 */
public class ActivityGuard {

    /**
     * True when the activity is null or finishing.
     */
    public static boolean isUnusable(Activity activity) {
        // Null counts as unusable, so callers need no separate null check.
        return activity == null || activity.isFinishing();
    }
}
