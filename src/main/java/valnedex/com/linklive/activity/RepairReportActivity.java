/*
 * Collects a repair request (category, address, contact phone, description and up to three photos)
 * and submits it to the property service. Startup work is split across the BaseActivity hooks
 * overridden here: permissions are requested, the stored name and phone prefill the form, and the
 * address list is fetched on a background task, with its first real entry shown. Address, name and
 * phone are picked or edited in child activities, whose results come back through
 * onActivityResult. On confirm the form is validated, then each photo is uploaded to Qiniu with a
 * token fetched for that photo, and the report is posted once every upload has succeeded. The
 * loading indicator also acts as a busy flag that blocks a second request while one is running.
 */
package valnedex.com.linklive.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.Key;
import valnedex.com.linklive.bean.RepairReport;
import valnedex.com.linklive.constant.PermissionConst;
import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.HttpUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.MobileUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.utils.UUIDUtil;

/**
 * 报修页面
 */
public class RepairReportActivity extends BaseActivity
        implements View.OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /**
     * Camera plus external storage read and write are checked as one set, so a request is made
     * whenever any one of them is missing.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult alongside
     * PictureConfig.CHOOSE_REQUEST; the name and telephone codes are also sent to
     * CommonEditActivity as the "code" extra.
     */
    public static final int ADDRESS_EDIT_CODE = 0;

    public static final int NAME_EDIT_CODE = 1;

    public static final int TELEPHONE_EDIT_CODE = 2;

    /**
     * Photo cap: the picker is opened with this minus the photos already chosen, and
     * updateImageList lays out exactly three slots.
     */
    private static final int MAX_IMAGE_SELECT = 3;

    /**
     * The int values are also the report type sent to the server, through String.valueOf; NONE
     * means nothing is chosen yet and blocks submission.
     */
    public @interface RepairType {
        int WATER = 0;

        int ELECTRIC = 1;

        int GAS = 2;

        int LOCK = 3;

        int OTHER = 4;

        int NONE = 5;
    }

    private TextView mTitleTV;

    private TextView mMenuTV;

    private ImageView mBackIV;

    private TextView mConfirmTV;

    private TextView mAddressTV;

    private TextView mNameTV;

    private TextView mTelephoneTV;

    private EditText mDetailET;

    private Button mWaterBtn;

    private Button mElectricBtn;

    private Button mGasBtn;

    private Button mLockBtn;

    private Button mOtherBtn;

    private RelativeLayout mAddressRL;

    private RelativeLayout mNameRL;

    private RelativeLayout mTelephoneRL;

    /**
     * Preview slots in selection order; a filled slot shows the decoded compressed photo, and the
     * slot after the last filled one shows the add placeholder.
     */
    private ImageView mImage0;

    private ImageView mImage1;

    private ImageView mImage2;

    /**
     * Delete icons, made visible by updateImageList only on filled slots.
     */
    private ImageView mDelete0;

    private ImageView mDelete1;

    private ImageView mDelete2;

    /**
     * Containers that show or hide a whole slot, image and delete icon together.
     */
    private FrameLayout mFL0;

    private FrameLayout mFL1;

    private FrameLayout mFL2;

    private FrameLayout mConfirmFL;

    /**
     * Besides showing progress, its visibility is checked before a submission or key-list request
     * starts, so a second request is refused while one is running.
     */
    private AVLoadingIndicatorView mLoadingAvi;

    /**
     * Currently selected category; it starts at NONE, so the user must tap a category button
     * before submitting.
     */
    @RepairType
    private int mRepairType = RepairType.NONE;

    /**
     * Address choices. Index 0 is always the community public-area entry built in requestKeyList,
     * followed by the accepted keys.
     */
    private ArrayList<Key> mKeyList;

    /**
     * Position handed to ListSelectActivity as the current choice; it starts at 1, the first real
     * key, which is the address requestKeyList shows by default.
     */
    private int mSelectIndex;

    /**
     * Qiniu upload settings: files over 1024*1024 bytes are sent in 512 KB chunks (a 1.5 MB photo
     * goes as three chunks), with a 10 s connect timeout, a 60 s response timeout, HTTPS and a
     * fixed zone.
     */
    private Configuration config = new Configuration.Builder()
            .chunkSize(512 * 1024)        // 分片上传时，每片的大小
            .putThreshhold(1024 * 1024)   // 启用分片上传阀值
            .connectTimeout(10)           // 链接超时（秒）
            .useHttps(true)               // 是否使用https上传域名
            .responseTimeout(60)          // 服务器响应超时（秒）
            .zone(FixedZone.zone1) // 设置区域，指定不同区域的上传域名、备用域名、备用IP。
            .build();

    /**
     * Built from config in initDataIgnoreUi; one instance serves every photo upload.
     */
    private UploadManager mUploadManager;

    /**
     * Photos picked so far, in order. The compressed path of each entry is used for both preview
     * and upload, and the list size drives the slot layout, the picker limit and the point at
     * which the report is posted.
     */
    List<LocalMedia> mSelectedImageList;

    /**
     * Holds the validated form values; it is filled on each confirm and read back by the
     * background task that builds the request.
     */
    private RepairReport mRepairReport;

    /**
     * EasyPermissions calls this again once every permission for this request code is granted; the
     * check makes that second call a no-op.
     */
    @AfterPermissionGranted(PermissionConst.READ_WRITE_EXTERNAL_STORAGE)
    private void askPermissions() {
        if (!hasRequiredPermissions()) {
            EasyPermissions.requestPermissions(this, getString(R.string.app_rational_message),
                    PermissionConst.READ_WRITE_EXTERNAL_STORAGE, REQUIRED_PERMISSIONS);
        }
    }

    private boolean hasRequiredPermissions() {
        return EasyPermissions.hasPermissions(this, REQUIRED_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The permission callbacks only log; a denial does not disable any part of the form.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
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

    /**
     * This screen reads no extras.
     */
    @Override
    protected void parseNonNullBundle(Bundle nonNullBundle) {

    }

    /**
     * Creates the collections and the upload manager before any view exists, so later click and
     * result handlers can rely on them being non-null. mSelectIndex starts at 1 to match the
     * default address.
     */
    @Override
    protected void initDataIgnoreUi() {
        mUploadManager = new UploadManager(config);
        mSelectedImageList = new ArrayList<>();
        mKeyList = new ArrayList<>();
        mRepairReport = new RepairReport();
        mSelectIndex = 1;
        askPermissions();
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_repair_report;
    }

    /**
     * Binds every view that the other methods touch; this must run before the click wiring and
     * initDataAfterUiAffairs use these fields.
     */
    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mMenuTV = fvb(R.id.toolbar_menu);
        mBackIV = fvb(R.id.toolbar_back);
        mConfirmTV = fvb(R.id.text_view);
        mAddressTV = fvb(R.id.tv_address);
        mNameTV = fvb(R.id.tv_name);
        mTelephoneTV = fvb(R.id.tv_telephone);
        mDetailET = fvb(R.id.edit_text);
        mWaterBtn = fvb(R.id.btn_water);
        mElectricBtn = fvb(R.id.btn_electric);
        mGasBtn = fvb(R.id.btn_gas);
        mLockBtn = fvb(R.id.btn_lock);
        mOtherBtn = fvb(R.id.btn_other);
        mAddressRL = fvb(R.id.rl_right_address);
        mNameRL = fvb(R.id.rl_right_name);
        mTelephoneRL = fvb(R.id.rl_right_telephone);
        mImage0 = fvb(R.id.iv_image_0);
        mImage1 = fvb(R.id.iv_image_1);
        mImage2 = fvb(R.id.iv_image_2);
        mDelete0 = fvb(R.id.iv_delete_0);
        mDelete1 = fvb(R.id.iv_delete_1);
        mDelete2 = fvb(R.id.iv_delete_2);
        mFL0 = fvb(R.id.ll_image_0);
        mFL1 = fvb(R.id.ll_image_1);
        mFL2 = fvb(R.id.ll_image_2);
        mConfirmFL = fvb(R.id.fl_confirm);
        mLoadingAvi = fvb(R.id.avi);
    }

    /**
     * Every click goes to onClick below; the confirm frame, not its text view, receives the submit
     * click.
     */
    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mConfirmFL.setOnClickListener(this);
        mMenuTV.setOnClickListener(this);
        mWaterBtn.setOnClickListener(this);
        mElectricBtn.setOnClickListener(this);
        mGasBtn.setOnClickListener(this);
        mLockBtn.setOnClickListener(this);
        mOtherBtn.setOnClickListener(this);
        mImage0.setOnClickListener(this);
        mImage1.setOnClickListener(this);
        mImage2.setOnClickListener(this);
        mDelete0.setOnClickListener(this);
        mDelete1.setOnClickListener(this);
        mDelete2.setOnClickListener(this);
        mAddressRL.setOnClickListener(this);
        mNameRL.setOnClickListener(this);
        mTelephoneRL.setOnClickListener(this);
    }

    /**
     * Prefills name and phone from preferences, falling back to empty text. The key list is
     * requested only when online; otherwise the address stays empty, and uploadRepairReport then
     * rejects the form as incomplete.
     */
    @Override
    protected void initDataAfterUiAffairs() {
        String nickName = mPreferencesManager.get("nick_name", "");
        String telephone = mPreferencesManager.get("telephone", "");
        mNameTV.setText(nickName);
        mTelephoneTV.setText(telephone);
        mTitleTV.setText(R.string.repair_title);
        mMenuTV.setText(R.string.repair_query);
        mConfirmTV.setText(R.string.app_confirm);
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            requestKeyList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id to the action for each tapped control.
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.toolbar_menu:
                startActivity(new Intent(this, RepairListActivity.class));
                break;
            // Each category button records its type and then repaints all five buttons, so exactly
            // one appears highlighted.
            case R.id.btn_water:
                mRepairType = RepairType.WATER;
                resetView();
                break;
            case R.id.btn_electric:
                mRepairType = RepairType.ELECTRIC;
                resetView();
                break;
            case R.id.btn_gas:
                mRepairType = RepairType.GAS;
                resetView();
                break;
            case R.id.btn_lock:
                mRepairType = RepairType.LOCK;
                resetView();
                break;
            case R.id.btn_other:
                mRepairType = RepairType.OTHER;
                resetView();
                break;
            // Any of the three slots opens the picker. The limit is what remains under the cap:
            // with one photo chosen, at most two more can be picked. Compression is enabled
            // because previews and uploads read getCompressPath.
            case R.id.iv_image_0:
            case R.id.iv_image_1:
            case R.id.iv_image_2:
                int maxSelectNum = MAX_IMAGE_SELECT - mSelectedImageList.size();
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .compress(true)
                        .maxSelectNum(maxSelectNum)
                        .forResult(PictureConfig.CHOOSE_REQUEST);
                break;
            // ListSelectActivity receives the whole key list and the current position; without
            // loaded keys, a tip is shown instead.
            case R.id.rl_right_address:
                if (!mKeyList.isEmpty()) {
                    Intent intent = new Intent(this, ListSelectActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.repair_edit_address));
                    intent.putExtra("list", mKeyList);
                    intent.putExtra("position", mSelectIndex);
                    startActivityForResult(intent, ADDRESS_EDIT_CODE);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.home_no_key_tips, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_right_name:
                startEditActivityForResult(getResources().getString(R.string.repair_edit_name),
                        getResources().getString(R.string.repair_edit_name_hint), NAME_EDIT_CODE);
                break;
            case R.id.rl_right_telephone:
                startEditActivityForResult(getResources().getString(R.string.repair_edit_telephone),
                        getResources().getString(R.string.repair_edit_telephone_hint), TELEPHONE_EDIT_CODE);
                break;
            // Whichever delete icon is tapped, the last photo in the list is removed, and the
            // slots are then laid out again from the shortened list.
            case R.id.iv_delete_0:
            case R.id.iv_delete_1:
            case R.id.iv_delete_2:
                mSelectedImageList.remove(mSelectedImageList.size() - 1);
                updateImageList();
                break;
            // Validation and upload are handled in uploadRepairReport.
            case R.id.fl_confirm:
                uploadRepairReport();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled picker or editor leaves the form
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    List<LocalMedia> selectedImageList = PictureSelector.obtainMultipleResult(data);
                    // New picks are appended to earlier ones rather than replacing them.
                    mSelectedImageList.addAll(selectedImageList);
                    updateImageList();
                    break;
                // Choosing entry 0, the public area, stores -1; any other position is stored as
                // returned. For example, choosing position 2 stores 2 and shows that entry's
                // community name followed by its room address.
                case ADDRESS_EDIT_CODE:
                    int index = data.getIntExtra("position", 0);
                    if (index == 0) {
                        mSelectIndex = -1;
                    } else {
                        mSelectIndex = index;
                    }
                    mAddressTV.setText(mKeyList.get(index).getCommunityName()
                            + mKeyList.get(index).getRoomAddress());
                    break;
                case NAME_EDIT_CODE:
                    // The editor returns its text under "content"; only the label is updated, and
                    // the name label is not read when the report is built.
                    String name = data.getStringExtra("content");
                    mNameTV.setText(name);
                    break;
                case TELEPHONE_EDIT_CODE:
                    // The telephone label is the value validated and sent by uploadRepairReport.
                    String telephone = data.getStringExtra("content");
                    mTelephoneTV.setText(telephone);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the shared text editor with a title, a hint and the request code, which it also
     * receives as the "code" extra.
     */
    private void startEditActivityForResult(String title, String hint, int requestCode) {
        Intent intent = new Intent(this, CommonEditActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("code", requestCode);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Lays out the slots from the photo count: filled slots show their delete icon, the next slot
     * shows the add placeholder, and later slots are hidden. With one photo, slot 0 shows delete,
     * slot 1 shows the placeholder and slot 2 is hidden; with three, no placeholder remains.
     */
    private void updateImageList() {
        switch (mSelectedImageList.size()) {
            case 0:
                mFL0.setVisibility(View.VISIBLE);
                mImage0.setImageResource(R.mipmap.repair_image_more);
                mDelete0.setVisibility(View.INVISIBLE);
                mFL1.setVisibility(View.INVISIBLE);
                mFL2.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mFL0.setVisibility(View.VISIBLE);
                mDelete0.setVisibility(View.VISIBLE);
                mFL1.setVisibility(View.VISIBLE);
                mDelete1.setVisibility(View.INVISIBLE);
                mImage1.setImageResource(R.mipmap.repair_image_more);
                mFL2.setVisibility(View.INVISIBLE);
                break;
            case 2:
                mFL0.setVisibility(View.VISIBLE);
                mDelete0.setVisibility(View.VISIBLE);
                mFL1.setVisibility(View.VISIBLE);
                mDelete1.setVisibility(View.VISIBLE);
                mFL2.setVisibility(View.VISIBLE);
                mImage2.setImageResource(R.mipmap.repair_image_more);
                mDelete2.setVisibility(View.INVISIBLE);
                break;
            case 3:
                mFL0.setVisibility(View.VISIBLE);
                mDelete0.setVisibility(View.VISIBLE);
                mFL1.setVisibility(View.VISIBLE);
                mDelete1.setVisibility(View.VISIBLE);
                mFL2.setVisibility(View.VISIBLE);
                mDelete2.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Decodes each compressed file into its slot, replacing the image the switch above may
        // have set.
        for (int i = 0; i < mSelectedImageList.size(); i++) {
            LocalMedia localMedia = mSelectedImageList.get(i);
            switch (i) {
                case 0:
                    mImage0.setImageBitmap(BitmapFactory.decodeFile(localMedia.getCompressPath()));
                    break;
                case 1:
                    mImage1.setImageBitmap(BitmapFactory.decodeFile(localMedia.getCompressPath()));
                    break;
                case 2:
                    mImage2.setImageBitmap(BitmapFactory.decodeFile(localMedia.getCompressPath()));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Puts all five buttons back to the plain icon and grey text, then gives the selected one its
     * pressed icon and its own colour; NONE matches no case, so every button stays plain.
     */
    private void resetView() {
        int grey = Color.parseColor("#999999");
        int blue = Color.parseColor("#41b7fd");
        int yellow = Color.parseColor("#feb631");
        int red = Color.parseColor("#ff5432");
        int lightBlue = Color.parseColor("#52b5fd");
        int orange = Color.parseColor("#ffa737");
        mWaterBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.mipmap.repair_water_icon), null, null);
        mElectricBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.mipmap.repair_electric_icon), null, null);
        mGasBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.mipmap.repair_gas_icon), null, null);
        mLockBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.mipmap.repair_lock_icon), null, null);
        mOtherBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.mipmap.repair_other_icon), null, null);
        mWaterBtn.setTextColor(grey);
        mElectricBtn.setTextColor(grey);
        mGasBtn.setTextColor(grey);
        mLockBtn.setTextColor(grey);
        mOtherBtn.setTextColor(grey);
        switch (mRepairType) {
            case RepairType.WATER:
                mWaterBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.mipmap.repair_water_icon_pressed), null, null);
                mWaterBtn.setTextColor(blue);
                break;
            case RepairType.ELECTRIC:
                mElectricBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.mipmap.repair_electric_icon_pressed), null, null);
                mElectricBtn.setTextColor(yellow);
                break;
            case RepairType.GAS:
                mGasBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.mipmap.repair_gas_icon_pressed), null, null);
                mGasBtn.setTextColor(red);
                break;
            case RepairType.LOCK:
                mLockBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.mipmap.repair_lock_icon_pressed), null, null);
                mLockBtn.setTextColor(lightBlue);
                break;
            case RepairType.OTHER:
                mOtherBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.mipmap.repair_other_icon_pressed), null, null);
                mOtherBtn.setTextColor(orange);
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order (phone format, category, description, then address), and the first
     * failure shows its message and stops.
     */
    private void uploadRepairReport() {
        String address = mAddressTV.getText().toString();
        String telephone = mTelephoneTV.getText().toString();
        String content = mDetailET.getText().toString();
        if (!MobileUtil.isMobileNO(telephone)) {
            Toast.makeText(getApplicationContext(), R.string.repair_edit_telephone_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mRepairType == RepairType.NONE) {
            Toast.makeText(getApplicationContext(), R.string.repair_select_repair_type, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(getApplicationContext(), R.string.repair_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(address)) {
            // A visible indicator means a submission or key-list request is still running, so this
            // tap is ignored.
            if (mLoadingAvi.isShown()) {
                return;
            }
            mLoadingAvi.smoothToShow();
            // The type is sent as its number, so GAS becomes "2".
            mRepairReport.setReportType(String.valueOf(mRepairType));
            mRepairReport.setReportAddress(address);
            mRepairReport.setAccountTelephone(telephone);
            mRepairReport.setDescription(content);
            // Network calls run on a background task; UI changes are posted back with
            // runOnUiThread.
            mCoreContext.executeAsyncTask(() -> {
                try {
                    // Keys of photos that uploaded successfully, in completion order; the report
                    // is posted only when this reaches the photo count.
                    List<String> images = new ArrayList<>();
                    ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                    builder.addAttribute("reportType", mRepairReport.getReportType());
                    builder.addAttribute("reportAddress", mRepairReport.getReportAddress());
                    builder.addAttribute("accountTelephone", mRepairReport.getAccountTelephone());
                    builder.addAttribute("description", mRepairReport.getDescription());
                    // Without photos, the report is posted directly on this task.
                    if (mSelectedImageList.isEmpty()) {
                        requestUploadReport(builder);
                    } else {
                        // Each photo fetches its own upload token and is stored under a fresh
                        // random UUID key ending in ".jpg".
                        for (LocalMedia media : mSelectedImageList) {
                            String url = "https://api.service.example/property/qiniu/getToken.do?type=0";
                            String response = mHttpService.get(url);
                            HttpResponse qnResponse = JacksonUtil.readValue(response, HttpResponse.class);
                            if (qnResponse.isSuccess()) {
                                String key = UUIDUtil.createRandomUUID() + ".jpg";
                                // The token is the data field of the token response, cast to
                                // String. The upload runs asynchronously, and its result arrives
                                // in complete().
                                mUploadManager.put(media.getCompressPath(), key, (String) qnResponse.getData(), new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject response) {
                                        if (info.isOK()) {
                                            images.add(key);
                                            // submit the report once every selected image has been uploaded
                                            if (mSelectedImageList.size() == images.size()) {
                                                // The report is posted from a new background task;
                                                // photo keys are attached as image0, image1 and so
                                                // on in upload-completion order, so two uploads give
                                                // image0 and image1.
                                                mCoreContext.executeAsyncTask(() -> {
                                                    for (int i = 0; i < images.size(); i++) {
                                                        builder.addAttribute("image" + i, images.get(i));
                                                    }
                                                    requestUploadReport(builder);
                                                    runOnUiThread(() -> mLoadingAvi.smoothToHide());
                                                });
                                            }
                                        } else {
                                            // A failed upload hides the indicator. The other
                                            // uploads continue, but the count can no longer match,
                                            // so the report is not posted.
                                            Toast.makeText(getApplicationContext(),
                                                    R.string.app_upload_failed, Toast.LENGTH_SHORT).show();
                                            mLoadingAvi.smoothToHide();
                                        }
                                    }
                                }, null);
                            } else {
                                // A failed token request shows an error and hides the indicator
                                // for this photo; the loop still goes on to the next photo.
                                runOnUiThread(() -> {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.app_upload_failed, Toast.LENGTH_SHORT).show();
                                    mLoadingAvi.smoothToHide();
                                });
                            }
                        }
                    }
                } catch (IOException e) {
                    // An IOException from a token request ends the loop over the remaining photos.
                    e.printStackTrace();
                    runOnUiThread(() -> mLoadingAvi.smoothToHide());
                }
                // Without images the report has been answered by now. With images the indicator,
                // which keeps a second tap out, stays until the report is answered or an upload
                // fails.
                if (mSelectedImageList.isEmpty()) {
                    runOnUiThread(() -> {
                        mLoadingAvi.smoothToHide();
                    });
                }
            });
        } else {
            // An empty address, left blank when no key list was loaded, blocks submission.
            Toast.makeText(getApplicationContext(), R.string.app_info_incomplete, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the built parameters and reports the outcome on the UI thread. On success it opens the
     * repair list and closes this screen. An IOException is only printed, and the caller hides the
     * indicator. It is called only from background tasks.
     */
    final void requestUploadReport(ParamBuilder builder) {
        try {
            String url = "https://api.service.example/property/maintenance/saveOrUpdate.do";
            String response = mHttpService.post(url, builder.toString());
            HttpResponse reportResponse = JacksonUtil.readValue(response, HttpResponse.class);
            runOnUiThread(() -> {
                if (reportResponse.isSuccess()) {
                    Toast.makeText(getApplicationContext(), R.string.app_upload_success, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this, RepairListActivity.class));
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.app_upload_failed, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user's keys in the background, guarded by the indicator like a submission, and
     * rebuilds the address list.
     */
    private void requestKeyList() {
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            List<Key> keyList = HttpUtil.httpRequestKeyList(mHttpService, mPreferencesManager);
            // The list is cleared first so that a repeated fetch does not duplicate entries.
            mKeyList.clear();
            // The synthetic public-area entry is built from the stored community id and name and
            // always sits at index 0.
            Key communityKey = new Key();
            communityKey.setCommunityId(mPreferencesManager.get("commnunity_id", ""));
            communityKey.setCommunityName(mPreferencesManager.get("commnunity_name", ""));
            communityKey.setRoomAddress(getResources().getString(R.string.repair_public_area));
            mKeyList.add(communityKey);
            // Only keys whose accepted value is nonzero are offered: for keys with accepted values
            // 1, 0 and 2, the list ends with two real entries after the public area.
            for (Key key : keyList) {
                if (key.getAccepted() != 0) {
                    mKeyList.add(key);
                }
            }
            runOnUiThread(() -> {
                // A size of one means only the public-area entry exists; otherwise entry 1 is
                // shown, matching the initial mSelectIndex.
                if (mKeyList.size() <= 1) {
                    Toast.makeText(getApplicationContext(), R.string.repair_no_key, Toast.LENGTH_SHORT).show();
                } else {
                    Key key = mKeyList.get(1);
                    mAddressTV.setText(key.getCommunityName() + key.getRoomAddress());
                }
                mLoadingAvi.smoothToHide();
            });
        });
    }
}
