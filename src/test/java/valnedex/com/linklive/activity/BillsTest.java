/*
 * Drives the billing screens under Robolectric against the local backend, with a resident signed
 * in. Fee categories lead to a prepay screen whose total follows the chosen plan, and from there
 * to the web cashier. Unpaid bills are selected and sent to each payment SDK, payment records are
 * filtered by a picked month, and WeChat pay responses are turned into stored results. Each test
 * starts activities, waits for their background work with TestSupport.waitUntil, and checks views,
 * toasts and backend tables. Both tests that edit backend rows restore them in finally blocks, so
 * later tests see the same seed data.
 */
package valnedex.com.linklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.alipay.IPayResult;
import valnedex.com.linklive.backend.LocalBackend;
import valnedex.com.linklive.core.preference.PreferencesManager;
import valnedex.com.linklive.wxapi.WXPayEntryActivity;

/**
 * Fee items and prepaying, the bill list and paying, and the payment records.
 */
@RunWith(RobolectricTestRunner.class)
public class BillsTest {

    /**
     * Backend returned by the sign-in helper; tests read and change its tables directly, both to
     * set up cases and to check what the screens sent.
     */
    private LocalBackend mBackend;

    @Before
    public void setUp() {
        // Runs before every test, so each one begins with a resident signed in against the local
        // backend.
        mBackend = TestSupport.residentSignedIn();
    }

    @Test
    public void feeItemsLeadToPrepayingAtTheCashier() {
        OnlineChargeActivity charge = Robolectric.buildActivity(OnlineChargeActivity.class).setup().get();
        GridView fees = charge.findViewById(R.id.grid_view);
        // The grid fills asynchronously, so the test waits for all four fee items before clicking
        // instead of clicking into an empty grid.
        TestSupport.waitUntil(() -> fees.getAdapter().getCount() == 4);
        // Robolectric does not lay out adapter views on its own; populateItems creates the item
        // views so that performItemClick on position 0 has a view to click.
        shadowOf(fees).populateItems();
        shadowOf(fees).performItemClick(0);
        Intent prepay = TestSupport.nextStarted(charge, PropertyFeeActivity.class);
        assertNotNull(prepay);

        // The prepay screen is built from the exact intent the charge screen started, so it gets
        // whatever extras that click put in.
        PropertyFeeActivity fee = Robolectric.buildActivity(PropertyFeeActivity.class, prepay).setup().get();
        TextView total = fee.findViewById(R.id.text_view);
        // The total only appears once the room data has loaded; before any plan is tapped it reads
        // 738.75 for this room of 98.50.
        TestSupport.waitUntil(() -> total.getText().toString().contains("738.75"));
        assertEquals("98.50平", ((TextView) fee.findViewById(R.id.tv_area)).getText().toString());

        // Unreachable, choosing the address again reports the failure, clears the room and
        // orders nothing.
        TextView area = fee.findViewById(R.id.tv_area);
        // From here on requests fail, so the chooser result below takes the error path.
        TestSupport.serverDown();
        fee.findViewById(R.id.rl_address).performClick();
        // Tapping the address row starts a chooser for a result; the test answers it directly with
        // position 0 instead of running the chooser.
        Intent choose = shadowOf(fee).getNextStartedActivityForResult().intent;
        shadowOf(fee).receiveResult(choose, android.app.Activity.RESULT_OK, new Intent().putExtra("position", 0));
        // Waits for both the cleared area and the hidden loading indicator, so the toast is
        // checked only after the request has finished.
        TestSupport.waitUntil(() -> area.getText().length() == 0 && !fee.findViewById(R.id.avi).isShown());
        assertEquals("获取住房信息失败", ShadowToast.getTextOfLatestToast());
        // The toast count is taken first, so the check below proves that confirming without a room
        // shows exactly one more toast, with the same failure text.
        int toasts = ShadowToast.shownToastCount();
        fee.findViewById(R.id.fl_confirm).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("获取住房信息失败", ShadowToast.getTextOfLatestToast());
        // Calls the backend helper again, after which replaying the same chooser result loads the
        // room once more.
        TestSupport.backend();
        shadowOf(fee).receiveResult(choose, android.app.Activity.RESULT_OK, new Intent().putExtra("position", 0));
        TestSupport.waitUntil(() -> "98.50平".equals(area.getText().toString()));
        RecyclerView plans = fee.findViewById(R.id.recycler_view);
        // Tapping the plan at adapter position 1 changes the total from 738.75 to 1403.62.
        plans.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Runs pending main-looper work so the total text is updated before it is read.
        TestSupport.idle();
        assertTrue(total.getText().toString().contains("1403.62"));

        fee.findViewById(R.id.fl_confirm).performClick();
        // A one-element array lets the lambda store the intent it finds, because a lambda can only
        // capture effectively final locals.
        Intent[] cashier = new Intent[1];
        TestSupport.waitUntil(() -> (cashier[0] = TestSupport.nextStarted(fee, CebPayWebActivity.class)) != null);
        CebPayWebActivity ceb = Robolectric.buildActivity(CebPayWebActivity.class, cashier[0]).setup().get();
        // The cashier loads its page asynchronously, so the test waits until the web view has a
        // URL before reading it.
        TestSupport.waitUntil(() -> shadowOf((android.webkit.WebView) ceb.findViewById(R.id.web_view)).getLastLoadedUrl() != null);
        String url = shadowOf((android.webkit.WebView) ceb.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The cashier page sits on the backend's own origin and carries fee code 1 and the chosen
        // amount 1403.62; the URL is also passed as the failure message.
        assertTrue(url, url.startsWith(mBackend.getOrigin() + "/linklive/mobile/cashier.html?feeCode=1&amount=1403.62"));

        // Unreachable, the cashier says so and closes instead of staying blank.
        TestSupport.serverDown();
        // A second cashier, started from the same intent with the server down, must close itself
        // and show the offline toast.
        CebPayWebActivity offline = Robolectric.buildActivity(CebPayWebActivity.class, cashier[0]).setup().get();
        TestSupport.waitUntil(offline::isFinishing);
        assertEquals(offline.getString(R.string.app_server_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void billsArePaidThroughTheSdksAndStayUnpaid() {
        // Counting payments first lets the final check expect exactly two new rows, one per pay
        // attempt, whatever earlier tests left behind.
        int paymentsBefore = mBackend.table("payments").size();
        // The controller is kept so the same screen can be paused and resumed later in the test.
        org.robolectric.android.controller.ActivityController<BillListActivity> controller =
                Robolectric.buildActivity(BillListActivity.class).setup();
        BillListActivity bills = controller.get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(bills, "2026年11月水费") != null);
        // Selecting all unpaid bills makes the footer total their sum, 156.50.
        bills.findViewById(R.id.ll_select_all).performClick();
        assertEquals("合计：¥156.50", ((TextView) bills.findViewById(R.id.tv_total_fee)).getText().toString());

        bills.findViewById(R.id.tv_pay).performClick();
        // The test keeps this first dialog and clicks its views again after the second tap on pay.
        Dialog pay = ShadowDialog.getLatestDialog();
        // With no method row tapped, confirming ends in the recharge-failure toast.
        pay.findViewById(R.id.card_view).performClick();
        TestSupport.waitUntil(() -> "充值失败".equals(ShadowToast.getTextOfLatestToast()));

        bills.findViewById(R.id.tv_pay).performClick();
        // Tapping the WeChat row sends the confirm through WeChat, which cannot be opened in the
        // test environment, so the not-installed toast appears.
        pay.findViewById(R.id.ll_wechat_pay).performClick();
        pay.findViewById(R.id.card_view).performClick();
        TestSupport.waitUntil(() -> "无法打开微信，请确认已安装微信".equals(ShadowToast.getTextOfLatestToast()));

        // Both failed attempts leave the first two bills unpaid ("0"), yet each one still wrote a
        // payment row.
        assertEquals("0", mBackend.table("bills").get(0).get("state"));
        assertEquals("0", mBackend.table("bills").get(1).get("state"));
        assertEquals(paymentsBefore + 2, mBackend.table("payments").size());

        // Paid elsewhere meanwhile, the bills leave the list when the screen comes back.
        try {
            // Marking both bills paid directly in the backend stands for a payment made elsewhere.
            mBackend.table("bills").get(0).put("state", "1");
            mBackend.table("bills").get(1).put("state", "1");
            // Pausing and then resuming the same instance makes the screen reload, and the reload
            // now returns no unpaid bills.
            controller.pause().resume();
            TestSupport.waitUntil(() -> bills.findViewById(R.id.ll_empty_record).isShown());
            assertEquals(0, ((RecyclerView) bills.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        } finally {
            // Restores the unpaid state even if an assertion failed, because other tests read
            // these rows.
            mBackend.table("bills").get(0).put("state", "0");
            mBackend.table("bills").get(1).put("state", "0");
        }
    }

    @Test
    public void recordsAreListedByTheChosenMonth() {
        BillOrderRecordActivity records = Robolectric.buildActivity(BillOrderRecordActivity.class).setup().get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(records, "2026年第四季度物业费") != null);

        // The toolbar menu opens the month picker; idle lets the dialog show before it is fetched.
        records.findViewById(R.id.toolbar_menu).performClick();
        TestSupport.idle();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picker 0 is treated as the year and picker 1 as the month; this relies on the order in
        // which collectPickers finds them.
        android.widget.NumberPicker year = findPicker(picker, 0);
        android.widget.NumberPicker month = findPicker(picker, 1);
        year.setValue(2026);
        month.setValue(9);
        // Confirming year 2026 with month value 9 shows the empty view, because no record falls in
        // that month.
        picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> records.findViewById(R.id.ll_empty_record).isShown());

        records.findViewById(R.id.toolbar_menu).performClick();
        TestSupport.idle();
        picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        findPicker(picker, 0).setValue(2026);
        findPicker(picker, 1).setValue(10);
        // A bill paid on the month's last day belongs to it, one paid the next day doesn't.
        java.util.Map<String, Object> lastDay = new java.util.LinkedHashMap<>(
                mBackend.table("bills").stream().filter(b -> "b4".equals(b.get("id"))).findFirst().get());
        // The copy of row b4 keeps every field the screen reads; only the id, name and creation
        // time are changed, putting the row on the last evening of month 10.
        lastDay.put("id", "b31");
        lastDay.put("scheduleName", "2026年10月水费");
        lastDay.put("createTime", "2026-10-31 18:00:00");
        // The second row starts from the first and moves its time to the first morning of the
        // following month, so it must not be counted.
        java.util.Map<String, Object> nextDay = new java.util.LinkedHashMap<>(lastDay);
        nextDay.put("id", "b32");
        nextDay.put("scheduleName", "2026年11月水费");
        nextDay.put("createTime", "2026-11-01 08:00:00");
        mBackend.table("bills").add(lastDay);
        mBackend.table("bills").add(nextDay);
        try {
            // Confirming month value 10 now loads the seeded records plus the two added rows.
            picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitUntil(() -> TestSupport.viewWithText(records, "2026年10月水费") != null);
            // The month's three: its last day's, the quarter's fee and September's water.
            assertEquals(3, ((androidx.recyclerview.widget.RecyclerView) records.findViewById(R.id.swipe_target)).getAdapter().getItemCount());
        } finally {
            // Removes both added rows whatever the assertion's outcome, so the bills table matches
            // its seed again.
            mBackend.table("bills").remove(lastDay);
            mBackend.table("bills").remove(nextDay);
        }
    }

    /** The dialog's year (0) or month (1) picker. */
    private static android.widget.NumberPicker findPicker(android.app.AlertDialog dialog, int index) {
        // Gathers every NumberPicker under the dialog's decor view, in depth-first order, and
        // returns the one at the given index.
        java.util.List<android.widget.NumberPicker> pickers = new java.util.ArrayList<>();
        collectPickers(dialog.getWindow().getDecorView(), pickers);
        return pickers.get(index);
    }

    private static void collectPickers(android.view.View view, java.util.List<android.widget.NumberPicker> pickers) {
        // A NumberPicker is collected without looking inside it, so its own child views never add
        // entries; any other ViewGroup is searched child by child.
        if (view instanceof android.widget.NumberPicker) {
            pickers.add((android.widget.NumberPicker) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectPickers(((android.view.ViewGroup) view).getChildAt(i), pickers);
            }
        }
    }

    @Test
    public void weChatPayResultsAreStoredAsSuccessCancelOrFailure() {
        PreferencesManager prefs = PreferencesManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // Each pair maps an SDK error code to the result the entry activity must store under
        // "pay_result".
        int[][] cases = {{BaseResp.ErrCode.ERR_OK, IPayResult.UnifyPayResult.SUCCESS},
                {BaseResp.ErrCode.ERR_USER_CANCEL, IPayResult.UnifyPayResult.CANCEL},
                {BaseResp.ErrCode.ERR_COMM, IPayResult.UnifyPayResult.FAIL}};
        for (int[] pair : cases) {
            // A new entry activity is built for each case, because each one handles a single
            // response and then finishes.
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
            PayResp resp = new PayResp();
            resp.errCode = pair[0];
            // Confirms that a bare PayResp reports the pay command type, so onResp treats it as a
            // payment response.
            assertEquals(ConstantsAPI.COMMAND_PAY_BY_WX, resp.getType());
            entry.onResp(resp);
            // -1 is the default returned when nothing was stored, so a missing write fails this
            // check.
            assertEquals(pair[1], prefs.get("pay_result", -1));
            assertTrue(entry.isFinishing());
        }
    }
}
