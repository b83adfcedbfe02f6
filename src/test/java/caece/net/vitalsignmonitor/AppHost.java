/*
 * Starts each launcher activity of the app under Robolectric, runs its pending main-looper work,
 * and prints its visible view tree, one line for each view that has an id or text, under a "==
 * class name" heading.
 */
package caece.net.vitalsignmonitor;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part: starts each activity that the manifest's MAIN/LAUNCHER filter names, as a launcher
 * would, and prints its screen. Run by name (see README); the ordinary test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        // setPackage limits the query to this app, so launcher activities of other packages do not
        // appear.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        for (ResolveInfo entry : entries) {
            Class<? extends android.app.Activity> type =
                    Class.forName(entry.activityInfo.name).asSubclass(android.app.Activity.class);
            android.app.Activity activity = Robolectric.buildActivity(type).setup().get();
            // Idling runs the tasks posted to the main thread, so views filled in after setup show
            // their final text.
            shadowOf(getMainLooper()).idle();
            System.out.println("== " + entry.activityInfo.name);
            print(activity.getWindow().getDecorView(), "");
        }
    }

    /**
     * Walks the tree depth first, indenting two more spaces per level; a view that is not VISIBLE
     * is skipped together with its whole subtree. For a visible TextView with id title showing Hi,
     * one level below the root, the printed line is two spaces, then title TextView "Hi".
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
