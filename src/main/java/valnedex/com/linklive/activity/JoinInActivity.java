/*
 * Collects up to three participants' name, phone and gender for one event passed in the launching
 * Intent, checks them, and posts them as JSON to a join endpoint. Three fixed rows in the layout
 * are wrapped by ItemViewHolder, and each holder's isVisible flag is the shared state that the add
 * row, the delete icons, refreshUI and requestJoinIn read or write. Tapping add reveals the first
 * hidden row, delete hides a row and resets its fields, and refreshUI then syncs row visibility,
 * labels and the add row. On submit, visible rows become DataItem objects sent on a background
 * task; success opens JoinSuccessActivity and closes this screen.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.ActivityData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.MobileUtil;
import valnedex.com.linklive.view.CachedImageView;

public class JoinInActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent extra key under which callers must put the Parcelable ActivityData;
     * parseNonNullBundle reads it.
     */
    public static final String BUNDLE_DATA = "DATA";
    private ImageView mBackIV;
    private TextView mTitleTV;
    private AVLoadingIndicatorView mLoadingAvi;
    private LinearLayout mAddLL;
    private FrameLayout mAddFL;
    private TextView mActionTV;

    private TextView mActivityNameTV;
    private TextView mStartTimeTV;
    private CachedImageView mPosterIV;

    /**
     * Holders for the three entry rows in layout order; index 0 is the primary entrant and its
     * delete icon is hidden.
     */
    private List<ItemViewHolder> mItemHolderList;
    private ActivityData mActivityData;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        // Without the event there is nothing to join, so the screen closes.
        mActivityData = bundle.getParcelable(BUNDLE_DATA);
        if(mActivityData == null) {
            finish();
        }
    }

    @Override
    protected void initDataIgnoreUi() {
        // Created here because viewAffairs adds the holders to it, so this hook has to run before
        // viewAffairs.
        mItemHolderList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mAddLL = fvb(R.id.ll_add);
        mAddFL = fvb(R.id.fl_add);
        mActionTV = fvb(R.id.tv_action);

        mActivityNameTV = fvb(R.id.tv_activity_name);
        mStartTimeTV = fvb(R.id.tv_time_start);
        mPosterIV = fvb(R.id.iv_poster);
        mLoadingAvi = fvb(R.id.avi);
        // Only row 0 starts with isVisible true; rows 1 and 2 stay flagged hidden until the add
        // row is tapped.
        mItemHolderList.add(new ItemViewHolder(fvb(R.id.join_item_0), true));
        mItemHolderList.add(new ItemViewHolder(fvb(R.id.join_item_1), false));
        mItemHolderList.add(new ItemViewHolder(fvb(R.id.join_item_2), false));
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mAddLL.setOnClickListener(this);
        mActionTV.setOnClickListener(this);
        for(int i=0; i<mItemHolderList.size(); i++){
            final ItemViewHolder holder = mItemHolderList.get(i);
            if(i == 0){
                // INVISIBLE rather than GONE keeps the icon's space in the layout while making the
                // primary row impossible to delete.
                holder.deleteIV.setVisibility(View.INVISIBLE);
            }
            // Deleting resets the row to male with empty fields, so a row added again later starts
            // blank; refreshUI then hides it.
            holder.deleteIV.setOnClickListener(v -> {
                holder.isVisible = false;
                holder.gender = Gender.MALE;
                holder.maleIV.setImageResource(R.mipmap.activity_join_select);
                holder.femaleIV.setImageResource(R.mipmap.activity_join_unselect);
                holder.nameET.setText("");
                holder.telephoneET.setText("");
                refreshUI();
            });
            // The gender field and the two icons are kept in step; gender is the value
            // requestJoinIn sends.
            holder.maleIV.setOnClickListener(v ->{
                holder.gender = Gender.MALE;
                holder.maleIV.setImageResource(R.mipmap.activity_join_select);
                holder.femaleIV.setImageResource(R.mipmap.activity_join_unselect);
            });
            holder.femaleIV.setOnClickListener(v ->{
                holder.gender = Gender.FEMALE;
                holder.maleIV.setImageResource(R.mipmap.activity_join_unselect);
                holder.femaleIV.setImageResource(R.mipmap.activity_join_select);
            });
        }
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.activity_join_in_title);
        // The poster loads only for a non-empty image key, which is placed between a fixed host
        // prefix and a fixed processing query.
        if(mActivityData.getImageUrl()!=null && !TextUtils.isEmpty(mActivityData.getImageUrl())) {
            mPosterIV.setImageUrl("https://img.example/" + mActivityData.getImageUrl() + "?imageMogr2/auto-orient/gravity/NorthWest/crop/200x200/blur/1x0/quality/75|imageslim");
        }
        mActivityNameTV.setText(mActivityData.getName());
        mStartTimeTV.setText(DateTimeUtil.YYYY_MM_DD_HH_MM.format(mActivityData.getBeginTime()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.ll_add:
                // Each tap reveals only the first hidden row; with all three visible nothing
                // changes and refreshUI keeps the add row hidden.
                for(ItemViewHolder holder : mItemHolderList){
                    if(!holder.isVisible){
                        holder.isVisible = true;
                        break;
                    }
                }
                refreshUI();
                break;
            case R.id.tv_action:
                requestJoinIn();
                break;
            default:
                break;
        }
    }

    /**
     * Hidden rows are skipped; every visible row needs both a name and a telephone that passes
     * MobileUtil.isMobileNO. The first failing row shows a toast and returns, so nothing is sent
     * until all visible rows are valid.
     */
    private void requestJoinIn(){
        List<DataItem> dataItemList = new ArrayList<>();
        for(ItemViewHolder holder : mItemHolderList){
            if(holder.isVisible){
                DataItem item = new DataItem();
                item.setName(holder.nameET.getText().toString());
                item.setTelephone(holder.telephoneET.getText().toString());
                item.setGender(holder.gender);
                if(!TextUtils.isEmpty(item.getName()) && !TextUtils.isEmpty(item.getTelephone())){
                    if(MobileUtil.isMobileNO(item.getTelephone())){
                        dataItemList.add(item);
                    }else{
                        Toast.makeText(getApplicationContext(), getString(R.string.activity_join_in_telephone_error)+item.getTelephone(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }else{
                    Toast.makeText(getApplicationContext(), R.string.activity_join_in_incomplete, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        // Equals the number of visible rows, e.g. rows 0 and 1 visible gives 2.
        final int peopleCount = dataItemList.size();
        // A showing spinner marks a request in flight, so a second tap during it sends nothing.
        if(mLoadingAvi.isShown()){
            return;
        }
        mLoadingAvi.smoothToShow();
        // Serialization and the HTTP post run off the main thread; every UI change goes back
        // through runOnUiThread. The list is written as a JSON array with one element per
        // DataItem.
        mCoreContext.executeAsyncTask(() -> {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                StringWriter stringWriter = new StringWriter();
                objectMapper.writeValue(stringWriter, dataItemList);
                // The request carries the event id, the participant count and the JSON array as
                // peopleDetail.
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("id", mActivityData.getId());
                builder.addAttribute("peopleCount", peopleCount);
                builder.addAttribute("peopleDetail", stringWriter.toString());
                String response = mHttpService.post("https://api.example/shop/activity/join.do", builder.toString());
                HttpResponse httpResponse = JacksonUtil.readValue(response, HttpResponse.class);
                runOnUiThread(() -> {
                    if(httpResponse.isSuccess()){
                        // finish() removes the filled form from the back stack, so returning from
                        // the success screen does not land on it.
                        startActivity(new Intent(JoinInActivity.this, JoinSuccessActivity.class));
                        finish();
                    }else{
                        Toast.makeText(JoinInActivity.this, httpResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                // An IOException only logs; the user sees no message, but the spinner is still
                // hidden below.
                e.printStackTrace();
            }
            // Runs after both the success and failure paths, which clears the isShown guard for
            // the next submit.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });

    }

    /**
     * Hides the add row only when all three rows are visible. Row 0 gets the base label; each
     * later row gets the base label plus the count of visible rows before it. Example: rows 0 and
     * 2 visible, row 1 hidden: row 0 counts 1, row 1 reads base+"1" and stays at 1, row 2 reads
     * base+"1".
     */
    private void refreshUI(){
        boolean isFull = true;
        int visibleCnt = 0;
        for(int i=0; i<mItemHolderList.size(); i++){
            ItemViewHolder holder = mItemHolderList.get(i);
            isFull &= holder.isVisible;
            String infoText = getString(R.string.activity_join_in_info);
            if(i!=0){
                infoText += visibleCnt;
            }
            holder.joinInfo.setText(infoText);
            if(holder.isVisible){
                visibleCnt++;
                holder.container.setVisibility(View.VISIBLE);
            }else{
                holder.container.setVisibility(View.GONE);
            }
        }
        if(isFull){
            mAddFL.setVisibility(View.GONE);
        }else{
            mAddFL.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_join_in;
    }

    /**
     * Wraps one included row; each row's children are looked up by the same ids inside its own
     * container.
     */
    private class ItemViewHolder{
        EditText nameET;
        EditText telephoneET;
        ImageView maleIV;
        ImageView femaleIV;
        ImageView deleteIV;
        View container;
        TextView joinInfo;
        boolean isVisible;
        @Gender
        int gender;
        public ItemViewHolder(View container, boolean visible){
            this.container = container;
            nameET = container.findViewById(R.id.edit_text_name);
            telephoneET = container.findViewById(R.id.edit_text_telephone);
            maleIV = container.findViewById(R.id.iv_male);
            femaleIV = container.findViewById(R.id.iv_female);
            deleteIV = container.findViewById(R.id.iv_delete);
            joinInfo = container.findViewById(R.id.tv_join_info);
            isVisible = visible;
            gender = Gender.MALE;
        }
    }

    /**
     * Annotation type used only as a holder of int constants; 0 and 1 are the values written into
     * peopleDetail.
     */
    public @interface Gender {
        int MALE = 0;
        int FEMALE = 1;
    }

    /**
     * One participant's payload for the join request, filled from a visible row.
     */
    private class DataItem {
        private String name;

        private String telephone;

        private Integer gender;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTelephone() {
            return telephone;
        }

        public void setTelephone(String telephone) {
            this.telephone = telephone;
        }

        public Integer getGender() {
            return gender;
        }

        public void setGender(Integer gender) {
            this.gender = gender;
        }
    }

}
