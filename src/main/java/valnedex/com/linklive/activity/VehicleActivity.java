/*
 * Lists the user's vehicles in a paged RecyclerView with pull-to-refresh and load-more at the
 * bottom, and lets a row be deleted after a confirmation dialog. Pages are fetched in background
 * tasks posted to mCoreContext, and each result is merged into mVehicleList on the UI thread. The
 * adapter reads that same list directly. mCurrentPage is shared state: onRefresh resets it to 1,
 * scrolling to the footer increments it, and the fetch reads it both to build the request and to
 * decide whether to replace or append. A separate Handler class turns payment results into a
 * toast.
 */
package valnedex.com.linklive.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopeer.shadow.ShadowView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import valnedex.com.linklive.R;
import valnedex.com.linklive.alipay.AlipayApi;
import valnedex.com.linklive.alipay.PayResult;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.Vehicle;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

public class VehicleActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {
    /**
     * Page size sent to the server, and also the list length at which the adapter starts showing
     * the footer row.
     */
    private static final int PAGE_SIZE = 5; // 每一页的条数

    private TextView mTitleTV;
    private ImageView mBackIV;
    private TextView mAddTV;
    private ShadowView mCardView;
    private RecyclerView mRecyclerView;
    private SwipeToLoadLayout mSwipeLayout;
    private LinearLayout mEmptyVehicleLL;
    private VehicleAdapter mAdapter;
    private AVLoadingIndicatorView mLoadingAvi;

    /**
     * 1-based page number of the next request; reset to 1 on refresh and incremented before each
     * load-more request.
     */
    private int mCurrentPage;
    private ArrayList<Vehicle> mVehicleList;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Position of the last visible row, updated on every scroll and compared with the item count
     * when scrolling stops to detect that the footer is on screen.
     */
    private volatile int mLastVisibleItem;

    private AlipayHandler mPayHandler;

    @Override
    protected void initDataIgnoreUi() {
        mPayHandler = new AlipayHandler(this);
        mVehicleList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mAddTV = fvb(R.id.text_view);
        mCardView = fvb(R.id.card_view);
        mRecyclerView = fvb(R.id.swipe_target);
        mSwipeLayout = fvb(R.id.swipe_layout);
        mEmptyVehicleLL = fvb(R.id.ll_empty);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mCardView.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.vehicle_title);
        mAddTV.setText(R.string.vehicle_add);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new VehicleAdapter(getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load-more fires only once scrolling settles with the last adapter position
                // visible. For example, with 5 vehicles the count is 6 (5 rows plus the footer),
                // so a last visible position of 5 requests the next page while canLoadMore is
                // true.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mAdapter.getItemCount() == (mLastVisibleItem + 1)
                        && mAdapter.canLoadMore()) {
                    // 加载更多
                    mCurrentPage++;
                    requestVehicleList();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });

        mSwipeLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts the layout into its refreshing state each time the screen resumes, including after
        // returning from NewVehicleActivity.
        mSwipeLayout.setRefreshing(true);
    }

    @Override
    public void onRefresh() {
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            // A refresh always starts over from the first page, so the fetch clears the old list
            // instead of appending to it.
            mCurrentPage = 1;
            requestVehicleList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            // Without a network no request is made, so the spinner has to be stopped here or it
            // would keep spinning.
            mSwipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.card_view:
                Intent intent = new Intent(this, NewVehicleActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void updateView() {
        // An empty list swaps the RecyclerView for the empty-state layout; the adapter is only
        // notified when there are rows to show.
        if (mVehicleList.isEmpty()) {
            mEmptyVehicleLL.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyVehicleLL.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void requestVehicleList() {
        // Network and JSON parsing run off the UI thread; changes to mVehicleList and to views are
        // posted back with runOnUiThread.
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("page", mCurrentPage);
                paramBuilder.addAttribute("pageSize", PAGE_SIZE);

                HttpResponse response = JacksonUtil.readValue(mHttpService.post("https://api.example/property/car/queryList.do",
                        paramBuilder.toString()), HttpResponse.class);

                if (response.isSuccess()) {
                    // Each page entry arrives as a generic map and is converted to a Vehicle one
                    // by one before the shared list is touched.
                    List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) response.getData();
                    List<Vehicle> pageList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        Vehicle vehicle = JacksonUtil.convertValue(list.get(i), Vehicle.class);
                        pageList.add(vehicle);
                    }

                    // The list the adapter reads changes on the UI thread.
                    runOnUiThread(() -> {
                        // Page 1 replaces the whole list, as after a refresh; later pages append,
                        // e.g. page 2 adds rows 6 to 10 after the first five.
                        if (mCurrentPage == 1) {
                            mVehicleList.clear();
                        }
                        mVehicleList.addAll(pageList);
                        updateView();
                    });

                    // Once the reported current page reaches the total, load-more stops and the
                    // footer switches to its no-more text on its next bind; e.g. page 3 of 3
                    // disables it.
                    if (response.getCurrentPage() >= response.getTotalPage()) {
                        mAdapter.setCanLoadMore(false);
                    } else {
                        mAdapter.setCanLoadMore(true);
                    }
                } else {
                    // A response that is not successful only shows a toast, and the list stays as
                    // it was.
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Queued after the list update, so the spinner stops after the rows are shown; it also
            // runs when the request threw IOException.
            runOnUiThread(() -> mSwipeLayout.setRefreshing(false));
        });
    }

    /**
     * Deletes the vehicle at the given list position on the server and, on success, removes it
     * locally; called from the row's confirmation dialog.
     */
    public void requestDeleteVehicle(int position) {
        // The visible loading indicator doubles as an in-flight flag, so a second delete tap while
        // one is running is ignored.
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                JSONArray jsonArray = new JSONArray();
                // The server takes a list of ids; this sends a one-element array holding the
                // selected vehicle's id.
                jsonArray.put(mVehicleList.get(position).getId());
                paramBuilder.addAttribute("idList", jsonArray);

                HttpResponse response = JacksonUtil.readValue(mHttpService.post("https://api.example/property/car/delete.do",
                        paramBuilder.toString()), HttpResponse.class);

                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        Toast.makeText(getApplicationContext(), R.string.vehicle_delete_success, Toast.LENGTH_SHORT).show();
                        // Removal happens only after the server confirms; updateView then shows
                        // the empty state if this was the last vehicle.
                        mVehicleList.remove(mVehicleList.get(position));
                        mAdapter.notifyDataSetChanged();
                        updateView();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.vehicle_delete_fail) + response.getMsg(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Hides the indicator on every outcome, including IOException, which lets the next
            // delete through.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_vehicle;
    }

    /**
     * Adapter over the activity's mVehicleList that adds one footer row after the items once the
     * list holds at least PAGE_SIZE vehicles. canLoadMore decides both whether scrolling requests
     * another page and what the footer says.
     */
    private class VehicleAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {

        private Context context;

        /**
         * Starts true so the first page can be followed by a load-more; each successful fetch sets
         * it again from the page counts in the response.
         */
        private boolean canLoadMore = true;

        public VehicleAdapter(Context context) {
            this.context = context;
        }

        public void setCanLoadMore(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        public boolean canLoadMore() {
            return canLoadMore;
        }

        @Override
        public RecyclerViewFooterAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // 1 is the footer view type
            if (viewType == 1) {
                View footer = getFooterView(context, viewGroup);
                return new FooterViewHolder(footer);
            }

            // Passing false takes layout params from the parent without attaching the view, since
            // RecyclerView attaches rows itself.
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.recycler_view_card_vehicle_item,
                    viewGroup, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewFooterAdapter.MyViewHolder viewHolder, int position) {
            if (viewHolder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
                Vehicle vehicle = mVehicleList.get(position);
                String vehicleNo = vehicle.getNumber();
                // Splits the number after its first and second characters, e.g. "AB12345" becomes
                // "A B·12345"; the number needs at least two characters.
                String text = vehicleNo.substring(0, 1) + " " + vehicleNo.substring(1, 2) + "·" +
                        vehicleNo.substring(2, vehicleNo.length());
                itemViewHolder.vehicleNo.setText(text);
                // Eight-character numbers get dark text on the electric-vehicle background; a reused
                // row with another number goes back to the regular plate's style.
                if (vehicle.getNumber().length() == 8) {
                    itemViewHolder.vehicleNo.setTextColor(Color.parseColor("#333333"));
                    itemViewHolder.vehicleBg.setBackgroundResource(R.mipmap.vehicle_electric);
                } else {
                    itemViewHolder.vehicleNo.setTextColor(getResources().getColor(R.color.text_main));
                    // Resource 0 clears the background left by an electric-plate row when this
                    // holder is reused.
                    itemViewHolder.vehicleBg.setBackgroundResource(0);
                }
                // The click handler captures the bound position; confirming the dialog passes it
                // to requestDeleteVehicle, and cancelling only dismisses.
                itemViewHolder.deleteLL.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VehicleActivity.this);
                    builder.setTitle(getResources().getString(R.string.app_delete_confirm));
                    builder.setPositiveButton(R.string.app_confirm, (dialog, which) -> {
                        requestDeleteVehicle(position);
                    });
                    builder.setNegativeButton(R.string.app_update_cancel, (dialog, which) -> {
                        dialog.dismiss();
                    });
                    builder.create().show();
                });

                // Payment is not offered from this list; the button only shows an unavailable
                // message.
                itemViewHolder.payLL.setOnClickListener(
                        v -> Toast.makeText(getApplicationContext(), R.string.app_function_unavailable,
                                Toast.LENGTH_SHORT).show());
            } else if (viewHolder instanceof FooterViewHolder) {
                FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;
                // Shows the spinner and the load-more text while more pages remain, and the
                // no-more text otherwise; INVISIBLE keeps the footer's height unchanged.
                if (canLoadMore) {
                    footerViewHolder.getProgressBar().setVisibility(View.VISIBLE);
                    footerViewHolder.getLoadMoreTextView().setText(R.string.app_load_more);
                } else {
                    footerViewHolder.getProgressBar().setVisibility(View.INVISIBLE);
                    footerViewHolder.getLoadMoreTextView().setText(R.string.app_load_no_more);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // footer after the last item, normal item otherwise
            if (position == mVehicleList.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // The footer only appears from PAGE_SIZE items on: 3 vehicles give a count of 3 with
            // no footer, and 7 give 8 with the footer at position 7.
            return (mVehicleList.size() >= PAGE_SIZE) ? mVehicleList.size() + 1 : mVehicleList.size();
        }
    }

    /**
     * Holds a vehicle row's number text, plate background image, and the delete and pay buttons.
     */
    private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {
        public TextView vehicleNo;
        public LinearLayout deleteLL;
        public ImageView vehicleBg;
        public LinearLayout payLL;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            vehicleNo = itemView.findViewById(R.id.tv_vehicle_no);
            deleteLL = itemView.findViewById(R.id.ll_delete);
            vehicleBg = itemView.findViewById(R.id.iv_vehicle_bg);
            payLL = itemView.findViewById(R.id.ll_pay);
        }
    }

    /**
     * Receives payment results and holds the activity only through a WeakReference, so queued
     * messages do not keep a finished activity in memory.
     */
    private static class AlipayHandler extends Handler {
        private WeakReference<Activity> mActivity;

        public AlipayHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {

            switch (msg.what) {

                case AlipayApi.SDK_PAY_FLAG:

                    // msg.obj must be the result map for SDK_PAY_FLAG messages; other message
                    // codes are ignored.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                    String resultInfo = payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    // Only status "9000" counts as success, which shows the success toast and
                    // closes this screen; any other status shows the failure toast and the screen
                    // stays open.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(mActivity.get(), "充值成功", Toast.LENGTH_SHORT).show();
                        mActivity.get().finish();
                    } else {
                        Toast.makeText(mActivity.get(), "充值失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

}
