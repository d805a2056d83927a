/*
 * Robolectric tests that drive the vehicle screens (list, plate entry, delete) and the two
 * face-registration flows against the local backend. They judge results by the backend's "cars"
 * and "faces" tables and by the latest toast. setUp signs a resident in and empties both tables,
 * so every count and get(0) below starts from nothing. Plates are entered through type, which
 * reaches the plate keyboard's action listener by reflection and feeds it key codes. Camera and
 * crop results are handed to the activities by hand, and TestSupport.serverDown and
 * TestSupport.backend bracket a failed upload to show that the same photo can be sent again.
 */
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

    /**
     * Key codes for the plate keyboard: 112 and 66 are the values of KeyEvent.KEYCODE_FORWARD_DEL
     * and KEYCODE_ENTER, and the tests use them to remove the last character and to submit the
     * plate.
     */
    private static final int DELETE = 112;
    private static final int DONE = 66;
    /**
     * Backend from TestSupport.residentSignedIn; the tests read and change its tables directly,
     * not through the screens.
     */
    private LocalBackend mBackend;

    @Before
    public void setUp() {
        mBackend = TestSupport.residentSignedIn();
        // Emptied before each test so the empty-list view shows, get(0) finds the car just added
        // and the face counts start at zero.
        mBackend.table("cars").clear();
        mBackend.table("faces").clear();
    }

    /** Keys pressed on the screen's plate keyboard. */
    private static void type(NewVehicleActivity activity, int... codes) {
        KeyboardView.OnKeyboardActionListener keys;
        try {
            // KeyboardView's getOnKeyboardActionListener is protected, so it is called by
            // reflection with setAccessible to get the listener installed on R.id.key_board_view.
            java.lang.reflect.Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
            listener.setAccessible(true);
            keys = (KeyboardView.OnKeyboardActionListener) listener.invoke(activity.findViewById(R.id.key_board_view));
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an unchecked exception carrying its cause, so the test
            // fails here instead of typing nothing.
            throw new IllegalStateException(e);
        }
        for (int code : codes) {
            // Each code goes in as both the primary code and the only entry of keyCodes, one onKey
            // call per key, in the order given, with no press or release events.
            keys.onKey(code, new int[]{code});
        }
    }

    @Test
    public void vehiclesAreAddedListedAndDeleted() {
        VehicleActivity vehicles = Robolectric.buildActivity(VehicleActivity.class).setup().get();
        // The cars table was cleared in setUp, so the list must settle on its empty view.
        TestSupport.waitUntil(() -> vehicles.findViewById(R.id.ll_empty).isShown());
        vehicles.findViewById(R.id.card_view).performClick();
        // Robolectric records the started intent but does not launch the activity, so the test
        // checks the intent and builds NewVehicleActivity itself.
        assertNotNull(TestSupport.nextStarted(vehicles, NewVehicleActivity.class));

        NewVehicleActivity add = Robolectric.buildActivity(NewVehicleActivity.class).setup().get();
        // 京 A 1 2 9, delete, 3 4 9 on the full plate, delete, 5
        type(add, 0, 20, 1, 2, 9, DELETE);
        // Trace: 0, 20, 1, 2, 9 fill five places with 京, A, 1, 2, 9 and DELETE removes the 9, so
        // edit_text_4 must be empty again.
        assertEquals("", ((android.widget.EditText) add.findViewById(R.id.edit_text_4)).getText().toString());
        // From 京A12: 3, 4, 9 fill all seven places as 京A12349, DELETE drops the 9, 5 gives 京A12345
        // and DONE submits.
        type(add, 3, 4, 9, DELETE, 5, DONE);
        TestSupport.waitUntil(() -> add.getString(R.string.new_vehicle_success).equals(ShadowToast.getTextOfLatestToast()));
        // The stored plate has no separators; the list below shows the same plate as 京 A·12345,
        // with a space after the province and a middle dot after the letter.
        assertEquals("京A12345", mBackend.table("cars").get(0).get("number"));

        // A fresh list screen is built so it loads the car saved above.
        VehicleActivity list = Robolectric.buildActivity(VehicleActivity.class).setup().get();
        TestSupport.waitUntil(() -> TestSupport.viewWithText(list, "京 A·12345") != null);
        // Only one car exists, so the first ll_delete found belongs to it.
        list.findViewById(R.id.ll_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The car is removed only after the confirmation dialog's positive button is pressed.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> list.getString(R.string.vehicle_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mBackend.table("cars").isEmpty());
    }

    @Test
    public void plateRulesRefuseAnIncompleteOrMalformedPlate() {
        NewVehicleActivity add = Robolectric.buildActivity(NewVehicleActivity.class).setup().get();
        // The second place takes only a letter: the digit is ignored.
        type(add, 0, 3);
        // Trace: 0 puts 京 in the first place and the digit 3 is refused in the letter place, so
        // edit_text_1 stays empty.
        assertEquals("", ((android.widget.EditText) add.findViewById(R.id.edit_text_1)).getText().toString());
        // 20, 1, 2 then give 京A12, four of seven places, and DONE is refused with the
        // incomplete-plate toast.
        type(add, 20, 1, 2, DONE);
        assertEquals(add.getString(R.string.new_vehicle_complete_hint), ShadowToast.getTextOfLatestToast());

        // A new-energy plate has eight places.
        add.findViewById(R.id.tv_electric).performClick();
        // The extra place edit_text_7 must be visible after the switch.
        assertTrue(add.findViewById(R.id.edit_text_7).isShown());
        // 3, 4, 5 extend 京A12 to 京A12345, seven of the eight places, which is still refused.
        type(add, 3, 4, 5, DONE);
        assertEquals(add.getString(R.string.new_vehicle_complete_hint), ShadowToast.getTextOfLatestToast());
        // 6 fills the eighth place, giving 京A123456, and DONE now saves.
        type(add, 6, DONE);
        TestSupport.waitUntil(() -> add.getString(R.string.new_vehicle_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("京A123456", mBackend.table("cars").get(0).get("number"));
        // This DELETE after the save has no assertion; the test only needs it to run without
        // throwing.
        type(add, DELETE);
    }

    private static byte[] picture() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 30 by 40 bitmap compressed to JPEG at quality 90 gives real JPEG bytes for the
        // camera callback and the crop output file.
        Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void onlyANewEnergyPlateShowsItsBackground() {
        for (int i = 0; i < 10; i++) {
            // i = 0 gives the eight-character new-energy plate 京A123456; i = 1 to 9 give the
            // seven-character plates 京A12341 to 京A12349, all under accountId a1.
            String plate = i == 0 ? "京A123456" : "京A1234" + i;
            Map<String, Object> car = new java.util.LinkedHashMap<>();
            car.put("id", plate);
            car.put("accountId", "a1");
            car.put("number", plate);
            mBackend.table("cars").add(car);
        }
        VehicleActivity vehicles = Robolectric.buildActivity(VehicleActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = vehicles.findViewById(R.id.swipe_target);
        // The first load shows six of the ten cars.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 6);
        TestSupport.waitUntil(() -> {
            // The fling sits inside the condition, so it is repeated on every check until the
            // adapter holds 11 items, one more than the ten cars.
            list.fling(0, 10000);
            return list.getAdapter().getItemCount() == 11;
        });
        // Rows are reused as the list moves: each takes the style of the plate it shows.
        for (int step = 0; step < 40; step++) {
            // Twenty steps of 150 px up from the bottom reached by the fling, then twenty back
            // down, so rows leave and re-enter the screen and are bound to other plates.
            list.scrollBy(0, step < 20 ? -150 : 150);
            TestSupport.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                android.widget.TextView number = list.getChildAt(i).findViewById(R.id.tv_vehicle_no);
                // Children without a tv_vehicle_no view are skipped.
                if (number != null) {
                    // A row has a background on iv_vehicle_bg exactly when its text is 京 A·123456,
                    // the only eight-character plate; a reused row that kept an earlier background
                    // fails here.
                    assertEquals(number.getText().toString().equals("京 A·123456"),
                            list.getChildAt(i).findViewById(R.id.iv_vehicle_bg).getBackground() != null);
                }
            }
        }
    }

    @Test
    public void aFaceIsRegisteredAfterAFailedUploadAndDeleted() throws java.io.IOException {
        FaceRegisterActivity register = Robolectric.buildActivity(FaceRegisterActivity.class).setup().get();
        TestSupport.waitUntil(() -> !register.findViewById(R.id.avi).isShown());
        register.findViewById(R.id.card_face_upload).performClick();
        // The upload card starts an activity for result, which is answered with RESULT_OK and no
        // data Intent.
        Intent take = shadowOf(register).getNextStartedActivityForResult().intent;
        shadowOf(register).receiveResult(take, android.app.Activity.RESULT_OK, null);
        // Answering the first result makes the screen start a second activity for result, which
        // the test treats as the crop.
        Intent crop = shadowOf(register).getNextStartedActivityForResult().intent;
        // The crop leaves the photo where the screen reads it.
        java.nio.file.Files.write(new java.io.File(register.getExternalCacheDir(), "image_output.jpg").toPath(), picture());
        shadowOf(register).receiveResult(crop, android.app.Activity.RESULT_OK, null);
        View confirm = register.findViewById(R.id.card_view);
        assertTrue(confirm.isShown());

        // Unreachable, the upload fails and the photo can be confirmed again.
        TestSupport.serverDown();
        confirm.performClick();
        // After the failed upload the confirm card is enabled again and avi hidden, so the same
        // photo can be confirmed a second time.
        TestSupport.waitUntil(() -> confirm.isEnabled() && !register.findViewById(R.id.avi).isShown());
        TestSupport.backend();
        confirm.performClick();
        // The second tap succeeds: the confirm card goes, the delete icon appears and one face row
        // is stored.
        TestSupport.waitUntil(() -> !confirm.isShown() && register.findViewById(R.id.iv_delete).isShown());
        assertEquals(1, mBackend.table("faces").size());

        register.findViewById(R.id.iv_delete).performClick();
        TestSupport.waitUntil(() -> mBackend.table("faces").isEmpty());
    }

    /** The camera takes a picture, and the photo is confirmed and uploaded. */
    private static void shoot(CameraActivity camera) {
        // The activity's mPictureCallback is called directly with JPEG bytes and a null camera, as
        // if a shot had been taken.
        camera.mPictureCallback.onPictureTaken(picture(), null);
        camera.findViewById(R.id.iv_take_photo).performClick();
        // Because && binds tighter than ||, the wait ends when avi is hidden and the preview is
        // back for the next shot, or when the activity is finishing, as it does in single mode.
        TestSupport.waitUntil(() -> !camera.findViewById(R.id.avi).isShown() && camera.findViewById(R.id.fl_camera_preview).isShown()
                || camera.isFinishing());
    }

    @Test
    public void threeFacesAreTakenInOrderAndOneIsViewedRetakenAndDeleted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
        Face2Activity faces = Robolectric.buildActivity(Face2Activity.class).setup().get();
        TestSupport.waitUntil(() -> !faces.findViewById(R.id.avi).isShown());
        // Tapping text_view must start CameraActivity; that intent builds the camera screen.
        faces.findViewById(R.id.text_view).performClick();
        Intent capture = TestSupport.nextStarted(faces, CameraActivity.class);
        assertNotNull(capture);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, capture).setup().get();
        // Unreachable, the upload fails and says so; the same photo goes up on the next tap.
        TestSupport.serverDown();
        camera.mPictureCallback.onPictureTaken(picture(), null);
        camera.findViewById(R.id.iv_take_photo).performClick();
        TestSupport.waitUntil(() -> !camera.findViewById(R.id.avi).isShown());
        // With the server down the first upload ends with the image_upload_fail toast.
        assertEquals(camera.getString(R.string.image_upload_fail), ShadowToast.getTextOfLatestToast());
        TestSupport.backend();
        // Tapping again without a new picture callback uploads the photo already taken.
        camera.findViewById(R.id.iv_take_photo).performClick();
        TestSupport.waitUntil(() -> mBackend.table("faces").size() == 1 && !camera.findViewById(R.id.avi).isShown());
        for (int i = 1; i < 3; i++) {
            // i = 1 and 2 give taken = 2 and 3, copied into a local the lambda can use.
            int taken = i + 1;
            shoot(camera);
            TestSupport.waitUntil(() -> mBackend.table("faces").size() == taken);
        }
        List<Map<String, Object>> stored = mBackend.table("faces");
        // The three shots are stored with registerIndex 1, 0 and 2 in that order, so the first
        // face taken has index 1, the one the centre image opens below.
        assertEquals("1", stored.get(0).get("registerIndex"));
        assertEquals("0", stored.get(1).get("registerIndex"));
        assertEquals("2", stored.get(2).get("registerIndex"));
        // The second face's faceUrl must resolve to a file held by the backend.
        assertNotNull(mBackend.getFile((String) stored.get(1).get("faceUrl")));

        // The controller is kept so the screen can be paused and resumed at the end.
        org.robolectric.android.controller.ActivityController<Face2Activity> doneController =
                Robolectric.buildActivity(Face2Activity.class).setup();
        Face2Activity done = doneController.get();
        // With three faces stored the card_view prompt stays hidden.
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
        // Row 0 is the centre face being retaken; its faceUrl is kept to compare after the new
        // shot.
        Object before = stored.get(0).get("faceUrl");
        shoot(again);
        TestSupport.waitUntil(again::isFinishing);
        // The retake changes this row's faceUrl without adding a row: three faces and one delete
        // leave the two checked below.
        assertFalse(before.equals(stored.get(0).get("faceUrl")));

        FaceBigActivity delete = Robolectric.buildActivity(FaceBigActivity.class, big).setup().get();
        delete.findViewById(R.id.tv_delete).performClick();
        TestSupport.waitUntil(delete::isFinishing);
        assertEquals(2, mBackend.table("faces").size());

        done.findViewById(R.id.tv_face_register).performClick();
        assertNotNull(TestSupport.nextStarted(done, FaceRegisterActivity.class));

        // The other faces deleted too, the screen comes back with none and offers to begin again.
        mBackend.table("faces").clear();
        // Pausing and resuming the kept screen makes it load again with no faces.
        doneController.pause().resume();
        TestSupport.waitUntil(() -> done.findViewById(R.id.card_view).isShown());
        assertEquals(done.getString(R.string.activity_face_2_begin),
                ((android.widget.TextView) done.findViewById(R.id.text_view)).getText().toString());
    }
}
