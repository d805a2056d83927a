/*
 * Opens a nearby door lock with one tap, using the user's electronic keys. On start, location and
 * Bluetooth permissions are requested, and the key list is fetched from the server into mEKeyList
 * on a background task when a network is available. The open button starts a Bluetooth device
 * scan. The scan callback matches the serials it finds against the keys, picks the strongest
 * signal and asks the lock library to open that device. The isOpening flag, shared by onClick, the
 * scan callback and the scan-failure path, allows only one scan at a time.
 */
package valnedex.com.linklive.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;
import com.intelligoo.sdk.LibDevModel;
import com.intelligoo.sdk.LibInterface;
import com.intelligoo.sdk.ScanCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.EKey;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.constant.PermissionConst;
import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;

/**
 * Title: OneStepOpenActivity
 * Description:一步开门
 */
public class OneStepOpenActivity extends BaseActivity implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private TextView mTitleTV;

    private ImageView mToolbarBack;

    private ImageView mOneStepOpenIV;

    private TextView mEKeyListTV;

    /**
     * Filled only by requestAccountEKeys. It is empty until the response arrives and stays empty
     * if the request fails, so both buttons show key_not_found until then. The scan callback uses
     * positions in this list as its keys.
     */
    private ArrayList<EKey> mEKeyList;

    /**
     * All four permissions are requested together under one request code, and all four must be
     * granted before askPermissions stops requesting.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    /**
     * 请求权限列表
     */
    @AfterPermissionGranted(PermissionConst.FINE_LOCATION)
    private void askPermissions() {
        // Because of @AfterPermissionGranted, EasyPermissions calls this method again once every
        // permission for the code is granted. The check then keeps it from asking a second time.
        if (!hasRequiredPermissions()) {
            EasyPermissions.requestPermissions(this, getString(R.string.app_rational_message), PermissionConst.FINE_LOCATION, REQUIRED_PERMISSIONS);
        }
    }

    private boolean hasRequiredPermissions() {
        return EasyPermissions.hasPermissions(this, REQUIRED_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions route it to the callbacks below and rerun the
        // annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Grant and denial are only logged, and the open button does not check permissions before
        // scanning.
        Logger.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Logger.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Logger.d(TAG, "onRationaleDenied:" + requestCode);
    }

    @Override
    protected void initDataIgnoreUi() {
        // The list must exist before any click or response can touch it, so it is created before
        // the UI is set up.
        mEKeyList = new ArrayList<>();
        isOpening = false;
        askPermissions();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mOneStepOpenIV = fvb(R.id.iv_one_step_open);
        mToolbarBack = fvb(R.id.toolbar_back);
        mEKeyListTV = fvb(R.id.iv_e_key_list);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mToolbarBack.setOnClickListener(this);
        mOneStepOpenIV.setOnClickListener(this);
        mEKeyListTV.setOnClickListener(this);
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_one_step_open;
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(getResources().getString(R.string.one_step_title));
        // The keys are fetched only when a network is connected at start. Otherwise the list stays
        // empty for the whole life of the activity.
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            requestAccountEKeys();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline,Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Set in onClick and cleared by onScanResult or by a scan that fails to start. While it is
     * true, taps on the open button are ignored.
     */
    private boolean isOpening;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.iv_one_step_open:
                if (mEKeyList.size() > 0) {
                    // isOpening blocks a second scan while one is pending. It is cleared in
                    // onScanResult, or when the scan fails to start.
                    if (!isOpening) {
                        isOpening = true;
                        Snackbar.make(view, R.string.door_opening, Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                        oneStepOpen();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.key_not_found,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_e_key_list:
                if (mEKeyList.size() > 0) {
                    // The whole key list is passed to the list screen as the "eKeys" extra.
                    Intent intent = new Intent(this, EKeyListActivity.class);
                    intent.putExtra("eKeys", mEKeyList);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.key_not_found,Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private ScanCallback mScanCallBack = new ScanCallback() {
        @Override
        public void onScanResult(ArrayList<String> devSnList, ArrayList<Integer> rssiList) {
            // Maps a position in mEKeyList to the RSSI of its matching scanned device. If a serial
            // is reported twice, the later reading overwrites the earlier one.
            Map<Integer, Integer> signalStrengthMap = new HashMap<>();
            if (devSnList.size() > 0) {
                for (int i = 0; i < devSnList.size(); i++) {
                    for(int j=0; j < mEKeyList.size(); j++){
                        if(devSnList.get(i).equals(mEKeyList.get(j).getDevSn())){
                            signalStrengthMap.put(j, rssiList.get(i));
                        }
                    }
                }
            }

            if (signalStrengthMap.size() > 0) {
                // 选择信号最强的设备开门
                int maxSignalStrength = -1000;
                int resultIndex = 0;
                Set<Integer> indexSet = signalStrengthMap.keySet();
                for(Integer index : indexSet) {
                    if (maxSignalStrength < signalStrengthMap.get(index)) {
                        maxSignalStrength = signalStrengthMap.get(index);
                        resultIndex = index;
                    }
                }

                // Makes sure the chosen position is still inside the key list before the key is
                // read.
                if(resultIndex >= 0 && resultIndex < mEKeyList.size()) {

                    LibDevModel devModel = mEKeyList.get(resultIndex).newLibDevModelInstance();

                    // The open result is only logged. Code 0 logs open_success, 48 logs
                    // open_time_out and anything else logs open_fail, and nothing is shown to the
                    // user.
                    LibDevModel.openDoor(mContext, devModel, new LibInterface.ManagerCallback() {
                        @Override
                        public void setResult(int resultCode, Bundle bundle) {
                            switch (resultCode) {
                                case 0:
                                    Log.d(TAG, getResources().getString(R.string.open_success));
                                    break;
                                case 48:
                                    Log.d(TAG, getResources().getString(R.string.open_time_out));
                                    break;
                                default:
                                    Log.d(TAG, getResources().getString(R.string.open_fail));
                                    break;
                            }
                        }
                    });
                }
            } else {
                Log.d(TAG, "没有配备的设备" + getResources().getString(R.string.open_fail));
            }
            // The flag is cleared whether or not a key matched. This does not wait for the
            // openDoor callback, so the button works again as soon as the scan reports.
            isOpening = false;
        }

        @Override
        public void onScanResultAtOnce(String sn, int rssi) {

        }
    };

    /**
     * 一步开门
     */
    private void oneStepOpen() {
        // The scan is started from a background task, and its return code is checked there.
        mCoreContext.executeAsyncBackgroundTask(() -> {
            int ret = LibDevModel.scanDevice(
                    getApplicationContext(),
                    false,
                    1200,
                    mScanCallBack
            );

            // A nonzero return means no scan result will come: the button is freed again.
            if(ret != 0) {
                runOnUiThread(() -> {
                    isOpening = false;
                    Toast.makeText(getApplicationContext(), R.string.scan_failed,Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * 获取e钥匙列表
     */
    private void requestAccountEKeys() {
        mCoreContext.executeAsyncTask(() -> {
            try {
                String result = mHttpService.post("https://api.property-service.example/property/key/eKeyList.do",
                        ParamBuilder.newInstance(mPreferencesManager).toString());
                final HttpResponse response = JacksonUtil.readValue(result, HttpResponse.class);
                // parse
                if (response.isSuccess()) {
                    // Assumes the response data is a JSON array of objects. Each object is
                    // converted to an EKey and appended, in server order, to the list shared with
                    // the click handler.
                    List<Map<String, Object>> eKeys = (List<Map<String, Object>>) response.getData();
                    for (int i = 0; i < eKeys.size(); i++) {
                        EKey eKey = JacksonUtil.convertValue(eKeys.get(i), EKey.class);
                        mEKeyList.add(eKey);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

}
