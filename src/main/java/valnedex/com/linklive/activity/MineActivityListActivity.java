/*
 * Shows a paged list of activity records fetched from the server with a "joined" flag of "1",
 * PAGE_SIZE items per page. A pull to refresh resets to page 1, and an idle scroll at the last
 * item advances mCurrentPage. Both go through requestActivityList, which runs the post as a
 * background task, merges the parsed items into mDataList, then updates the adapter and empty view
 * on the UI thread. mIsLoading is set before each request and cleared on the UI thread after it
 * ends, so scroll-triggered loads do not overlap.
 */
package valnedex.com.linklive.activity;

import android.os.Bundle;
import android.view.View;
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
import valnedex.com.linklive.bean.ActivityData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

public class MineActivityListActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {

    /**
     * Page size sent with each request and also given to the adapter; with 4, page 3 asks for
     * items 9 to 12.
     */
    private static final int PAGE_SIZE = 4;

    private TextView mTitleTV;
    private ImageView mBackIV;

    private SwipeToLoadLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private LinearLayout mEmptyLL;

    /**
     * Adapter class is shared with ActivityListActivity; it holds the canLoadMore flag that the
     * scroll listener checks.
     */
    private ActivityListActivity.ActivityListAdapter mAdapter;

    /**
     * Written by onScrolled and read in onScrollStateChanged; it is a zero-based position, so with
     * 8 items the end is reached when this is 7.
     */
    private volatile int mLastVisibleItem;
    private int mCurrentPage;
    /**
     * A page request is in flight: no next page is asked for until it is back.
     */
    private boolean mIsLoading;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Accumulates every page loaded since the last successful page-1 response, which is the only
     * point where it is cleared.
     */
    private List<ActivityData> mDataList;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @LayoutRes
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_mine_list;
    }

    @Override
    protected void initDataIgnoreUi() {
        mDataList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mRecyclerView = fvb(R.id.swipe_target);
        mSwipeLayout = fvb(R.id.swipe_layout);
        mEmptyLL = fvb(R.id.ll_empty);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(getText(R.string.activity_mine_list_title));
        mLinearLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new ActivityListActivity.ActivityListAdapter(this, PAGE_SIZE);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once scrolling stops on the last item
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mAdapter.getItemCount() == mLastVisibleItem + 1) {
                    // canLoadMore comes from the page counts of the last successful response. The
                    // page is incremented before the request so requestActivityList reads the new
                    // number.
                    if (mAdapter.canLoadMore() && !mIsLoading) {
                        mCurrentPage++;
                        requestActivityList();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Recorded on every scroll so the idle check compares against the latest position.
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Turns the refresh indicator on each time the screen returns to the foreground.
        mSwipeLayout.setRefreshing(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_back) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // When offline, no request is made and the indicator is turned off at once, leaving the
        // current list as it is.
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            mCurrentPage = 1;
            requestActivityList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void requestActivityList() {
        // Set on the calling thread before the task starts, so a scroll event arriving meanwhile
        // already sees a load in flight.
        mIsLoading = true;
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("page", mCurrentPage);
                paramBuilder.addAttribute("pageSize", PAGE_SIZE);
                paramBuilder.addAttribute("joined", "1");
                String result = mHttpService.post("https://api.shop-server.example/shop/activity/queryList.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(result, HttpResponse.class);
                // Code "0005" goes through the same UI step as success but adds no data, so the
                // list and canLoadMore stay as they were and an empty list still shows the empty
                // layout.
                if (response.isSuccess() || response.getCode().equals("0005")) {
                    if (response.isSuccess()) {
                        List<ActivityData> dataList = new ArrayList<>();
                        // Data arrives as a generic list; each element is converted to
                        // ActivityData one by one.
                        List data = (List) response.getData();
                        for (int i = 0; i < data.size(); i++) {
                            dataList.add(JacksonUtil.convertValue(data.get(i), ActivityData.class));
                        }
                        // Page 1 replaces earlier items and later pages append: after pages 1 and
                        // 2 with PAGE_SIZE 4, the list holds up to 8 items.
                        if (mCurrentPage == 1) {
                            mDataList.clear();
                        }
                        mDataList.addAll(dataList);
                        // When the server's current page reaches its total, e.g. 3 of 3, further
                        // scroll loads are turned off until a response reports more pages.
                        if (response.getCurrentPage() >= response.getTotalPage()) {
                            mAdapter.setCanLoadMore(false);
                        } else {
                            mAdapter.setCanLoadMore(true);
                        }
                    }
                    runOnUiThread(() -> {
                        // An empty merged list shows the empty layout and the adapter keeps
                        // whatever it last received.
                        if (!mDataList.isEmpty()) {
                            mEmptyLL.setVisibility(View.GONE);
                            mAdapter.setActivityDataList(mDataList);
                        } else {
                            mEmptyLL.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // Any other code leaves the list unchanged and steps the page number back, so
                    // the same page is asked for again.
                    mCurrentPage = Math.max(1, mCurrentPage - 1);
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                // On an I/O failure the page number is stepped back as with an error code, but no
                // toast is shown.
                mCurrentPage = Math.max(1, mCurrentPage - 1);
                e.printStackTrace();
            }
            // Runs after success, an error code or an IOException, so the indicator is hidden and
            // mIsLoading reset on the UI thread.
            runOnUiThread(() -> {
                mSwipeLayout.setRefreshing(false);
                mIsLoading = false;
            });
        });
    }

}
