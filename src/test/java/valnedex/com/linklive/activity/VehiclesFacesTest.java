package valnedex.com.linklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.inputmethodservice.KeyboardView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import valnedex.com.linklive.R;
import valnedex.com.linklive.TestSupport;
import valnedex.com.linklive.backend.LocalBackend;
import valnedex.com.linklive.bean.FaceId;

/**
 * Vehicles (list, add with the plate keyboards, delete) and the face photos for door access.
 */
@RunWith(RobolectricTestRunner.class)
public class VehiclesFacesTest {

    private static final int DELETE = 112;
    private static final int DONE = 66;
    private LocalBackend mBackend;

    @Before
    public void setUp() {
        mBackend = TestSupport.residentSignedIn();
        mBackend.table("cars").clear();
        mBackend.table("faces").clear();
    }

    /** Keys pressed on the screen's plate keyboard. */
    private static void type(NewVehicleActivity activity, int... codes) {
        KeyboardView.OnKeyboardActionListener keys;
        try {
            java.lang.reflect.Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
            listener.setAccessible(true);
            keys = (KeyboardView.OnKeyboardActionListener) listener.invoke(activity.findViewById(R.id.key_board_view));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (int code : codes) {
            keys.onKey(code, new int[]{code});
        }
    }

    @Test
    public void vehiclesAreAddedListedAndDeleted() {
        VehicleActivity vehicles = Robolectric.buildActivity(VehicleActivity.class).setup().get();
        TestSupport.waitUntil(() -> vehicles.findViewById(R.id.ll_empty).isShown());
        vehicles.findViewById(R.id.card_view).performClick();
        assertNotNull(TestSupport.nextStarted(vehicles, NewVehicleActivity.class));

        NewVehicleActivity add = Robolectric.buildActivity(NewVehicleActivity.class).setup().get();
        // 京 A 1 2 9, delete, 3 4 9 on the full plate, delete, 5
        type(add, 0, 20, 1, 2, 9, DELETE);
        assertEquals("", ((android.widget.EditText) add.findViewById(R.id.edit_text_4)).getText().toString());
        type(add, 3, 4, 9, DELETE, 5, DONE);
        TestSupport.waitUntil(() -> add.getString(R.string.new_vehicle_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("京A12345", mBackend.table("cars").get(0).get("number"));

        VehicleActivity list = Robolectric.buildActivity(VehicleActivity.class).setup().get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(list, "京 A·12345") != null);
        list.findViewById(R.id.ll_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> list.getString(R.string.vehicle_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mBackend.table("cars").isEmpty());
    }

    @Test
    public void plateRulesRefuseAnIncompleteOrMalformedPlate() {
        NewVehicleActivity add = Robolectric.buildActivity(NewVehicleActivity.class).setup().get();
        // The second place takes only a letter: the digit is ignored.
        type(add, 0, 3);
        assertEquals("", ((android.widget.EditText) add.findViewById(R.id.edit_text_1)).getText().toString());
        type(add, 20, 1, 2, DONE);
        assertEquals(add.getString(R.string.new_vehicle_complete_hint), ShadowToast.getTextOfLatestToast());

        // A new-energy plate has eight places.
        add.findViewById(R.id.tv_electric).performClick();
        assertTrue(add.findViewById(R.id.edit_text_7).isShown());
        type(add, 3, 4, 5, DONE);
        assertEquals(add.getString(R.string.new_vehicle_complete_hint), ShadowToast.getTextOfLatestToast());
        type(add, 6, DONE);
        TestSupport.waitUntil(() -> add.getString(R.string.new_vehicle_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("京A123456", mBackend.table("cars").get(0).get("number"));
        type(add, DELETE);
    }

    private static byte[] picture() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The camera takes a picture, and the photo is confirmed and uploaded. */
    private static void shoot(CameraActivity camera) {
        camera.mPictureCallback.onPictureTaken(picture(), null);
        camera.findViewById(R.id.iv_take_photo).performClick();
        TestSupport.waitUntil(() -> !camera.findViewById(R.id.avi).isShown() && camera.findViewById(R.id.fl_camera_preview).isShown()
                || camera.isFinishing());
    }

    @Test
    public void threeFacesAreTakenInOrderAndOneIsViewedRetakenAndDeleted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
        Face2Activity faces = Robolectric.buildActivity(Face2Activity.class).setup().get();
        TestSupport.waitUntil(() -> !faces.findViewById(R.id.avi).isShown());
        faces.findViewById(R.id.text_view).performClick();
        Intent capture = TestSupport.nextStarted(faces, CameraActivity.class);
        assertNotNull(capture);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, capture).setup().get();
        for (int i = 0; i < 3; i++) {
            int taken = i + 1;
            shoot(camera);
            TestSupport.waitUntil(() -> mBackend.table("faces").size() == taken);
        }
        List<Map<String, Object>> stored = mBackend.table("faces");
        assertEquals("1", stored.get(0).get("registerIndex"));
        assertEquals("0", stored.get(1).get("registerIndex"));
        assertEquals("2", stored.get(2).get("registerIndex"));
        assertNotNull(mBackend.getFile((String) stored.get(1).get("faceUrl")));

        Face2Activity done = Robolectric.buildActivity(Face2Activity.class).setup().get();
        TestSupport.waitUntil(() -> !done.findViewById(R.id.card_view).isShown() && !done.findViewById(R.id.avi).isShown());
        done.findViewById(R.id.iv_center).performClick();
        Intent big = TestSupport.nextStarted(done, FaceBigActivity.class);
        FaceId centre = big.getParcelableExtra(FaceBigActivity.FACE_ID);
        assertEquals("1", centre.getRegisterIndex());

        FaceBigActivity view = Robolectric.buildActivity(FaceBigActivity.class, big).setup().get();
        view.findViewById(R.id.toolbar_menu).performClick();
        Intent retake = TestSupport.nextStarted(view, CameraActivity.class);
        assertTrue(retake.getBooleanExtra(CameraActivity.SINGLE_MODE, false));
        CameraActivity again = Robolectric.buildActivity(CameraActivity.class, retake).setup().get();
        Object before = stored.get(0).get("faceUrl");
        shoot(again);
        TestSupport.waitUntil(again::isFinishing);
        assertFalse(before.equals(stored.get(0).get("faceUrl")));

        FaceBigActivity delete = Robolectric.buildActivity(FaceBigActivity.class, big).setup().get();
        delete.findViewById(R.id.tv_delete).performClick();
        TestSupport.waitUntil(delete::isFinishing);
        assertEquals(2, mBackend.table("faces").size());

        done.findViewById(R.id.tv_face_register).performClick();
        assertNotNull(TestSupport.nextStarted(done, FaceRegisterActivity.class));
    }
}
