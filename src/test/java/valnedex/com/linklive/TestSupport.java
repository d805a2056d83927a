package valnedex.com.linklive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import valnedex.com.linklive.backend.LocalBackend;
import valnedex.com.linklive.core.http.HttpService;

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

    /** Runs the main looper until the condition holds, as the background work comes back. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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
