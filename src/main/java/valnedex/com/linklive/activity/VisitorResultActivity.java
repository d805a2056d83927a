/*
 * Shows the result of creating a temporary visitor pass and lets the user send it on. The visitor
 * passed in the bundle is displayed at once, while requestTempPassCode posts it to the server on a
 * background task. A successful reply supplies the record id (mDataId) and a passcode, which is
 * shown as text and as a QR image. Tapping the card opens a bottom dialog whose callbacks share a
 * link built from mDataId by SMS or chat, so sending works only after the request has succeeded.
 * SMS permission is requested at start through EasyPermissions.
 */
package valnedex.com.linklive.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.loopeer.shadow.ShadowView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.TemporaryVisitor;
import valnedex.com.linklive.constant.PermissionConst;
import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.dialog.ChooseSendDialog;
import valnedex.com.linklive.google.zxing.encoding.EncodingHandler;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.WeChatUtil;

public class VisitorResultActivity extends BaseActivity implements View.OnClickListener, ChooseSendDialog.ChooseCallback,
 EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /**
     * Bundle key under which the caller must put the TemporaryVisitor; parseNonNullBundle reads it
     * back with a cast.
     */
    public static final String BUNDLE_DATA = "data";
    private TextView mTitleTV;
    private ImageView mBackIV;
    private ImageView mQRIV;
    private ShadowView mCardView;
    private TextView mCardTV;
    private TextView mPassCodeTV;
    private TextView mVisitorNameTV;
    private TextView mVisitorTelephoneTV;
    private TextView mStartTimeTV;
    private TextView mEndTimeTV;
    private TextView mInviteTV;
    private TextView mPassAreaTV;
    private AVLoadingIndicatorView mLoadingAvi;
    /**
     * Visitor entered on the previous screen; the display and request steps dereference it without
     * a null check, so it must be present in the bundle.
     */
    private TemporaryVisitor mTempVisitor;
    /**
     * Created lazily on the first send tap and reused afterwards.
     */
    private ChooseSendDialog mChooseDialog;
    /**
     * Server id of the created pass, null until requestTempPassCode succeeds; onClick uses it to
     * decide whether sending is allowed. It is written on the worker thread and read on the UI
     * thread.
     */
    private String mDataId;
    // 请求权限码
    @AfterPermissionGranted(PermissionConst.SEND_SMS)
    private void askPermissions(){
        // The annotation makes EasyPermissions call this method again once the SEND_SMS request
        // code is fully granted; by then the check is true, so nothing is requested twice.
        if(!hasRequiredPermissions()){
            // 如果没授权，则请求授权
            EasyPermissions.requestPermissions(this, getString(R.string.app_rational_message), PermissionConst.SEND_SMS, REQUIRED_PERMISSIONS);
        }
    }

    // 检测是否已经授权,如果已经授权,返回true
    private boolean hasRequiredPermissions(){
        return EasyPermissions.hasPermissions(VisitorResultActivity.this, REQUIRED_PERMISSIONS);
    }

    /**
     * Permissions that are checked and requested together under PermissionConst.SEND_SMS.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.SEND_SMS
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system result to EasyPermissions, which dispatches to onPermissionsGranted or
        // onPermissionsDenied and to the annotated askPermissions; without this forwarding none of
        // those callbacks run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, VisitorResultActivity.this);
    }

    /**
     * 被授予的权限的回调
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Logger.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    /**
     * 被拒绝的权限的回调
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
    }

    /**
     * 弹出提示框被点击的回调
     */
    @Override
    public void onRationaleAccepted(int requestCode) {
        Logger.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    /**
     * 弹出提示框被拒绝的回调
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        Logger.d(TAG, "onRationaleDenied:" + requestCode);
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        // A missing entry leaves null here, and an entry of another type throws
        // ClassCastException; later steps assume a valid visitor.
        mTempVisitor = (TemporaryVisitor) bundle.get(BUNDLE_DATA);
    }

    @Override
    protected void initDataIgnoreUi() {
        askPermissions();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mQRIV = fvb(R.id.iv_qr);
        mCardView = fvb(R.id.card_view);
        mCardTV = fvb(R.id.text_view);
        mPassCodeTV = fvb(R.id.tv_pass_code);
        mVisitorNameTV = fvb(R.id.tv_visitor_name);
        mVisitorTelephoneTV = fvb(R.id.tv_visitor_telephone);
        mStartTimeTV = fvb(R.id.tv_start_time);
        mEndTimeTV = fvb(R.id.tv_end_time);
        mInviteTV = fvb(R.id.tv_invite);
        mPassAreaTV = fvb(R.id.tv_pass_area);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mCardView.setOnClickListener(this);
        mBackIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        // Started first so the network call runs while the fields below are filled from the local
        // copy; it needs mLoadingAvi and the pass code views already bound by viewAffairs.
        requestTempPassCode();
        mTitleTV.setText(R.string.visitor_title);
        mCardTV.setText(R.string.confirm_send);
        mVisitorNameTV.setText(mTempVisitor.getVisitorName());
        mVisitorTelephoneTV.setText(mTempVisitor.getVisitorTelephone());
        mStartTimeTV.setText(mTempVisitor.getStartTime());
        mEndTimeTV.setText(mTempVisitor.getEndTime());
        // The inviter shown is the stored nickname, the same value sent as accountName in the
        // request.
        mInviteTV.setText(mPreferencesManager.get("nick_name", ""));
        mPassAreaTV.setText(mTempVisitor.getPassArea());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.card_view:
                // mDataId is set only by a successful pass request, so a tap before the reply
                // arrives or after a failure shows a hint instead of the dialog.
                if (!TextUtils.isEmpty(mDataId)) {
                    showChooseDialogWindow();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_pass_code_tip, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onSmsSelect() {
        // Opens the messaging app prefilled with the visitor's number and a link carrying mDataId;
        // the user still sends the message by hand.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("smsto:"));
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("address", mTempVisitor.getVisitorTelephone());
        sendIntent.putExtra("sms_body", "您的好友邀请您访问邻客，点击查看详情https://admin.linklive.example/linklive/mobile/fk.html?id=" + mDataId);
        startActivity(sendIntent);
    }

    @Override
    public void onWechatSelect() {
        // Same link as the SMS path, handed to the share helper together with a title and a
        // description.
        String url = "https://admin.linklive.example/linklive/mobile/fk.html?id=" + mDataId;
        WeChatUtil.shareToWeChat(getApplicationContext(), url, "您收到一个邀请函", "您的好友邀请您访问邻客，点击查看详情");
    }

    private void showChooseDialogWindow() {
        // The callback and the no-title feature are set only on creation; requestWindowFeature has
        // to run before the dialog's content is shown.
        if (null == mChooseDialog) {
            mChooseDialog = new ChooseSendDialog(this, R.style.TransparentDialog);
            mChooseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mChooseDialog.setChooseCallback(this);
        }
        // Gravity and animation are applied on every show, so the dialog always appears at the
        // bottom of the screen with the popup animation.
        Window window = mChooseDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.CustomPopupWindowStyle);
        mChooseDialog.show();
    }

    private void requestTempPassCode() {
        // Shown on the UI thread before the task starts; the last runOnUiThread inside the task
        // hides it again.
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            // 从运行空间中获取基础数据
            String accountId = mPreferencesManager.get("account_id", "");
            String accountName = mPreferencesManager.get("nick_name", "");
            String response;
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("communityId", mTempVisitor.getCommunityId());
                paramBuilder.addAttribute("communityName", mTempVisitor.getCommunityName());
                paramBuilder.addAttribute("accountId", accountId);
                paramBuilder.addAttribute("accountName", accountName);
                paramBuilder.addAttribute("visitorTelephone", mTempVisitor.getVisitorTelephone());
                paramBuilder.addAttribute("visitorName", mTempVisitor.getVisitorName());
                paramBuilder.addAttribute("passArea", mTempVisitor.getPassArea());
                paramBuilder.addAttribute("startTime", mTempVisitor.getStartTime());
                paramBuilder.addAttribute("endTime", mTempVisitor.getEndTime());
                paramBuilder.addAttribute("useCount", mTempVisitor.getUseCount());
                // Blocking POST, which is why the whole body runs inside executeAsyncTask rather
                // than on the UI thread.
                response = mHttpService.post(
                        "https://api.linklive.example/facility/visitor/createVisitorPassport.do",
                        paramBuilder.toString()
                );
                HttpResponse httpResponse = JacksonUtil.readValue(response, HttpResponse.class);
                if (httpResponse.isSuccess()) {
                    TemporaryVisitor responseData = JacksonUtil.convertValue(httpResponse.getData(), TemporaryVisitor.class);
                    // Assigned on the worker before the UI update, so the send dialog becomes
                    // available even if the passcode turns out empty.
                    mDataId = responseData.getId();
                    runOnUiThread(() -> {
                        String passcode = responseData.getPwd();
                        // An empty passcode leaves the text and QR image unchanged, although
                        // mDataId is already set.
                        if (!TextUtils.isEmpty(passcode)) {
                            // 设置通行码及其二维码
                            mPassCodeTV.setText(passcode);
                            // QR image of the passcode, 160 dp square, converted to pixels for the
                            // current screen.
                            Bitmap bitmap = EncodingHandler.createQRCode(
                                    passcode,
                                    DensityUtil.dip2px(getApplicationContext(), 160.0F),
                                    DensityUtil.dip2px(getApplicationContext(), 160.0F),
                                    null
                            );
                            mQRIV.setImageBitmap(bitmap);
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        // Any non-success reply is reported with the timeout message, whatever the
                        // server's reason.
                        Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (IOException e) {
                // An I/O failure only prints the trace; the user gets no toast, but the loader is
                // still hidden below.
                e.printStackTrace();
            }
            // Reached after success, after a non-success reply and after a caught I/O error alike.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }
    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_visitor_result;
    }
}
