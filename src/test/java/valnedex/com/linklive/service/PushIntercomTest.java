/*
 * Robolectric tests of push handling and the video intercom. push feeds messages straight into a
 * created BasePushService's pass-through handler, and notifications are read from the shadow
 * NotificationManager. The tests check which messages notify and what their tap opens, the upload
 * of the push client id to the signed-in account, the intercom sign-in toast and log, and an
 * incoming call from ring screen to call screen, where the door is opened and the call ended or
 * refused.
 */
package valnedex.com.linklive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.doormaster.vphone.inter.DMVPhoneModel;
import com.thinmoo.toppush.core.TopPushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.activity.CallComingActivity;
import valnedex.com.linklive.activity.MainActivity;
import valnedex.com.linklive.activity.RepairDetailActivity;
import valnedex.com.linklive.activity.VideoCallActivity;
import valnedex.com.linklive.backend.LocalBackend;

/**
 * Push messages and the push client id, and the video intercom: sign-in, incoming calls and the
 * call screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushIntercomTest {

    private LocalBackend mBackend;
    private BasePushService mPush;

    @Before
    public void setUp() {
        mBackend = TestSupport.residentSignedIn();
        // The service is only created, not started or bound; its handlers are called directly.
        mPush = Robolectric.buildService(BasePushService.class).create().get();
    }

    /** A pass-through message as the push platforms hand it to the app's push service. */
    private void push(String content) {
        TopPushMessage message = new TopPushMessage();
        message.setPlatform(BasePushService.PUSH_PLATFORM_MI);
        message.setContent(content);
        mPush.onReceivePassThroughMessage(message);
        // idle runs what the handler posted before the test checks the result.
        TestSupport.idle();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aPushMessageNotifiesAndItsTapOpensTheScreenItNames() {
        Robolectric.buildActivity(MainActivity.class).setup();
        push("{\"push_type\":\"message\",\"title\":\"报修进度\",\"description\":\"您的报修已完成\",\"launch_type\":\"0\","
                + "\"launch_value\":3,\"launch_data\":\"rp1\",\"communityId\":\"c1\"}");
        // launch_value 3 with launch_data rp1 for community c1 must give one notification that
        // opens RepairDetailActivity.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("报修进度", shadowOf(notification).getContentTitle().toString());
        // The notification's PendingIntent is read through its shadow as the intent it would
        // start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RepairDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("rp1", opens.getStringExtra("data"));

        // Another community's message, and messages missing their type or launch value, show nothing.
        push("{\"push_type\":\"message\",\"title\":\"别处\",\"description\":\"x\",\"launch_type\":\"0\",\"launch_value\":0,"
                + "\"launch_data\":\"\",\"communityId\":\"c2\"}");
        push("{\"push_type\":\"message\",\"title\":\"缺字段\",\"description\":\"x\",\"launch_type\":\"0\",\"launch_data\":\"\"}");
        push("{\"title\":\"无类型\",\"description\":\"x\",\"launch_type\":\"0\",\"launch_value\":4,\"launch_data\":\"\"}");
        // Still one notification: the c2 message, the one without launch_value and the one without
        // push_type all show nothing.
        assertEquals(1, notifications().size());
    }

    @Test
    public void thePushClientIdIsUploadedWhenSignedIn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        mPush.onReceiveCID(BasePushService.PUSH_PLATFORM_MI, "client-42");
        // The id is stored on the first account as the platform name and the id joined by '#',
        // here xiaomi#client-42.
        TestSupport.waitUntil(() -> "xiaomi#client-42".equals(mBackend.table("accounts").get(0).get("cid")));
    }

    @Test
    public void theDeviceTokenSignsInToTheIntercom() {
        // The toast is awaited before MainActivity is built, so it comes from what setUp already
        // started.
        TestSupport.waitUntil(() -> "语音设备登陆成功".equals(ShadowToast.getTextOfLatestToast()));
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> "Login voip server success!".equals(log.msg)));
    }

    @Test
    public void anIncomingCallIsAnsweredTheDoorOpenedAndTheCallEnded() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
        // A calling push carries a capture image URL on the local backend's origin.
        push("{\"push_type\":\"calling\",\"data\":{\"capture_image\":\"" + mBackend.getOrigin() + "/images/capture_1.png\"}}");
        // The ring screen is started on the application itself, not from an activity.
        Intent ringing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallComingActivity.class.getName(), ringing.getComponent().getClassName());

        CallComingActivity coming = Robolectric.buildActivity(CallComingActivity.class, ringing).setup().get();
        ImageView snapshot = coming.findViewById(R.id.iv_face_snapshot);
        // The snapshot arrives later and must end as a BitmapDrawable.
        TestSupport.waitUntil(() -> snapshot.getDrawable() instanceof BitmapDrawable);
        // The speaker is forced off first so the later wait shows that the call screen turned it
        // on.
        DMVPhoneModel.enableSpeaker(false);
        coming.findViewById(R.id.btn_right).performClick();
        Intent call = TestSupport.nextStarted(coming, VideoCallActivity.class);
        assertNotNull(call);
        // Answering with btn_right starts VideoCallActivity and finishes the ring screen.
        TestSupport.waitUntil(coming::isFinishing);

        // The call screen turns the speaker on when the call is connected.
        VideoCallActivity video = Robolectric.buildActivity(VideoCallActivity.class, call).setup().get();
        TestSupport.waitUntil(DMVPhoneModel::isSpeakerEnable);
        video.findViewById(R.id.btn_right).performClick();
        // btn_right on the call screen opens the door and shows call_open_success.
        assertEquals(video.getString(R.string.call_open_success), ShadowToast.getTextOfLatestToast());
        video.findViewById(R.id.btn_left).performClick();
        // btn_left ends the call and finishes the screen.
        assertTrue(video.isFinishing());

        // A refused call has no door to open.
        CallComingActivity again = Robolectric.buildActivity(CallComingActivity.class, ringing).setup().get();
        again.findViewById(R.id.btn_left).performClick();
        assertTrue(again.isFinishing());
        VideoCallActivity after = Robolectric.buildActivity(VideoCallActivity.class, call).setup().get();
        after.findViewById(R.id.btn_right).performClick();
        // A call screen built after the refusal reports call_open_fail when asked to open the
        // door.
        assertEquals(after.getString(R.string.call_open_fail), ShadowToast.getTextOfLatestToast());
    }
}
