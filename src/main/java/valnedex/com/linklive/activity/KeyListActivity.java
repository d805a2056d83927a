/*
 * Shows the user's keys page by page, reloading from page 1 on pull-to-refresh and appending the
 * next page when the list is scrolled to its end. The scroll listener records the last visible
 * position, onRefresh resets mCurrentPage, and requestKeyList fetches on a background task, then
 * merges into mKeyList on the main thread, which the adapter reads directly. Only keys whose
 * accepted value is non-zero are kept. An empty result shows an empty state and an apply card;
 * that card and the menu items open the apply, accept and share-record screens.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopeer.shadow.ShadowView;

import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.Key;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.HttpUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

public class KeyListActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {
    private SwipeToLoadLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private TextView mTitleTV;
    private TextView mCardTV;
    private ShadowView mCardView;
    private LinearLayout mEmptyKeyLL;

    private LinearLayoutManager mLinearLayoutManager;
    private KeyCardAdapter mKeyCardAdapter;
    private ArrayList<Key> mKeyList;
    /**
     * Last visible adapter position, updated on every scroll and compared with the item count when
     * scrolling stops.
     */
    private volatile int mLastVisibleItem;
    /**
     * One-based page number: onRefresh sets it to 1, and each load at the end of the list
     * increments it.
     */
    private int mCurrentPage;
    /**
     * Sent to the server as the page size, and also the threshold for deciding whether a page was
     * full.
     */
    private static final int PAGE_SIZE = 8;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    protected void initDataIgnoreUi() {
        mKeyList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mEmptyKeyLL = fvb(R.id.ll_empty_keys);
        mCardView = fvb(R.id.card_view);
        mCardTV = fvb(R.id.text_view);
        mRecyclerView = fvb(R.id.swipe_target);
        mSwipeLayout = fvb(R.id.swipe_layout);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mCardView.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.key_list_title);
        mCardTV.setText(R.string.apply_keys);
        mToolBar.setOverflowIcon(AppCompatResources.getDrawable(getApplicationContext(), R.mipmap.toolbar_menu_more));
        mToolBar.setNavigationOnClickListener(v -> finish());
        // Kept in a field because onScrolled asks it for the last visible position.
        mRecyclerView.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mKeyCardAdapter = new KeyCardAdapter(getApplicationContext()));
        // Load the next page once scrolling stops at the last item
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Example: 8 keys plus the footer make 9 items; when scrolling goes idle with
                // position 8 visible and the last page was full, page 2 is requested.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mKeyCardAdapter.getItemCount() == (mLastVisibleItem + 1)) {
                    if(mKeyCardAdapter.canLoadMore()) {
                        // Incremented before the request because requestKeyList reads mCurrentPage
                        // when its background task runs.
                        mCurrentPage++;
                        requestKeyList();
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
    protected void onResume() {
        super.onResume();
        // Each return to the screen puts the swipe layout into its refreshing state.
        mSwipeLayout.setRefreshing(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.key_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.apply_key:
                startActivity(new Intent(KeyListActivity.this, ApplyKeyActivity.class));
                break;
            case R.id.accept_key:
                startActivity(new Intent(KeyListActivity.this, AcceptKeyActivity.class));
                break;
            case R.id.share_record:
                startActivity(new Intent(KeyListActivity.this, ShareKeyListActivity.class));
                break;
            default:
                break;
        }
        // Returns true for every id, consuming the selection even for unknown items.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_view:
                startActivity(new Intent(KeyListActivity.this, ApplyKeyActivity.class));
                break;
            case R.id.toolbar_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Offline: the toast explains why nothing loads, and setRefreshing(false) stops the
        // indicator, since no request will end it; the page number is left unchanged.
        if(NetworkUtil.isNetworkConnected(getApplicationContext())) {
            mCurrentPage = 1;
            requestKeyList();
        }else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void requestKeyList(){
        // The request runs on a background thread; mKeyList is only changed inside runOnUiThread,
        // where the adapter also reads it.
        mCoreContext.executeAsyncTask(() -> {
            ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
            builder.addAttribute("page", mCurrentPage);
            builder.addAttribute("pageSize", PAGE_SIZE);
            List<Key> keyList = HttpUtil.httpRequestKeyList(mHttpService, builder);
            runOnUiThread(() -> {
                // Page 1 replaces the list; later pages append to it.
                if(mCurrentPage == 1){
                    mKeyList.clear();
                }
                for(Key key : keyList){
                    // Keys with accepted equal to 0 are dropped, so fewer keys can be shown than
                    // were fetched.
                    if(key.getAccepted() != 0){
                        mKeyList.add(key);
                    }
                }
                // A page shorter than PAGE_SIZE is the last one.
                mKeyCardAdapter.setCanLoadMore(keyList.size() >= PAGE_SIZE);
                // The check uses the raw page size, so a full page of 8 with only 3 accepted keys
                // still allows page 2.
                mKeyCardAdapter.notifyDataSetChanged();
                // With no keys, the empty message and the apply card replace the list.
                if(mKeyList.isEmpty()){
                    mEmptyKeyLL.setVisibility(View.VISIBLE);
                    mCardView.setVisibility(View.VISIBLE);
                }else{
                    mEmptyKeyLL.setVisibility(View.GONE);
                    mCardView.setVisibility(View.GONE);
                }
                // Ends the refreshing state for both refreshes and further pages.
                mSwipeLayout.setRefreshing(false);
            });
        });
    }

    /**
     * View type 1 is the footer at the position equal to mKeyList.size(); it exists only once the
     * list holds at least PAGE_SIZE keys.
     */
    private class KeyCardAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder>{
        private Context context;
        private boolean canLoadMore = true;

        public KeyCardAdapter(Context context) {
            this.context = context;
        }

        public void setCanLoadMore(boolean canLoadMore){
            this.canLoadMore = canLoadMore;
        }

        public boolean canLoadMore(){
            return this.canLoadMore;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 builds the base class footer; every other type inflates a key card.
            if(viewType == 1){
                View view = getFooterView(context, parent);
                return new FooterViewHolder(view);
            }
            View view = LayoutInflater.from(KeyListActivity.this.getApplicationContext()).inflate(R.layout.recycler_view_card_key_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewFooterAdapter.MyViewHolder holder, int position) {
            if(holder instanceof ItemViewHolder){
                // The position indexes mKeyList directly; the footer sits at index size, so it
                // never reaches this branch.
                final Key key = mKeyList.get(position);
                final ItemViewHolder keyItemViewHolder = (ItemViewHolder) holder;
                keyItemViewHolder.roomAddress.setText(key.getCommunityName() + key.getRoomAddress());
                // A null end time marks a permanent key. Dated keys show only the part of each
                // time before the first space, joined by 至, and get a grey share button; permanent
                // keys get orange.
                if (key.getValidEndTime() != null){
                    keyItemViewHolder.validDate.setText(key.getValidStartTime().split(" ")[0]+"至"+key.getValidEndTime().split(" ")[0]);
                    // Colour and stroke are set in both branches because recycled card views keep
                    // the background from their previous binding.
                    GradientDrawable drawable = (GradientDrawable) keyItemViewHolder.share.getBackground();
                    int shareBackgroundColor = Color.parseColor("#cccccc");
                    drawable.setColor(shareBackgroundColor);
                    drawable.setStroke(DensityUtil.dip2px(mContext, 1), shareBackgroundColor);
                }else{
                    keyItemViewHolder.validDate.setText("永久");
                    GradientDrawable drawable = (GradientDrawable) keyItemViewHolder.share.getBackground();
                    int shareBackgroundColor = Color.parseColor("#fda414");
                    drawable.setColor(shareBackgroundColor);
                    drawable.setStroke(DensityUtil.dip2px(mContext, 1), shareBackgroundColor);
                }
                keyItemViewHolder.share.setOnClickListener(v -> {
                    // Only permanent keys can be shared; the whole list and this position go to
                    // ShareKeyActivity.
                    if(key.getValidEndTime() == null) {
                        Intent intent = new Intent(KeyListActivity.this, ShareKeyActivity.class);
                        intent.putExtra("list", mKeyList);
                        intent.putExtra("position", position);

                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext(), R.string.share_key_not_permit, Toast.LENGTH_SHORT).show();
                    }
                });
            }else{
                FooterViewHolder footerHolder = (FooterViewHolder) holder;
                // The footer shows a spinner while more pages may exist and the no-more text after
                // a short page.
                if(canLoadMore){
                    footerHolder.getProgressBar().setVisibility(View.VISIBLE);
                    footerHolder.getLoadMoreTextView().setText(R.string.app_load_more);
                }else{
                    footerHolder.getProgressBar().setVisibility(View.INVISIBLE);
                    footerHolder.getLoadMoreTextView().setText(R.string.app_load_no_more);
                }
            }

        }

        @Override
        public int getItemViewType(int position) {
            if(position == mKeyList.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // Example: 5 keys give a count of 5 with no footer; 8 keys give 9, the last being the
            // footer.
            if(mKeyList.size() >= PAGE_SIZE){
                return mKeyList.size() + 1;
            }
            return mKeyList.size();
        }
    }

    /**
     * Holds the room address, validity text and share button of one key card.
     */
    private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {
        public TextView roomAddress;
        public TextView validDate;
        public TextView share;

        public ItemViewHolder(View itemView) {
            super(itemView);
            roomAddress = itemView.findViewById(R.id.tv_room_address);
            validDate = itemView.findViewById(R.id.tv_valid_date);
            share = itemView.findViewById(R.id.tv_share);
        }
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_key_list;
    }
}
