/*
 * Lists keys shared with the user in a paged, pull-to-refresh list and lets the user accept the
 * ones not yet accepted. Pages are fetched on a background task and merged into mKeyList on the UI
 * thread: page 1 replaces the list and later pages append to it. updateDataSet filters mKeyList
 * into mDisplayKeyList by the selected tab and toggles the empty-state view, and the adapter binds
 * from mDisplayKeyList directly. Accepting a key posts its id and then reloads from page 1, so the
 * cards show the server's state. Scrolling to the last item while the adapter allows it requests
 * the next page.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.Key;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.HttpUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

public class AcceptKeyActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {

    /**
     * Page size sent with every list request.
     */
    private static final int PAGE_SIZE = 10;

    private ImageView mBackIV;
    private TextView mTitleTV;
    private TextView mAcceptTV;
    private TextView mNotAcceptTV;
    private SwipeToLoadLayout mSwipeLayout;
    private RecyclerView mRecyclerView;

    private LinearLayoutManager mLinearLayoutManager;
    private KeyCardAdapter mAdapter;

    /**
     * Every loaded key across all pages, except those whose masterId is -1; tab switches filter
     * this list locally without a new request.
     */
    private ArrayList<Key> mKeyList;
    /**
     * The subset of mKeyList for the current tab; the adapter's positions index into this list.
     */
    private ArrayList<Key> mDisplayKeyList;

    /**
     * Holds the selected tab; it starts on the not-accepted keys, and updateDataSet reads it to
     * choose what to show.
     */
    private @KeyListType
    int mListType = KeyListType.NOT_ACCEPT_KEYS;

    /**
     * Updated on every scroll and compared with the item count when scrolling stops, to detect
     * that the end of the list was reached.
     */
    private volatile int mLastVisibleItem;
    private LinearLayout mEmptyKeyLL;
    private TextView mEmptyTV;
    private AVLoadingIndicatorView mLoadingAvi;

    /**
     * 当前页
     */
    private int mCurrentPage;

    @Override
    protected void initDataIgnoreUi() {
        mKeyList = new ArrayList<>();
        mDisplayKeyList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mEmptyKeyLL = fvb(R.id.ll_empty_keys);
        mAcceptTV = fvb(R.id.tv_accept);
        mNotAcceptTV = fvb(R.id.tv_not_accept);
        mRecyclerView = fvb(R.id.swipe_target);
        mSwipeLayout = fvb(R.id.swipe_layout);
        mEmptyTV = fvb(R.id.tv_empty_tip);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mAcceptTV.setOnClickListener(this);
        mNotAcceptTV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.accept_key_title);
        // Kept in a field because onScrolled asks it for the last visible position.
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new KeyCardAdapter(getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page when scrolling stops on the last item. For example, with 10
                // items at positions 0 to 9, a last visible position of 9 gives 9 + 1 == 10 and
                // triggers the load.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mAdapter.getItemCount() == mLastVisibleItem + 1) {
                    if (mAdapter.canLoadMore()) {
                        mCurrentPage++;
                        //请求刷新data列表
                        requestKeyList();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 获取加载到viewHolder中最后一个可见的item
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setRefreshing(true);
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    public void onClick(View view) {
        // Both tab branches only restyle the two labels and refilter the already loaded keys;
        // neither sends a request.
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.tv_accept:
                mAcceptTV.setTextColor(Color.parseColor("#ffffff"));
                mAcceptTV.setBackgroundResource(R.drawable.radius_rectangle_bg_focused);
                mNotAcceptTV.setBackgroundColor(Color.parseColor("#ffffff"));
                mNotAcceptTV.setTextColor(Color.parseColor("#999999"));
                mListType = KeyListType.ACCEPT_KEYS;
                updateDataSet();
                break;
            case R.id.tv_not_accept:
                mNotAcceptTV.setTextColor(Color.parseColor("#ffffff"));
                mNotAcceptTV.setBackgroundResource(R.drawable.radius_rectangle_bg_focused);
                mAcceptTV.setBackgroundColor(Color.parseColor("#ffffff"));
                mAcceptTV.setTextColor(Color.parseColor("#999999"));
                mListType = KeyListType.NOT_ACCEPT_KEYS;
                updateDataSet();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // When offline, the spinner is stopped here, because no request will run to clear it.
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            // Setting the page back to 1 makes requestKeyList clear the accumulated keys
            // instead of appending to them.
            mCurrentPage = 1;
            requestKeyList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void requestKeyList() {
        mCoreContext.executeAsyncTask(() -> {
            // The request carries whatever ParamBuilder takes from the preferences, plus page and
            // pageSize.
            ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
            builder.addAttribute("page", mCurrentPage);
            builder.addAttribute("pageSize", PAGE_SIZE);

            // This is a blocking network call, which is why it sits inside the background task.
            List<Key> keyList = HttpUtil.httpRequestKeyList(mHttpService, builder);

            runOnUiThread(() -> {
                // mCurrentPage is read when the result reaches the UI thread, so page 1 clears the
                // keys loaded before it and any later page appends to them.
                if (mCurrentPage == 1) {
                    mKeyList.clear();
                }

                for (Key key : keyList) {
                    // Keys with a masterId of -1 are dropped and appear on neither tab.
                    if (key.getMasterId() != -1) {
                        mKeyList.add(key);
                    }
                }

                updateDataSet();
                mSwipeLayout.setRefreshing(false);
            });
        });
    }

    /**
     * Rebuilds mDisplayKeyList from mKeyList for the current tab. Keys with accepted == 1 go to
     * the accepted tab and keys with accepted == 0 go to the other; any other value appears on
     * neither tab.
     */
    private void updateDataSet() {
        mDisplayKeyList.clear();
        for (Key key : mKeyList) {
            if (mListType == KeyListType.ACCEPT_KEYS && key.getAccepted() == 1) {
                mDisplayKeyList.add(key);
            } else if (mListType == KeyListType.NOT_ACCEPT_KEYS && key.getAccepted() == 0) {
                mDisplayKeyList.add(key);
            }
        }

        // The empty tip text depends on the tab, so it is set each time the list turns out empty.
        if (mDisplayKeyList.isEmpty()) {
            mEmptyKeyLL.setVisibility(View.VISIBLE);
            if (mListType == KeyListType.ACCEPT_KEYS) {
                mEmptyTV.setText(R.string.accept_key_empty_accept);
            } else {
                mEmptyTV.setText(R.string.accept_key_empty);
            }
        } else {
            // INVISIBLE hides the empty view but keeps its space in the layout.
            mEmptyKeyLL.setVisibility(View.INVISIBLE);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * The loading indicator also serves as a busy flag: while it is shown, further taps return
     * early, so only one accept request runs at a time.
     */
    private void requestAcceptKey(String id) {
        if (mLoadingAvi.isShown()) {
            return;
        }

        mLoadingAvi.smoothToShow();

        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("id", id);

                String result = mHttpService.post("https://api.linklive-server.example/property/key/acceptKey.do", builder.toString());
                // The reply is read as an HttpResponse; isSuccess chooses between a success toast
                // and the server's msg.
                HttpResponse httpResponse = JacksonUtil.readValue(result, HttpResponse.class);
                runOnUiThread(() -> {
                    if (httpResponse.isSuccess()) {
                        Toast.makeText(getApplicationContext(), "领取钥匙成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), httpResponse.getMsg(), Toast
                                .LENGTH_SHORT).show();
                    }
                    // Reloads from the first page so the card reflects the server's accepted state.
                    mCurrentPage = 1;
                    requestKeyList();
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
            // This sits after the try, so the indicator is hidden on an IOException as well. It is
            // posted after the result runnable, so it runs after the toast and the reload request.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }

    @LayoutRes
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_accept_key;
    }


    /**
     * Binds key cards from mDisplayKeyList. View type 1 is the load-more footer, whose text
     * follows canLoadMore.
     */
    private class KeyCardAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {

        private Context context;
        /**
         * Starts true; it controls both the footer text and whether reaching the end of the list
         * requests another page.
         */
        private boolean canLoadMore = true;

        public KeyCardAdapter(Context context) {
            this.context = context;
        }

        public void setCanLoadMore(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        public boolean canLoadMore() {
            return canLoadMore;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 1 为底部加载更多
            if (viewType == 1) {
                View v = getFooterView(context, parent);
                return new FooterViewHolder(v);
            } else {
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.recycler_view_card_share_key_item, parent,
                        false);

                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                // The position indexes mDisplayKeyList directly, so the list must not change
                // between notifyDataSetChanged and binding.
                Key key = mDisplayKeyList.get(position);
                itemViewHolder.roomAddress.setText(key.getCommunityName() + key
                        .getRoomAddress());
                String shareName = getResources().getString(R.string.accept_key_sharer) + key.getShareName();
                itemViewHolder.shareName.setText(shareName);
                String validDate = getResources().getString(R.string.accept_key_valid_date);
                // With no end time the key is shown as permanent. Otherwise only the text before
                // the first space of each time is shown, e.g. "D T" shows as "D". A start time is
                // required whenever an end time is present, because split is called on it.
                if (key.getValidEndTime() != null) {
                    validDate += key.getValidStartTime().split(" ")[0] + "至" +
                            key.getValidEndTime().split(" ")[0];
                } else {
                    validDate += "永久";
                }

                // The share view's background must be a GradientDrawable, or this cast throws; its
                // fill and stroke are set again on every bind.
                GradientDrawable gradientDrawable = (GradientDrawable) itemViewHolder.share
                        .getBackground();
                if (key.getAccepted() == 1) { //已领取
                    int color = Color.parseColor("#cccccc");
                    gradientDrawable.setColor(color);
                    gradientDrawable.setStroke(DensityUtil.dip2px(mContext, 1), color);
                    itemViewHolder.share.setText(R.string.accept_key_accepted);
                    // Accepted keys are greyed out and disabled, so tapping them does nothing.
                    itemViewHolder.share.setEnabled(false);
                } else {
                    gradientDrawable.setColor(Color.parseColor("#fb9c02"));
                    gradientDrawable.setStroke(DensityUtil.dip2px(mContext, 1), Color.parseColor(
                            "#fda414"));
                    itemViewHolder.share.setText(R.string.accept_key_accept);
                    itemViewHolder.share.setEnabled(true);
                    itemViewHolder.share.setOnClickListener(view -> {
                        // The key id is read from mDisplayKeyList at click time, using the
                        // position captured when the card was bound.
                        requestAcceptKey(mDisplayKeyList.get(position).getId());
                    });
                }
                itemViewHolder.validDate.setText(validDate);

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
            // A position equal to the display list size is the footer slot; every smaller position
            // is a key card.
            if (position == mDisplayKeyList.size()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            // Both branches return the display list size, so, for example, 3 keys give 3
            // positions, 0 to 2.
            if (mDisplayKeyList.size() >= PAGE_SIZE) {
                return mDisplayKeyList.size();
            } else {
                return mDisplayKeyList.size();
            }
        }
    }

    /**
     * Caches the four text views of a key card so binding does not look them up again.
     */
    private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {
        public TextView roomAddress;
        public TextView shareName;
        public TextView validDate;
        public TextView share;

        public ItemViewHolder(View view) {
            super(view);
            roomAddress = view.findViewById(R.id.tv_room_address);
            shareName = view.findViewById(R.id.tv_share_name);
            validDate = view.findViewById(R.id.tv_valid_date);
            share = view.findViewById(R.id.tv_share);
        }
    }

    /**
     * Int constants that select the tab: 0 for accepted keys and 1 for keys not yet accepted.
     * mListType is annotated with this type.
     */
    public @interface KeyListType {
        int ACCEPT_KEYS = 0;

        int NOT_ACCEPT_KEYS = 1;
    }
}
