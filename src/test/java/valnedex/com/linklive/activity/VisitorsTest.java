package valnedex.com.linklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.backend.LocalBackend;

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
        TestSupport.waitUntil(() -> "安居花园1栋101".equals(((TextView) mVisitor.findViewById(R.id.tv_pass_area)).getText().toString()));
    }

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
        TestSupport.waitUntil(() -> passCode.getText().length() == 6);
        assertNotNull(((ImageView) result.findViewById(R.id.iv_qr)).getDrawable());
        Map<String, Object> stored = mBackend.table("visitors").get(mBackend.table("visitors").size() - 1);
        assertEquals(passCode.getText().toString(), stored.get("pwd"));
        assertEquals("李四", stored.get("visitorName"));

        result.findViewById(R.id.card_view).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        assertTrue(choose.isShowing());
        choose.findViewById(R.id.tv_wechat).performClick();
        TestSupport.waitUntil(() -> "无法打开微信，请确认已安装微信".equals(ShadowToast.getTextOfLatestToast()));

        VisitorRecordActivity records = Robolectric.buildActivity(VisitorRecordActivity.class).setup().get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(records,
                records.getString(R.string.visitor_record_name) + "李四") != null);
    }

    @Test
    public void eachBadFieldIsRefused() {
        fillAndPreview("1390000111");
        assertEquals(mVisitor.getString(R.string.visitor_telephone_error), ShadowToast.getTextOfLatestToast());
        fillAndPreview("13800138000");
        assertEquals(mVisitor.getString(R.string.incorrect_telephone_share_self), ShadowToast.getTextOfLatestToast());

        TextView start = mVisitor.findViewById(R.id.tv_select_start);
        TextView end = mVisitor.findViewById(R.id.tv_select_end);
        start.setText(end.getText());
        end.setText("2020-1-1 9:5:00");
        fillAndPreview("13900001111");
        assertEquals(mVisitor.getString(R.string.date_error_tip), ShadowToast.getTextOfLatestToast());
    }
}
