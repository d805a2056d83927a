/*
 * Exercises event screens and the shop's web pages under Robolectric against the local backend,
 * with a resident signed in. Event tests open the list and detail, share, sign attendees up
 * through the join form, and then cancel, checking the activityRecords table, which tearDown
 * clears after each test. Web tests load pages, fire the client callbacks by hand through
 * pageLoaded, and then act as the page by calling the JavaScript bridge object the activity
 * registered. The script the app sends back is read from the shadow web view. An Alipay handler is
 * also fed raw status maps directly to check the codes it reports.
 */
package valnedex.com.linklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.backend.LocalBackend;
import valnedex.com.linklive.bean.ActivityData;
import valnedex.com.linklive.bean.CommodityData;
import valnedex.com.linklive.view.X5WebView;

/**
 * Events (list, detail, sharing, joining and cancelling), web pages, and the shop's pages driven
 * through the JavaScript bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsShopTest {

    /**
     * Backend from the sign-in helper, used to read the sign-up and order tables the screens
     * write.
     */
    private LocalBackend mBackend;

    @Before
    public void setUp() {
        mBackend = TestSupport.residentSignedIn();
    }

    @After
    public void tearDown() {
        // Clears sign-up records after each test, so a join made in one test cannot make another
        // test see the event as already joined.
        mBackend.table("activityRecords").clear();
    }

    /**
     * Opens an event detail by id and waits until its action button has text, which the tests use
     * as the sign that the detail has loaded.
     */
    private static ActivityDetailActivity openDetail(String id) {
        ActivityDetailActivity detail = Robolectric.buildActivity(ActivityDetailActivity.class,
                new Intent().putExtra("DATA_ID", id)).setup().get();
        TestSupport.waitUntil(() -> ((TextView) detail.findViewById(R.id.tv_action)).getText().length() > 0);
        return detail;
    }

    /**
     * Fills the name and telephone of one attendee row, found by the row's view id.
     */
    private static void attendee(JoinInActivity join, int row, String name, String telephone) {
        View item = join.findViewById(row);
        ((EditText) item.findViewById(R.id.edit_text_name)).setText(name);
        ((EditText) item.findViewById(R.id.edit_text_telephone)).setText(telephone);
    }

    @Test
    public void eventsAreListedShownAndShared() {
        ActivityListActivity list = Robolectric.buildActivity(ActivityListActivity.class).setup().get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(list, "亲子手工课") != null);
        // Clicking the row must start the detail screen with the event's id, ac1, in the DATA_ID
        // extra.
        TestSupport.clickRow(list, "亲子手工课");
        Intent open = TestSupport.nextStarted(list, ActivityDetailActivity.class);
        assertEquals("ac1", open.getStringExtra("DATA_ID"));

        ActivityDetailActivity detail = openDetail("ac1");
        // Before the resident joins, the action button shows the in-state text.
        assertEquals(detail.getString(R.string.activity_state_in), ((TextView) detail.findViewById(R.id.tv_action)).getText().toString());
        // The toolbar menu opens the share dialog, and its friend option goes through WeChat,
        // which is unavailable under test.
        detail.findViewById(R.id.toolbar_menu).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.tv_share_friend).performClick();
        TestSupport.waitUntil(() -> "无法打开微信，请确认已安装微信".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void beforeTheDetailComesInItsButtonsWait() {
        // With the server down, the detail request fails and the screen has no event data.
        TestSupport.serverDown();
        ActivityDetailActivity detail = Robolectric.buildActivity(ActivityDetailActivity.class,
                new Intent().putExtra("DATA_ID", "ac1")).setup().get();
        // The hidden loading indicator marks the end of the failed request, so the clicks below
        // happen with no detail loaded.
        TestSupport.waitUntil(() -> !detail.findViewById(R.id.avi).isShown());
        // With no detail, neither button acts: no sign-up screen starts and no share dialog
        // appears.
        detail.findViewById(R.id.tv_action).performClick();
        detail.findViewById(R.id.toolbar_menu).performClick();
        assertNull(TestSupport.nextStarted(detail, JoinInActivity.class));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anEventWithoutCountsStillTravelsToTheSignUp() {
        // An event with only its id set is written to a parcel and read back; its unset joined
        // count must come back as null rather than break the read.
        ActivityData data = new ActivityData();
        data.setId("ac9");
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // The parcel has to be rewound to the start before reading, or CREATOR would read from the
        // end of the written data.
        parcel.setDataPosition(0);
        ActivityData back = ActivityData.CREATOR.createFromParcel(parcel);
        assertEquals("ac9", back.getId());
        assertNull(back.getJoined());
        parcel.recycle();
    }

    @Test
    public void joiningIsCheckedKeptListedAndCancelled() {
        ActivityDetailActivity detail = openDetail("ac1");
        detail.findViewById(R.id.tv_action).performClick();
        Intent joinIntent = TestSupport.nextStarted(detail, JoinInActivity.class);
        JoinInActivity join = Robolectric.buildActivity(JoinInActivity.class, joinIntent).setup().get();

        // Adds a second attendee row and leaves it blank, so the first submit is refused as
        // incomplete.
        join.findViewById(R.id.ll_add).performClick();
        attendee(join, R.id.join_item_0, "张三", "13800138000");
        join.findViewById(R.id.tv_action).performClick();
        assertEquals(join.getString(R.string.activity_join_in_incomplete), ShadowToast.getTextOfLatestToast());
        // A seven-digit telephone is rejected, and the error toast ends with the number it
        // refused.
        attendee(join, R.id.join_item_1, "张小宝", "1380013");
        join.findViewById(R.id.tv_action).performClick();
        assertEquals(join.getString(R.string.activity_join_in_telephone_error) + "1380013", ShadowToast.getTextOfLatestToast());
        attendee(join, R.id.join_item_1, "张小宝", "13800138001");
        // With both rows valid, the sign-up is sent and the success screen starts.
        join.findViewById(R.id.tv_action).performClick();
        TestSupport.waitUntil(() -> TestSupport.nextStarted(join, JoinSuccessActivity.class) != null);
        // The stored record counts both attendees, so peopleCount is "2".
        assertEquals("2", mBackend.table("activityRecords").get(0).get("peopleCount"));

        // Reopened after joining, the detail's action switches to the out-state text, and a click
        // on it now cancels.
        ActivityDetailActivity joined = openDetail("ac1");
        assertEquals(joined.getString(R.string.activity_state_out), ((TextView) joined.findViewById(R.id.tv_action)).getText().toString());
        // The joined-accounts list and the resident's own event list both show the new sign-up.
        ActivityJoinedAccountListActivity accounts = Robolectric.buildActivity(ActivityJoinedAccountListActivity.class,
                new Intent().putExtra(ActivityJoinedAccountListActivity.BUNDLE_DATA, "ac1")).setup().get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(accounts, "张三") != null);
        MineActivityListActivity mine = Robolectric.buildActivity(MineActivityListActivity.class).setup().get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(mine, "亲子手工课") != null);

        joined.findViewById(R.id.tv_action).performClick();
        TestSupport.waitUntil(() -> joined.getString(R.string.activity_cancel_success).equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling removes the only sign-up record.
        assertTrue(mBackend.table("activityRecords").isEmpty());
    }

    @Test
    public void aFullEventRefusesTheSignUp() {
        Intent joinIntent = new Intent();
        ActivityDetailActivity detail = openDetail("ac2");
        detail.findViewById(R.id.tv_action).performClick();
        joinIntent = TestSupport.nextStarted(detail, JoinInActivity.class);
        JoinInActivity join = Robolectric.buildActivity(JoinInActivity.class, joinIntent).setup().get();
        // Two clicks on the add row give three attendee rows; event ac2 cannot take three more, so
        // the backend refuses and the full toast appears.
        join.findViewById(R.id.ll_add).performClick();
        join.findViewById(R.id.ll_add).performClick();
        attendee(join, R.id.join_item_0, "张三", "13800138000");
        attendee(join, R.id.join_item_1, "李四", "13800138001");
        attendee(join, R.id.join_item_2, "王五", "13800138002");
        join.findViewById(R.id.tv_action).performClick();
        TestSupport.waitUntil(() -> "报名人数已满".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aWebPageLoadsFromTheServerAndBackGoesBackInItsHistoryFirst() {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "http://admin.service.example/linklive/mobile/agreement.html")).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(mBackend.getOrigin() + "/linklive/mobile/agreement.html", shadow.getLastLoadedUrl());
        pageLoaded(web);
        // After the load callbacks, the toolbar title shows the web view's title.
        assertEquals(String.valueOf(web.getTitle()), String.valueOf(((TextView) page.findViewById(R.id.toolbar_title)).getText()));

        // While the web view has history, back steps back once inside it; once it has none, back
        // finishes the activity.
        shadow.setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        shadow.setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /** The page has loaded: the web view tells its client, as it does at the end of a load. */
    private static void pageLoaded(WebView web) {
        // onPageStarted is called before onPageFinished, in the order a real load uses, and idle
        // then runs any work the client posted.
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        TestSupport.idle();
    }

    private static X5WebView.JsBridge bridge(WebView web) {
        // Returns the object the activity registered under the bridge name, so tests can call it
        // the way the page's script would.
        return (X5WebView.JsBridge) shadowOf(web).getJavascriptInterface(X5WebView.JS_INTERFACE_NAME);
    }

    @Test
    public void theShopPageDrivesTheAppThroughTheBridge() {
        CommodityData commodity = new CommodityData();
        commodity.setId("g1");
        commodity.setName("有机大米5kg");
        CommodityWebActivity shop = Robolectric.buildActivity(CommodityWebActivity.class,
                new Intent().putExtra("data", commodity)).setup().get();
        WebView web = shop.findViewById(R.id.web_view);
        pageLoaded(web);
        // Once loaded, the page is sent flag 0 with the commodity id g1; the escaped quotes show
        // the JSON travels as a string inside the evaluated script.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\\\"flag\\\":\\\"0\\\",\\\"data\\\":\\\"g1\\\""));

        // A flag 0 message from the page makes the toolbar menu visible.
        bridge(web).jsToApp("{\"flag\":\"0\",\"data\":[\"0\"]}");
        TestSupport.idle();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.toolbar_menu).getVisibility());
        // A flag 5 message gets a reply carrying flag 2.
        bridge(web).jsToApp("{\"flag\":\"5\"}");
        TestSupport.idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\\\"flag\\\":\\\"2\\\""));

        // Paying with Alipay: the SDK answers unpaid here, and the page is told it failed.
        bridge(web).jsToApp("{\"flag\":\"2\",\"data\":{\"id\":\"o1\",\"payFlag\":0}}");
        TestSupport.waitUntil(() -> shadowOf(web).getLastEvaluatedJavascript().contains("\\\"data\\\":\\\"fail\\\""));
        // The failed payment leaves the first commodity order in its waiting state.
        assertEquals("waiting", mBackend.table("commodityOrders").get(0).get("state"));

        // A flag 3 message with "1" opens the order page, with "1" passed as its state extra.
        bridge(web).jsToApp("{\"flag\":\"3\",\"data\":\"1\"}");
        TestSupport.idle();
        Intent orders = TestSupport.nextStarted(shop, OrderWebActivity.class);
        assertEquals("1", orders.getStringExtra(OrderWebActivity.BUNDLE_STATE));
    }

    @Test
    public void theOrderPageGetsTheTokenReloadsAndGoesBackToTheGivenState() {
        OrderWebActivity orders = Robolectric.buildActivity(OrderWebActivity.class,
                new Intent().putExtra(OrderWebActivity.BUNDLE_STATE, "0")).setup().get();
        WebView web = orders.findViewById(R.id.web_view);
        pageLoaded(web);
        // After the first load, the order page is sent the state from its intent extra along with
        // the access token.
        String sent = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(sent, sent.contains("\\\"state\\\":\\\"0\\\""));
        assertTrue(sent.contains("accessToken"));

        // On the order page, flag 3 with "2" reloads order.html, and the next load sends state 2.
        bridge(web).jsToApp("{\"flag\":\"3\",\"data\":\"2\"}");
        TestSupport.idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/linklive/mobile/shop/order.html"));
        pageLoaded(web);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\\\"state\\\":\\\"2\\\""));

        // Flag 6 with page type "1" and value "3" sets the state used after back: pressing back
        // reloads the page, and the next load sends state 3.
        bridge(web).jsToApp("{\"flag\":\"6\",\"data\":{\"pageType\":\"1\",\"value\":\"3\"}}");
        orders.onBackPressed();
        pageLoaded(web);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\\\"state\\\":\\\"3\\\""));
    }

    @Test
    public void alipayResultsMapToSuccessCancelAndFailure() {
        List<Integer> results = new ArrayList<>();
        // The handler reports each mapped result through the callback, here collected into a list.
        OrderWebActivity.AlipayHandler handler = new OrderWebActivity.AlipayHandler(results::add);
        // Three status strings are passed in turn; the expected list pairs 9000 with 0, 6001 with
        // 2 and 4000 with 1.
        for (String status : new String[]{"9000", "6001", "4000"}) {
            Map<String, String> raw = new HashMap<>();
            raw.put("resultStatus", status);
            // Each message has what 1 and carries the raw map as obj, and the handler reads
            // resultStatus from that map.
            handler.handleMessage(Message.obtain(handler, 1, raw));
        }
        assertEquals(List.of(0, 2, 1), results);
    }
}
