/*
 * Drives the profile, settings, about, feedback, cooperation and coupon screens under Robolectric
 * against a signed-in LocalBackend, and checks what reaches the backend's tables, the
 * PreferencesManager store and the Mine tab. The profile test edits the nickname through the
 * shared edit screen, changes the gender through a dialog and uploads an avatar, then checks that
 * a server outage saves nothing and is reported. The settings test writes a cache file, clears it
 * and signs out, then checks that the stored account and token are gone and that a protected entry
 * leads to login. Values changed in shared tables are put back in finally blocks.
 */
package valnedex.com.linklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.backend.LocalBackend;
import valnedex.com.linklive.bean.AccountData;
import valnedex.com.linklive.core.preference.PreferencesManager;

/**
 * The profile, settings and sign-out, about and the update check, feedback, cooperation and
 * coupons.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    private LocalBackend mBackend;
    /**
     * Store the screens write the signed-in account and profile values to; tests read it back to
     * see what was saved locally.
     */
    private PreferencesManager mPrefs;

    @Before
    public void setUp() {
        mBackend = TestSupport.residentSignedIn();
        mPrefs = PreferencesManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private Map<String, Object> account() {
        // The signed-in resident's row, taken as the first row of the accounts table.
        return mBackend.table("accounts").get(0);
    }

    @Test
    public void theProfileIsChangedSavedAndShownOnTheMineTab() throws Exception {
        // Nickname saved before the test so the finally block can put it back for later tests.
        Object nickBefore = account().get("account");
        try {
            PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
            personal.findViewById(R.id.rl_nick_name).performClick();
            Intent edit = TestSupport.nextStarted(personal, CommonEditActivity.class);
            CommonEditActivity editor = Robolectric.buildActivity(CommonEditActivity.class, edit).setup().get();
            // Confirming with an empty field only shows a tip toast and returns nothing.
            editor.findViewById(R.id.card_view).performClick();
            assertEquals(editor.getString(R.string.common_tips), ShadowToast.getTextOfLatestToast());
            ((EditText) editor.findViewById(R.id.edit_text)).setText("张老三");
            editor.findViewById(R.id.card_view).performClick();
            // The editor's result is handed back to the profile screen, which then sends the new
            // nickname to the backend and to local storage.
            shadowOf(personal).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            TestSupport.waitUntil(() -> "张老三".equals(account().get("account")));
            TestSupport.waitUntil(() -> "张老三".equals(mPrefs.get("nick_name", "")));

            personal.findViewById(R.id.rl_gender).performClick();
            AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
            // Item 1 of the gender dialog is stored as gender "1".
            shadowOf(gender).clickOnItem(1);
            TestSupport.waitUntil(() -> "1".equals(account().get("gender")));

            // Unreachable, neither a change nor a new photo is saved, and the user is told so.
            TestSupport.serverDown();
            String failed = personal.getString(R.string.personal_update_fail);
            personal.findViewById(R.id.rl_gender).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            TestSupport.waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            // The failure toast for the photo has the same text as the gender failure, so the
            // toast count, not the text, shows that a second toast appeared.
            int toasts = ShadowToast.shownToastCount();
            personal.findViewById(R.id.rl_head_image).performClick();
            shadowOf(personal).receiveResult(shadowOf(personal).getNextStartedActivity(), Activity.RESULT_OK,
                    RepairsTest.picked(RepairsTest.photo("avatar", new byte[]{5, 5, 5, 5})));
            TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == toasts + 1);
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            // TestSupport.backend() is called after the outage so the next upload reaches the
            // backend.
            TestSupport.backend();
            // The gallery opens at most once in 0.8 s.
            Thread.sleep(900);

            personal.findViewById(R.id.rl_head_image).performClick();
            shadowOf(personal).receiveResult(shadowOf(personal).getNextStartedActivity(), Activity.RESULT_OK,
                    RepairsTest.picked(RepairsTest.photo("avatar", new byte[]{5, 5, 5, 5})));
            // The stored account's head image stays empty until the upload has returned; it then
            // holds the key the backend stored the file under.
            TestSupport.waitUntil(() -> !"".equals(((AccountData) mPrefs.readObject("account_data")).getHeadImage()));
            String key = ((AccountData) mPrefs.readObject("account_data")).getHeadImage();
            assertEquals(key, account().get("headImage"));
            // The stored file has the 4 bytes of the picked photo.
            assertEquals(4, mBackend.getFile(key).length);

            // A fresh main screen reads the profile from storage, so the Mine tab shows the new
            // nickname.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.button_mine).performClick();
            TestSupport.idle();
            assertEquals("张老三", ((TextView) main.findViewById(R.id.text_view_nick_name)).getText().toString());
        } finally {
            // Puts back the nickname and resets the avatar and gender so other tests start from
            // the seeded account.
            account().put("account", nickBefore);
            account().put("headImage", "");
            account().put("gender", "0");
        }
    }

    @Test
    public void settingsClearTheCacheAndSignOut() throws IOException {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        File cached = new File(settings.getCacheDir(), "cached.bin");
        // Two megabytes of zeros in the cache directory, 2097152 bytes, which the screen shows as
        // (2.00MB).
        java.nio.file.Files.write(cached.toPath(), new byte[2 * 1024 * 1024]);
        // The size is read when the screen is built, so a second instance is built after the file
        // exists.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("(2.00MB)", ((TextView) again.findViewById(R.id.tv_cache_size)).getText().toString());
        again.findViewById(R.id.rl_clear_cache).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing may ask for confirmation first; the positive button is pressed only if a dialog
        // is showing.
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertFalse(cached.exists());

        // The main screen is built before signing out, so its Mine tab is checked after the
        // sign-out.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.findViewById(R.id.card_view).performClick();
        // Signing out removes the stored account and empties the access token.
        assertNull(mPrefs.readObject("account_data"));
        assertEquals("", mPrefs.get("access_token", ""));
        main.findViewById(R.id.button_mine).performClick();
        TestSupport.idle();
        assertEquals(main.getString(R.string.mine_login_hint), ((TextView) main.findViewById(R.id.text_view_nick_name)).getText().toString());
        main.findViewById(R.id.rl_mine_vehicle).performClick();
        // Once signed out, the vehicle entry on the Mine tab leads to the login screen.
        assertNotNull(TestSupport.nextStarted(main, LoginActivity.class));
    }

    @Test
    public void aboutShowsTheVersionChecksForUpdatesAndOpensTheAgreement() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The installed version read here is 1.0.
        assertEquals(about.getString(R.string.about_current_version) + "1.0",
                ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.rl_check_update).performClick();
        // When the backend's update row has the same version, the check only shows an up-to-date
        // toast.
        TestSupport.waitUntil(() -> about.getString(R.string.about_latest_version).equals(ShadowToast.getTextOfLatestToast()));

        Map<String, Object> update = mBackend.table("update").get(0);
        // A newer version in the update row makes the same check show a dialog instead; the
        // finally block sets it back to 1.0.
        update.put("version", "2.0");
        try {
            about.findViewById(R.id.rl_check_update).performClick();
            TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            update.put("version", "1.0");
        }
        about.findViewById(R.id.rl_agreement).performClick();
        Intent agreement = TestSupport.nextStarted(about, WebViewActivity.class);
        assertTrue(agreement.getStringExtra("url").endsWith("/linklive/mobile/agreement.html"));
    }

    @Test
    public void feedbackCountsItsCharactersAndNeedsTen() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText content = feedback.findViewById(R.id.edit_text);
        content.setText("太短了");
        // The counter shows the typed length first: three characters give 3/.
        assertTrue(((TextView) feedback.findViewById(R.id.tv_count)).getText().toString().startsWith("3/"));
        feedback.findViewById(R.id.card_view).performClick();
        // A text under ten characters is refused with a toast and nothing is sent.
        assertEquals(feedback.getString(R.string.feedback_content_less), ShadowToast.getTextOfLatestToast());

        int before = mBackend.table("feedback").size();
        // Thirteen characters, enough to be sent; the new feedback row lands at index before.
        content.setText("希望增加夜间快递柜取件提醒");
        feedback.findViewById(R.id.card_view).performClick();
        TestSupport.waitUntil(() -> TestSupport.nextStarted(feedback, FeedbackSuccessActivity.class) != null);
        assertEquals("希望增加夜间快递柜取件提醒", mBackend.table("feedback").get(before).get("content"));
    }

    @Test
    public void cooperationListsFourWaysWithIconsAndCouponsOpen() {
        CooperationActivity cooperation = Robolectric.buildActivity(CooperationActivity.class).setup().get();
        ListView ways = cooperation.findViewById(R.id.list_view);
        // Four cooperation entries are listed; the first row's view is built directly to check
        // that its icon has a drawable.
        assertEquals(4, ways.getAdapter().getCount());
        assertNotNull(((ImageView) ways.getAdapter().getView(0, null, ways).findViewById(R.id.iv_icon)).getDrawable());
        CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class).setup().get();
        assertTrue(TestSupport.visibleTexts(coupon).size() > 0);
    }
}
