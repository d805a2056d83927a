/*
 * Exercises the moments feature under Robolectric against the local backend, signed in as account
 * a1 with community c1 chosen before each test. Tests act on the screen and then wait on the
 * backend's moments table, mostly on the first fixture record that ginkgo() returns. setUp
 * snapshots the table and tearDown removes added moments and a1's likes and comments, because the
 * records are edited in place. rowOf finds the list row holding a given text so its like button or
 * comment field can be used.
 */
package valnedex.com.linklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.backend.LocalBackend;

/**
 * The moments feed, likes and comments, the detail, publishing with photos, and my moments.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentsTest {

    /**
     * Text of the fixture moment that the feed waits look for; ginkgo() returns that moment's
     * record.
     */
    private static final String GINKGO = "小区的银杏叶黄了，真好看";
    private LocalBackend mBackend;
    /**
     * A new list holding the same record maps as the backend table, so likes and comments added
     * during a test also show up through it.
     */
    private List<Map<String, Object>> mMomentsBefore;

    @Before
    public void setUp() {
        mBackend = TestSupport.backend();
        mMomentsBefore = new ArrayList<>(mBackend.table("moments"));
        TestSupport.chooseCommunity("c1", "安居花园");
        TestSupport.signIn("13800138000");
    }

    @org.junit.After
    public void tearDown() {
        // Drops each moment a test added, keeping only those present before it.
        mBackend.table("moments").retainAll(mMomentsBefore);
        // The original records were changed in place, so a1's like and comments are stripped
        // again; remove takes out only the first a1 in a likes list.
        for (Map<String, Object> moment : mMomentsBefore) {
            ((List<?>) moment.get("likes")).remove("a1");
            ((List<?>) moment.get("comments")).removeIf(c -> "a1".equals(((Map<?, ?>) c).get("accountId")));
        }
    }

    private MainActivity openFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shopping button opens the moments feed tab.
        main.findViewById(R.id.button_shopping).performClick();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(main, GINKGO) != null);
        return main;
    }

    /**
     * Climbs from the view showing the text to the row that is a direct child of a RecyclerView.
     * The text must lie inside such a row, or the walk reaches the window root, whose parent is
     * not a View, and the cast throws.
     */
    private static View rowOf(Activity activity, String text) {
        View view = TestSupport.viewWithText(activity, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Tests only append to the table, so the fixture's first moment stays at index 0.
     */
    private Map<String, Object> ginkgo() {
        return mBackend.table("moments").get(0);
    }

    @Test
    public void theFeedIsFilteredLikedAndCommented() {
        MainActivity main = openFeed();
        RecyclerView feed = main.findViewById(R.id.swipe_target);
        // Two moments under the default filter; tv_current narrows it to one, with the ginkgo
        // moment still shown.
        assertEquals(2, feed.getAdapter().getItemCount());
        main.findViewById(R.id.tv_current).performClick();
        TestSupport.waitUntil(() -> feed.getAdapter().getItemCount() == 1 && TestSupport.viewWithText(main, GINKGO) != null);

        View row = rowOf(main, GINKGO);
        row.findViewById(R.id.iv_like).performClick();
        // The like is checked on the backend record, not on screen.
        TestSupport.waitUntil(() -> ((List<?>) ginkgo().get("likes")).contains("a1"));

        EditText comment = row.findViewById(R.id.edit_text_comment);
        comment.requestFocus();
        comment.setText("确实很美");
        // An Enter key release on the focused comment field sends the comment; the wait is for the
        // backend's comment list to reach two.
        comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestSupport.waitUntil(() -> ((List<?>) ginkgo().get("comments")).size() == 2);

        // After a refresh the like is kept, and a second tap takes it back.
        main.findViewById(R.id.tv_all).performClick();
        TestSupport.waitUntil(() -> feed.getAdapter().getItemCount() == 2);
        rowOf(main, GINKGO).findViewById(R.id.iv_like).performClick();
        TestSupport.waitUntil(() -> !((List<?>) ginkgo().get("likes")).contains("a1"));
    }

    @Test
    public void theLastPageEndsTheFeed() {
        MainActivity main = openFeed();
        // Four copies of the ginkgo moment with new ids and their own empty like and comment
        // lists, so they share no lists with the original.
        for (int i = 0; i < 4; i++) {
            Map<String, Object> moment = new LinkedHashMap<>(ginkgo());
            moment.put("id", "extra" + i);
            moment.put("content", "第" + i + "条");
            moment.put("likes", new ArrayList<>());
            moment.put("comments", new ArrayList<>());
            mBackend.table("moments").add(moment);
        }
        // Six moments make two pages of five: more can be loaded.
        main.findViewById(R.id.tv_all).performClick();
        RecyclerView list = main.findViewById(R.id.swipe_target);
        // The adapter count reaches 6 after the first load and 7 after the second page; the
        // load-more footer must show once position 5 is reached.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 6);
        list.scrollToPosition(5);
        TestSupport.waitUntil(() -> TestSupport.viewWithText(main, main.getString(R.string.app_load_more)) != null);
        // A next page that fails is asked for again by the next scroll to the end.
        TestSupport.serverDown();
        list.fling(0, 10000);
        TestSupport.waitUntil(() -> main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.backend();
        list.fling(0, 10000);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 7);
        // One moment fewer is a single page: the footer says there is no more.
        mBackend.table("moments").removeIf(m -> "extra3".equals(m.get("id")));
        main.findViewById(R.id.tv_all).performClick();
        list.scrollToPosition(5);
        TestSupport.waitUntil(() -> TestSupport.viewWithText(main, main.getString(R.string.app_load_no_more)) != null);

        // A next page that comes back empty, its moment deleted meanwhile, leaves the feed shown.
        Map<String, Object> another = new LinkedHashMap<>(ginkgo());
        another.put("id", "extra4");
        another.put("likes", new ArrayList<>());
        another.put("comments", new ArrayList<>());
        mBackend.table("moments").add(another);
        main.findViewById(R.id.tv_all).performClick();
        // The scroll repeats inside the condition because the reload rebuilds the list and can
        // leave the position short of the end.
        TestSupport.waitUntil(() -> {
            list.scrollToPosition(5);
            return TestSupport.viewWithText(main, main.getString(R.string.app_load_more)) != null;
        });
        // Removing the sixth moment after the footer offered more makes the next page come back
        // empty; the footer must switch to no-more while the list stays shown.
        mBackend.table("moments").remove(another);
        list.fling(0, 10000);
        TestSupport.waitUntil(() -> TestSupport.viewWithText(main, main.getString(R.string.app_load_no_more)) != null);
        assertTrue(list.isShown());
    }

    @Test
    public void theDetailShowsTheMomentAndTakesComments() {
        MainActivity main = openFeed();
        // Tapping the row starts the detail activity; its intent is used to build the detail under
        // Robolectric.
        rowOf(main, GINKGO).performClick();
        Intent open = TestSupport.nextStarted(main, MomentDetailActivity.class);
        MomentDetailActivity detail = Robolectric.buildActivity(MomentDetailActivity.class, open).setup().get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(detail, "欢迎大家来拍照") != null);

        // The ginkgo moment shows one image in the detail.
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.recycler_view_image)).getAdapter().getItemCount());

        EditText comment = detail.findViewById(R.id.edit_text_comment);
        comment.requestFocus();
        comment.setText("周末去看看");
        comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // A comment sent from the detail lands on the same backend record as one sent from the
        // feed.
        TestSupport.waitUntil(() -> ((List<?>) ginkgo().get("comments")).size() == 2);
    }

    @Test
    public void aMomentIsPublishedWithPhotosAndAnEmptyOneIsRefused() throws IOException {
        MomentPublishActivity publish = Robolectric.buildActivity(MomentPublishActivity.class).setup().get();
        // With no content, the publish menu only shows the empty-content toast.
        publish.findViewById(R.id.toolbar_menu).performClick();
        assertEquals(publish.getString(R.string.moment_publish_activity_alert_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) publish.findViewById(R.id.edit_text_content)).setText("今天的晚霞");
        RecyclerView tiles = publish.findViewById(R.id.recycler_view);
        // The first tile starts an image picker; its result is delivered by hand with a three-byte
        // photo built by RepairsTest's helpers.
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivity(), Activity.RESULT_OK,
                RepairsTest.picked(RepairsTest.photo("sky", new byte[]{9, 8, 7})));
        publish.findViewById(R.id.toolbar_menu).performClick();
        TestSupport.waitUntil(() -> TestSupport.nextStarted(publish, MomentResultActivity.class) != null);
        // The new moment is the last record in the table, and its first image key must map to a
        // stored file of those three bytes; tearDown removes it as it was not in the snapshot.
        Map<String, Object> saved = mBackend.table("moments").get(mBackend.table("moments").size() - 1);
        assertEquals("今天的晚霞", saved.get("content"));
        String key = (String) ((List<?>) saved.get("imageList")).get(0);
        assertEquals(3, mBackend.getFile(key).length);

        // A fresh main activity must show the published moment in its feed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_shopping).performClick();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(main, "今天的晚霞") != null);
    }

    @Test
    public void myMomentsListMineAndDeleteOne() {
        // A copy of the ginkgo moment owned by the signed-in account a1, so it belongs in the mine
        // list.
        Map<String, Object> mine = new LinkedHashMap<>(ginkgo());
        mine.put("id", "mine1");
        mine.put("accountId", "a1");
        mine.put("accountName", "张三");
        mine.put("content", "我的第一条动态");
        mine.put("likes", new ArrayList<>());
        mine.put("comments", new ArrayList<>());
        mBackend.table("moments").add(mine);

        MineMomentActivity mineList = Robolectric.buildActivity(MineMomentActivity.class).setup().get();
        // The tabs take a tap once the first list has come in.
        valnedex.com.linklive.view.swipe.SwipeToLoadLayout swipe = mineList.findViewById(R.id.swipe_layout);
        // Waits for the first load to end before tapping the mine tab.
        TestSupport.waitUntil(() -> !swipe.isRefreshing());
        mineList.findViewById(R.id.ll_mine).performClick();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(mineList, "我的第一条动态") != null);
        // The mine list leaves out other accounts' moments such as the ginkgo one.
        assertFalse(TestSupport.visibleTexts(mineList).contains(GINKGO));

        rowOf(mineList, "我的第一条动态").performClick();
        Intent open = TestSupport.nextStarted(mineList, MomentDetailActivity.class);
        MomentDetailActivity detail = Robolectric.buildActivity(MomentDetailActivity.class, open).setup().get();
        detail.findViewById(R.id.toolbar_menu).performClick();
        // The detail's menu asks for confirmation first; the dialog is an androidx AlertDialog,
        // hence the cast.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> mBackend.table("moments").stream().noneMatch(m -> "mine1".equals(m.get("id"))));
    }
}
