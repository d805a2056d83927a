/*
 * Tests the key screens under Robolectric against the local backend, with community c1 chosen.
 * These screens are the key list and its menu, applying for a room's keys, sharing a key,
 * accepting it as the recipient and taking it back, and opening doors remotely or by one step.
 * Each test signs in with the telephone it needs, and switching telephones mid-test shows what one
 * resident does and the other sees. setUp snapshots the keys table and tearDown restores it,
 * because tests add, share and take back keys. The one-step test feeds a simulated scan through a
 * system property, which tearDown clears.
 */
package valnedex.com.linklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.backend.LocalBackend;
import valnedex.com.linklive.dialog.KeyApplyDialog;

/**
 * My keys, applying, sharing and accepting, and the doors, against the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    private LocalBackend mBackend;
    /**
     * Copy of the keys table taken before each test; tearDown puts these rows back in place of
     * whatever the test left.
     */
    private List<Map<String, Object>> mKeysBefore;

    @Before
    public void setUp() {
        // Takes the backend without signing in; each test signs in with its own telephone.
        mBackend = TestSupport.backend();
        mKeysBefore = new ArrayList<>(mBackend.table("keys"));
        TestSupport.chooseCommunity("c1", "安居花园");
    }

    @After
    public void tearDown() {
        mBackend.table("keys").clear();
        mBackend.table("keys").addAll(mKeysBefore);
        // Clears the simulated scan result so it cannot leak into later tests.
        System.clearProperty("linklive.ble.devices");
    }

    /**
     * Builds an activity with no intent, runs it through setup, and returns it.
     */
    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Waits until some view in the activity shows exactly this text.
     */
    private static void waitForText(Activity activity, String text) {
        TestSupport.waitUntil(() -> TestSupport.viewWithText(activity, text) != null);
    }

    @Test
    public void myKeysListTheirMenuAndTheEmptyCard() {
        TestSupport.signIn("13800138000");
        KeyListActivity keys = start(KeyListActivity.class);
        waitForText(keys, "安居花园1栋101");
        // The resident's key row also shows its validity text.
        assertNotNull(TestSupport.viewWithText(keys, "永久"));
        // Each of the three menu items must start its own screen.
        shadowOf(keys).clickMenuItem(R.id.apply_key);
        assertNotNull(TestSupport.nextStarted(keys, ApplyKeyActivity.class));
        shadowOf(keys).clickMenuItem(R.id.accept_key);
        assertNotNull(TestSupport.nextStarted(keys, AcceptKeyActivity.class));
        shadowOf(keys).clickMenuItem(R.id.share_record);
        assertNotNull(TestSupport.nextStarted(keys, ShareKeyListActivity.class));

        // This telephone has no keys, so the list shows its empty card, and the card's button
        // leads to applying.
        TestSupport.signIn("13700000000");
        KeyListActivity none = start(KeyListActivity.class);
        TestSupport.waitUntil(() -> none.findViewById(R.id.ll_empty_keys).isShown());
        none.findViewById(R.id.card_view).performClick();
        assertNotNull(TestSupport.nextStarted(none, ApplyKeyActivity.class));
    }

    @Test
    public void myKeysEndAtTheLastPage() {
        // Eight keys fill the first page, so the footer shows; the next page is empty: no more.
        for (int i = 2; i <= 8; i++) {
            // Each copy of the first seed key gets a new id and room address; ids k2 to k8 add
            // seven keys.
            Map<String, Object> key = new LinkedHashMap<>(mKeysBefore.get(0));
            key.put("id", "k" + i);
            key.put("roomAddress", i + "栋101");
            mBackend.table("keys").add(key);
        }
        TestSupport.signIn("13800138000");
        KeyListActivity keys = start(KeyListActivity.class);
        RecyclerView list = keys.findViewById(R.id.swipe_target);
        // Nine adapter items are the eight keys plus the footer row.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 9);
        // Scrolling to the footer asks for the next page, which comes back empty, so the footer
        // switches to the no-more text.
        list.smoothScrollToPosition(8);
        waitForText(keys, keys.getString(R.string.app_load_no_more));
    }

    @Test
    public void acceptingAKeyAfterTheSecondPageReloadsFromTheFirst() {
        // Eleven pending keys shared to one telephone, all unaccepted.
        for (int i = 1; i <= 11; i++) {
            Map<String, Object> key = new LinkedHashMap<>(mKeysBefore.get(0));
            key.put("id", "s" + i);
            key.put("telephone", "13900001111");
            key.put("masterId", 1);
            key.put("accepted", 0);
            key.put("shareName", "张三");
            mBackend.table("keys").add(key);
        }
        TestSupport.signIn("13900001111");
        AcceptKeyActivity accept = start(AcceptKeyActivity.class);
        RecyclerView list = accept.findViewById(R.id.swipe_target);
        // The first page brings ten items; scrolling to the last one loads the eleventh.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 10);
        list.smoothScrollToPosition(9);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 11);
        // Scrolls back to the top so the first row's accept button is laid out and can be found.
        list.scrollToPosition(0);
        TestSupport.idle();
        TestSupport.viewWithText(accept, accept.getString(R.string.accept_key_accept)).performClick();
        TestSupport.waitUntil(() -> "领取钥匙成功".equals(ShadowToast.getTextOfLatestToast()));
        // The accepted key leaves this tab, and no key shows twice.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 9);
    }

    @Test
    public void offlineTheRecordsStopRefreshing() {
        TestSupport.signIn("13800138000");
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen detects that it is offline before making any request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShareKeyListActivity records = start(ShareKeyListActivity.class);
        valnedex.com.linklive.view.swipe.SwipeToLoadLayout swipe = records.findViewById(R.id.swipe_layout);
        TestSupport.idle();
        assertEquals(records.getString(R.string.app_network_offline), ShadowToast.getTextOfLatestToast());
        // The offline path must also stop the refresh spinner, not leave it running.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void applyingClaimsTheRoomsKeysAndRefusalsShowTheirTips() {
        TestSupport.signIn("13900001111");
        ApplyKeyActivity apply = start(ApplyKeyActivity.class);
        // The apply card claims the keys of this telephone's room, then the screen finishes with
        // the success toast.
        apply.findViewById(R.id.card_view).performClick();
        TestSupport.waitUntil(apply::isFinishing);
        assertEquals(apply.getString(R.string.apply_key_success), ShadowToast.getTextOfLatestToast());
        KeyListActivity keys = start(KeyListActivity.class);
        // The newly claimed room's key now appears in the key list.
        waitForText(keys, "安居花园2栋202");

        // Already claimed: code 0009.
        ApplyKeyActivity again = start(ApplyKeyActivity.class);
        again.findViewById(R.id.card_view).performClick();
        // The wait ends on either an inline text or a dialog tip, so it cannot hang whichever way
        // the screen answers; the assertion then requires the dialog tip.
        TestSupport.waitUntil(() -> TestSupport.viewWithText(again, again.getString(R.string.apply_key_fail_2)) != null
                || shownDialogTip() != null);
        assertEquals(again.getString(R.string.apply_key_fail_2), shownDialogTip());

        // No room registered for this telephone: code 0005, on the same screen, tells its own tip.
        TestSupport.signIn("13700000000");
        // The same screen is reused after the sign-in changes, so the request goes out with the
        // new telephone.
        again.findViewById(R.id.card_view).performClick();
        TestSupport.waitUntil(() -> again.getString(R.string.apply_key_fail_1).equals(shownDialogTip()));
    }

    /**
     * Returns the tip text only while the latest dialog is a showing KeyApplyDialog, and null
     * otherwise, so waits can poll it before any dialog exists.
     */
    private static String shownDialogTip() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (!(dialog instanceof KeyApplyDialog) || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.tv_tip)).getText().toString();
    }

    @Test
    public void aSharedKeyIsAcceptedAndTakenBack() {
        TestSupport.signIn("13800138000");
        // The resident's own keys are fetched synchronously through the HTTP helper, so they can
        // be passed to the share screen as an extra.
        ArrayList<valnedex.com.linklive.bean.Key> ownKeys = new ArrayList<>(
                valnedex.com.linklive.utils.HttpUtil.httpRequestKeyList(
                        valnedex.com.linklive.core.http.HttpService.getInstance(),
                        valnedex.com.linklive.core.preference.PreferencesManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())));
        Intent noKeys = new Intent().putExtra("list", new ArrayList<>()).putExtra("position", 0);
        // With an empty key list, the share screen finishes at once.
        assertTrue(Robolectric.buildActivity(ShareKeyActivity.class, noKeys).setup().get().isFinishing());
        Intent shareIntent = new Intent().putExtra("list", ownKeys).putExtra("position", 0);
        ShareKeyActivity share = Robolectric.buildActivity(ShareKeyActivity.class, shareIntent).setup().get();
        ((TextView) share.findViewById(R.id.tv_my_name)).setText("张三");
        ((TextView) share.findViewById(R.id.tv_share_telephone)).setText("1390000111");
        // A ten-digit telephone is refused with the telephone error toast, and nothing is shared.
        share.findViewById(R.id.card_view).performClick();
        assertEquals(share.getString(R.string.share_key_telephone_error), ShadowToast.getTextOfLatestToast());
        ((TextView) share.findViewById(R.id.tv_share_telephone)).setText("13900001111");
        share.findViewById(R.id.card_view).performClick();
        // A valid share leads on to the share records screen.
        TestSupport.waitUntil(() -> TestSupport.nextStarted(share, ShareKeyListActivity.class) != null);

        ShareKeyListActivity shared = start(ShareKeyListActivity.class);
        waitForText(shared, "手机号码：13900001111");

        TestSupport.signIn("13900001111");
        AcceptKeyActivity accept = start(AcceptKeyActivity.class);
        // On the recipient's side, the pending key shows who shared it.
        waitForText(accept, accept.getString(R.string.accept_key_sharer) + "张三");
        TestSupport.viewWithText(accept, accept.getString(R.string.accept_key_accept)).performClick();
        TestSupport.waitUntil(() -> "领取钥匙成功".equals(ShadowToast.getTextOfLatestToast()));
        KeyListActivity keys = start(KeyListActivity.class);
        waitForText(keys, "安居花园1栋101");

        TestSupport.signIn("13800138000");
        ShareKeyListActivity records = start(ShareKeyListActivity.class);
        waitForText(records, "手机号码：13900001111");
        // Taking the key back removes its row from the records.
        TestSupport.viewWithText(records, records.getString(R.string.key_retrieve)).performClick();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(records, "手机号码：13900001111") == null);
        // No key row may pair the recipient's telephone with room r1 any more.
        for (Map<String, Object> key : mBackend.table("keys")) {
            assertTrue(!"13900001111".equals(key.get("telephone")) || !"r1".equals(key.get("roomId")));
        }
    }

    @Test
    public void doorListOpensRemotely() {
        TestSupport.signIn("13800138000");
        EKeyListActivity doors = start(EKeyListActivity.class);
        waitForText(doors, "1栋单元门");
        assertNotNull(TestSupport.viewWithText(doors, "小区南门"));
        View open = doors.findViewById(R.id.card_view);
        open.performClick();
        TestSupport.waitUntil(() -> doors.getString(R.string.e_key_remote_success).equals(ShadowToast.getTextOfLatestToast()));
        // A remote open writes exactly one door event.
        assertEquals(1, mBackend.table("doorEvents").size());
    }

    @Test
    public void oneStepOpensTheNearestKnownDoor() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Before anyone signs in, the open button finds no key and shows the not-found toast.
        main.findViewById(R.id.button_center_open).performClick();
        assertEquals(main.getString(R.string.key_not_found), ShadowToast.getTextOfLatestToast());

        // Signing in covers the main screen; its open button then knows the resident's doors.
        controller.pause().stop();
        // The main screen is stopped before signing in, so it resumes later with the new session.
        TestSupport.signIn("13800138000");
        // Simulated scan results given as address:signal pairs; the unknown device has the
        // strongest signal, -40, and of the two known doors -55 is stronger than -70.
        System.setProperty("linklive.ble.devices", "0099999999:-40,0012345679:-70,0012345678:-55");
        OneStepOpenActivity oneStep = start(OneStepOpenActivity.class);
        // The click is repeated inside the wait until the scan has been used and the library has
        // logged an open.
        TestSupport.waitUntil(() -> {
            oneStep.findViewById(R.id.iv_one_step_open).performClick();
            return !ShadowLog.getLogsForTag("LibDevModel").isEmpty();
        });
        String opened = oneStep.getString(R.string.open_success);
        // Waits for the activity's own log of the success text.
        TestSupport.waitUntil(() -> ShadowLog.getLogsForTag(oneStep.getClass().getSimpleName()).stream()
                .anyMatch(log -> opened.equals(log.msg)));
        // The strongest signal among the doors of the keys: not the stronger unknown device.
        assertTrue(ShadowLog.getLogsForTag("LibDevModel").stream().anyMatch(log -> log.msg.equals("openDoor 0012345678: 0")));

        // Restarting and resuming brings the main screen back, and its open button now reaches the
        // resident's doors and logs the same success text.
        controller.restart().resume();
        TestSupport.waitUntil(() -> {
            main.findViewById(R.id.button_center_open).performClick();
            return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> opened.equals(log.msg));
        });
    }
}
