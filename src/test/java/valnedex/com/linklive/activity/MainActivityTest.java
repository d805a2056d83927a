/*
 * Exercises the main screen under Robolectric against the local backend. It covers the home page
 * and its refresh, the first-run community choice, the tab bar with its sign-in gates and double
 * back press, the recent-functions list and the update download. Several tests edit shared backend
 * tables or records in place and undo the edit in a finally block. Activities that main starts do
 * not run by themselves here: their intents are read with TestSupport.nextStarted, and results are
 * handed back with receiveResult.
 */
package valnedex.com.linklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.backend.LocalBackend;
import valnedex.com.linklive.bean.AppFunctionData;
import valnedex.com.linklive.core.preference.PreferencesManager;
import valnedex.com.linklive.xbanner.XBanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private LocalBackend mBackend;

    @Before
    public void setUp() {
        mBackend = TestSupport.backend();
    }

    /**
     * Stores the community as chosen before the activity starts, then waits until the community
     * name, a product, an activity and a notice from the backend fixture are all on screen, so
     * each caller starts from a fully loaded home page.
     */
    private MainActivity startWithCommunity() {
        TestSupport.chooseCommunity("c1", "安居花园");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> TestSupport.visibleTexts(main).containsAll(
                java.util.Arrays.asList("安居花园", "有机大米5kg", "亲子手工课", "停水通知：12月20日9:00-12:00")));
        return main;
    }

    @Test
    public void homeShowsTheCommunityFromTheBackend() {
        MainActivity main = startWithCommunity();
        List<String> texts = TestSupport.visibleTexts(main);
        assertEquals("安居花园", ((TextView) main.findViewById(R.id.tv_community_name)).getText().toString());
        assertTrue(texts.contains("停水通知：12月20日9:00-12:00"));
        assertTrue(texts.contains("亲子手工课"));
        // The home function grid holds eight entries.
        assertEquals(8, ((GridView) main.findViewById(R.id.grid_view)).getAdapter().getCount());
        // The banner pages load their images from the backend.
        ViewPager bannerPager = (ViewPager) ((XBanner) main.findViewById(R.id.xbanner)).getChildAt(0);
        TestSupport.waitUntil(() -> bannerPager.getChildCount() > 0
                && ((android.widget.ImageView) bannerPager.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void pullingDownReloadsAndOfflineShowsTheToast() {
        MainActivity main = startWithCommunity();
        // A published notice for the chosen community c1, so the reloaded home list should include
        // it.
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("id", "n9");
        notice.put("communityId", "c1");
        notice.put("isPublish", 1);
        notice.put("title", "新公告");
        notice.put("createTime", "2026-12-18 08:00:00");
        mBackend.table("announcements").add(notice);
        // The notice is removed in finally so later tests see the table as before, even when the
        // wait below times out.
        try {
            View swipe = main.findViewById(R.id.swipe_refresh);
            long now = android.os.SystemClock.uptimeMillis();
            // Down at y 10, moves to 150 and 300, up at 300: a 290-pixel downward drag on the
            // swipe layout, which is what starts the pull-to-refresh.
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 100, 300, 0));
            TestSupport.waitUntil(() -> TestSupport.visibleTexts(main).contains("新公告"));
        } finally {
            mBackend.table("announcements").remove(notice);
        }

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, onRefresh must show the offline toast straight away; it is read
        // without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.onRefresh();
        assertEquals(main.getString(R.string.app_network_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRunAsksForACommunityAndStoresTheChoice() {
        // No community is stored in this test, so the activity is expected to open the community
        // choice.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> true);
        Intent select = TestSupport.nextStarted(main, CommunitySelectActivity.class);
        assertNotNull(select);
        // The default passed is true, so this passes only if the extra is present and false: the
        // first-run choice has no way back, which the invisible back button below matches.
        assertFalse(select.getBooleanExtra("canBack", true));

        CommunitySelectActivity selectActivity = Robolectric.buildActivity(CommunitySelectActivity.class, select).setup().get();
        assertEquals(View.INVISIBLE, selectActivity.findViewById(R.id.toolbar_back).getVisibility());
        ListView list = selectActivity.findViewById(R.id.list_view);
        // The backend fixture is expected to offer three communities.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
        // Sorted by pinyin: 安居花园 (A) comes first.
        shadowOf(list).performItemClick(0);
        // The preference keys are read exactly as spelled here.
        assertEquals("c1", PreferencesManager.getInstance(main).get("commnunity_id", ""));
        assertEquals("安居花园", PreferencesManager.getInstance(main).get("commnunity_name", ""));
        // The choice activity's result code and intent are delivered to main by hand, after which
        // main is expected to load the home content.
        shadowOf(main).receiveResult(select, shadowOf(selectActivity).getResultCode(), shadowOf(selectActivity).getResultIntent());
        TestSupport.waitUntil(() -> TestSupport.visibleTexts(main).contains("有机大米5kg"));

        // Tapping the community name opens the choice again, this time with a way back.
        main.findViewById(R.id.tv_community_name).performClick();
        Intent again = TestSupport.nextStarted(main, CommunitySelectActivity.class);
        assertNotNull(again);
        assertTrue(again.getBooleanExtra("canBack", true));

        // When the list can't be had, the choice says so and gives a way back.
        TestSupport.serverDown();
        // Built with the first-run intent, whose canBack is false; the back button still appears
        // once the list fails to load, so a failed load overrides that extra.
        CommunitySelectActivity offline = Robolectric.buildActivity(CommunitySelectActivity.class, select).setup().get();
        TestSupport.waitUntil(() -> offline.findViewById(R.id.toolbar_back).isShown());
        assertEquals(offline.getString(R.string.app_server_offline), ShadowToast.getTextOfLatestToast());
        offline.findViewById(R.id.toolbar_back).performClick();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void tabBarSwitchesTabsAndBackTwiceCloses() {
        MainActivity main = startWithCommunity();
        Button service = main.findViewById(R.id.button_service);
        service.performClick();
        TestSupport.idle();
        // The tapped tab's text turns #fda414 while the home tab shows #999999, and the service
        // function grid becomes visible.
        assertEquals(Color.parseColor("#fda414"), service.getCurrentTextColor());
        assertEquals(Color.parseColor("#999999"), ((Button) main.findViewById(R.id.button_home)).getCurrentTextColor());
        assertTrue(main.findViewById(R.id.grid_view_function).isShown());

        // Moments ask for sign-in when signed out.
        main.findViewById(R.id.button_shopping).performClick();
        assertNotNull(TestSupport.nextStarted(main, LoginActivity.class));

        // The first back press only warns with a toast; a second one finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.home_press_more_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void serviceTabOpensAFunctionAndKeepsItFirstAmongRecent() {
        TestSupport.signIn("13800138000");
        MainActivity main = startWithCommunity();
        main.findViewById(R.id.button_service).performClick();
        GridView functions = main.findViewById(R.id.grid_view_function);
        // The function list arrives asynchronously; nine entries are expected.
        TestSupport.waitUntil(() -> functions.getAdapter().getCount() == 9);
        // Measuring the grid at 320 pixels wide gives it a size to lay out its items before they
        // are clicked by position.
        functions.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));

        // Position 3 opens the visitor screen and position 1 the repair report; tapping position 3
        // again must move that entry back to the front of the recent list rather than add it
        // twice.
        shadowOf(functions).performItemClick(3);
        assertNotNull(TestSupport.nextStarted(main, VisitorActivity.class));
        shadowOf(functions).performItemClick(1);
        assertNotNull(TestSupport.nextStarted(main, RepairReportActivity.class));
        shadowOf(functions).performItemClick(3);

        GridView recent = main.findViewById(R.id.grid_view_recent);
        // Taps 3, 1, 3 give the entries with ids 4 and 2; the repeated use of id 4 moves it to the
        // front, so two entries remain, stored as recent_use0 = 4 and recent_use1 = 2.
        assertEquals(2, recent.getAdapter().getCount());
        PreferencesManager prefs = PreferencesManager.getInstance(main);
        assertEquals(4, ((AppFunctionData) prefs.readObject("recent_use0")).getId());
        assertEquals(2, ((AppFunctionData) prefs.readObject("recent_use1")).getId());
    }

    @Test
    public void mineTabShowsTheAccountAndRowsNeedSignIn() {
        MainActivity main = startWithCommunity();
        main.findViewById(R.id.button_mine).performClick();
        TestSupport.idle();
        TextView nickName = main.findViewById(R.id.text_view_nick_name);
        // Signed out, the nickname field shows the sign-in hint and the keys row leads to sign-in.
        assertEquals(main.getString(R.string.mine_login_hint), nickName.getText().toString());
        main.findViewById(R.id.rl_mine_keys).performClick();
        assertNotNull(TestSupport.nextStarted(main, LoginActivity.class));

        TestSupport.signIn("13800138000");
        // Leaving and returning to the mine tab is what makes it show the newly signed-in account.
        main.findViewById(R.id.button_home).performClick();
        main.findViewById(R.id.button_mine).performClick();
        TestSupport.idle();
        assertEquals("张三", nickName.getText().toString());
        main.findViewById(R.id.rl_mine_keys).performClick();
        assertNotNull(TestSupport.nextStarted(main, KeyListActivity.class));
        main.findViewById(R.id.rl_mine_line).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The hot-line row opens a dialog whose message contains the hot-line number string.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(main.getString(R.string.hot_line_number)));
    }

    @Test
    public void anotherVersionOffersTheUpdateAndAnUnsignedPackageIsDeleted() {
        // Edits the fixture's first update record in place; a version other than 1.0 is expected
        // to make the home page offer an update dialog.
        Map<String, Object> update = mBackend.table("update").get(0);
        update.put("version", "2.0");
        try {
            MainActivity main = startWithCommunity();
            TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Accepting the dialog starts the download, whose end shows up as a notification with
            // the title checked below.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            TestSupport.waitUntil(() -> {
                for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                    if ("下载完成".equals(shadowOf(notification).getContentTitle().toString())) {
                        return true;
                    }
                }
                return false;
            });
            // The package at linklive/linklive.apk must then be gone, while the linklive directory
            // itself can still be listed.
            TestSupport.waitUntil(() -> !new File(Environment.getExternalStorageDirectory(), "linklive/linklive.apk").exists());
            assertNotNull(new File(Environment.getExternalStorageDirectory(), "linklive").listFiles());
        } finally {
            // Puts 1.0 back so later tests get no update dialog.
            update.put("version", "1.0");
        }
    }
}
