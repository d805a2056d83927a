/*
 * Lets the user report a moment by picking one reason and adding optional free text. The moment
 * comes from the start extras, and the reasons come from a string array shown as a single-choice
 * list. The chosen row index in mItemChecked is shared by the list adapter and the upload. The
 * toolbar menu sends the complaint on a background task. If a reply is parsed, the result screen
 * opens and this screen closes; if an IOException occurs, the screen stays open with a toast.
 * Focusing the extra-text field scrolls the page up by 160 dp, and losing focus scrolls it back.
 */
package valnedex.com.linklive.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.FriendMomentData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.view.AutoHeightListView;

public class ComplaintActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Extras key for the FriendMomentData being reported, which is read back as a Parcelable.
     */
    public static final String BUNDLE_DATA = "content";

    private TextView mTitleTV;

    private TextView mMenuTV;

    private ImageView mBackIV;

    private AutoHeightListView mListView;

    private EditText mAddonET;

    private ScrollView mScrollView;

    private ObjectAnimator mAnimatorIn;
    private ObjectAnimator mAnimatorOut;

    private List<String> mReportItemList;

    private FriendMomentData mMomentData;

    private AVLoadingIndicatorView mLoadingAvi;

    /**
     * Index into mReportItemList of the chosen reason. Row taps write it and the upload reads it.
     * It starts at 0, so the first reason is preselected.
     */
    private int mItemChecked = 0;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mMomentData = bundle.getParcelable(BUNDLE_DATA);
    }

    @Override
    protected void initDataIgnoreUi() {
        mReportItemList = new ArrayList<>();
        // 初始化数据
        mReportItemList.addAll(Arrays.asList(getResources().getStringArray(R.array.complaint_item)));

        // Both animators drive the scrollY property and take mScrollView as their target, so
        // viewAffairs must already have found the view when this runs. Out scrolls 0 to 160 dp and
        // In scrolls back, each over 300 ms.
        mAnimatorOut = ObjectAnimator.ofInt(mScrollView, "scrollY", 0, DensityUtil.dip2px(getApplicationContext(), 160.0F)).setDuration(300);
        mAnimatorIn = ObjectAnimator.ofInt(mScrollView, "scrollY",  DensityUtil.dip2px(getApplicationContext(), 160.0F), 0).setDuration(300);
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mMenuTV = fvb(R.id.toolbar_menu);
        mBackIV = fvb(R.id.toolbar_back);

        mListView = fvb(R.id.list_view);
        mAddonET = fvb(R.id.edit_text_addon);
        mScrollView = fvb(R.id.scroll_view);

        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mMenuTV.setOnClickListener(this);

        mAddonET.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                mAnimatorOut.start();
            }else{
                mAnimatorIn.start();
            }
        });
    }

    @Override
    protected void initDataAfterUiAffairs() {
        // With no moment there is nothing to report, so the screen closes before any adapter is
        // attached.
        if(mMomentData != null){
            mTitleTV.setText(R.string.complaint_activity_title);
            mMenuTV.setText(R.string.complaint_activity_menu);
            mListView.setAdapter(new ListViewAdapter());
        }else{
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.toolbar_back : finish(); break;
            case R.id.toolbar_menu : requestUploadComplaint(); break;

            default: break;
        }
    }

    private void requestUploadComplaint(){
        // The loading indicator also acts as a busy flag: while it is shown, another tap on the
        // menu sends nothing.
        if(mLoadingAvi.isShown()){
            return;
        }else {
            mLoadingAvi.smoothToShow();
        }

        // The request runs off the UI thread, so the indicator, toast and finish go through
        // runOnUiThread.
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("contentId", mMomentData.getId());
                // The reason and the extra text are joined with hash marks. For example, reason
                // "Spam" with text "ads" gives "#Spam#ads", and an empty field gives "#Spam#".
                builder.addAttribute("content", "#" + mReportItemList.get(mItemChecked) + "#" + mAddonET.getText().toString());
                String response = mHttpService.post("https://api.service.example/shop/complaint/save.do", builder.toString());
                HttpResponse httpResponse = JacksonUtil.readValue(response, HttpResponse.class);

                // The result screen opens for any reply that parses, whether it reports success or
                // not; the success flag only travels in the "data" extra.
                Intent intent = new Intent(this, MomentResultActivity.class);
                intent.putExtra("type", MomentResultActivity.ResultType.COMPLAINT);
                intent.putExtra("data", httpResponse.isSuccess());

                startActivity(intent);
            } catch (IOException e) {
                e.printStackTrace();
                // Not sent: the screen stays, so the complaint can be sent again.
                runOnUiThread(() -> {
                    mLoadingAvi.smoothToHide();
                    Toast.makeText(getApplicationContext(), R.string.app_server_offline, Toast.LENGTH_SHORT).show();
                });
                return;
            }

            // Reached only when no IOException was thrown. The complaint screen closes after the
            // result screen has been started.
            runOnUiThread(() -> {
                mLoadingAvi.smoothToHide();
                finish();
            });
        });
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_complaint;
    }

    /**
     * Single-choice adapter over mReportItemList. The selection lives in the outer mItemChecked,
     * so notifyDataSetChanged redraws every row's check icon and only one row shows as selected.
     */
    private class ListViewAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mReportItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mReportItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                // Rows are inflated without a parent, and the child views are looked up again on
                // every bind rather than cached.
                convertView = LayoutInflater.from(getApplicationContext()).inflate( R.layout.list_view_complaint_item, null);
            }
            // Set on every bind: a reused row checks the reason it now shows.
            convertView.setOnClickListener(v -> {
                mItemChecked = position;
                notifyDataSetChanged();
            });

            TextView itemNameTV = convertView.findViewById(R.id.tv_item_name);
            ImageView checkedIV = convertView.findViewById(R.id.iv_check);

            // Only the row whose position equals mItemChecked gets the selected icon; every other
            // row gets the unselected one.
            if(mItemChecked == position){
                checkedIV.setImageResource(R.mipmap.report_item_select);
            }else {
                checkedIV.setImageResource(R.mipmap.report_item_unselec);
            }
            itemNameTV.setText(mReportItemList.get(position));
            return convertView;
        }
    }
}
