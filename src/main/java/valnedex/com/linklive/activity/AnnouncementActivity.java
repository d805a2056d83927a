/*
 * Shows a paged list of published announcements. Pull-to-refresh reloads page 1, and the next page
 * is requested when scrolling stops on the last row. requestAnnouncementList posts page, pageSize
 * and isPublish on the async executor, converts the data list into Announcement objects, then on
 * the UI thread replaces or extends mAnnouncementList, which the inner adapter reads directly. The
 * adapter's canLoadMore flag, set from the server's current and total page, stops further loads
 * and switches the footer text. An empty-data layout is shown when the loaded list is empty or the
 * server reports failure.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.content.Intent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopeer.shadow.ShadowView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.Announcement;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.AutoLoadImageView;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

public class AnnouncementActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {

    /**
     * Used as the request's pageSize and as the list size at which the footer row appears.
     */
    private static final int PAGE_SIZE = 8;

    private RecyclerView mRecyclerView;
    private ImageView mBackIV;
    private TextView mTitleTV;
    private SwipeToLoadLayout mSwipeLayout;
    private AnnouncementListAdapter mAdapter;
    private LinearLayout mEmptyDataLL;

    private LinearLayoutManager mLinearLayoutManager;
    private volatile int mLastVisibleItem;
    private int mCurrentPage;

    /**
     * Shared by the activity and its inner adapter, and changed only inside runOnUiThread.
     */
    private ArrayList<Announcement> mAnnouncementList;

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_announcement;
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    protected void initDataIgnoreUi() {
        mAnnouncementList = new ArrayList<>();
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
        mTitleTV.setText(R.string.announcement_title);

        mRecyclerView.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter = new AnnouncementListAdapter(getApplicationContext()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires once scrolling comes to rest with the final adapter row visible. Example:
                // 16 announcements give 17 rows, so a last visible position of 16 starts the next
                // page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mAdapter.getItemCount() == mLastVisibleItem + 1) {
                    // canLoadMore stays true until a successful response reports its current page
                    // at or past the total page.
                    if (mAdapter.canLoadMore()) {
                        mCurrentPage++;
                        requestAnnouncementList();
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
        // Enters the refreshing state once, after the views are set up, rather than on each
        // resume.
        mSwipeLayout.setRefreshing(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_back) finish();
    }

    @Override
    public void onRefresh() {
        // When offline no request is made: a toast is shown and the indicator is turned off,
        // leaving the list and page number unchanged.
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            // Page 1 makes the response replace mAnnouncementList instead of appending to it.
            mCurrentPage = 1;
            requestAnnouncementList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void requestAnnouncementList() {
        mCoreContext.executeAsyncTask( () -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("page", mCurrentPage);
                paramBuilder.addAttribute("pageSize", PAGE_SIZE);
                // Adds an isPublish filter with the string value "1" alongside the numeric paging
                // fields.
                paramBuilder.addAttribute("isPublish", "1");
                String response = mHttpService.post("https://api.app.example/property/announcement/queryList.do", paramBuilder.toString());
                HttpResponse httpResponse = JacksonUtil.readValue(response, HttpResponse.class);
                if (httpResponse.isSuccess()) {

                    List<Announcement> pageList = new ArrayList<>();
                    // The data field is handled as a raw list, and each element is converted to
                    // Announcement one at a time.
                    List list = (List) httpResponse.getData();
                    for (int i = 0; i < list.size(); i++) {
                        Announcement data = JacksonUtil.convertValue(list.get(i), Announcement.class);
                        pageList.add(data);
                    }

                    runOnUiThread(() -> {
                        // This list is the one the adapter reads. It is cleared and filled on the
                        // UI thread, right before notifyDataSetChanged.
                        if (mCurrentPage == 1) {
                            mAnnouncementList.clear();
                        }
                        mAnnouncementList.addAll(pageList);
                        mAdapter.notifyDataSetChanged();
                        // The empty view follows the list after every successful load, so a
                        // refresh that returns nothing shows it again.
                        if (!mAnnouncementList.isEmpty()) {
                            mEmptyDataLL.setVisibility(View.GONE);
                        } else {
                            mEmptyDataLL.setVisibility(View.VISIBLE);
                        }
                    });

                    // Example: currentPage 2 with totalPage 2 sets canLoadMore to false, so the
                    // footer shows the no-more text and scrolling stops requesting.
                    if (httpResponse.getCurrentPage() >= httpResponse.getTotalPage()) {
                        mAdapter.setCanLoadMore(false);
                    } else {
                        mAdapter.setCanLoadMore(true);
                    }

                } else {
                    // A failed response leaves the current list in place but still shows the empty
                    // view and a timeout toast.
                    runOnUiThread(() -> {
                        mEmptyDataLL.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show();
                    });
                }

            } catch (IOException e) {
                // An IOException is only logged: no toast is shown, and the empty view and page
                // number are left as they were.
                e.printStackTrace();
            }

            // Runs after every outcome, including an IOException, so the refresh indicator always
            // ends.
            runOnUiThread(() -> mSwipeLayout.setRefreshing(false));
        });
    }

    /**
     * Inner class, so it reads mAnnouncementList and starts activities through the enclosing
     * AnnouncementActivity.
     */
    private class AnnouncementListAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {

        private Context context;
        /**
         * Starts true; requestAnnouncementList updates it after each successful response.
         */
        private boolean canLoadMore = true;

        public AnnouncementListAdapter(Context activity) {
            this.context = activity;
        }

        public void setCanLoadMore(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        public boolean canLoadMore() {
            return canLoadMore;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // view type 1 is the footer
            if (viewType == 1) {
                View footerView = getFooterView(context, parent);
                return new RecyclerViewFooterAdapter.FooterViewHolder(footerView);
            } else {
                View view = LayoutInflater.from(AnnouncementActivity.this).inflate(R.layout.recycler_view_card_announcement, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            if (holder instanceof ItemViewHolder) {

                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                Announcement data = mAnnouncementList.get(position);
                itemViewHolder.titleTV.setText(data.getTitle());
                // Example: a create time ending in "10:30:15" is shown ending in "10:30".
                if (!TextUtils.isEmpty(data.getCreateTime())) {
                    // cut the time off at its last colon
                    itemViewHolder.dateTV.setText(data.getCreateTime().substring(0, data.getCreateTime().lastIndexOf(":")));
                }

                // Visibility is set in both branches because rows are recycled; an empty URL or
                // one containing "noimg" hides the cover.
                if (!TextUtils.isEmpty(data.getCoverImageUrl()) &&
                        !data.getCoverImageUrl().contains("noimg")) {
                    itemViewHolder.coverIV.setImageUrl("https://img.app.example/" + data.getCoverImageUrl());
                    itemViewHolder.coverIV.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.coverIV.setVisibility(View.GONE);
                }

                // The listener looks up mAnnouncementList at the bound position when clicked, then
                // opens WebViewActivity on a fixed page with that entry's id as data_id.
                itemViewHolder.cardView.setOnClickListener(v -> {
                    Intent intent = new Intent(AnnouncementActivity.this, WebViewActivity.class);
                    intent.putExtra("url", "https://admin.app.example/linklive/mobile/gginfo.html");
                    intent.putExtra("data_id", mAnnouncementList.get(position).getId());
                    startActivity(intent);
                });

            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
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
            // The position just past the last announcement is the footer. Example: with 8
            // announcements, position 8 returns 1.
            if (position == mAnnouncementList.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // Example: 7 announcements give 7 rows and no footer, while 8 give 9 rows.
            if (mAnnouncementList.size() >= PAGE_SIZE) {
                return mAnnouncementList.size() + 1;
            }
            return mAnnouncementList.size();
        }
    }

    /**
     * Caches the card, title, date and cover views of one announcement row.
     */
    private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {

        public ShadowView cardView;
        public TextView titleTV;
        public TextView dateTV;
        public AutoLoadImageView coverIV;

        public ItemViewHolder(View view) {
            super(view);

            cardView = view.findViewById(R.id.card_view);
            titleTV = view.findViewById(R.id.tv_announce_title);
            dateTV = view.findViewById(R.id.tv_announce_date);
            coverIV = view.findViewById(R.id.iv_cover);
        }
    }
}
