package valnedex.com.linklive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import valnedex.com.linklive.backend.LocalBackend;
import valnedex.com.linklive.activity.LoginActivity;
import valnedex.com.linklive.core.http.HttpService;
import valnedex.com.linklive.core.preference.PreferencesManager;

/**
 * The local backend, started once for the test run, and waiting for the app's background work.
 */
public final class TestSupport {

    private static LocalBackend sBackend;

    private TestSupport() {
    }

    /** The running backend; the app is pointed at it through linklive.server. */
    public static synchronized LocalBackend backend() {
        if (sBackend == null) {
            try {
                sBackend = LocalBackend.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty(HttpService.SERVER_PROPERTY, sBackend.getOrigin());
        return sBackend;
    }

    /** Points the app at a port where nothing listens, as when the network fails; backend() points it back. */
    public static void serverDown() {
        System.setProperty(HttpService.SERVER_PROPERTY, "http://127.0.0.1:1");
    }

    /** Signs in through LoginActivity with the SMS code the backend sends to this telephone. */
    public static void signIn(String telephone) {
        LocalBackend backend = backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_text_telephone)).setText(telephone);
        String before = backend.getSmsCode(telephone);
        login.findViewById(R.id.button_send_code).performClick();
        View loading = login.findViewById(R.id.avi);
        waitUntil(() -> backend.getSmsCode(telephone) != null && !backend.getSmsCode(telephone).equals(before)
                && !loading.isShown());
        ((EditText) login.findViewById(R.id.edit_text_code)).setText(backend.getSmsCode(telephone));
        login.findViewById(R.id.fl_login).performClick();
        waitUntil(login::isFinishing);
    }

    /** The backend, with the resident 13800138000 signed in and the community 安居花园 chosen. */
    public static LocalBackend residentSignedIn() {
        LocalBackend backend = backend();
        chooseCommunity("c1", "安居花园");
        signIn("13800138000");
        return backend;
    }

    /** The community a person chose in CommunitySelectActivity, stored as the app stores it. */
    public static void chooseCommunity(String id, String name) {
        PreferencesManager prefs = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.put("commnunity_id", id);
        prefs.put("commnunity_name", name);
    }

    /** The texts a person sees on the activity's screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown view whose text is exactly this, or null. */
    public static View viewWithText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text where a person would: on the nearest view around it that takes taps. */
    public static void clickRow(Activity activity, String text) {
        View view = viewWithText(activity, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The next activity the given one started that is of this class, or null. */
    public static Intent nextStarted(Activity activity, Class<?> type) {
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
             started = shadowOf(activity).getNextStartedActivity()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(type.getName())) {
                return started;
            }
        }
        return null;
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the background work comes back. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The app's clock moves on as the real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in time");
    }
}
