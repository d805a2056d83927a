/*
 * Robolectric tests of the visitor-pass flow against the local backend. setUp signs a resident in,
 * opens VisitorActivity and waits until its pass area reads 安居花园1栋101, so each test starts on a
 * loaded form. fillAndPreview fills a name and a telephone, taps the card and returns what
 * TestSupport.nextStarted gives for VisitorResultActivity; tests build that screen from the
 * intent, or read the refusal toast instead. Other tests cover the start-date picker, QR encoding
 * checked by decoding it with ZXing, and the row marker of ListSelectActivity.
 */
package valnedex.com.linklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.backend.LocalBackend;
import valnedex.com.linklive.bean.Key;
import valnedex.com.linklive.google.zxing.encoding.EncodingHandler;

/**
 * Creating a visitor pass, showing and sharing it, and the past passes.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitorsTest {

    private LocalBackend mBackend;
    private VisitorActivity mVisitor;

    @Before
    public void setUp() {
        mBackend = TestSupport.residentSignedIn();
        mVisitor = Robolectric.buildActivity(VisitorActivity.class).setup().get();
        // Waiting for the default pass area keeps every test from filling the form before its data
        // has arrived.
        TestSupport.waitUntil(() -> "安居花园1栋101".equals(((TextView) mVisitor.findViewById(R.id.tv_pass_area)).getText().toString()));
    }

    /**
     * The name is always 李四 and only the telephone varies; tests that expect a refusal ignore the
     * returned value and check the toast.
     */
    private Intent fillAndPreview(String telephone) {
        ((EditText) mVisitor.findViewById(R.id.edit_text_name)).setText("李四");
        ((EditText) mVisitor.findViewById(R.id.edit_text_telephone)).setText(telephone);
        mVisitor.findViewById(R.id.card_view).performClick();
        return TestSupport.nextStarted(mVisitor, VisitorResultActivity.class);
    }

    @Test
    public void aPassIsCreatedSharedAndListed() {
        Intent preview = fillAndPreview("13900001111");
        assertNotNull(preview);

        VisitorResultActivity result = Robolectric.buildActivity(VisitorResultActivity.class, preview).setup().get();
        TextView passCode = result.findViewById(R.id.tv_pass_code);
        // The pass code is awaited until it has six characters, then compared with the stored
        // pass.
        TestSupport.waitUntil(() -> passCode.getText().length() == 6);
        assertNotNull(((ImageView) result.findViewById(R.id.iv_qr)).getDrawable());
        // The newest pass is the last row of the visitors table; its pwd must equal the code shown
        // and visitorName the name typed.
        Map<String, Object> stored = mBackend.table("visitors").get(mBackend.table("visitors").size() - 1);
        assertEquals(passCode.getText().toString(), stored.get("pwd"));
        assertEquals("李四", stored.get("visitorName"));

        result.findViewById(R.id.card_view).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        assertTrue(choose.isShowing());
        choose.findViewById(R.id.tv_wechat).performClick();
        // No WeChat app exists in the Robolectric environment, so choosing it ends in the toast
        // saying WeChat cannot be opened.
        TestSupport.waitUntil(() -> "无法打开微信，请确认已安装微信".equals(ShadowToast.getTextOfLatestToast()));

        VisitorRecordActivity records = Robolectric.buildActivity(VisitorRecordActivity.class).setup().get();
        // A record row shows the visitor_record_name label followed by the name.
        TestSupport.waitUntil(() -> TestSupport.viewWithText(records,
                records.getString(R.string.visitor_record_name) + "李四") != null);
    }

    @Test
    public void eachBadFieldIsRefused() {
        // Ten digits are refused with visitor_telephone_error.
        fillAndPreview("1390000111");
        assertEquals(mVisitor.getString(R.string.visitor_telephone_error), ShadowToast.getTextOfLatestToast());
        // This eleven-digit number passes the length rule but gets the share-self refusal.
        fillAndPreview("13800138000");
        assertEquals(mVisitor.getString(R.string.incorrect_telephone_share_self), ShadowToast.getTextOfLatestToast());

        TextView start = mVisitor.findViewById(R.id.tv_select_start);
        TextView end = mVisitor.findViewById(R.id.tv_select_end);
        start.setText(end.getText());
        // The start takes the current end value and the end becomes a fixed past time before it,
        // so date_error_tip is expected.
        end.setText("2020-1-1 9:5:00");
        fillAndPreview("13900001111");
        assertEquals(mVisitor.getString(R.string.date_error_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLaterStartLeavesTodayToChooseAgain() {
        TextView start = mVisitor.findViewById(R.id.tv_select_start);
        start.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 5);
        // The start is moved five days ahead through the picker's positive button.
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // idle runs the work the button click posted before the picker is reopened.
        TestSupport.idle();
        start.performClick();
        DatePickerDialog again = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // After a later start, the reopened picker must still allow today: its minimum date is at
        // or before now.
        assertTrue(again.getDatePicker().getMinDate() <= System.currentTimeMillis());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodesCarryChineseTextAndTakeALogo() throws Exception {
        Bitmap code = EncodingHandler.createQRCode("访客李四", 200);
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Shown on a white screen: the transparent background reads as white.
            pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i];
        }
        // Decoding must give back the Chinese text exactly, so the characters survive encoding.
        assertEquals("访客李四", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The logo overload is only checked to return a bitmap.
        assertNotNull(EncodingHandler.createQRCode("123456", 200, 200, logo));
    }

    @Test
    public void onlyThePreselectedAreaIsMarked() {
        ArrayList<Key> areas = new ArrayList<>();
        // Twelve areas, 0栋101 to 11栋101, with position 0 passed as the preselected one.
        for (int i = 0; i < 12; i++) {
            Key key = new Key();
            key.setRoomAddress(i + "栋101");
            areas.add(key);
        }
        ListSelectActivity select = Robolectric.buildActivity(ListSelectActivity.class,
                new Intent().putExtra("list", areas).putExtra("position", 0).putExtra("title", "通行区域")).setup().get();
        RecyclerView list = select.findViewById(R.id.recycler_view);
        // Rows are reused as the list moves: only row 0 shows the marker, wherever it is.
        for (int position : new int[]{11, 0, 11, 0}) {
            // Scrolling between the last and first rows twice makes rows be bound to other
            // positions.
            list.scrollToPosition(position);
            TestSupport.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // The location icon must be visible exactly for adapter position 0.
                assertEquals(list.getChildAdapterPosition(row) == 0, row.findViewById(R.id.iv_location_icon).isShown());
            }
        }
    }
}
