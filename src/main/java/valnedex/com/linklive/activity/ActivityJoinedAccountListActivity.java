/*
 * Shows a paged list of the accounts that joined one activity, whose id comes from the launching
 * intent. Pull-to-refresh resets the list to page 1, and scrolling to the end while idle advances
 * mCurrentPage. Both paths call requestDataList, which fetches PAGE_SIZE records on a background
 * task and merges them into mRecordDataList on the UI thread. The adapter reads that same list and
 * appends a footer row once at least PAGE_SIZE records are held; the footer text depends on
 * whether the server reports further pages. mIsLoading is set before each request and cleared
 * after it, which keeps the scroll listener from asking for another page while one is running.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.os.Bundle;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.ActivityRecordData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.CachedImageView;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

public class ActivityJoinedAccountListActivity extends BaseActivity implements View.OnClickListener,
        OnRefreshListener {
    /**
     * Intent extra key for the activity id whose participants are listed.
     */
    public static final String BUNDLE_DATA = "ActivityId";
    /**
     * Records asked for per page. It is also the list size at which the adapter starts showing a
     * footer row.
     */
    private static final int PAGE_SIZE = 20;

    private TextView mTitleTV;
    private ImageView mBackIV;
    private SwipeToLoadLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private JoinedListAdapter mAdapter;
    private LinearLayout mEmptyDataLL;

    private List<ActivityRecordData> mRecordDataList;
    private String mActivityId;
    /**
     * 1-based number of the page last requested. It is stepped back by one on failure, never below
     * 1.
     */
    private int mCurrentPage;
    /** A page request is in flight: no next page is asked for until it is back */
    private boolean mIsLoading;
    /**
     * Position of the last visible row, refreshed on each scroll and compared by the idle check.
     */
    private volatile int mLastVisibleItem;
    private LinearLayoutManager mLinearLayoutManager;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mActivityId = bundle.getString(BUNDLE_DATA);
        // Without an activity id there is nothing to list, so the screen closes.
        if(TextUtils.isEmpty(mActivityId)) {
            finish();
        }
    }

    @Override
    protected void initDataIgnoreUi() {
        // Created before the adapter exists because the adapter reads this list directly for
        // counts and binding.
        mRecordDataList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mRecyclerView = fvb(R.id.swipe_target);
        mSwipeLayout = fvb(R.id.swipe_layout);
        mEmptyDataLL = fvb(R.id.ll_empty);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.activity_joined_title);
        mLinearLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new JoinedListAdapter(getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //滑动到底部时加载下一页
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mAdapter.getItemCount() == mLastVisibleItem + 1
                        && mAdapter.canLoadMore() && !mIsLoading) {
                    // The page is advanced before the request, and requestDataList steps it back
                    // if the load fails.
                    mCurrentPage++;
                    requestDataList();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setRefreshing(true);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Without a network no request is sent, and the refresh indicator is stopped so it does
        // not keep spinning.
        if(NetworkUtil.isNetworkConnected(getApplicationContext())) {
            mCurrentPage = 1;
            requestDataList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void requestDataList() {
        mIsLoading = true;
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                // mCurrentPage is read when the task runs, so it carries whatever refresh or
                // scroll last set.
                builder.addAttribute("page", mCurrentPage);
                builder.addAttribute("pageSize", PAGE_SIZE);
                builder.addAttribute("activityId", mActivityId);
                String params = builder.toString();
                String body = mHttpService.post("https://api.linklive.example/shop/activityRecord/queryList.do", params);
                HttpResponse response = JacksonUtil.readValue(body, HttpResponse.class);
                if(response.isSuccess()) {
                    List list = (List) response.getData();
                    // Records are converted on the worker thread and handed to the UI thread in
                    // one batch.
                    List<ActivityRecordData> pageList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        ActivityRecordData record = JacksonUtil.convertValue(list.get(i), ActivityRecordData.class);
                        pageList.add(record);
                    }
                    runOnUiThread(() -> {
                        // Page 1 replaces the whole list, as on a refresh, while later pages are
                        // appended.
                        if(mCurrentPage == 1) {
                            mRecordDataList.clear();
                        }
                        mRecordDataList.addAll(pageList);
                        mAdapter.notifyDataSetChanged();
                        if(!mRecordDataList.isEmpty()) {
                            mEmptyDataLL.setVisibility(View.GONE);
                        } else {
                            mEmptyDataLL.setVisibility(View.VISIBLE);
                        }
                    });
                    // Example: currentPage 2 of totalPage 2 turns load-more off, so the footer
                    // shows the no-more text on its next bind and the scroll listener stops
                    // requesting.
                    if(response.getCurrentPage() >= response.getTotalPage()) {
                        mAdapter.setCanLoadMore(false);
                    } else {
                        mAdapter.setCanLoadMore(true);
                    }
                } else {
                    // Steps back the page that failed so the next scroll retries it. For example,
                    // a failed page 3 leaves mCurrentPage at 2, while page 1 stays at 1.
                    mCurrentPage = Math.max(1, mCurrentPage - 1);
                    runOnUiThread(() -> {
                        mEmptyDataLL.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (IOException e) {
                // A network error reverts the page in the same way as a server failure.
                mCurrentPage = Math.max(1, mCurrentPage - 1);
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.app_server_offline, Toast.LENGTH_SHORT).show());
                e.printStackTrace();
            }
            // Runs after every handled outcome, stopping the refresh indicator and allowing the
            // next page request.
            runOnUiThread(() -> {
                mSwipeLayout.setRefreshing(false);
                mIsLoading = false;
            });
        });
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_joined_account_list;
    }

    /**
     * Adapter over mRecordDataList that adds a footer row of view type 1 after the records.
     */
    private class JoinedListAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {
        private Context context;
        /**
         * Starts true so that a first full page shows the loading footer.
         */
        private boolean canLoadMore = true;

        public JoinedListAdapter(Context context) {
            this.context = context;
        }

        public void setCanLoadMore(boolean value) {
            this.canLoadMore = value;
        }

        public boolean canLoadMore() {
            return this.canLoadMore;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            //1 为底部加载视图
            if(viewType == 1) {
                View view = getFooterView(context, viewGroup);
                return new FooterViewHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.recycler_view_joined_item, viewGroup, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int position) {
            if(myViewHolder instanceof ItemViewHolder) {
                ItemViewHolder vh = (ItemViewHolder) myViewHolder;
                // Item positions index the record list directly, and the footer position takes the
                // other branch.
                ActivityRecordData data = mRecordDataList.get(position);

                if(!TextUtils.isEmpty(data.getHeadImage())) {
                    vh.headImageIV.setImageUrl("https://img.linklive.example/" + data.getHeadImage());
                }
                vh.nameTV.setText(data.getAccountName());
                vh.timeTV.setText(DateTimeUtil.YYYY_MM_DD_HH_MM_SS.format(data.getCreateTime()));

            } else if (myViewHolder instanceof FooterViewHolder) {
                FooterViewHolder vh = (FooterViewHolder) myViewHolder;
                if(canLoadMore) {
                    vh.getProgressBar().setVisibility(View.VISIBLE);
                    vh.getLoadMoreTextView().setText(R.string.app_load_more);
                } else {
                    vh.getProgressBar().setVisibility(View.INVISIBLE);
                    vh.getLoadMoreTextView().setText(R.string.app_load_no_more);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A position equal to the list size is the slot just after the last record, which is
            // the footer.
            if(position == mRecordDataList.size()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            // Example: 20 records give 21 rows including a footer, while 7 records give 7 rows and
            // no footer.
            return mRecordDataList.size() >= PAGE_SIZE ? mRecordDataList.size() + 1 : mRecordDataList.size();
        }
    }

    /**
     * Holds the avatar, name and join-time views of one participant row.
     */
    private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {
        CachedImageView headImageIV;
        TextView timeTV, nameTV;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            headImageIV = itemView.findViewById(R.id.iv_head_image);
            nameTV = itemView.findViewById(R.id.tv_name);
            timeTV = itemView.findViewById(R.id.tv_time);
        }
    }
}
