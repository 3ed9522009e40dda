package jp.briberel.makessei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import jp.briberel.makessei.activity.AppActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Does the Unity side's part in the tests: starts AppActivity as the launcher does. */
final class Unity
{
    static Application app() { return RuntimeEnvironment.getApplication(); }

    static Intent launchIntent() { return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()); }

    static ActivityController<AppActivity> start(Intent intent) { return Robolectric.buildActivity(AppActivity.class, intent).setup(); }

    static AppActivity start() { return start(launchIntent()).get(); }

    /** Runs what the main looper has due, then waits for other threads until done() holds. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
