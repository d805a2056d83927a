/*
 * Drives the repair report, list, detail, rating and complaint screens under Robolectric against a
 * signed-in LocalBackend, and checks the rows and files they store as well as the toasts they
 * show. A report is built by choosing an address from the list screen, a type, a description and
 * photos handed back as a PictureSelector result, then sent; the test reads the saved row and the
 * uploaded files back from the backend. Several tests call TestSupport.serverDown, check the
 * screen's failure handling, then call TestSupport.backend and repeat the action. The picked and
 * photo helpers are package-visible and also used by the profile test for the avatar upload.
 */
package valnedex.com.linklive.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.backend.LocalBackend;
import valnedex.com.linklive.bean.FriendMomentData;

/**
 * Reporting a repair with photos, the list and detail, cancelling, rating, and complaints.
 */
@RunWith(RobolectricTestRunner.class)
public class RepairsTest {

    private LocalBackend mBackend;

    @Before
    public void setUp() {
        mBackend = TestSupport.residentSignedIn();
    }

    /** The gallery's answer, as PictureSelector hands it back to onActivityResult. */
    static Intent picked(String... paths) {
        // Each path is set as both the original and the compressed path, so either one the screen
        // reads points at the same file.
        List<LocalMedia> media = new ArrayList<>();
        for (String path : paths) {
            LocalMedia item = new LocalMedia();
            item.setPath(path);
            item.setCompressPath(path);
            media.add(item);
        }
        return PictureSelector.putIntentResult(media);
    }

    static String photo(String name, byte[] content) throws IOException {
        // The photo is written to a fresh temp file and its path returned for picked.
        File file = File.createTempFile("photo_" + name, ".jpg");
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    private RepairReportActivity openReport() {
        RepairReportActivity report = Robolectric.buildActivity(RepairReportActivity.class).setup().get();
        // The report screen shows the loading indicator while it loads its data, so it is returned
        // only after the indicator is hidden.
        TestSupport.waitUntil(() -> !report.findViewById(R.id.avi).isShown());
        return report;
    }

    private static void pickType(RepairReportActivity report) {
        // The water button is the type these tests pick; the saved report stores it as reportType
        // "0".
        report.findViewById(R.id.btn_water).performClick();
    }

    @Test
    public void aReportGoesUpWithItsPhotos() throws IOException {
        RepairReportActivity report = openReport();
        report.findViewById(R.id.rl_right_address).performClick();
        Intent choose = TestSupport.nextStarted(report, ListSelectActivity.class);
        ListSelectActivity select = Robolectric.buildActivity(ListSelectActivity.class, choose).setup().get();
        // Choosing a room hands the address back as the list screen's result, which the report
        // then shows prefixed with the estate name.
        TestSupport.clickRow(select, "1栋101");
        shadowOf(report).receiveResult(choose, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("安居花园1栋101", ((TextView) report.findViewById(R.id.tv_address)).getText().toString());

        pickType(report);
        ((EditText) report.findViewById(R.id.edit_text)).setText("卫生间灯不亮");
        // Photos of different lengths, 3 and 4 bytes, so each can be told apart after upload.
        byte[] first = {1, 2, 3};
        byte[] second = {4, 5, 6, 7};
        report.findViewById(R.id.iv_image_0).performClick();
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivity(), Activity.RESULT_OK,
                picked(photo("a", first), photo("b", second)));

        int before = mBackend.table("repairs").size();
        // Sends the report; the test then waits for the screen to finish or for its indicator to
        // hide.
        report.findViewById(R.id.fl_confirm).performClick();
        // The indicator, which keeps a second tap out, stays until the report has gone up.
        View loading = report.findViewById(R.id.avi);
        TestSupport.waitUntil(() -> report.isFinishing() || !loading.isShown());
        // Success closes the report and opens the repair list.
        assertTrue(report.isFinishing());
        assertNotNull(TestSupport.nextStarted(report, RepairListActivity.class));
        Map<String, Object> saved = mBackend.table("repairs").get(before);
        assertEquals("卫生间灯不亮", saved.get("description"));
        assertEquals("0", saved.get("reportType"));
        List<byte[]> stored = new ArrayList<>();
        stored.add(mBackend.getFile((String) saved.get("image0")));
        stored.add(mBackend.getFile((String) saved.get("image1")));
        // The two uploads may finish in either order, so stored files are sorted by length before
        // they are matched to the 3 and 4 byte photos.
        stored.sort((x, y) -> x.length - y.length);
        assertArrayEquals(first, stored.get(0));
        assertArrayEquals(second, stored.get(1));

        // Its detail shows the two photos and no empty frame.
        RepairDetailActivity detail = Robolectric.buildActivity(RepairDetailActivity.class,
                new Intent().putExtra("data", (String) saved.get("id"))).setup().get();
        // The second image view shows once the detail has loaded; the third stays hidden because
        // only two photos were sent.
        TestSupport.waitUntil(() -> detail.findViewById(R.id.iv_image_1).isShown());
        assertFalse(detail.findViewById(R.id.iv_image_2).isShown());
    }

    @Test
    public void missingFieldsThePhotoLimitAndAFailedUploadAreRefused() throws IOException {
        RepairReportActivity report = openReport();
        report.findViewById(R.id.fl_confirm).performClick();
        // Checks run in order: the repair type first, then the description, then the phone number,
        // each refusing the send with its own toast.
        assertEquals(report.getString(R.string.repair_select_repair_type), ShadowToast.getTextOfLatestToast());
        pickType(report);
        report.findViewById(R.id.fl_confirm).performClick();
        assertEquals(report.getString(R.string.repair_content_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) report.findViewById(R.id.tv_telephone)).setText("12345");
        report.findViewById(R.id.fl_confirm).performClick();
        // Five digits fail the phone check; the eleven-digit number below passes it.
        assertEquals(report.getString(R.string.repair_edit_telephone_error), ShadowToast.getTextOfLatestToast());
        ((TextView) report.findViewById(R.id.tv_telephone)).setText("13800138000");

        // Three photos fill every slot: no slot is left to pick from.
        report.findViewById(R.id.iv_image_0).performClick();
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivity(), Activity.RESULT_OK,
                picked(photo("a", new byte[]{1}), photo("b", new byte[]{2}), new File("missing.jpg").getAbsolutePath()));
        // With every slot filled, the third slot shows its delete icon.
        assertTrue(report.findViewById(R.id.iv_delete_2).isShown());

        ((EditText) report.findViewById(R.id.edit_text)).setText("门铃坏了");
        int before = mBackend.table("repairs").size();
        report.findViewById(R.id.fl_confirm).performClick();
        TestSupport.waitUntil(() -> report.getString(R.string.app_upload_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed upload sends no report, so the repairs table keeps its size.
        assertEquals(before, mBackend.table("repairs").size());
    }

    @Test
    public void myRepairsOpenTheirDetailAndAnOpenOneIsCancelled() {
        RepairListActivity list = Robolectric.buildActivity(RepairListActivity.class).setup().get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(list, "单元门门锁失灵") != null);
        TestSupport.clickRow(list, "单元门门锁失灵");
        Intent open = TestSupport.nextStarted(list, RepairDetailActivity.class);
        // A repair row passes its id in the data extra; this seeded repair has id rp2.
        assertEquals("rp2", open.getStringExtra("data"));

        RepairDetailActivity detail = Robolectric.buildActivity(RepairDetailActivity.class, open).setup().get();
        // The toolbar menu, used here to cancel, only shows once the detail has loaded.
        TestSupport.waitUntil(() -> detail.findViewById(R.id.toolbar_menu).isShown());
        assertTrue(TestSupport.visibleTexts(detail).toString(), TestSupport.visibleTexts(detail).contains("物业已受理"));
        detail.findViewById(R.id.toolbar_menu).performClick();
        TestSupport.waitUntil(() -> detail.getString(R.string.repair_cancel_success).equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling sets reportState to "4" on the table's second row.
        assertEquals("4", mBackend.table("repairs").get(1).get("reportState"));

        // Unreachable, the detail says so and closes instead of staying blank.
        TestSupport.serverDown();
        RepairDetailActivity offline = Robolectric.buildActivity(RepairDetailActivity.class, open).setup().get();
        TestSupport.waitUntil(offline::isFinishing);
        assertEquals(offline.getString(R.string.app_server_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedNextPageOfRepairsIsToldAndAskedForAgain() {
        // Copy of the seeded repairs; the finally block keeps only rows equal to one of these,
        // dropping the five added here.
        List<Map<String, Object>> before = new ArrayList<>(mBackend.table("repairs"));
        try {
            for (int i = 0; i < 5; i++) {
                // Each added repair copies the first seeded row with a new id and description.
                Map<String, Object> repair = new java.util.LinkedHashMap<>(before.get(0));
                repair.put("id", "rpx" + i);
                repair.put("description", "第" + i + "次报修");
                mBackend.table("repairs").add(repair);
            }
            RepairListActivity list = Robolectric.buildActivity(RepairListActivity.class).setup().get();
            androidx.recyclerview.widget.RecyclerView rows = list.findViewById(R.id.swipe_target);
            // Seven reports: a page of six and the footer.
            TestSupport.waitUntil(() -> rows.getAdapter().getItemCount() == 7);
            // Scrolling to the footer first, then taking the server down, makes the next fling
            // request a page that fails.
            rows.scrollToPosition(6);
            TestSupport.idle();
            TestSupport.serverDown();
            rows.fling(0, 10000);
            TestSupport.waitUntil(() -> list.getString(R.string.app_server_offline).equals(ShadowToast.getTextOfLatestToast()));
            TestSupport.backend();
            // The failed request is over just after its toast: fling until the page is asked for again.
            TestSupport.waitUntil(() -> {
                rows.fling(0, 10000);
                // Once the page loads, the count grows from 7 to 8.
                return rows.getAdapter().getItemCount() == 8;
            });
        } finally {
            mBackend.table("repairs").retainAll(before);
        }
    }

    @Test
    public void aFinishedRepairIsRatedAndTheRatingShows() {
        RepairDetailActivity detail = Robolectric.buildActivity(RepairDetailActivity.class,
                new Intent().putExtra("data", "rp1")).setup().get();
        // The card used to rate the repair is awaited before it is clicked.
        TestSupport.waitUntil(() -> detail.findViewById(R.id.card_view).isShown());
        detail.findViewById(R.id.card_view).performClick();
        Intent rate = TestSupport.nextStarted(detail, RepairCommentActivity.class);

        RepairCommentActivity comment = Robolectric.buildActivity(RepairCommentActivity.class, rate).setup().get();
        ((RadioButton) comment.findViewById(R.id.radio_button_2)).setChecked(true);
        ((EditText) comment.findViewById(R.id.edit_text)).setText("修得很快");
        // Unreachable, the rating fails, says so, and can be sent again.
        TestSupport.serverDown();
        // The first send fails while the server is down; after TestSupport.backend() the same
        // button sends the rating again.
        comment.findViewById(R.id.card_view).performClick();
        TestSupport.waitUntil(() -> comment.getString(R.string.repair_comment_failed).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.backend();
        comment.findViewById(R.id.card_view).performClick();
        TestSupport.waitUntil(() -> comment.getString(R.string.repair_comment_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", mBackend.table("repairs").get(0).get("score"));

        RepairDetailActivity rated = Robolectric.buildActivity(RepairDetailActivity.class,
                new Intent().putExtra("data", "rp1")).setup().get();
        // Once rated, the detail shows the comment panel with the text just sent.
        TestSupport.waitUntil(() -> rated.findViewById(R.id.shadow_view_comment).isShown());
        assertEquals("修得很快", ((TextView) rated.findViewById(R.id.tv_comment_content)).getText().toString());
    }

    @Test
    public void aComplaintIsSavedAndTheOutcomeShown() {
        FriendMomentData moment = new FriendMomentData();
        // The complaint targets this moment id, which is saved as contentId.
        moment.setId("mo1");
        ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class,
                new Intent().putExtra(ComplaintActivity.BUNDLE_DATA, moment)).setup().get();
        TestSupport.clickRow(complaint, "广告骚扰");
        ((EditText) complaint.findViewById(R.id.edit_text_addon)).setText("一直发广告");
        // Unreachable, the complaint isn't sent: the screen says so and stays for another try.
        TestSupport.serverDown();
        complaint.findViewById(R.id.toolbar_menu).performClick();
        // When the send fails the indicator hides, a toast says so and the screen stays open.
        TestSupport.waitUntil(() -> !complaint.findViewById(R.id.avi).isShown());
        assertEquals(complaint.getString(R.string.app_server_offline), ShadowToast.getTextOfLatestToast());
        assertFalse(complaint.isFinishing());
        TestSupport.backend();
        complaint.findViewById(R.id.toolbar_menu).performClick();
        Intent result = null;
        // The result screen is started only after the complaint is saved, so up to 500 rounds let
        // pending work run and check again for it.
        for (int i = 0; i < 500 && result == null; i++) {
            TestSupport.waitUntil(() -> true);
            result = TestSupport.nextStarted(complaint, MomentResultActivity.class);
        }
        assertNotNull(result);
        Map<String, Object> saved = mBackend.table("complaints").get(mBackend.table("complaints").size() - 1);
        assertEquals("mo1", saved.get("contentId"));
        // The saved content puts the chosen reason between # marks, followed by the extra text.
        assertEquals("#广告骚扰#一直发广告", saved.get("content"));

        MomentResultActivity outcome = Robolectric.buildActivity(MomentResultActivity.class, result).setup().get();
        // The result screen shows a non-empty tip for the complaint.
        assertTrue(((TextView) outcome.findViewById(R.id.tv_tip)).getText().length() > 0);
    }
}
