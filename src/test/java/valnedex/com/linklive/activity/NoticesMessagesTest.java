/*
 * Drives the notice, message, parcel and property-manager screens under Robolectric against a
 * LocalBackend that setUp signs a resident into, then checks the intents they start, the views
 * they show and the rows they change in the backend's tables. An intent captured from one screen
 * is used to build the next screen with Robolectric.buildActivity, so each test follows a path
 * from a list to its detail page. The tests that add rows to a shared table copy it first and drop
 * the added rows in a finally block, so later tests see the seeded data. The scanner test builds a
 * camera preview frame holding a ZXing barcode and passes it straight to the capture screen's
 * preview callback.
 */
package valnedex.com.linklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.backend.LocalBackend;

/**
 * Notices, messages, parcels (typed or scanned) and the property managers.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticesMessagesTest {

    /**
     * Backend handed back by TestSupport.residentSignedIn; tests read and change its tables
     * directly to check what the screens saved.
     */
    private LocalBackend mBackend;

    @Before
    public void setUp() {
        mBackend = TestSupport.residentSignedIn();
    }

    @Test
    public void aNoticeOpensItsPageWithItsId() {
        AnnouncementActivity notices = Robolectric.buildActivity(AnnouncementActivity.class).setup().get();
        // The list loads asynchronously, so the row is awaited before it is clicked.
        TestSupport.waitUntil(() -> TestSupport.viewWithText(notices, "电梯年检通知") != null);
        TestSupport.clickRow(notices, "电梯年检通知");
        Intent open = TestSupport.nextStarted(notices, WebViewActivity.class);
        // The notice row passes its id as the data_id extra; this seeded notice has id n2.
        assertEquals("n2", open.getStringExtra("data_id"));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/linklive/mobile/gginfo.html"));
        // Reporting the page as finished makes the screen push its data into the page: the last
        // URL turns into a loaddata call carrying the notice id n2 and the community id c1.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:loaddata('{\"id\":\"n2\", \"communityId\":\"c1\"} ')", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void messagesOpenWhatTheyPointToAndAreDeleted() {
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(messages, "账单提醒") != null);
        TestSupport.clickRow(messages, "账单提醒");
        // Each message row opens its own target screen: a bill reminder opens online charging, a
        // key share opens key acceptance, and a repair update opens the repair detail with its id
        // in the data extra.
        assertNotNull(TestSupport.nextStarted(messages, OnlineChargeActivity.class));
        TestSupport.clickRow(messages, "钥匙分享");
        assertNotNull(TestSupport.nextStarted(messages, AcceptKeyActivity.class));
        TestSupport.clickRow(messages, "报修进度");
        assertEquals("rp1", TestSupport.nextStarted(messages, RepairDetailActivity.class).getStringExtra("data"));

        // Row count taken before the delete so the wait below can check that exactly one message
        // row is gone.
        int before = mBackend.table("messages").size();
        ((android.view.View) TestSupport.viewWithText(messages, "钥匙分享").getParent().getParent())
                .findViewById(R.id.tv_delete).performClick();
        // Deletion reaches the backend asynchronously, so the test polls until the table has
        // shrunk by one.
        TestSupport.waitUntil(() -> mBackend.table("messages").size() == before - 1);
    }

    @Test
    public void aTypedParcelCodeShowsWhereTheParcelIsAndAnUnknownOneShowsNothing() {
        ExpressActivity express = Robolectric.buildActivity(ExpressActivity.class).setup().get();
        EditText code = express.findViewById(R.id.edit_text_number);
        code.setText("SF1234567890");
        // The lookup starts on an Enter key-up in the code field rather than on a button.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestSupport.idle();
        Intent detail = TestSupport.nextStarted(express, ExpressDetailActivity.class);
        ExpressDetailActivity found = Robolectric.buildActivity(ExpressDetailActivity.class, detail).setup().get();
        // The detail card is only shown once the lookup has returned, so its location text can be
        // read after this wait.
        TestSupport.waitUntil(() -> found.findViewById(R.id.card_view).isShown());
        assertEquals("南门快递柜 A12", ((Button) found.findViewById(R.id.button_location)).getText().toString());

        ExpressDetailActivity unknown = Robolectric.buildActivity(ExpressDetailActivity.class,
                new Intent().putExtra(ExpressDetailActivity.BUNDLE_DATA, "NOPE")).setup().get();
        // An unknown code such as NOPE shows the empty-state view instead of the card.
        TestSupport.waitUntil(() -> unknown.findViewById(R.id.ll_empty).isShown());
    }

    /** A camera preview frame (NV21: luminance first) that shows the code as a barcode. */
    private static byte[] frameWithBarcode(String text, int width, int height) throws WriterException {
        // The barcode is sized to the frame width less 40 pixels and one third of the frame
        // height; for a 640x480 preview that is 600x160.
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, width - 40, height / 3);
        // NV21 holds a full luminance plane of width*height bytes followed by chroma at half that
        // size, so 640x480 needs 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 0xFF fills the frame with white luminance; only the dark bars are then written.
        java.util.Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Bars go in the luminance plane from row height/3 and 20 pixels in from the
                    // left, which for 640x480 puts them in rows 160 to 319 and columns 20 to 619.
                    frame[(y + height / 3) * width + x + 20] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void aScannedParcelCodeComesBackFromTheScanner() throws WriterException {
        ExpressActivity express = Robolectric.buildActivity(ExpressActivity.class).setup().get();
        express.findViewById(R.id.iv_scan).performClick();
        // The scan is started for a result, so its intent is kept to hand the answer back later.
        Intent scan = shadowOf(express).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The camera is opened only to read the preview size, so the frame passed below has the
        // dimensions the capture screen expects.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        capture.onPreviewFrame(frameWithBarcode("SF1234567890", size.width, size.height), camera);
        // A successful decode closes the capture screen at once and returns the decoded text in
        // the data extra.
        assertTrue(capture.isFinishing());
        assertEquals("SF1234567890", shadowOf(capture).getResultIntent().getStringExtra("data"));

        // Passing the scanner's result to the parcel screen fills the code field and starts the
        // same detail lookup as typing.
        shadowOf(express).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        TestSupport.waitUntil(() -> TestSupport.nextStarted(express, ExpressDetailActivity.class) != null);
        assertEquals("SF1234567890", ((EditText) express.findViewById(R.id.edit_text_number)).getText().toString());
    }

    @Test
    public void aFullPageOfManagersIsTheLast() {
        // Copy of the seeded managers; the finally block keeps only rows equal to one of these and
        // so drops the six added here.
        List<Map<String, Object>> before = new ArrayList<>(mBackend.table("managers"));
        try {
            for (int i = 0; i < 6; i++) {
                // Each added manager copies the first seeded row and differs from it only in its
                // name.
                Map<String, Object> manager = new LinkedHashMap<>(before.get(0));
                manager.put("name", "管家" + i);
                mBackend.table("managers").add(manager);
            }
            ManagerListActivity managers = Robolectric.buildActivity(ManagerListActivity.class).setup().get();
            RecyclerView list = managers.findViewById(R.id.swipe_target);
            // The adapter count is awaited, then the last position is scrolled to so that the
            // footer's no-more-data text is bound.
            TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 9);
            list.scrollToPosition(8);
            TestSupport.waitUntil(() -> TestSupport.viewWithText(managers, managers.getString(R.string.app_load_no_more)) != null);
        } finally {
            mBackend.table("managers").retainAll(before);
        }
    }

    @Test
    public void managersAreListedAndCalledWithThePermission() {
        ManagerListActivity managers = Robolectric.buildActivity(ManagerListActivity.class).setup().get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(managers, "张管家") != null);
        android.view.View row = (android.view.View) TestSupport.viewWithText(managers, "张管家").getParent();
        row.findViewById(R.id.iv_call).performClick();
        // Without the call permission the call icon only shows a toast asking for it.
        assertEquals(managers.getString(R.string.manager_list_require_call_permission), ShadowToast.getTextOfLatestToast());

        // Once the permission is granted, the same click places a call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row.findViewById(R.id.iv_call).performClick();
        Intent call = shadowOf(managers).getNextStartedActivity();
        // Other activities may be started before the call, so started intents are skipped until
        // one with the CALL action appears.
        while (call != null && !"android.intent.action.CALL".equals(call.getAction())) {
            call = shadowOf(managers).getNextStartedActivity();
        }
        // The call goes to the manager's number as a tel: URI.
        assertEquals("tel:13700000001", call.getDataString());
    }
}
