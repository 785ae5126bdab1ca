/*
 * Stand-in for support-v4's TaskStackBuilder, which in the support-v4 r7 used here (the newest that
 * ActionBarSherlock runs with) has from(Context) but not create(Context). It replaces r7's class,
 * which nothing else uses, and hands on to the platform's TaskStackBuilder.
 */
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {
    private final android.app.TaskStackBuilder stack;

    private TaskStackBuilder(Context context) {
        stack = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addNextIntent(Intent intent) {
        stack.addNextIntent(intent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return stack.getPendingIntent(requestCode, flags);
    }
}
