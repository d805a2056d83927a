/*
 * Shows the signed-in user's profile (avatar, nickname, gender, address and masked phone number)
 * and sends each edit to the server. initDataIgnoreUi creates the Qiniu upload manager and the key
 * list and asks for camera and storage permissions. viewAffairs and assembleViewClickAffairs bind
 * the views and their clicks, and initDataAfterUiAffairs fills the fields from preferences and
 * starts loading keys in the background. Clicks open a picker, editor, dialog or list, and their
 * results return through onActivityResult. Each change then goes to requestUpdatePersonalInfo,
 * which may upload the avatar first, and synchroniseInfo posts the fields and writes the server's
 * reply back into preferences.
 */
package valnedex.com.linklive.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.AccountData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.Key;
import valnedex.com.linklive.constant.PermissionConst;
import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.HttpUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.MobileUtil;
import valnedex.com.linklive.utils.UUIDUtil;
import valnedex.com.linklive.view.AvatarCircleView;

public class PersonalActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * The array index doubles as the gender code: the dialog sends the chosen index as the gender
     * value, and a stored "0" is shown as the first entry.
     */
    private static final String[] GENDER = new String[]{"男", "女"};
    /**
     * Request codes for startActivityForResult; onActivityResult tells the editor result and the
     * address list result apart by these values alone.
     */
    private static final int NICK_NAME_CODE = 0;
    private static final int ADDRESS_CODE = 2;
    /**
     * The three permissions are always requested and checked as one set, so a grant of only some
     * of them still counts as missing.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private ArrayList<Key> mKeyList;
    private UploadManager mUploadManager;
    /**
     * Used only to build mUploadManager in initDataIgnoreUi; with these thresholds, a 3 MiB avatar
     * is above the 1 MiB limit and is sent in 6 chunks of 512 KiB.
     */
    private Configuration config = new Configuration.Builder()
            .chunkSize(512 * 1024)        // 分片上传时，每片的大小
            .putThreshhold(1024 * 1024)   // 启用分片上传阀值
            .connectTimeout(10)           // 链接超时
            .useHttps(true)               // 是否使用https上传域名
            .responseTimeout(60)          // 服务器响应超时
            .zone(FixedZone.zone1)        // 设置区域
            .build();
    private TextView mTitleTV;
    private ImageView mBackIV;
    private AvatarCircleView mHeadImageView;
    private RelativeLayout mHeadImageRL;
    private RelativeLayout mNickNameRL;
    private RelativeLayout mGenderRL;
    private RelativeLayout mAddressRL;
    private TextView mNickNameTV;
    private TextView mGenderTV;
    private TextView mAddressTV;
    private TextView mTelephoneTV;

    /**
     * The annotation makes EasyPermissions call this method again once every permission for this
     * request code is granted; by then hasRequiredPermissions is true, so no second request is
     * made.
     */
    @AfterPermissionGranted(PermissionConst.READ_WRITE_EXTERNAL_STORAGE)
    private void askPermissions() {
        if (!hasRequiredPermissions()) {
            EasyPermissions.requestPermissions(this, getString(R.string.app_rational_message), PermissionConst.READ_WRITE_EXTERNAL_STORAGE, REQUIRED_PERMISSIONS);
        }
    }

    private boolean hasRequiredPermissions() {
        return EasyPermissions.hasPermissions(this, REQUIRED_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result to EasyPermissions is what triggers the callbacks below and the
        // annotated askPermissions.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Granting and denial are only logged; the screen stays usable, and the picker is opened
        // even without the permissions.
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
        // Created before any click can happen, because onClick, onActivityResult and
        // requestKeyList all dereference these fields.
        mUploadManager = new UploadManager(config);
        mKeyList = new ArrayList<>();
        askPermissions();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mHeadImageView = fvb(R.id.iv_head_image);
        mHeadImageRL = fvb(R.id.rl_head_image);
        mNickNameRL = fvb(R.id.rl_nick_name);
        mGenderRL = fvb(R.id.rl_gender);
        mAddressRL = fvb(R.id.rl_address);
        mNickNameTV = fvb(R.id.tv_nick_name);
        mGenderTV = fvb(R.id.tv_gender);
        mAddressTV = fvb(R.id.tv_address);
        mTelephoneTV = fvb(R.id.tv_telephone);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mHeadImageRL.setOnClickListener(this);
        mNickNameRL.setOnClickListener(this);
        mGenderRL.setOnClickListener(this);
        mAddressRL.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.personal_title);
        // These preference keys are the same ones synchroniseInfo writes after a successful
        // update, so a later visit shows the new values.
        String icon = mPreferencesManager.get("icon", "");
        String nickName = mPreferencesManager.get("nick_name", "");
        String gender = mPreferencesManager.get("gender", "");
        String address = mPreferencesManager.get("address", "");
        String telephone = mPreferencesManager.get("telephone", "");
        if (!TextUtils.isEmpty(icon)) {
            // The stored icon is only an object key; the image host prefix is added here, and
            // synchroniseInfo stores the key that was uploaded.
            mHeadImageView.setImageUrl("https://img.app.example/" + icon);
        }
        mNickNameTV.setText(nickName);
        // Any value other than "0", including an unset empty string, shows the second entry.
        if (!TextUtils.isEmpty(gender) && gender.equals("0")) {
            mGenderTV.setText(GENDER[0]);
        } else {
            mGenderTV.setText(GENDER[1]);
        }
        mAddressTV.setText(address);
        mTelephoneTV.setText(MobileUtil.getMaskedTelephone(telephone));
        // Keys load asynchronously; until the task finishes, mKeyList is empty and tapping the
        // address row only shows a toast.
        requestKeyList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_head_image:
                // The picker allows a single image, and the result comes back under
                // PictureConfig.CHOOSE_REQUEST.
                PictureSelector.create(PersonalActivity.this)
                        .openGallery(PictureMimeType.ofImage())
                        .maxSelectNum(1)
                        .forResult(PictureConfig.CHOOSE_REQUEST);
                break;
            case R.id.rl_nick_name:
                startEditActivityForResult("修改昵称", "请输入昵称", NICK_NAME_CODE);
                break;
            case R.id.rl_gender:
                // The preselected index comes from the shown label: with "男" shown, GENDER[0] ends
                // with it, giving 0; with "女" shown it gives 1.
                showGenderSelectDialog(!GENDER[0].endsWith(mGenderTV.getText().toString()) ? 1 : 0);
                break;
            case R.id.rl_address:
                // mKeyList is read here on the UI thread while requestKeyList fills it on a
                // background task.
                if (mKeyList.size() > 0) {
                    Intent intent = new Intent(PersonalActivity.this, ListSelectActivity.class);
                    intent.putExtra("title", "我的住址");
                    // The list screen returns "position", an index into this list in its current
                    // order, which onActivityResult uses to look up the chosen key.
                    intent.putExtra("list", mKeyList);
                    intent.putExtra("type", ListSelectActivity.DataType.ADDRESS);
                    startActivityForResult(intent, ADDRESS_CODE);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_authorize_address, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.toolbar_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, so neither the shown values nor the server change.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // CHOOSE_REQUEST is the request code passed to the picker in onClick. It must stay distinct
                // from NICK_NAME_CODE and ADDRESS_CODE.
                case PictureConfig.CHOOSE_REQUEST:
                    List<LocalMedia> localMedia = PictureSelector.obtainMultipleResult(data);
                    // Only the first item is used, matching maxSelectNum(1); the local file is
                    // shown at once, before the upload finishes.
                    String path = localMedia.get(0).getPath();
                    mHeadImageView.setImageBitmap(BitmapFactory.decodeFile(path));
                    // Each call site passes exactly one non-null value, so each update sends only
                    // the field that was changed.
                    requestUpdatePersonalInfo(path, null, null, null);
                    break;
                case NICK_NAME_CODE:
                    String content = data.getStringExtra("content");
                    mNickNameTV.setText(content);
                    requestUpdatePersonalInfo(null, content, null, null);
                    break;
                case ADDRESS_CODE:
                    // Falls back to index 0 when the extra is missing.
                    int position = data.getIntExtra("position", 0);
                    // Parts are joined with no separator: community "A" and room "101" give
                    // "A101", which is shown and sent as the region.
                    String address = mKeyList.get(position).getCommunityName() + mKeyList.get(position).getRoomAddress();
                    mAddressTV.setText(address);
                    requestUpdatePersonalInfo(null, null, null, address);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The request code is also sent as the "code" extra, so the editor receives the same value
     * that onActivityResult later switches on.
     */
    private void startEditActivityForResult(String title, String hint, int code) {
        Intent intent = new Intent(this, CommonEditActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("code", code);
        startActivityForResult(intent, code);
    }

    private void showGenderSelectDialog(int selectedIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PersonalActivity.this);
        // which is 0 or 1 and serves as both the label index and the gender code sent to the
        // server.
        builder.setSingleChoiceItems(GENDER, selectedIndex, (dialog, which) -> {
            mGenderTV.setText(GENDER[which]);
            requestUpdatePersonalInfo(null, null, String.valueOf(which), null);
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Runs on a background task; null or empty arguments are skipped, so only supplied fields are
     * added, with the nickname sent as "account" and the address as "region".
     */
    private void requestUpdatePersonalInfo(String filePath, String nickName, String gender, String address) {
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                if (!TextUtils.isEmpty(nickName)) {
                    paramBuilder.addAttribute("account", nickName);
                }
                if (!TextUtils.isEmpty(gender)) {
                    paramBuilder.addAttribute("gender", gender);
                }
                if (!TextUtils.isEmpty(address)) {
                    paramBuilder.addAttribute("region", address);
                }
                if (!TextUtils.isEmpty(filePath)) {
                    // Fetch an upload token first, then upload the image and submit its key
                    String uploadToken = mHttpService.get("https://api.app.example/property/qiniu/getToken.do?type=0");
                    HttpResponse response = JacksonUtil.readValue(uploadToken, HttpResponse.class);
                    // When the token request is not successful, neither the upload nor
                    // synchroniseInfo runs.
                    if (response.isSuccess()) {
                        // A random name, so each upload gets its own key; this same key is sent as
                        // headImage and later stored as the icon.
                        String key = UUIDUtil.createRandomUUID() + ".jpg";
                        String token = (String) response.getData();
                        mUploadManager.put(filePath, key, token, (uploadedKey, info, res) -> {
                            if (info.isOK()) {
                                paramBuilder.addAttribute("headImage", key);
                                // The profile post is made only after the upload reports success,
                                // so the server never receives a headImage key that has no
                                // uploaded file.
                                synchroniseInfo(paramBuilder);
                            } else {
                                Toast.makeText(getApplicationContext(), "头像上传失败", Toast.LENGTH_SHORT).show();
                            }
                        }, null);
                    }
                } else {
                    synchroniseInfo(paramBuilder);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from the token request or its parsing ends the update with a
                // failure toast shown on the UI thread.
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.personal_update_fail, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Posts the collected fields; on success the returned AccountData replaces "account_data", and
     * only its non-empty fields overwrite the single preference keys, so empty fields keep the old
     * values.
     */
    private void synchroniseInfo(ParamBuilder paramBuilder) {
        mCoreContext.executeAsyncTask(() -> {
            try {
                String responseJson = mHttpService.post("https://api.app.example/account/mobile/updateInfo.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(responseJson, HttpResponse.class);
                if (response.isSuccess()) {
                    AccountData accountData = JacksonUtil.convertValue(response.getData(), AccountData.class);
                    // The toast and the preference writes run together on the UI thread after the
                    // network call has finished.
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), R.string.personal_update_success, Toast.LENGTH_SHORT).show();
                        mPreferencesManager.writeObject("account_data", accountData);
                        if (!TextUtils.isEmpty(accountData.getHeadImage())) {
                            mPreferencesManager.put("icon", accountData.getHeadImage());
                        }
                        if (!TextUtils.isEmpty(accountData.getAccount())) {
                            mPreferencesManager.put("nick_name", accountData.getAccount());
                        }
                        if (!TextUtils.isEmpty(accountData.getGender())) {
                            mPreferencesManager.put("gender", accountData.getGender());
                        }
                        if (!TextUtils.isEmpty(accountData.getRegion())) {
                            mPreferencesManager.put("address", accountData.getRegion());
                        }
                    });
                } else {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.personal_update_fail, Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.personal_update_fail, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void requestKeyList() {
        mCoreContext.executeAsyncTask(() -> {
            // Runs off the UI thread because it makes a network request through mHttpService.
            List<Key> keys = HttpUtil.httpRequestKeyList(mHttpService, mPreferencesManager);
            // Cleared before refilling so that a second load does not add duplicates.
            mKeyList.clear();
            // Only accepted keys can be chosen as an address
            for (Key key : keys) {
                if (key.getAccepted() != 0) {
                    mKeyList.add(key);
                }
            }
        });
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_personal;
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }
}
