/*
 * Runs the launch flow as a single Robolectric test with native graphics. TestSupport does the
 * shared work: backend() starts the local server and points the app at it, waitUntil runs the main
 * looper so background work can come back, and visibleTexts walks the shown views. The launcher is
 * found by querying the package manager for the package, not by naming a class. A started
 * CommunitySelectActivity is built and driven by hand, because Robolectric only records the
 * activities that are started.
 */
package valnedex.com.linklive;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import valnedex.com.linklive.activity.CommunitySelectActivity;

/**
 * The app's start, as README's start command runs it: the local backend on a free port, the
 * manifest's launcher activity started as Android starts it, the first community chosen when the
 * app asks for one, then the screen's visible texts printed and a screenshot saved to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.backend();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first launcher match; if the manifest declares none, this throws and
        // the test fails.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setComponent(new ComponentName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown before polling starts.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, launch).setup();
        Activity main = controller.get();

        Intent next = null;
        // Waits up to 3 seconds for the first-run redirect; if none appears, the test goes on with
        // the launcher screen as it is.
        long end = System.currentTimeMillis() + 3000;
        while (next == null && System.currentTimeMillis() < end) {
            // A condition that is already true makes waitUntil run the looper for one 20 ms step
            // and return, which lets queued work run between checks.
            TestSupport.waitUntil(() -> true);
            // Drains all starts recorded in this pass; if several match, the last
            // CommunitySelectActivity intent is kept.
            for (Intent started = shadowOf(main).getNextStartedActivity(); started != null; started = shadowOf(main).getNextStartedActivity()) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(CommunitySelectActivity.class.getName())) {
                    next = started;
                }
            }
        }
        if (next != null) {
            // First run: the app asks for a community, and the first one in the list is chosen.
            Activity select = Robolectric.buildActivity(CommunitySelectActivity.class, next).setup().get();
            ListView list = select.findViewById(R.id.list_view);
            TestSupport.waitUntil(() -> list.getAdapter().getCount() > 0);
            shadowOf(list).performItemClick(0);
            // Hands the selection screen's result back to the launcher as the platform would,
            // because Robolectric does not deliver results between activities built separately.
            shadowOf(main).receiveResult(next, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        }
        // More than 10 visible texts is taken as the sign that the main screen has loaded; the
        // pause and the extra idle let work posted after that point run before capture.
        TestSupport.waitUntil(() -> TestSupport.visibleTexts(main).size() > 10);
        Thread.sleep(500);
        TestSupport.waitUntil(() -> true);

        List<String> texts = TestSupport.visibleTexts(main);
        System.out.println("Visible on " + main.getClass().getSimpleName() + ":");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        View root = main.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file is written under the test's working directory, and the
        // target directory must already exist or the stream fails to open.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        assertFalse(texts.isEmpty());
    }
}
