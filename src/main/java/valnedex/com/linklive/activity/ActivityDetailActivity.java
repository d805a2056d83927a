/*
 * Shows one activity's details for the id passed in the launching intent, and lets the user join,
 * cancel a join, open the list of joined accounts, or share the activity to WeChat. The details
 * are reloaded from the server each time the screen resumes. requestActivityDetail runs the query
 * on a background task, stores the first result in mActivityData and hands it to updateUI, which
 * posts every view change to the UI thread. The share dialog and the action button are ignored
 * until a first successful reply has filled mActivityData. The loading spinner doubles as a busy
 * flag: while it is shown, non-forced detail requests and cancel requests return without sending
 * anything.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.ActivityData;
import valnedex.com.linklive.bean.ActivityRecordData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.dialog.ChooseShareDialog;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.WeChatUtil;
import valnedex.com.linklive.view.AvatarCircleView;
import valnedex.com.linklive.view.CachedImageView;

public class ActivityDetailActivity extends BaseActivity implements View.OnClickListener,
        ChooseShareDialog.ChooseCallback {

    /**
     * Intent extra key under which the launching screen passes the activity id as a String.
     */
    public static final String BUNDLE_DATA = "DATA_ID";

    private ImageView mBackIV, mMenuIV, mActivityStateIV;
    private TextView mTitleTV, mActivityTitleTV, mActivityContentTV, mBeginTV, mEndTV, mAddressTV,
            mTotalTV, mFeeTV, mChargerTV, mTelephone, mDeadlineTV, mActionTV, mParticipateTV;
    private FrameLayout mActionFL;
    private LinearLayout mJoinedListLL;
    private CachedImageView mPosterIV;
    /**
     * Six avatar slots that are filled in reverse order: the first participant record goes into
     * mCircle5 and the sixth into mCircle0.
     */
    private AvatarCircleView mCircle0, mCircle1, mCircle2, mCircle3, mCircle4, mCircle5;


    /**
     * Last details received from the server. It is null until the first successful detail reply
     * and is replaced on every later one.
     */
    private ActivityData mActivityData;
    private String mActivityID;
    /**
     * Built on the first share tap and reused for every later tap.
     */
    private ChooseShareDialog mChooseDialog;
    /**
     * Loading spinner whose visibility is also the in-flight check used by requestActivityDetail
     * and requestJoinOut.
     */
    private AVLoadingIndicatorView mLoadingAvi;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mActivityID = bundle.getString(BUNDLE_DATA);
        // An empty or missing id cannot be queried, so the screen closes at once.
        if(TextUtils.isEmpty(mActivityID)) {
            finish();
        }
    }

    @Override
    protected void initDataIgnoreUi() {
    }

    @Override
    protected void viewAffairs() {
        mBackIV = fvb(R.id.toolbar_back);
        mTitleTV = fvb(R.id.toolbar_title);
        mMenuIV = fvb(R.id.toolbar_menu);
        mActivityStateIV = fvb(R.id.iv_activity_state);
        mPosterIV = fvb(R.id.iv_activity_poster);
        mActivityTitleTV = fvb(R.id.tv_activity_title);
        mActivityContentTV = fvb(R.id.tv_activity_content);
        mBeginTV = fvb(R.id.tv_begin_time);
        mEndTV = fvb(R.id.tv_end_time);
        mAddressTV = fvb(R.id.tv_address);
        mTotalTV = fvb(R.id.tv_total);
        mFeeTV = fvb(R.id.tv_fee);
        mChargerTV = fvb(R.id.tv_charger);
        mTelephone = fvb(R.id.tv_telephone);
        mDeadlineTV = fvb(R.id.tv_deadline_time);
        mParticipateTV = fvb(R.id.tv_count);
        mCircle0 = fvb(R.id.circle_view_0);
        mCircle1 = fvb(R.id.circle_view_1);
        mCircle2 = fvb(R.id.circle_view_2);
        mCircle3 = fvb(R.id.circle_view_3);
        mCircle4 = fvb(R.id.circle_view_4);
        mCircle5 = fvb(R.id.circle_view_5);
        mActionFL = fvb(R.id.fl_action);
        mActionTV = fvb(R.id.tv_action);
        mJoinedListLL = fvb(R.id.ll_join_list);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mMenuIV.setOnClickListener(this);
        mActionTV.setOnClickListener(this);
        // Tapping the participants row opens the joined-accounts list for this activity.
        mJoinedListLL.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(getString(R.string.activity_title));
        mMenuIV.setImageResource(R.mipmap.activity_share_icon);
    }

    /**
     * Fills every detail view from data and chooses the badge and action button state. It is
     * called from the worker thread, so all of its work is wrapped in runOnUiThread.
     */
    private void updateUI(ActivityData data) {
        runOnUiThread(() -> {
            // Image paths from the server are relative and get the image host prepended.
            mPosterIV.setImageUrl("https://img.linklive.example/" + data.getImageUrl());
            mActivityTitleTV.setText(data.getName());
            // The detail text is HTML markup from the server, rendered as styled text.
            mActivityContentTV.setText(Html.fromHtml(data.getDetail()));
            mBeginTV.setText(DateTimeUtil.SDF_CHARACTOR.format(data.getBeginTime()));
            mEndTV.setText(DateTimeUtil.SDF_CHARACTOR.format(data.getEndTime()));
            mAddressTV.setText(data.getAddress());
            mTotalTV.setText(data.getAvailablePeople() + "人");
            mFeeTV.setText(data.getActivityFee() + "元");
            mChargerTV.setText(data.getCharger());
            mTelephone.setText(data.getChargerTelephone());
            mDeadlineTV.setText(DateTimeUtil.SDF_CHARACTOR.format(data.getDeadLineTime()));
            // A single timestamp is used for every deadline and end-time comparison below, so all
            // branches judge against the same moment.
            Date now = new Date();
            //已参与、报名截止或满员时不可报名
            if(data.getJoined() == ActivityListActivity.JoinState.IN ||
                    data.getDeadLineTime().before(now) ||
                    data.getParticipatePeople() >= data.getAvailablePeople()) {
                mActivityStateIV.setVisibility(View.VISIBLE);
                //报名是否截止
                if(data.getDeadLineTime().before(now)) {
                    mActionFL.setBackground(getResources().getDrawable(R.drawable.radius_rectangle_bg));
                    mActionTV.setEnabled(false);
                    //活动是否结束
                    if(data.getEndTime().before(now)) {
                        mActivityStateIV.setImageResource(R.mipmap.activity_state_finish);
                        mActionTV.setText(R.string.activity_state_finish);
                    } else {
                        mActionTV.setText(R.string.activity_state_join_finish);
                        //是否已参与或满员
                        if(data.getJoined() == ActivityListActivity.JoinState.IN) {
                            mActivityStateIV.setImageResource(R.mipmap.activity_state_in);
                        } else if(data.getParticipatePeople() >= data.getAvailablePeople()) {
                            mActivityStateIV.setImageResource(R.mipmap.activity_state_full);
                        }
                    }
                } else if(data.getJoined() == ActivityListActivity.JoinState.IN) {
                    mActivityStateIV.setImageResource(R.mipmap.activity_state_in);
                    mActionFL.setBackground(getResources().getDrawable(R.drawable.radius_rectangle_bg_focused));
                    mActionTV.setEnabled(true);
                    mActionTV.setText(R.string.activity_state_out);
                } else if(data.getParticipatePeople() >= data.getAvailablePeople()) {
                    mActivityStateIV.setImageResource(R.mipmap.activity_state_full);
                    mActionFL.setBackground(getResources().getDrawable(R.drawable.radius_rectangle_bg));
                    mActionTV.setEnabled(false);
                    mActionTV.setText(R.string.activity_state_full);
                }
            } else {
                // Open for sign-up: no badge, and an enabled button that onClick routes to
                // JoinInActivity.
                mActivityStateIV.setVisibility(View.GONE);
                mActionFL.setBackground(getResources().getDrawable(R.drawable.radius_rectangle_bg_focused));
                mActionTV.setEnabled(true);
                mActionTV.setText(R.string.activity_state_in);
            }

            // All six slots are cleared first so that avatars from an earlier refresh do not stay
            // when fewer records come back.
            mCircle0.setImageDrawable(null);
            mCircle1.setImageDrawable(null);
            mCircle2.setImageDrawable(null);
            mCircle3.setImageDrawable(null);
            mCircle4.setImageDrawable(null);
            mCircle5.setImageDrawable(null);

            List<ActivityRecordData> recordDataList = data.getRecordDataList();
            // The count comes from participatePeople, not from the list size, so it can exceed the
            // six avatars shown.
            mParticipateTV.setText(String.valueOf(data.getParticipatePeople()));

            //头像从最后一个位置开始依次往前显示
            for(int i=0; i<recordDataList.size(); i++) {
                ActivityRecordData recordData = recordDataList.get(i);
                // An empty url means the record has no head image, and the launcher icon is shown
                // instead.
                String url = "";
                if(!TextUtils.isEmpty(recordData.getHeadImage())) {
                    url = "https://img.linklive.example/" + recordData.getHeadImage();
                }
                // Indexes 0 to 5 map to mCircle5 down to mCircle0. Records past the sixth match no
                // case and are not shown.
                switch (i) {
                    case 0:
                        if(!TextUtils.isEmpty(url)) {
                            mCircle5.setImageUrl(url);
                        } else {
                            mCircle5.setImageResource(R.mipmap.ic_launcher_round);
                        }
                        break;
                    case 1:
                        if(!TextUtils.isEmpty(url)) {
                            mCircle4.setImageUrl(url);
                        } else {
                            mCircle4.setImageResource(R.mipmap.ic_launcher_round);
                        }
                        break;
                    case 2:
                        if(!TextUtils.isEmpty(url)) {
                            mCircle3.setImageUrl(url);
                        } else {
                            mCircle3.setImageResource(R.mipmap.ic_launcher_round);
                        }
                        break;
                    case 3:
                        if(!TextUtils.isEmpty(url)) {
                            mCircle2.setImageUrl(url);
                        } else {
                            mCircle2.setImageResource(R.mipmap.ic_launcher_round);
                        }
                        break;
                    case 4:
                        if(!TextUtils.isEmpty(url)) {
                            mCircle1.setImageUrl(url);
                        } else {
                            mCircle1.setImageResource(R.mipmap.ic_launcher_round);
                        }
                        break;
                    case 5:
                        if(!TextUtils.isEmpty(url)) {
                            mCircle0.setImageUrl(url);
                        } else {
                            mCircle0.setImageResource(R.mipmap.ic_launcher_round);
                        }
                        break;
                }
            }
        });
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_detail;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the join screen or the participant list shows
        // the current state. It is skipped while the spinner is already showing another request.
        requestActivityDetail(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_join_list:
                Intent intent = new Intent(ActivityDetailActivity.this, ActivityJoinedAccountListActivity.class);
                // The participant list needs only the id and fetches its own records.
                intent.putExtra(ActivityJoinedAccountListActivity.BUNDLE_DATA, mActivityID);
                startActivity(intent);
                break;
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.toolbar_menu:
                // Sharing and joining need the activity's details, which come with the first reply.
                if(mActivityData != null) {
                    showChooseDialogWindow();
                }
                break;
            case R.id.tv_action:
                if(mActivityData == null) {
                    break;
                }
                // Joined users cancel directly from here, while everyone else goes to the join
                // screen with the whole details object under the "DATA" key.
                if(mActivityData.getJoined() == ActivityListActivity.JoinState.IN) {
                    requestJoinOut();
                } else {
                    Intent intent2 = new Intent(ActivityDetailActivity.this, JoinInActivity.class);
                    intent2.putExtra("DATA", mActivityData);
                    startActivity(intent2);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onShareFriend() {
        String descriptionStr = getString(R.string.activity_share_description);
        String url = "https://admin.linklive.example/linklive/mobile/activity/activityInfo.html?id=" + mActivityData.getId();
        WeChatUtil.shareToWeChat(getApplicationContext(), url, mActivityData.getName(), descriptionStr, "https://img.linklive.example/" + mActivityData.getImageUrl(), SendMessageToWX.Req.WXSceneSession);
    }

    @Override
    public void onShareMoment() {
        String descriptionStr = getString(R.string.activity_share_description);
        String url = "https://admin.linklive.example/linklive/mobile/activity/activityInfo.html?id=" + mActivityData.getId();
        WeChatUtil.shareToWeChat(getApplicationContext(), url, mActivityData.getName(), descriptionStr, "https://img.linklive.example/" + mActivityData.getImageUrl(), SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * The dialog is built once and afterwards only reshown. Its gravity and animation are set
     * again on every show, anchoring it to the bottom of the screen.
     */
    private void showChooseDialogWindow() {
        if(mChooseDialog == null) {
            mChooseDialog = new ChooseShareDialog(this, R.style.TransparentDialog);
            mChooseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mChooseDialog.setChooseCallback(this);
        }
        Window window = mChooseDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.CustomPopupWindowStyle);
        mChooseDialog.show();
    }

    /**
     * When force is false and the spinner is visible, for example when onResume fires during a
     * cancel, the call returns without a request. Passing true bypasses that check.
     */
    private void requestActivityDetail(boolean force) {
        if(mLoadingAvi.isShown() && !force) {
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                // The list endpoint is queried with only the id, and only the first element of the
                // returned list is used.
                builder.addAttribute("id", mActivityID);
                String params = builder.toString();
                String body = mHttpService.post("https://api.linklive.example/shop/activity/queryList.do", params);
                HttpResponse response = JacksonUtil.readValue(body, HttpResponse.class);
                if(response.isSuccess()) {
                    List list = (List) response.getData();
                    // An empty list means no activity has this id, so the screen closes.
                    if(!list.isEmpty()) {
                        ActivityData data = JacksonUtil.convertValue(list.get(0), ActivityData.class);
                        // Assigned on the worker thread before updateUI posts its work, so click
                        // handlers see the new data once the views change.
                        mActivityData = data;
                        updateUI(data);
                    } else {
                        runOnUiThread(() -> {
                            finish();
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        // On a server-side failure the server's own message is shown, and the old
                        // data and views stay as they were.
                        Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after success, server failure or IOException alike, so the spinner is hidden
            // in each of those cases.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }

    /**
     * Cancels the user's join for this activity. It returns without a request if the spinner
     * already marks one in flight.
     */
    private void requestJoinOut() {
        if(mLoadingAvi.isShown()) return;
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("id", mActivityID);
                String body = mHttpService.post("https://api.linklive.example/shop/activity/cancel.do", builder.toString());
                HttpResponse response = JacksonUtil.readValue(body, HttpResponse.class);
                runOnUiThread(() -> {
                    if(response.isSuccess()) {
                        // Reloads with force set to true because this method's spinner is still
                        // visible and would otherwise block the reload.
                        requestActivityDetail(true);
                        Toast.makeText(getApplicationContext(), R.string.activity_cancel_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.activity_cancel_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Queued after the result handling, so it runs once the toast and any reload have been
            // started.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }
}
