/*
 * Shows the user's repair reports as a paged list that grows as they scroll and starts over on
 * pull-to-refresh. A refresh sets mCurrentPage to 1 and reaches the bottom of the list bumps it.
 * Each request runs on a background task, posts the page number to the server and turns the reply
 * into RepairReport objects. Those are merged into mRepairReportList on the UI thread, where the
 * adapter reads them. mIsLoading is set before a request and cleared after it, and the adapter's
 * canLoadMore flag comes from the reply's page counts. Together these two flags allow only one
 * page request at a time and none past the last page.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.RepairReport;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

/**
 * Description:报修列表页面,可分页加载数据
 */

public class RepairListActivity extends BaseActivity implements
        View.OnClickListener, OnRefreshListener {
    /**
     * Used both as the pageSize request parameter and as the list size at which the adapter starts
     * adding its footer row.
     */
    private static final int PAGE_SIZE = 6;
    private ImageView mBackIV;
    private TextView mTitleTV;
    private RecyclerView mRecyclerView;
    private SwipeToLoadLayout mSwipeLayout;
    private LinearLayout mEmptyRecordLL;
    private LinearLayoutManager mLinearLayoutManager;
    private List<RepairReport> mRepairReportList;
    private RepairListAdapter mListAdapter;
    /**
     * Page numbers start at 1: onRefresh sets 1, a scroll to the end adds one, and a failed
     * request takes one back but never below 1.
     */
    private int mCurrentPage;
    /** A page request is in flight: no next page is asked for until it is back */
    private boolean mIsLoading;
    /**
     * Written in onScrolled and read in onScrollStateChanged; it holds the adapter position of the
     * last row on screen.
     */
    private volatile int mLastVisibleItem;

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_repair_list;
    }

    @Override
    protected void initDataIgnoreUi() {
        mRepairReportList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mEmptyRecordLL = fvb(R.id.ll_empty);
        mRecyclerView = fvb(R.id.swipe_target);
        mSwipeLayout = fvb(R.id.swipe_layout);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.repair_list_title);
        // The layout manager is kept in a field because onScrolled needs it to find the last
        // visible position.
        mRecyclerView.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mListAdapter = new RepairListAdapter(getApplicationContext()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 判断RecyclerView的状态是空闲时，同时，是最后一个可见的ITEM时才加载
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mListAdapter.getItemCount() == mLastVisibleItem + 1) {
                    // The page is bumped before the request; if the request fails, requestDataList
                    // takes it back so the same page is asked for next time.
                    if (mListAdapter.canLoadMore() && !mIsLoading) {
                        mCurrentPage++;
                        requestDataList();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 获取最后一个可见view的位置
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts the swipe layout into its refreshing state each time the screen comes back to the
        // front.
        mSwipeLayout.setRefreshing(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Offline, no request is made and only the spinner is stopped; mCurrentPage and the list
        // keep their current values.
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            // Page 1 tells the result handler to clear the list instead of appending to it.
            mCurrentPage = 1;
            requestDataList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void requestDataList() {
        // Cleared only by the last UI runnable of the task, so the scroll listener will not start
        // a second page while this one is pending.
        mIsLoading = true;
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("page", mCurrentPage);
                paramBuilder.addAttribute("pageSize", PAGE_SIZE);
                String response = mHttpService.post("https://service.example/property/maintenance/queryList.do", paramBuilder.toString());
                HttpResponse httpResponse = JacksonUtil.readValue(response, HttpResponse.class);
                if (httpResponse.isSuccess()) {
                    // The data field is read as a raw List, and each element is turned into a
                    // RepairReport with Jackson's convertValue.
                    List items = (List) httpResponse.getData();
                    List<RepairReport> pageList = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        RepairReport repairReport = JacksonUtil.convertValue(items.get(i), RepairReport.class);
                        pageList.add(repairReport);
                    }
                    runOnUiThread(() -> {
                        // The list is cleared only when mCurrentPage is 1 as this runnable runs,
                        // so a refresh replaces the list while later pages append to it.
                        if (mCurrentPage == 1) {
                            mRepairReportList.clear();
                        }
                        mRepairReportList.addAll(pageList);
                        mListAdapter.notifyDataSetChanged();
                        // The empty-state view depends on the whole merged list, not only on this
                        // page.
                        if (mRepairReportList.isEmpty()) {
                            mEmptyRecordLL.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyRecordLL.setVisibility(View.GONE);
                        }
                    });
                    //根据当前页码和总页数判断是否继续加载下一页
                    if (httpResponse.getCurrentPage() >= httpResponse.getTotalPage()) {
                        mListAdapter.setCanLoadMore(false);
                    } else {
                        mListAdapter.setCanLoadMore(true);
                    }
                } else {
                    // Takes back the page bump from the scroll listener, so page 3 falls to 2
                    // while page 1 stays 1.
                    mCurrentPage = Math.max(1, mCurrentPage - 1);
                    runOnUiThread(() -> {
                        mEmptyRecordLL.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (IOException e) {
                // A network or read failure rolls the page back the same way as a failed reply,
                // then shows the server-offline message.
                mCurrentPage = Math.max(1, mCurrentPage - 1);
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.app_server_offline, Toast.LENGTH_SHORT).show());
                e.printStackTrace();
            }
            // Runs after both the success path and the caught failures, so the spinner stops and
            // mIsLoading clears, letting the next page request start.
            runOnUiThread(() -> {
                mSwipeLayout.setRefreshing(false);
                mIsLoading = false;
            });
        });
    }

    /**
     * Values match the reportState codes listed in onBindViewHolder and are used as the case
     * labels there.
     */
    public @interface RepairState {
        int APPLYING = 0;
        int ACCEPTED = 1;
        int COMPLETE = 2;
        int COMMENT = 3;
        int CANCEL = 4;
    }

    /**
     * Reads the activity's mRepairReportList directly instead of keeping its own copy; canLoadMore
     * starts true until the first reply says otherwise.
     */
    private class RepairListAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder>
            implements View.OnClickListener {
        private Context context;
        private boolean canLoadMore;

        public RepairListAdapter(Context context) {
            this.context = context;
            canLoadMore = true;
        }

        public void setCanLoadMore(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        public boolean canLoadMore() {
            return canLoadMore;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // 1 为底部加载更多的视图类型
            if (viewType == 1) {
                View footerView = getFooterView(this.context, viewGroup);
                return new FooterViewHolder(footerView);
            } else {
                View view = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.recycler_view_card_repair_item, viewGroup, false);
                // A single listener on every card, the adapter, finds the card's report from the
                // view's tag.
                view.setOnClickListener(this);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
            if (myViewHolder instanceof ItemViewHolder) {
                ItemViewHolder viewHolder = (ItemViewHolder) myViewHolder;
                // Only report rows reach here, so position is always below the list size; the
                // footer gets a FooterViewHolder.
                RepairReport repairReport = mRepairReportList.get(position);
                // 将POSITION的值放置在VIEW的存储数据的容器中
                viewHolder.itemView.setTag(position);

                //reportType 0:水，1：电，2：气，3：门锁，4：其他
                switch (Integer.valueOf(repairReport.getReportType())) {
                    case RepairReportActivity.RepairType.WATER:
                        viewHolder.iconIv.setImageResource(R.mipmap.repair_water_icon_pressed);
                        viewHolder.typeTv.setText(R.string.repair_water);
                        break;
                    case RepairReportActivity.RepairType.ELECTRIC:
                        viewHolder.iconIv.setImageResource(R.mipmap.repair_electric_icon_pressed);
                        viewHolder.typeTv.setText(R.string.repair_electric);
                        break;
                    case RepairReportActivity.RepairType.GAS:
                        viewHolder.iconIv.setImageResource(R.mipmap.repair_gas_icon_pressed);
                        viewHolder.typeTv.setText(R.string.repair_gas);
                        break;
                    case RepairReportActivity.RepairType.LOCK:
                        viewHolder.iconIv.setImageResource(R.mipmap.repair_lock_icon_pressed);
                        viewHolder.typeTv.setText(R.string.repair_lock);
                        break;
                    case RepairReportActivity.RepairType.OTHER:
                        viewHolder.iconIv.setImageResource(R.mipmap.repair_other_icon_pressed);
                        viewHolder.typeTv.setText(R.string.repair_other);
                        break;
                    default:
                        break;
                }
                //reportState 0:申请中，1：已接单，2：维修完毕，3：已评论，4：已取消
                switch (Integer.valueOf(repairReport.getReportState())) {
                    case RepairState.APPLYING:
                        viewHolder.progressTv.setText(R.string.repair_applying);
                        break;
                    case RepairState.ACCEPTED:
                        viewHolder.progressTv.setText(R.string.repair_accepted);
                        break;
                    case RepairState.COMPLETE:
                        viewHolder.progressTv.setText(R.string.repair_complete);
                        break;
                    case RepairState.COMMENT:
                        viewHolder.progressTv.setText(R.string.repair_comment);
                        break;
                    case RepairState.CANCEL:
                        viewHolder.progressTv.setText(R.string.repair_cancel);
                        break;
                    default:
                        break;
                }
                viewHolder.contentTv.setText(repairReport.getDescription());
                // Keeps the creation time up to its last colon, so a value ending "10:30:15" shows
                // as "10:30".
                viewHolder.timeTv.setText(getResources().getString(R.string.repair_report_time)
                        + repairReport.getCreateTime().substring(0, repairReport.getCreateTime().lastIndexOf(":")));
            } else if (myViewHolder instanceof FooterViewHolder) {
                FooterViewHolder footerViewHolder = (FooterViewHolder) myViewHolder;
                //没有更多数据时不显示进度条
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
        public int getItemCount() {
            // The footer row is added only when the list holds at least one full page. For
            // example, 4 reports give a count of 4 with no footer, and 6 reports give 7 with the
            // footer at position 6.
            if (mRepairReportList.size() >= PAGE_SIZE) {
                return mRepairReportList.size() + 1;
            } else {
                return mRepairReportList.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Position equal to the list size is the footer slot; every other position is a
            // report.
            if (position == mRepairReportList.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public void onClick(View v) {
            // 根据 CARD 的POSITION 获取该CARD上的数据
            int position = (int) v.getTag();
            if (position >= 0 && position < mRepairReportList.size()) {
                // 获取该位置的数据
                // 跳转
                Intent intent = new Intent(RepairListActivity.this, RepairDetailActivity.class);
                // Only the report id is passed, under the "data" key.
                intent.putExtra("data", mRepairReportList.get(position).getId());
                startActivity(intent);
            }
        }
    }

    /**
     * Looks up the five child views once, when the holder is created, so binding only sets their
     * content.
     */
    private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
            iconIv = itemView.findViewById(R.id.iv_icon);
            typeTv = itemView.findViewById(R.id.tv_type);
            progressTv = itemView.findViewById(R.id.tv_progress);
            contentTv = itemView.findViewById(R.id.tv_content);
            timeTv = itemView.findViewById(R.id.tv_report_time);
        }

        public ImageView iconIv;
        public TextView typeTv;
        public TextView progressTv;
        public TextView contentTv;
        public TextView timeTv;
    }
}
