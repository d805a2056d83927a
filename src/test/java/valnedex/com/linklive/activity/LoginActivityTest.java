/*
 * Drives the sign-in screen under Robolectric against the local backend: a number is typed, a code
 * is sent, the code is read back from the backend and the login button is tapped. Success must
 * finish the screen and store the session in preferences. A bad number or code must show its toast
 * and store no token.
 */
package valnedex.com.linklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.backend.LocalBackend;
import valnedex.com.linklive.bean.AccountData;
import valnedex.com.linklive.core.preference.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LocalBackend mBackend;
    private LoginActivity mActivity;

    @Before
    public void setUp() {
        mBackend = TestSupport.backend();
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Types the number, taps send, then blocks until the latest toast is the send-success text, so
     * the backend holds a code for this number before the caller asks for it.
     */
    private void sendCode(String telephone) {
        ((EditText) mActivity.findViewById(R.id.edit_text_telephone)).setText(telephone);
        mActivity.findViewById(R.id.button_send_code).performClick();
        TestSupport.waitUntil(() -> mActivity.getString(R.string.sms_send_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signsInWithTheSmsCode() {
        sendCode("13800138000");
        ((EditText) mActivity.findViewById(R.id.edit_text_code)).setText(mBackend.getSmsCode("13800138000"));
        assertTrue(mActivity.findViewById(R.id.fl_login).isEnabled());

        mActivity.findViewById(R.id.fl_login).performClick();
        // Success is seen only as the activity finishing; the stored values are read after that.
        TestSupport.waitUntil(mActivity::isFinishing);

        PreferencesManager prefs = PreferencesManager.getInstance(mActivity);
        assertFalse(prefs.get("access_token", "").isEmpty());
        assertEquals("a1", prefs.get("account_id", ""));
        assertEquals("13800138000", prefs.get("telephone", ""));
        assertEquals("张三", prefs.get("nick_name", ""));
        assertEquals("a1", ((AccountData) prefs.readObject("account_data")).getId());
    }

    @Test
    public void refusesAWrongTelephone() {
        ((EditText) mActivity.findViewById(R.id.edit_text_telephone)).setText("1380013800");
        mActivity.findViewById(R.id.button_send_code).performClick();
        assertEquals(mActivity.getString(R.string.incorrect_telephone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesAWrongCode() {
        sendCode("13900001111");
        // Picks a code that always differs from the real one: if the backend's code is 000000 the
        // test types 111111, otherwise 000000.
        String wrong = mBackend.getSmsCode("13900001111").equals("000000") ? "111111" : "000000";
        ((EditText) mActivity.findViewById(R.id.edit_text_code)).setText(wrong);
        mActivity.findViewById(R.id.fl_login).performClick();
        TestSupport.waitUntil(() -> mActivity.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mActivity.isFinishing());
        // An empty result from the empty default means the failed attempt stored no token.
        assertEquals("", PreferencesManager.getInstance(mActivity).get("access_token", ""));
    }
}
