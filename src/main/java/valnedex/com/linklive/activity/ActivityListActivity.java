/*
 * Shows a paged list of activities fetched from the server. Pull-to-refresh reloads page 1, and
 * scrolling to the last row loads the next page. requestActivityList posts page and pageSize on
 * the async executor, converts the returned list into ActivityData, then on the UI thread replaces
 * or extends mDataList before copying it into ActivityListAdapter. mCurrentPage, mIsLoading and
 * the adapter's canLoadMore flag together decide whether another page may be requested: the page
 * number is raised before a load and stepped back on failure. The adapter adds a footer row once a
 * full page is present and draws each activity's date, poster, join badge and up to three
 * participant avatars.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.ActivityData;
import valnedex.com.linklive.bean.ActivityRecordData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.utils.QiniuImageUtil;
import valnedex.com.linklive.view.AvatarCircleView;
import valnedex.com.linklive.view.CachedImageView;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

public class ActivityListActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {

    /**
     * Sent as pageSize with each request, and also the row count at which the adapter starts
     * showing its footer row.
     */
    private static final int PAGE_SIZE = 4;

    private RecyclerView mRecyclerView;

    private ImageView mBackIV;
    private TextView mTitleTV;
    private TextView mMenuTV;

    private SwipeToLoadLayout mSwipeLayout;

    private ActivityListAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Adapter position of the last row on screen, refreshed on every scroll so the idle check can
     * compare it with getItemCount.
     */
    private volatile int mLastVisibleItem;
    /**
     * One-based page number of the last request; onRefresh resets it to 1 and the scroll listener
     * raises it before each further load.
     */
    private int mCurrentPage;
    /**
     * A page request is in flight: no next page is asked for until it is back.
     */
    private boolean mIsLoading;

    /**
     * Activity-side list of every page loaded so far; it is only changed inside runOnUiThread and
     * is then copied into the adapter.
     */
    private List<ActivityData> mDataList;

    @Override
    @LayoutRes protected int getLayoutResourceId () {
        return R.layout.activity_list;
    }

    @Override
    protected void parseNonNullBundle(Bundle data) {

    }

    @Override
    protected void initDataIgnoreUi() {
        mDataList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mMenuTV = fvb(R.id.toolbar_menu);
        mBackIV = fvb(R.id.toolbar_back);

        mRecyclerView = fvb(R.id.swipe_target);
        mSwipeLayout = fvb(R.id.swipe_layout);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mMenuTV.setOnClickListener(this);
        mBackIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(getText(R.string.activity_list_title));
        mMenuTV.setText(getText(R.string.activity_list_menu));

        mRecyclerView.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        // The adapter holds this activity only through a WeakReference, so a row click does
        // nothing once the reference has been cleared.
        mRecyclerView.setAdapter(mAdapter = new ActivityListAdapter(this, PAGE_SIZE));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only when scrolling stops with the final adapter row visible.
                // Example: 8 activities give 9 rows including the footer, so the condition holds
                // when position 8 is the last visible one.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mAdapter.getItemCount() == mLastVisibleItem + 1) {
                    // The mIsLoading check keeps a second request from starting while one is in
                    // flight, and canLoadMore stops paging once the server's last page has
                    // arrived.
                    if (mAdapter.canLoadMore() && !mIsLoading) {
                        mCurrentPage++;
                        requestActivityList();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });

        mSwipeLayout.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.toolbar_menu:
                startActivity(new Intent(this, MineActivityListActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Puts the swipe layout into its refreshing state on every resume, not only the first, so
        // the list is shown as refreshing each time the screen comes back.
        mSwipeLayout.setRefreshing(true);
    }

    @Override
    public void onRefresh() {
        // When offline no request is made: a toast is shown and the indicator is turned off,
        // leaving the current list and page number as they were.
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            // Resetting to page 1 makes the response replace mDataList instead of appending to it.
            mCurrentPage = 1;
            requestActivityList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Runs on the async executor. On the UI thread, page 1 replaces mDataList and later pages
     * append to it, and the adapter sees the result through setActivityDataList.
     */
    private void requestActivityList() {
        // Set on the calling thread before the task is queued, so the scroll listener sees it at
        // once; it is cleared only in the final UI-thread step below.
        mIsLoading = true;
        mCoreContext.executeAsyncTask( () -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("page", mCurrentPage);
                paramBuilder.addAttribute("pageSize", PAGE_SIZE);
                String response = mHttpService.post("https://api.app.example/shop/activity/queryList.do", paramBuilder.toString());
                HttpResponse httpResponse = JacksonUtil.readValue(response,HttpResponse.class);
                if (httpResponse.isSuccess()) {
                    List<ActivityData> tempList = new ArrayList<>();
                    // The data field is read as a raw list, and each element is converted to
                    // ActivityData one at a time through JacksonUtil.convertValue.
                    List list = (List) httpResponse.getData();
                    for (int i = 0; i < list.size(); i++) {
                        ActivityData activityData = JacksonUtil.convertValue(list.get(i),ActivityData.class);
                        tempList.add(activityData);
                    }

                    // tempList is built completely off the UI thread and only then handed over, so
                    // mDataList never holds a half-converted page.
                    runOnUiThread(() -> {
                        if (mCurrentPage == 1) {
                            mDataList.clear();
                        }
                        mDataList.addAll(tempList);
                        mAdapter.setActivityDataList(mDataList);
                    });
                    // The footer and the scroll listener both follow canLoadMore. Example:
                    // currentPage 3 with totalPage 3 gives false, so the footer shows the no-more
                    // text and scrolling stops requesting; currentPage 2 of 3 keeps it true.
                    if (httpResponse.getCurrentPage() >= httpResponse.getTotalPage()) {
                        mAdapter.setCanLoadMore(false);
                    } else {
                        mAdapter.setCanLoadMore(true);
                    }
                } else {
                    // Undoes the increment made before the request so the same page is asked for
                    // next time, and Math.max keeps it at 1 or above. Example: a failed page 3
                    // goes back to 2, a failed page 1 stays at 1.
                    mCurrentPage = Math.max(1, mCurrentPage - 1);
                    runOnUiThread( () -> Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                // Same rollback for an IOException, which only logs the stack trace and shows no
                // toast.
                mCurrentPage = Math.max(1, mCurrentPage - 1);
                e.printStackTrace();
            }

            // Runs after success, a failed response and an IOException alike, turning off the
            // indicator and allowing the next page load.
            runOnUiThread(() -> {
                mSwipeLayout.setRefreshing(false);
                mIsLoading = false;
            });
        });
    }

    /**
     * Annotation type used here only as a holder for the integer join states compared with
     * ActivityData.getJoined; IN selects the joined badge in the adapter.
     */
    public @interface JoinState {
        int OUT = 0;
        int IN = 1;
    }

    /**
     * Caches the views of one activity row so binding does not look them up again.
     */
    private static class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {
        CachedImageView posterIV;
        TextView deadLineTimeTV;
        TextView activityNameTV;
        TextView addressTV;
        TextView joinTV;
        TextView dayTV;
        TextView monthTV;
        TextView countTV;
        ImageView joinedIV;
        AvatarCircleView circleView0;
        AvatarCircleView circleView1;
        AvatarCircleView circleView2;
        FrameLayout circleSetFL;

        public ItemViewHolder(View itemView) {
            super(itemView);

            posterIV = itemView.findViewById(R.id.iv_poster);
            joinedIV = itemView.findViewById(R.id.iv_joined);
            deadLineTimeTV = itemView.findViewById(R.id.tv_activity_deadline);
            activityNameTV = itemView.findViewById(R.id.tv_activity_name);
            addressTV = itemView.findViewById(R.id.tv_activity_address);

            circleView0 = itemView.findViewById(R.id.circle_view_0);
            circleView1 = itemView.findViewById(R.id.circle_view_1);
            circleView2 = itemView.findViewById(R.id.circle_view_2);
            countTV = itemView.findViewById(R.id.tv_participate);

            joinTV = itemView.findViewById(R.id.tv_join);
            circleSetFL = itemView.findViewById(R.id.fl_circle_set);
            dayTV = itemView.findViewById(R.id.tv_day);
            monthTV = itemView.findViewById(R.id.tv_month);
        }
    }

    public static class ActivityListAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {

        /**
         * Held weakly so the adapter does not keep the activity alive; every use goes through
         * contextRf.get().
         */
        private WeakReference<Context> contextRf;
        /**
         * The adapter's own copy of the rows, replaced as a whole by setActivityDataList.
         */
        private List<ActivityData> activityDataList;
        private int pageSize;
        /**
         * Starts true so the first full page shows the loading footer; requestActivityList updates
         * it after each successful response.
         */
        private boolean canLoadMore = true;

        public ActivityListAdapter(Context context, int pageSize) {
            this.contextRf = new WeakReference<>(context);
            this.pageSize = pageSize;
            this.activityDataList = new ArrayList<>();
        }

        /**
         * Copies the entries into the adapter's own list. Later changes the activity makes to its
         * list stay invisible until the next call.
         */
        public void setActivityDataList(List<ActivityData> dataList) {
            activityDataList.clear();
            activityDataList.addAll(dataList);
            notifyDataSetChanged();
        }

        public void setCanLoadMore(boolean load) {
            canLoadMore = load;
        }

        public boolean canLoadMore() {
            return canLoadMore;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // view type 1 is the footer
            if (viewType == 1) {
                View footerView = getFooterView(contextRf.get(), parent);
                return new FooterViewHolder(footerView);
            } else {
                View itemView = LayoutInflater.from(contextRf.get()).inflate(R.layout.layout_list_activity, parent, false);
                return new ItemViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder viewHolder, int position) {
            if (viewHolder instanceof ItemViewHolder) {

                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                // position indexes the adapter's copy, that is the list passed to the most recent
                // setActivityDataList call.
                final ActivityData item = activityDataList.get(position);
                holder.itemView.setOnClickListener(v -> {
                    if (contextRf.get() == null) return;

                    Intent intent = new Intent(contextRf.get(), ActivityDetailActivity.class);
                    intent.putExtra("DATA_ID", item.getId());
                    contextRf.get().startActivity(intent);
                });
                // Day and month come from the begin time; Calendar.MONTH is zero-based, so January
                // reaches getCharacterMonth as 0.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(item.getBeginTime());
                holder.dayTV.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                holder.monthTV.setText(DateTimeUtil.getCharacterMonth(calendar.get(Calendar.MONTH)));

                // The poster URL is the image host, then the item's relative path, then a
                // QiniuImageUtil suffix built for a fixed height of 105.
                holder.posterIV.setImageUrl("https://img.app.example/" + item.getImageUrl()
                        + QiniuImageUtil.getFixHeightAppender(contextRf.get(), 105));
                holder.activityNameTV.setText(item.getName());
                holder.addressTV.setText("地址：" + item.getAddress());
                String deadline = DateTimeUtil.SDF_CHARACTOR.format(item.getDeadLineTime());
                holder.deadLineTimeTV.setText("报名截止：" + deadline);
                Date nowTime = new Date();

                // The badge and the see label are used when joined equals IN, the sign-up deadline
                // has passed, or participants have reached the available count; a null joined
                // value counts as not joined.
                if ((item.getJoined() != null && item.getJoined() == JoinState.IN) || item.getDeadLineTime().before(nowTime) ||
                        item.getParticipatePeople() >= item.getAvailablePeople()) {
                    holder.joinedIV.setVisibility(View.VISIBLE);
                    // Clears any image a recycled row still holds. If only the deadline has
                    // passed, with the activity not ended, not joined and not full, none of the
                    // branches below sets an image and the badge stays empty.
                    holder.joinedIV.setImageDrawable(null);
                    holder.joinTV.setText(R.string.activity_see);
                    // Checks run in this order, so an ended activity shows the finished image even
                    // when it was also joined or full.
                    if (item.getEndTime().before(nowTime)) {
                        holder.joinedIV.setImageResource(R.mipmap.activity_state_finish);
                    } else if (item.getJoined() != null && item.getJoined() == JoinState.IN) {
                        holder.joinedIV.setImageResource(R.mipmap.activity_state_in);
                    } else if (item.getParticipatePeople() >= item.getAvailablePeople()){
                        holder.joinedIV.setImageResource(R.mipmap.activity_state_full);
                    }
                } else {
                    holder.joinedIV.setVisibility(View.GONE);
                    holder.joinTV.setText(R.string.activity_join);
                }

                List<ActivityRecordData> dataList = item.getRecordDataList();
                // All three avatars are cleared first because rows are recycled and the record
                // list may hold fewer than three entries.
                holder.circleView0.setImageDrawable(null);
                holder.circleView1.setImageDrawable(null);
                holder.circleView2.setImageDrawable(null);

                // circleSetFL is only made visible inside this loop, so with an empty record list
                // it keeps whatever visibility it already had.
                for (int i = 0; i < dataList.size(); i++) {
                    holder.circleSetFL.setVisibility(View.VISIBLE);
                    ActivityRecordData data = dataList.get(i);
                    String headImage = "";
                    // An empty head image leaves headImage empty, which selects the launcher
                    // placeholder in the switch below.
                    if (!TextUtils.isEmpty(data.getHeadImage())) {
                        headImage = "https://img.app.example/" + data.getHeadImage();
                    }

                    // Only indices 0 to 2 have a case, so later records are passed over; the views
                    // fill in reverse, with record 0 in circleView2, record 1 in circleView1 and
                    // record 2 in circleView0.
                    switch (i) {
                        case 0:
                            if (!TextUtils.isEmpty(headImage)) {
                                holder.circleView2.setImageUrl(headImage);
                            } else {
                                holder.circleView2.setImageResource(R.mipmap.ic_launcher_round);
                            }
                            break;
                        case 1:
                            if (!TextUtils.isEmpty(headImage)) {
                                holder.circleView1.setImageUrl(headImage);
                            } else {
                                holder.circleView1.setImageResource(R.mipmap.ic_launcher_round);
                            }
                            break;
                        case 2:
                            if (!TextUtils.isEmpty(headImage)) {
                                holder.circleView0.setImageUrl(headImage);
                            } else {
                                holder.circleView0.setImageResource(R.mipmap.ic_launcher_round);
                            }
                            break;
                    }
                }

                holder.countTV.setText(String.valueOf(item.getParticipatePeople()));
            } else if (viewHolder instanceof FooterViewHolder){
                FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;
                // The footer shows a spinner with the load-more text while more pages exist; once
                // canLoadMore is false it shows the no-more text, and INVISIBLE hides the spinner
                // while keeping its space.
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
            // The position just past the last data row is the footer. Example: with 4 rows,
            // position 4 returns 1.
            if (position == activityDataList.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // The footer row is added only once at least one full page is loaded. Example with
            // pageSize 4: 3 rows give a count of 3 and no footer, while 4 rows give 5.
            if (activityDataList.size() >= pageSize) {
                return activityDataList.size() + 1;
            }
            return activityDataList.size();
        }
    }
}
