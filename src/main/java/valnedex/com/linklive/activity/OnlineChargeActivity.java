/*
 * Shows a grid of fee types that the server reports for the current user, each with an icon, a
 * name and an optional count badge. Every time the screen resumes it fetches the list on a
 * background task and swaps it into mFeeItemList on the UI thread, and the adapter draws from that
 * same list. Each fee's string code picks its icon and name by indexing FEE_NAME_ARRAY. Tapping a
 * cell opens PropertyFeeActivity for code "1", or CebPayWebActivity with the FeeItem attached for
 * any other code. The toolbar and the bill-list row open other screens.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;

public class OnlineChargeActivity extends BaseActivity implements View.OnClickListener {
    private ImageView                   mBackIV;
    private TextView                    mTitleTV, mMenuTV;
    private GridView                    mGridView;
    private AVLoadingIndicatorView      mLoadingAvi;

    /**
     * Created empty in initDataIgnoreUi, read by the adapter and replaced only on the UI thread
     * once a fetch succeeds.
     */
    private List<FeeItem>               mFeeItemList;
    private GridViewAdapter             mAdapter;

    /**
     * Codes arrive as strings from the server. WY_FEE is compared directly in the click listener,
     * and getView parses every code to an int to index FEE_NAME_ARRAY.
     */
    public @interface FeeCode {
        String WY_FEE           = "1";
        String WATER_FEE        = "2";
        String ELECTRIC_FEE     = "3";
        String PARK_MANAGER_FEE = "4";
        String PARK_RENT_FEE    = "5";
        String PARK_TEMP_FEE    = "6";
        String GARBAGE_FEE      = "7";
        String STORE_ROOM_FEE   = "8";
        String ROOM_RENT_FEE    = "9";
        String HEATER_FEE       = "10";
        String OTHER_FEE        = "11";
    }

    /**
     * Each row is {icon resource, name string} and its index is the numeric fee code. Row 0 is a
     * placeholder so codes "1" to "11" index directly; for example, code "3" reads row 3, the
     * electric icon and electricity_fee.
     */
    public static int[][] FEE_NAME_ARRAY = {{0, 0},
            {R.mipmap.online_wy_fee, R.string.wy_management_fee},
            {R.mipmap.online_water_fee, R.string.water_fee},
            {R.mipmap.online_electric_fee, R.string.electricity_fee},
            {R.mipmap.online_park_manager_fee, R.string.park_manager_fee},
            {R.mipmap.online_park_rent_fee, R.string.park_rent_fee},
            {R.mipmap.online_park_temp_fee, R.string.park_temp_fee},
            {R.mipmap.online_garbage_fee, R.string.garbage_fee},
            {R.mipmap.online_store_room_fee, R.string.store_room_fee},
            {R.mipmap.online_rent_room_fee, R.string.room_rent_fee},
            {R.mipmap.online_heater_fee, R.string.heater_fee},
            {R.mipmap.online_other_fee, R.string.other_fee}};

    @Override
    protected void parseNonNullBundle(Bundle savedBundle) {

    }

    @Override
    protected void initDataIgnoreUi() {
        mFeeItemList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mMenuTV = fvb(R.id.toolbar_menu);
        mBackIV = fvb(R.id.toolbar_back);
        mGridView = fvb(R.id.grid_view);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mMenuTV.setOnClickListener(this);
        fvb(R.id.rl_bill_list).setOnClickListener(this);
        mGridView.setOnItemClickListener((adapterView, view, i, l) -> {
            // The tag is the holder set up in getView, whose feeItem field is refreshed on every
            // bind, so it always matches the tapped cell.
            GridViewAdapter.GridViewHolder holder = (GridViewAdapter.GridViewHolder) view.getTag();
            if (holder.feeItem.getCode().equals(FeeCode.WY_FEE)) {
                Intent intent = new Intent(OnlineChargeActivity.this, PropertyFeeActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(OnlineChargeActivity.this, CebPayWebActivity.class);
                // FeeItem is Serializable, which lets it travel as the "FEE_ID" extra.
                intent.putExtra("FEE_ID", holder.feeItem);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.online_charge_title);
        mMenuTV.setText(R.string.online_charge_menu);
        // The adapter reads mFeeItemList directly, so the list must already exist; it is created
        // in initDataIgnoreUi.
        mGridView.setAdapter(mAdapter = new GridViewAdapter(getApplicationContext()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.toolbar_menu:
                startActivity(new Intent(OnlineChargeActivity.this, BillOrderRecordActivity.class));
                break;
            case R.id.rl_bill_list:
                startActivity(new Intent(OnlineChargeActivity.this, BillListActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the counts after returning from any of the screens
        // this one opens.
        requestFeeList();
    }

    private void requestFeeList() {
        // A visible indicator means a fetch is already running, so a second resume does not start
        // an overlapping request.
        if (mLoadingAvi.isShown()) {
            return;
        }

        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                HttpResponse httpResponse = JacksonUtil.readValue(mHttpService.post("https://api.service-host.example/property/fee/feeList.do", builder.toString()),  HttpResponse.class);
                if (httpResponse.isSuccess()) {
                    // The data is a generic list of parsed JSON objects; each entry is converted
                    // to FeeItem below.
                    List feeList = (List) httpResponse.getData();
                    // An empty list leaves the grid showing whatever it had before.
                    if (!feeList.isEmpty()) {
                        List<FeeItem> feeItems = new ArrayList<>();
                        for (Object val : feeList) {
                            feeItems.add(JacksonUtil.convertValue(val, FeeItem.class));
                        }
                        // The grid's list changes on the UI thread, where the grid reads it.
                        runOnUiThread(() -> {
                            mFeeItemList.clear();
                            mFeeItemList.addAll(feeItems);
                            mAdapter.notifyDataSetChanged();
                        });
                    }
                } else {
                    // A server-side failure shows an error toast and closes the screen.
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), R.string.errcode_server, Toast.LENGTH_SHORT).show();
                        finish();
                    });
                }
            } catch (IOException e) {
                // A network or parse error is only logged; the grid keeps its old items and the
                // indicator is still hidden below.
                e.printStackTrace();
            }

            // Reached after success, server failure and IOException alike, so the indicator is
            // always hidden and the next resume can fetch again.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_online_charge;
    }

    private class GridViewAdapter extends BaseAdapter {
        private Context context;

        class GridViewHolder {
            ImageView imageView;
            TextView textView;
            TextView countTV;
            FeeItem feeItem;
        }

        public GridViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mFeeItemList.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the FeeItem; click handling reads the item
            // from the view's holder instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GridViewHolder holder;
            // Inflates and caches the child views only for a new cell; recycled cells reuse the
            // holder stored in their tag.
            if (view == null) {
                holder = new GridViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.grid_view_fee_item, null);
                holder.imageView = view.findViewById(R.id.iv_image);
                holder.textView = view.findViewById(R.id.tv_text);
                holder.countTV = view.findViewById(R.id.tv_count);
                view.setTag(holder);
            } else {
                holder = (GridViewHolder) view.getTag();
            }

            FeeItem feeItem = mFeeItemList.get(i);
            // The code string becomes the row index into FEE_NAME_ARRAY; for example, "7" selects
            // the garbage icon and garbage_fee.
            int code = Integer.valueOf(feeItem.getCode());
            // 根据费用编码设置对应的图标和名称
            holder.imageView.setImageResource(FEE_NAME_ARRAY[code][0]);
            holder.textView.setText(FEE_NAME_ARRAY[code][1]);
            // A non-zero count shows the badge with that number; zero hides it with GONE so it
            // takes no space.
            if (feeItem.getCount() != 0) {
                holder.countTV.setVisibility(View.VISIBLE);
                holder.countTV.setText(String.valueOf(feeItem.getCount()));
            } else {
                holder.countTV.setVisibility(View.GONE);
            }

            // Saved so the item click listener knows which fee this cell currently shows.
            holder.feeItem = feeItem;
            return view;
        }
    }

    /**
     * Filled by Jackson from one server list entry. Serializable so it can be passed in an Intent.
     */
    public static class FeeItem implements Serializable {
        private String  code;
        private Integer count;
        private Integer prepay;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public Integer getPrepay() {
            return prepay;
        }

        public void setPrepay(Integer prepay) {
            this.prepay = prepay;
        }
    }
}
