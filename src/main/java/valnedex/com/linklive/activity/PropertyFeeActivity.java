/*
 * Shows a property fee payment screen. It loads the user's accepted keys and the fee plans, then
 * the room for the selected key, and lists each plan's price, with the selected plan's amount on
 * the pay button. Network calls run through mCoreContext.executeAsyncTask and hand their results
 * back with runOnUiThread. The loading indicator also works as a busy flag: requestKeyList and
 * requestConfirmOrder return early while it is shown. mRoomData links the steps: the adapter fills
 * rows only once it is set, and confirming an order needs it.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.FeeConfigData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.Key;
import valnedex.com.linklive.bean.RoomData;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.HttpUtil;
import valnedex.com.linklive.utils.JacksonUtil;

public class PropertyFeeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the key picker; onActivityResult matches it to reload the room for the
     * chosen key.
     */
    public static final int ADDRESS_EDIT_CODE = 0;

    private ImageView mBackIV;
    private TextView mTitleTV;
    private RelativeLayout mSelectAddressRL;
    private TextView mAddressTV;
    private TextView mStandardTV;
    private TextView mEndTimeTV;
    private TextView mAreaTV;
    private TextView mTotalFeeTV;
    private FrameLayout mConfirmFL;
    private RecyclerView mRecyclerView;
    private FeeConfigAdapter mFeeAdapter;
    private NestedScrollView mScrollView;
    private LinearLayout mConfirmLL;
    private LinearLayout mEmptyLL;
    private AVLoadingIndicatorView mLoadingAvi;

    /**
     * Index into mKeyList of the key whose room is shown; starts at the first key and is replaced
     * by the picker's result.
     */
    private int mSelectIndex;
    private RoomData mRoomData;
    /**
     * Holds only keys whose accepted value is non-zero; filled on a background thread by
     * requestKeyList.
     */
    private ArrayList<Key> mKeyList;
    /**
     * Fee plans in the order the server returns them; the adapter shows one row per plan.
     */
    private List<FeeConfigData> mFeeConfigList;
    /**
     * Position of the highlighted plan in mFeeConfigList; its id is sent when the order is
     * confirmed.
     */
    private int mFeeConfigIndex;

    /**
     * Money and area are shown with two decimals, e.g. 3000 as 3000.00, and the discount rate with
     * one, e.g. 9.5.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");
    private DecimalFormat discountFormat = new DecimalFormat("0.0");

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_property_fee;
    }

    @Override
    protected void initDataIgnoreUi() {
        mFeeConfigIndex = 0;
        mSelectIndex = 0;
        mKeyList = new ArrayList<>();
        mFeeConfigList = new ArrayList<>();
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mAddressTV = fvb(R.id.tv_address);
        mSelectAddressRL = fvb(R.id.rl_address);
        mStandardTV = fvb(R.id.tv_standard);
        mEndTimeTV = fvb(R.id.tv_end_time);
        mAreaTV = fvb(R.id.tv_area);
        mTotalFeeTV = fvb(R.id.text_view);
        mConfirmFL = fvb(R.id.fl_confirm);
        mRecyclerView = fvb(R.id.recycler_view);
        mScrollView = fvb(R.id.scroll_view);
        mConfirmLL = fvb(R.id.ll_confirm);
        mEmptyLL = fvb(R.id.ll_empty);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        // Relies on the views found in viewAffairs; the adapter is attached before requestKeyList
        // so the loaded data has somewhere to be drawn.
        mTitleTV.setText(R.string.property_fee_activity_title);
        mRecyclerView.addItemDecoration(new PropertyFeeActivity.FeeItemDecoration());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mFeeAdapter = new FeeConfigAdapter());
        requestKeyList();
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mSelectAddressRL.setOnClickListener(this);
        mConfirmFL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.rl_address:
                // The picker gets the whole key list and the current index so it can mark the
                // current choice; with no keys only a tip is shown.
                if (!mKeyList.isEmpty()) {
                    Intent intent = new Intent(this, ListSelectActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.property_fee_activity_select_title));
                    intent.putExtra("list", mKeyList);
                    intent.putExtra("position", mSelectIndex);
                    startActivityForResult(intent, ADDRESS_EDIT_CODE);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.home_no_key_tips, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fl_confirm:
                requestConfirmOrder();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as the user backing out, leave the current room
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ADDRESS_EDIT_CODE:
                    // Falls back to the first key when no position is returned.
                    mSelectIndex = data.getIntExtra("position", 0);
                    requestRoomInfo(mKeyList.get(mSelectIndex));
                    break;
            }
        }
    }

    private class FeeItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, @NonNull RecyclerView.State state) {
            // Adds a 15 dp gap below every fee row.
            outRect.bottom = DensityUtil.dip2px(getApplicationContext(), 15);
        }
    }

    /**
     * 申请钥匙列表
     */
    private void requestKeyList() {
        // A shown indicator means a load is already running, so a second call returns without
        // starting another.
        if (!mLoadingAvi.isShown()) {
            mLoadingAvi.smoothToShow();
        } else {
            return;
        }
        mCoreContext.executeAsyncTask(() -> {
            try {
                // Both lists are cleared before refilling, so a repeated call does not append
                // duplicates.
                mKeyList.clear();
                List<Key> list = HttpUtil.httpRequestKeyList(mHttpService, mPreferencesManager);
                for (Key key : list) {
                    // Keys with accepted equal to 0 are skipped and never offered in the picker.
                    if (key.getAccepted() != 0) {
                        mKeyList.add(key);
                    }
                }
                mFeeConfigList.clear();
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("orderByMonth", "true");
                String body = mHttpService.post("https://api.linklive.example/property/feeConfig/queryList.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(body, HttpResponse.class);
                // A failed response leaves the plan list empty, which leads to the empty state
                // below.
                if (response.isSuccess()) {
                    List dataList = (List) response.getData();
                    for (Object data : dataList) {
                        FeeConfigData configData = JacksonUtil.convertValue(data, FeeConfigData.class);
                        mFeeConfigList.add(configData);
                    }
                }
            } catch (IOException e) {
                // An IO failure partway through keeps whatever was collected so far, and the UI
                // step below still runs.
                e.printStackTrace();
            }
            runOnUiThread(() -> {
                // If either list is empty, the form is hidden and the empty view shown, and the
                // indicator is hidden here. On success it stays up until requestRoomInfo hides it
                // after the room loads.
                if (mKeyList.isEmpty() || mFeeConfigList.isEmpty()) {
                    mScrollView.setVisibility(View.INVISIBLE);
                    mConfirmLL.setVisibility(View.INVISIBLE);
                    mEmptyLL.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), R.string.repair_no_key, Toast.LENGTH_SHORT).show();
                    mLoadingAvi.smoothToHide();
                } else {
                    mScrollView.setVisibility(View.VISIBLE);
                    mConfirmLL.setVisibility(View.VISIBLE);
                    mEmptyLL.setVisibility(View.INVISIBLE);
                    requestRoomInfo(mKeyList.get(mSelectIndex));
                }
            });
        });
    }

    /**
     * 房间信息
     */
    private void requestRoomInfo(Key key) {
        // The address text is set right away, before the room request returns.
        mAddressTV.setText(key.getCommunityName() + key.getRoomAddress());
        if (!mLoadingAvi.isShown()) {
            mLoadingAvi.smoothToShow();
        }
        // Cleared first so a failed or ambiguous lookup does not leave the previous room's data in
        // place, and so confirming is blocked until the new room arrives.
        mRoomData = null;
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("id", key.getRoomId());
                String body = mHttpService.post("https://api.linklive.example/property/rooms/queryList.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(body, HttpResponse.class);
                if (response.isSuccess()) {
                    List dataList = (List) response.getData();
                    // Only a single match is taken; zero or several rooms leave mRoomData null,
                    // and updateRoomUI then reports the failure.
                    if (dataList.size() == 1) {
                        mRoomData = JacksonUtil.convertValue(dataList.get(0), RoomData.class);
                    }
                }
                updateRoomUI();
            } catch (IOException e) {
                e.printStackTrace();
                // mRoomData is null: the old room's fields are cleared and the failure reported.
                updateRoomUI();
            }
            runOnUiThread(() -> {
                mLoadingAvi.smoothToHide();
            });
        });
    }

    /**
     * 确认订单
     */
    private void requestConfirmOrder() {
        // Without a room loaded there is nothing to order; while one loads, the tap is ignored.
        if (mRoomData == null) {
            if (!mLoadingAvi.isShown()) {
                Toast.makeText(getApplicationContext(), "获取住房信息失败", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // From here the indicator marks the order request as running, so repeat taps are ignored
        // until it hides.
        if (!mLoadingAvi.isShown()) {
            mLoadingAvi.smoothToShow();
        } else {
            return;
        }
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                // The order is identified by the highlighted plan's id and the loaded room's id.
                paramBuilder.addAttribute("feeConfigId", mFeeConfigList.get(mFeeConfigIndex).getId());
                paramBuilder.addAttribute("roomId", mRoomData.getId());
                String body = mHttpService.post("https://api.linklive.example/property/billCollection/confirmOrder.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(body, HttpResponse.class);
                // On success, a fee item coded as the property fee with a prepay of 0 is passed to
                // the next activity and this one closes.
                if (response.isSuccess()) {
                    OnlineChargeActivity.FeeItem item = new OnlineChargeActivity.FeeItem();
                    item.setCode(OnlineChargeActivity.FeeCode.WY_FEE);
                    item.setPrepay(0);
                    Intent intent = new Intent(this, CebPayWebActivity.class);
                    intent.putExtra("FEE_ID", item);
                    startActivity(intent);
                    finish();
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), "生成订单失败", Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            runOnUiThread(() -> {
                mLoadingAvi.smoothToHide();
            });
        });
    }


    /**
     * Posts its work to the UI thread, so the background tasks can call it directly.
     */
    private void updateRoomUI() {
        runOnUiThread(() -> {
            if (mRoomData != null) {
                // Area, fee value and renewal deadline are all needed for pricing and display; if
                // any is missing, the screen shows a tip and closes.
                if (TextUtils.isEmpty(mRoomData.getArea()) || TextUtils.isEmpty(mRoomData.getFeeValue()) || mRoomData.getRenewDeadline() == null) {
                    Toast.makeText(getApplicationContext(), "住房信息不完整", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // Rebinds the rows so prices are computed from the new room's fee value and area.
                mFeeAdapter.notifyDataSetChanged();
                // Area is parsed as a number and shown with two decimals, e.g. "85.5" becomes
                // 85.50.
                mAreaTV.setText(decimalFormat.format(Float.valueOf(mRoomData.getArea())) + "平");
                mStandardTV.setText(mRoomData.getFeeValue() + "元/平/月");
                mEndTimeTV.setText(DateTimeUtil.YYYY_MM_DD.format(mRoomData.getRenewDeadline()));
            } else {
                // With no room, area and standard are blanked, while the end date keeps its
                // previous text.
                mAreaTV.setText("");
                mStandardTV.setText("");
                Toast.makeText(getApplicationContext(), "获取住房信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class FeeConfigAdapter extends RecyclerView.Adapter<FeeConfigHolder> {

        @NonNull
        @Override
        public FeeConfigHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View view = inflater.inflate(R.layout.recycler_view_property_fee_item, parent, false);
            return new FeeConfigHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FeeConfigHolder holder, int position) {
            FeeConfigData data = mFeeConfigList.get(position);
            // Rows stay unfilled until a room is loaded, because the price needs the room's fee
            // value and area.
            if (mRoomData != null) {
                holder.month.setText(data.getMonthCount() + "个月");
                // Price is fee value times area times months, e.g. 2.5 × 100 × 12 = 3000.00.
                holder.feeValue = (Double.valueOf(mRoomData.getFeeValue()) * Double.valueOf(mRoomData.getArea())) * Integer.valueOf(data.getMonthCount());
                String feeString = "<font><small>¥</small></font>" + decimalFormat.format(holder.feeValue);
                holder.fee.setText(Html.fromHtml(feeString));
                // A fixed saving is used before a rate, and "0.00" counts as no saving, so it
                // falls through to the rate. With a discount value of "200.00", the saving shown
                // is 200.00.
                if (!TextUtils.isEmpty(data.getDiscountValue()) && !data.getDiscountValue().equals("0.00")) {
                    holder.discountValue = Double.valueOf(data.getDiscountValue());
                    feeString = "优惠<font><small>¥</small></font>" + decimalFormat.format(holder.discountValue);
                } else if (!TextUtils.isEmpty(data.getDiscount())) {
                    feeString = "打" + discountFormat.format(Float.valueOf(data.getDiscount())) + "折";
                    // The rate is in tenths: a discount of 9.5 on 3000.00 gives 3000 × (1 − 0.95)
                    // = 150.00 off.
                    holder.discountValue = holder.feeValue * (1 - Double.valueOf(data.getDiscount()) / 10);
                } else {
                    holder.discountValue = 0;
                }
                // With no saving, the discount label is hidden and the price is drawn slightly
                // larger.
                if (holder.discountValue == 0) {
                    holder.discount.setVisibility(View.GONE);
                    holder.fee.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    holder.discount.setText("");
                } else {
                    holder.fee.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    holder.discount.setVisibility(View.VISIBLE);
                    holder.discount.setText(Html.fromHtml(feeString));
                }
                // Only the selected row writes the pay button total, price minus saving, e.g.
                // 3000.00 − 150.00 = 2850.00.
                if (mFeeConfigIndex == position) {
                    holder.bgRL.setBackground(getResources().getDrawable(R.drawable.property_fee_bg_check));
                    String totalString = "立即支付&nbsp;<font><small>¥</small></font>" + decimalFormat.format(holder.feeValue - holder.discountValue);
                    mTotalFeeTV.setText(Html.fromHtml(totalString));
                } else {
                    holder.bgRL.setBackground(getResources().getDrawable(R.drawable.property_fee_bg));
                }
                holder.itemView.setOnClickListener(v -> {
                    // Rebinds every row so the highlight moves and the newly selected row rewrites
                    // the total.
                    mFeeConfigIndex = position;
                    notifyDataSetChanged();
                });
            }
        }

        @Override
        public int getItemCount() {
            return mFeeConfigList.size();
        }
    }

    /**
     * Keeps the row's computed price and saving next to its views, for the total written during
     * binding.
     */
    private class FeeConfigHolder extends RecyclerView.ViewHolder {

        TextView month;
        TextView fee;
        TextView discount;
        RelativeLayout bgRL;
        double feeValue;
        double discountValue;

        public FeeConfigHolder(@NonNull View itemView) {
            super(itemView);
            month = itemView.findViewById(R.id.tv_month);
            fee = itemView.findViewById(R.id.tv_fee);
            discount = itemView.findViewById(R.id.tv_discount);
            bgRL = itemView.findViewById(R.id.rl_bg);
        }
    }
}
