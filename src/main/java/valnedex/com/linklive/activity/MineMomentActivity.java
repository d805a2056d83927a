/*
 * Shows a paged feed of moments under two tabs and lets the user like, open and page through them.
 * Pull-to-refresh calls onRefresh, which resets to page 1 and runs requestMomentList on a
 * background task. Results are applied on the UI thread to mMomentDataList, the one list that
 * MomentItemAdapter reads for its rows. Scrolling to the last position while idle asks for the
 * next page. Broadcasts replace or remove a row by id. requestLike reports to a callback that
 * updates the row object and its views in place. The receiver is registered in initDataIgnoreUi
 * and unregistered in onDestroy.
 */
package valnedex.com.linklive.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.FriendMomentCommentData;
import valnedex.com.linklive.bean.FriendMomentData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.utils.QiniuImageUtil;
import valnedex.com.linklive.view.AvatarCircleView;
import valnedex.com.linklive.view.RoundImageView;
import valnedex.com.linklive.view.bigimageview.ImageViewer;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

public class MineMomentActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {
    /**
     * Used twice: as the pageSize request parameter, and in getItemCount as the row count above
     * which a footer row is added.
     */
    private static final int PAGE_SIZE = 3;

    private TextView mTitleTV;
    private ImageView mBackIV;
    private LinearLayout mRelativeLL;
    private LinearLayout mMineLL;
    private LinearLayout mEmptyContentLL;
    private View mRelativeIndicator;
    private View mMineIndicator;
    private TextView mRelativeTV;
    private TextView mMineTV;
    private RecyclerView mRecyclerView;
    private SwipeToLoadLayout mSwipeLayout;
    private AVLoadingIndicatorView mLoadingAvi;
    private MomentItemAdapter mAdapter;
    private IntentFilter mRefreshFilter;
    /**
     * Tab choice: 0 sends mineRelate, 1 sends mineMoment. It is written only by tab clicks while
     * no refresh is running, and read on the background thread in requestMomentList.
     */
    private int mSelect;
    
    private List<FriendMomentData> mMomentDataList;

    private LinearLayoutManager mLinearLayoutManager;
    /**
     * A page request is in flight: no next page is asked for until it is back.
     */
    private boolean mIsLoading;
    /**
     * Rewritten on every scroll from the layout manager and compared with the item count once
     * scrolling goes idle. It is volatile, so each read sees the latest write.
     */
    private volatile int mLastVisibleItem;
    /**
     * One-based page number: set to 1 on each refresh, raised by one before a load-more, and
     * stepped back (never below 1) when a request fails.
     */
    private int mCurrentPage;

    /**
     * Handles three actions from the filter built in initDataIgnoreUi: reload, replace one moment,
     * or remove one moment. Each one matches rows by getId().
     */
    private BroadcastReceiver mRefreshDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only calls setRefreshing(true), the same call that onResume and the tab clicks use.
            // No request is made here directly.
            if (action.equals("com.linklive.refreshdata.moment")) {
                //刷新
                mSwipeLayout.setRefreshing(true);
            } else if (action.equals("com.linklive.refreshdata.moment.data")) {
                //更新feed流中动态数据
                final FriendMomentData data = intent.getParcelableExtra("data");
                if (data != null) {
                    // Copies every row into a new list and swaps in the broadcast object wherever
                    // the id matches. The shared list is replaced and the adapter notified only
                    // when there was a match, so an update for a moment not loaded here changes
                    // nothing.
                    List<FriendMomentData> tempData = new ArrayList<>();
                    boolean find = false;
                    for (FriendMomentData item : mMomentDataList) {
                        if (item.getId().equals(data.getId())) {
                            tempData.add(data);
                            find = true;
                        } else {
                            tempData.add(item);
                        }
                    }
                    if (find) {
                        mMomentDataList.clear();
                        mMomentDataList.addAll(tempData);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else if (action.equals("com.linklive.refreshdata.moment.delete")) {
                //删除feed流中动态
                final FriendMomentData data = intent.getParcelableExtra("data");
                if (data == null) {
                    return;
                }
                // The loop keeps the last row with a matching id, so exactly one row is removed
                // even if the id appears more than once. With no match, the list and adapter are
                // left alone.
                FriendMomentData tempData = null;
                for (FriendMomentData item : mMomentDataList) {
                    if (item.getId().equals(data.getId())) {
                        tempData = item;
                    }
                }
                if (tempData != null) {
                    mMomentDataList.remove(tempData);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };


    @Override
    protected void initDataIgnoreUi() {
        mRefreshFilter = new IntentFilter();
        mRefreshFilter.addAction("com.linklive.refreshdata.moment");
        mRefreshFilter.addAction("com.linklive.refreshdata.moment.data");
        mRefreshFilter.addAction("com.linklive.refreshdata.moment.delete");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, mRefreshDataReceiver, mRefreshFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // The list must exist before onResume, the receiver or the adapter reads it. It is created
        // once and only cleared or refilled afterwards, never reassigned.
        mMomentDataList = new ArrayList<>();
        mSelect = 0;
    }


    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_mine_moment;
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mRelativeLL = fvb(R.id.ll_relative);
        mMineLL = fvb(R.id.ll_mine);
        mEmptyContentLL = fvb(R.id.ll_empty);
        mRelativeIndicator = fvb(R.id.v_indicator_relative);
        mMineIndicator = fvb(R.id.v_indicator_mine);
        mRelativeTV = fvb(R.id.tv_relative);
        mMineTV = fvb(R.id.tv_mine);
        mRecyclerView = fvb(R.id.swipe_target);
        mSwipeLayout = fvb(R.id.swipe_layout);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mRelativeLL.setOnClickListener(this);
        mMineLL.setOnClickListener(this);
        mSwipeLayout.setOnRefreshListener(this);
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.mine_moment_activity_title);

        mLinearLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        // The adapter keeps the application context through a WeakReference and uses it to inflate
        // rows and the footer.
        mAdapter = new MomentItemAdapter(MineMomentActivity.this.getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        // Load-more trigger. When scrolling stops, the last visible position must be the final
        // adapter position. For example, 4 rows plus the footer give a count of 5, so it fires
        // when position 4 is visible. With 3 rows or fewer there is no footer, and the last row
        // itself triggers it.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mAdapter.getItemCount() == mLastVisibleItem + 1) {
                    // mIsLoading stops a second page request while one is running. canLoadMore
                    // stops requests once the server has reported its last page.
                    if (mAdapter.canLoadMore() && !mIsLoading) {
                        mCurrentPage++;
                        requestMomentList();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back: {
                finish();
                break;
            }
            case R.id.ll_relative: {
                // Tab clicks are ignored during a refresh, so mSelect cannot change under a
                // running request. A switch restarts from page 1, which clears the other tab's
                // rows.
                if (!mSwipeLayout.isRefreshing()) {
                    mSelect = 0;
                    mRelativeTV.setTextColor(Color.parseColor("#fda411"));
                    mMineTV.setTextColor(Color.parseColor("#333333"));
                    mRelativeIndicator.setVisibility(View.VISIBLE);
                    mMineIndicator.setVisibility(View.INVISIBLE);
                    mSwipeLayout.setRefreshing(true);
                }
                break;
            }
            case R.id.ll_mine: {
                if (!mSwipeLayout.isRefreshing()) {
                    mSelect = 1;
                    mMineTV.setTextColor(Color.parseColor("#fda411"));
                    mRelativeTV.setTextColor(Color.parseColor("#333333"));
                    mRelativeIndicator.setVisibility(View.INVISIBLE);
                    mMineIndicator.setVisibility(View.VISIBLE);
                    mSwipeLayout.setRefreshing(true);
                }
                break;
            }
            default: {

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loads only when nothing is shown yet, so returning from the detail screen keeps the
        // loaded rows.
        if (mMomentDataList.isEmpty()) {
            mSwipeLayout.setRefreshing(true);
        }
    }

    @Override
    public void onRefresh() {
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            // Every refresh restarts from page 1. When offline a toast is shown, the spinner
            // stops and no request is made.
            mCurrentPage = 1;
            requestMomentList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initDataIgnoreUi.
        unregisterReceiver(mRefreshDataReceiver);
    }

    private void requestMomentList() {
        // Set on the calling thread before the task is queued, so the scroll listener cannot start
        // a second request in between. It is cleared on the UI thread together with the refresh
        // indicator.
        mIsLoading = true;
        mCoreContext.executeAsyncTask(() -> {
            try {
                final ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("page", mCurrentPage);
                paramBuilder.addAttribute("pageSize", PAGE_SIZE);
                if (mSelect == 0) {
                    //与我相关
                    paramBuilder.addAttribute("mineRelate", "true");
                } else {
                    //我的动态
                    paramBuilder.addAttribute("mineMoment", "true");
                }
                HttpResponse response = JacksonUtil.readValue(
                        mHttpService.post("https://api.shop.example/shop/moment/queryList.do",
                                paramBuilder.toString()),
                        HttpResponse.class);
                // An unsuccessful response leaves the current list, the empty view and canLoadMore
                // unchanged, and steps the page back so it is asked for again. The refresh
                // indicator is still cleared below, including after an IOException.
                if (response.isSuccess()) {
                    // The response data arrives as a generic list, and each element is converted
                    // to FriendMomentData one at a time.
                    List<FriendMomentData> tempMomentList = new ArrayList<>();
                    List<Object> objectList = (List<Object>) response.getData();
                    for (int i = 0; i < objectList.size(); ++i) {
                        tempMomentList.add(
                                JacksonUtil.convertValue(objectList.get(i), FriendMomentData.class));
                    }
                    // Page 1 replaces the whole list, so a refresh or a tab switch drops old rows.
                    // Later pages append. Rows are added on the UI thread, where the adapter is
                    // told about them.
                    runOnUiThread(() -> {
                        if (mCurrentPage == 1) {
                            mMomentDataList.clear();
                        }
                        mMomentDataList.addAll(tempMomentList);
                        mAdapter.notifyDataSetChanged();
                        // An empty result shows the empty layout; a non-empty result hides it.
                        if (mMomentDataList.isEmpty()) {
                            mEmptyContentLL.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyContentLL.setVisibility(View.GONE);
                        }
                    });
                    // The server's own page counters decide whether more pages exist. For example,
                    // currentPage 2 of totalPage 2 gives false, so the footer shows the no-more
                    // text and scrolling stops requesting. Page 1 of 3 gives true. The flag is set
                    // from the background thread, and the footer text changes only when the footer
                    // is next bound.
                    if (response.getCurrentPage() >= response.getTotalPage()) {
                        mAdapter.setCanLoadMore(false);
                    } else {
                        mAdapter.setCanLoadMore(true);
                    }
                } else {
                    // For example, a load-more for page 3 that fails goes back to 2, so the next
                    // scroll to the end raises it to 3 again. A failed page 1 stays at 1.
                    mCurrentPage = Math.max(1, mCurrentPage - 1);
                }
            } catch (IOException e) {
                mCurrentPage = Math.max(1, mCurrentPage - 1);
                e.printStackTrace();
            }
            // Runs after success, after an unsuccessful response and after an IOException alike.
            runOnUiThread(() -> {
                mSwipeLayout.setRefreshing(false);
                mIsLoading = false;
            });
        });

    }


    /**
     * Toggles the like on one moment. The endpoint depends on the current isLike value: unLike
     * when it is set, like otherwise. The callback runs on the UI thread, and on an IOException
     * neither callback method is called.
     */
    private void requestLike(@NonNull final MomentDetailActivity.RequestCallback requestCallback, FriendMomentData data) {
        // Returns without any request or indicator change while the indicator is shown, that is
        // while a request is running.
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                final ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                final String url = data.isLike() ? "https://api.shop.example/shop/moment/unLike.do" :
                        "https://api.shop.example/shop/moment/like.do";
                // The moment is identified to the server only by its id, sent as contentId.
                paramBuilder.addAttribute("contentId", data.getId());
                HttpResponse response = JacksonUtil.readValue(
                        mHttpService.post(url,
                                paramBuilder.toString()),
                        HttpResponse.class);
                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        requestCallback.onSuccess();
                    } else {
                        requestCallback.onFail();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            runOnUiThread(() -> {
                // Hidden after every outcome, which lets the next like request through the isShown
                // check.
                mLoadingAvi.smoothToHide();
            });
        });
    }

    /**
     * Rows come straight from the activity's mMomentDataList. An extra footer row sits at position
     * size() once there are more than PAGE_SIZE rows.
     */
    class MomentItemAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {
        private WeakReference<Context> contextRf;
        /**
         * Starts true, so the first scroll to the end can ask for page 2 before any response has
         * set it.
         */
        private boolean canLoadMore = true;

        public MomentItemAdapter(Context context) {
            this.contextRf = new WeakReference<>(context);
        }

        public void setCanLoadMore(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        public boolean canLoadMore() {
            return canLoadMore;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            //1 为底部加载更多
            if (viewType == 1) {
                return new FooterViewHolder(getFooterView(contextRf.get(), parent));
            } else {
                View view = LayoutInflater.from(contextRf.get()).inflate(R.layout.recycler_view_mine_moment_item,
                        parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                final ItemViewHolder itemHolder = (ItemViewHolder)holder;
                final FriendMomentData friendMomentData = mMomentDataList.get(position);
                // The avatar URL is the image host plus the stored head-image key, plus a
                // square-thumbnail suffix for size 50.
                itemHolder.headImageIV.setImageUrl("https://img.shop.example/" + friendMomentData.getHeadImage()
                        + QiniuImageUtil.getFixSizeSquareThumbnailAppender(getApplicationContext(), 50));
                itemHolder.nameTV.setText(friendMomentData.getAccountName());
                itemHolder.communityNameTV.setText(friendMomentData.getCommunityName());
                if (!TextUtils.isEmpty(friendMomentData.getContent())) {
                    itemHolder.contentTV.setVisibility(View.VISIBLE);
                    itemHolder.contentTV.setText(friendMomentData.getContent());
                } else {
                    itemHolder.contentTV.setVisibility(View.GONE);
                }

                // Example: a moment created 2 minutes ago gives 120000 ms, which is not above
                // 180000, so the fixed app_time_moment text is shown. Older moments show the time
                // only if created today, the date and time if created this year, and the full
                // format otherwise.
                final Date currentDate = new Date();
                //超过3分钟显示具体时间
                if (currentDate.getTime() - friendMomentData.getCreateTime().getTime()
                        > 180000L) {
                    //今天
                    if (DateTimeUtil.isToday(friendMomentData.getCreateTime())) {
                        itemHolder.createTimeTV.setText(DateTimeUtil.ONLY_TIME.format(friendMomentData.getCreateTime()));
                    } else if (DateTimeUtil.isCurrentYear(friendMomentData.getCreateTime())) {
                        itemHolder.createTimeTV.setText(DateTimeUtil.ONLY_DATE_TIME
                                .format(friendMomentData.getCreateTime()));
                    } else {
                        itemHolder.createTimeTV.setText(DateTimeUtil.SDF_CHARACTOR.format(friendMomentData.getCreateTime()));
                    }
                } else {
                    itemHolder.createTimeTV.setText(R.string.app_time_moment);
                }

                itemHolder.countTV.setText(friendMomentData.getCommentNum());
                if (friendMomentData.isLike()) {
                    itemHolder.likeIV.setImageResource(R.mipmap.moment_like);
                } else {
                    itemHolder.likeIV.setImageResource(R.mipmap.moment_unlike);
                }
                // Likes and comment counts are kept as strings and parsed as integers here. A zero
                // shows a label resource instead of the number.
                if (Integer.valueOf(friendMomentData.getLikes()) == 0) {
                    itemHolder.likeTV.setText(R.string.moment_like);
                } else {
                    itemHolder.likeTV.setText(friendMomentData.getLikes());
                }
                if (Integer.valueOf(friendMomentData.getCommentNum()) == 0) {
                    itemHolder.countTV.setText(R.string.moment_comment);
                } else {
                    itemHolder.countTV.setText(friendMomentData.getCommentNum());
                }
                // On success, the count is adjusted from the current value before isLike is
                // flipped. For example, likes "4" with isLike true becomes "3" and isLike false,
                // then the unlike icon and the moment_like label are shown. The row object in
                // mMomentDataList is changed, so a later rebind shows the same state.
                itemHolder.likeIV.setOnClickListener(v -> {
                    requestLike(new MomentDetailActivity.RequestCallback() {
                        @Override
                        public void onSuccess() {
                            //更新数据
                            if (friendMomentData.isLike()) {
                                friendMomentData.setLikes(String.valueOf(Integer.valueOf(friendMomentData.getLikes()) -1));
                            } else {
                                friendMomentData.setLikes(String.valueOf(Integer.valueOf(friendMomentData.getLikes()) +1));
                            }
                            friendMomentData.setIsLike(!friendMomentData.isLike());

                            if (friendMomentData.isLike()) {
                                itemHolder.likeIV.setImageResource(R.mipmap.moment_like);
                                itemHolder.likeTV.setText(friendMomentData.getLikes());
                            } else {
                                itemHolder.likeIV.setImageResource(R.mipmap.moment_unlike);
                                itemHolder.likeTV.setText(R.string.moment_like);
                            }
                        }

                        @Override
                        public void onFail() {
                            Toast.makeText(getApplicationContext(), "请求错误", Toast.LENGTH_SHORT).show();
                        }
                    }, friendMomentData);

                });

                //图片加载
                if (itemHolder.imageAdapter == null) {
                    int screenWidth = DensityUtil.deviceDisplayWidth(getApplicationContext());
                    int spanSpace =  DensityUtil.dip2px(getApplicationContext(), 15);
                    int originItemWidth = (screenWidth - spanSpace * 2) / 3;
                    int itemWidth = (screenWidth - spanSpace * 4) / 3;
                    //将原始间隔平分分到两边
                    int itemDecorationWidth = (originItemWidth - itemWidth) / 2;

                    itemHolder.imageRecyclerView.addItemDecoration(new ImageItemDecoration(itemDecorationWidth, DensityUtil.dip2px(getApplicationContext(), 10)));
                    itemHolder.imageRecyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
                    // The adapter receives originItemWidth as each image's width and itemWidth as
                    // its height, for example 330 by 300.
                    itemHolder.imageAdapter = new ImageRecyclerViewAdapter(MineMomentActivity.this,
                            originItemWidth, itemWidth);
                    itemHolder.imageRecyclerView.setAdapter(itemHolder.imageAdapter);
                    itemHolder.imageRecyclerView.setHasFixedSize(true);
                }
                // Each image key is prefixed with the image host before being passed to the grid.
                // A null or empty array hides the grid rather than leaving the previous row's
                // images visible.
                if (friendMomentData.getImageList() != null && friendMomentData.getImageList().length > 0) {
                    itemHolder.imageRecyclerView.setVisibility(View.VISIBLE);
                    final List<String> urlList = new ArrayList<>();
                    for (String image : friendMomentData.getImageList()) {
                        urlList.add("https://img.shop.example/" + image);
                    }
                    itemHolder.imageAdapter.setData(urlList);
                } else {
                    itemHolder.imageRecyclerView.setVisibility( View.GONE);
                }

                //评论列表
                if (itemHolder.commentAdapter == null) {
                    // A horizontal space of 0 makes every left and right offset 0, so comments get
                    // only the 5dp bottom gap.
                    itemHolder.commentRecyclerView.addItemDecoration(new ImageItemDecoration(0, DensityUtil.dip2px(getApplicationContext(), 5)));
                    itemHolder.commentRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    itemHolder.commentAdapter = new CommentRecyclerViewAdapter(getApplicationContext());
                    itemHolder.commentRecyclerView.setAdapter(itemHolder.commentAdapter);
                    itemHolder.commentRecyclerView.setHasFixedSize(true);
                }
                if (friendMomentData.getCommentDataList() != null && friendMomentData.getCommentDataList().size() > 0) {
                    itemHolder.commentRecyclerView.setVisibility(View.VISIBLE);
                    // setData copies the whole list, with no cap on the number of comments.
                    itemHolder.commentAdapter.setData(friendMomentData.getCommentDataList());
                } else {
                    itemHolder.commentRecyclerView.setVisibility(View.GONE);
                }

                itemHolder.itemView.setOnClickListener(v -> {
                    final Intent intent = new Intent(MineMomentActivity.this, MomentDetailActivity.class);
                    // The item travels to the detail screen as a Parcelable extra, so
                    // FriendMomentData must implement it.
                    intent.putExtra("friend_moment", mMomentDataList.get(position));
                    startActivity(intent);
                });
            } else if (holder instanceof FooterViewHolder) {
                final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                // The progress bar and load-more text appear while more pages may exist. Otherwise
                // the bar is made invisible and the no-more text shown.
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
            // Position size() exists only when getItemCount added the footer, so it is the single
            // footer position.
            if (position == mMomentDataList.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            //超过一页时显示底部加载更多
            if (mMomentDataList.size() > PAGE_SIZE) {
                // Example: 4 rows give a count of 5 with the footer at position 4, while 3 rows
                // give 3 and no footer.
                return mMomentDataList.size() + 1;
            }
            return mMomentDataList.size();
        }
    }

    /**
     * Besides the views, it holds the image and comment adapters, created on first bind and reused
     * each time the holder is recycled.
     */
    class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {
        AvatarCircleView headImageIV;
        TextView nameTV;
        TextView communityNameTV;

        TextView contentTV;
        TextView createTimeTV;
        TextView likeTV;
        TextView countTV;
        ImageView likeIV;
        AvatarCircleView accountIV;
        RecyclerView imageRecyclerView;
        RecyclerView commentRecyclerView;
        ImageRecyclerViewAdapter imageAdapter;
        CommentRecyclerViewAdapter commentAdapter;

        public ItemViewHolder(View itemView) {
            super(itemView);
            headImageIV = itemView.findViewById(R.id.iv_head_image);
            accountIV = itemView.findViewById(R.id.iv_account_image);
            nameTV = itemView.findViewById(R.id.tv_name);
            communityNameTV = itemView.findViewById(R.id.tv_community_name);
            contentTV = itemView.findViewById(R.id.tv_content);
            createTimeTV = itemView.findViewById(R.id.tv_create_time);
            likeTV = itemView.findViewById(R.id.tv_like);
            countTV = itemView.findViewById(R.id.tv_comment_count);
            likeIV = itemView.findViewById(R.id.iv_like);
            imageRecyclerView = itemView.findViewById(R.id.recycler_view_image);
            commentRecyclerView = itemView.findViewById(R.id.recycler_view_comment);
        }
    }

    /**
     * Spaces a three-column grid by column, found as position % 3. The left and right offsets are
     * 0 and 2h, h and h, and 2h and 0, so each cell loses the same 2h of width. With h = 15 each
     * cell loses 30, and neighbouring cells are 3h = 45 apart. Every item also gets verticalSpace
     * below it.
     */
    public static class ImageItemDecoration extends RecyclerView.ItemDecoration {
        int horizonSpace;
        int verticalSpace;

        public ImageItemDecoration(int horizonSpace, int verticalSpace) {
            this.horizonSpace = horizonSpace;
            this.verticalSpace = verticalSpace;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            //底部间距
            outRect.bottom = verticalSpace;

            //左右间距
            int itemPosition = parent.getChildLayoutPosition(view);
            switch (itemPosition % 3) {
                case 0: {
                    outRect.left = 0;
                    outRect.right = horizonSpace * 2;
                    break;
                }
                case 1: {
                    outRect.left = outRect.right = horizonSpace;
                    break;
                }
                case 2: {
                    outRect.left = horizonSpace * 2;
                    outRect.right = 0;
                    break;
                }
                default:
            }
        }
    }

    /**
     * Keeps its own copy of the URL list, which setData replaces. Every bound image view gets the
     * fixed width and height passed to the constructor.
     */
    public static class ImageRecyclerViewAdapter extends RecyclerView.Adapter<ImageHolder> {
        private List<String> imageList;
        private WeakReference<Context> contextWR;
        private int itemWidth;
        private int itemHeight;

        public ImageRecyclerViewAdapter(Context context, int width, int height) {
            this.contextWR = new WeakReference<>(context);
            imageList = new ArrayList<>();
            this.itemWidth = width;
            this.itemHeight = height;
        }

        public void setData(List<String> data) {
            imageList.clear();
            imageList.addAll(data);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(contextWR.get()).inflate(R.layout.grid_view_moment_image, parent, false);
            return new ImageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
            // Each thumbnail gets a fixed square-size suffix for 100 appended to its full URL.
            holder.imageView.setImageUrl(imageList.get(position)
                    + QiniuImageUtil.getFixSizeSquareImageAppender(contextWR.get(), 100));
            holder.itemView.setOnClickListener(v -> {
                // Tapping an image opens the viewer over the whole URL list, starting at the
                // tapped position. The formatter returns each URL unchanged.
                new ImageViewer.Builder<>(contextWR.get(), imageList)
                        .setFormatter(data -> {
                            return data;
                        })
                        .allowSwipeToDismiss(true)
                        .setStartPosition(position)
                        .hideStatusBar(false)
                        .show();
            });
            // The layout params are set on every bind, so a recycled image view always takes this
            // grid's cell size.
            holder.imageView.getLayoutParams().width = itemWidth;
            holder.imageView.getLayoutParams().height = itemHeight;
        }

        @Override
        public int getItemCount() {
            return imageList.size();
        }
    }

    public static class ImageHolder extends RecyclerView.ViewHolder {
        RoundImageView imageView;

        public ImageHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
        }
    }

    /**
     * Comments are kept in a LinkedList so that new ones can be added at the front and the oldest
     * dropped from the end.
     */
    public static class CommentRecyclerViewAdapter extends RecyclerView.Adapter<CommentHolder> {
        private static final int MAX_COMMENT_SIZE = 5;

        private WeakReference<Context> contextWR;
        private LinkedList<FriendMomentCommentData> commentList;

        public CommentRecyclerViewAdapter(Context context) {
            this.contextWR = new WeakReference<>(context);
            commentList = new LinkedList<>();
        }

        public void setData(List<FriendMomentCommentData> data) {
            commentList.clear();
            commentList.addAll(data);
            notifyDataSetChanged();
        }

        public void addCommentData(FriendMomentCommentData friendMomentCommentData) {
            // Example: with 5 comments a new one drops the last and is put first, so there are
            // still 5. With 7 from setData the count stays at 7, because one is removed and one
            // added.
            if (commentList.size() >= MAX_COMMENT_SIZE) {
                commentList.removeLast();
                commentList.addFirst(friendMomentCommentData);
            } else {
                commentList.addFirst(friendMomentCommentData);
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public CommentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(contextWR.get()).inflate(R.layout.list_view_comment_item, parent, false);
            return new CommentHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CommentHolder holder, int position) {
            final FriendMomentCommentData comment = commentList.get(position);
            // Renders the account name, a colon, then the content, each inside a font tag with its
            // own colour.
            final Spanned span = Html.fromHtml("<font color='#333333'> " + comment.getAccountName()
                    + ":  </font><font color='#999999'>" + comment.getContent()
                    + " </font>");
            holder.textView.setText(span);
        }

        @Override
        public int getItemCount() {
            return commentList.size();
        }
    }

    public static class CommentHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public CommentHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_content);
        }
    }
}
