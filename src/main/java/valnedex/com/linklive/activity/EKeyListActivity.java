/*
 * Shows the account's e-keys as a paged list with pull-to-refresh, and lets the user trigger a
 * remote control by tapping a key. A refresh requests page 1, and scrolling to the end of the list
 * requests the next page. Both paths go through requestAccountEKeys, which shares mCurrentPage,
 * mIsLoading and mEKeyList with the scroll listener and the adapter. Server replies are parsed on
 * a background task, and the list is changed on the UI thread. The adapter adds a footer row once
 * at least PAGE_SIZE keys are loaded, and the footer shows whether more pages remain. Tapping a
 * card posts the key's device serial.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.os.Bundle;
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
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.EKey;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

public class EKeyListActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {
    public static final String E_KEYS = "eKeys";

    /**
     * Sent to the server as pageSize. It is also the list size at which the adapter starts adding
     * a footer row.
     */
    private static final int PAGE_SIZE = 15;

    /**
     * One-based page number to request. A refresh sets it to 1, a load-more adds 1 before
     * requesting, and a failed request steps it back but never below 1.
     */
    private int mCurrentPage;

    private TextView mTitleTV;

    private ImageView mBackIV;

    private RecyclerView mRecyclerView;

    private SwipeToLoadLayout mSwipeLayout;

    private EKeyAdapter mKeyAdapter;

    private LinearLayout mEmptyDataLL;

    private LinearLayoutManager mLinearLayoutManager;

    private AVLoadingIndicatorView mLoadingAvi;

    private List<EKey> mEKeyList;

    /**
     * Last visible adapter position, written by onScrolled and read when scrolling stops.
     */
    private volatile int mLastVisibleItem;

    /**
     * A page request is in flight: no next page is asked for until it is back
     */
    private boolean mIsLoading;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    protected void initDataIgnoreUi() {
        // The list is created once and only cleared or appended to afterwards, because the adapter
        // reads this same instance.
        mEKeyList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);

        mRecyclerView = fvb(R.id.swipe_target);
        mSwipeLayout = fvb(R.id.swipe_layout);
        mEmptyDataLL = fvb(R.id.ll_empty_keys);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.e_key_list_title);

        mRecyclerView.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mKeyAdapter = new EKeyAdapter(getApplicationContext()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The next page loads only when scrolling has stopped on the last row, more pages
                // remain and no request is pending. For example, with 15 keys plus the footer
                // there are 16 items; when the footer at position 15 is visible, 16 equals 15 + 1,
                // so page 2 is requested.
                if(newState == RecyclerView.SCROLL_STATE_IDLE &&
                        mKeyAdapter.getItemCount() == mLastVisibleItem + 1  &&
                        mKeyAdapter.canLoadMore() && !mIsLoading){
                    mCurrentPage++;
                    requestAccountEKeys();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                mLastVisibleItem =  mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });

        mSwipeLayout.setOnRefreshListener(this);
        // No request is made here directly; pages are only fetched through onRefresh or the scroll
        // listener.
        mSwipeLayout.setRefreshing(true);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.toolbar_back){
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // When offline, mCurrentPage is left unchanged and only the refresh spinner is stopped.
        if(NetworkUtil.isNetworkConnected(getApplicationContext())){
            mCurrentPage = 1;
            requestAccountEKeys();
        }else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void requestAccountEKeys(){
        // The flag is set before the task starts, so the scroll listener cannot start a second
        // load. It is cleared on the UI thread after the task finishes, whatever the outcome.
        mIsLoading = true;
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("page", mCurrentPage);
                paramBuilder.addAttribute("pageSize",  PAGE_SIZE);

                String response = mHttpService.post("https://api.service.example/property/key/eKeyList.do", paramBuilder.toString());
                HttpResponse httpResponse = JacksonUtil.readValue(response, HttpResponse.class);
                if(httpResponse.isSuccess()){
                    List<EKey> pageList = new ArrayList<>();
                    // The data is treated as a list of untyped values, and each one is converted
                    // to an EKey.
                    List<Object> dataList = (List<Object>) httpResponse.getData();
                    for (int index = 0; index < dataList.size(); index++) {
                        EKey eKey = JacksonUtil.convertValue(dataList.get(index), EKey.class);
                        pageList.add(eKey);
                    }

                    runOnUiThread(() -> {
                        // The page number comes from the reply, not from mCurrentPage. A reply for
                        // page 1 replaces the list, and any later page is appended.
                        if(httpResponse.getCurrentPage() == 1){
                            mEKeyList.clear();
                        }
                        mEKeyList.addAll(pageList);
                        mKeyAdapter.notifyDataSetChanged();
                        if(!mEKeyList.isEmpty()){
                            mEmptyDataLL.setVisibility(View.INVISIBLE);
                        }else {
                            mEmptyDataLL.setVisibility(View.VISIBLE);
                        }
                    });

                    // For example, page 3 of 3 turns loading off, and page 2 of 3 keeps it on. The
                    // footer text reflects this flag the next time it is bound.
                    if (httpResponse.getCurrentPage() >= httpResponse.getTotalPage()) {
                        mKeyAdapter.setCanLoadMore(false);
                    } else {
                        mKeyAdapter.setCanLoadMore(true);
                    }
                }else{
                    // A page the server refused is stepped back, so the next scroll to the end
                    // asks for the same page again. For example, if page 2 fails, the counter
                    // returns to 1 and the next load-more requests 2.
                    mCurrentPage = Math.max(1, mCurrentPage - 1);
                    runOnUiThread(() -> {
                        mEmptyDataLL.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (IOException e) {
                // On an IOException the page is stepped back in the same way, but no toast is
                // shown.
                mCurrentPage = Math.max(1, mCurrentPage - 1);
                e.printStackTrace();
            }

            // Runs after a success, a refusal or an IOException, so the spinner and the loading
            // flag are always reset.
            runOnUiThread(() -> {
                mSwipeLayout.setRefreshing(false);
                mIsLoading = false;
            });
        });
    }

    private void requestRemoteControl(String deviceSn){
        mSwipeLayout.clearAnimation();
        // The indicator acts as a busy flag, so taps on other cards are ignored while one
        // remote-control request is pending.
        if(mLoadingAvi.isShown()){
            return;
        }else{
            mLoadingAvi.smoothToShow();
        }

        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("deviceSn", deviceSn);

                String response = mHttpService.post("https://api.service.example/facility/doorMaster/remoteControl.do",  builder.toString());
                HttpResponse httpResponse = JacksonUtil.readValue(response, HttpResponse.class);

                // The toast reports the server's answer. On an IOException no toast is shown, and
                // only the indicator is hidden.
                runOnUiThread(() -> {
                    if(httpResponse.isSuccess()){
                        Toast.makeText(getApplicationContext(), R.string.e_key_remote_success, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(getApplicationContext(), R.string.e_key_remote_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            runOnUiThread(() -> {
                mLoadingAvi.smoothToHide();
            });
        });
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_ekey_list;
    }

    /**
     * Holder for one key card. It keeps the address text and the card view, and gives the card 5
     * dp rounded corners on all four sides.
     */
    private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder{
        public TextView eKeyAddress;

        public ShadowView cardView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            eKeyAddress = itemView.findViewById(R.id.tv_e_key_address);
            cardView = itemView.findViewById(R.id.card_view);

            float cornerRadius = DensityUtil.dip2px(getApplicationContext(), 5.0F);
            cardView.setCornerRadius(cornerRadius,cornerRadius,cornerRadius,cornerRadius);
        }
    }

    /**
     * Adapter that reads the outer mEKeyList directly rather than keeping its own copy.
     * canLoadMore starts true and is updated after each page reply.
     */
    public class EKeyAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder>{
        private Context context;

        private boolean canLoadMore;

        public EKeyAdapter(Context context) {
            this.context = context;
            canLoadMore = true;
        }

        public void setCanLoadMore(boolean canLoadMore){
            this.canLoadMore = canLoadMore;
        }

        public boolean canLoadMore(){
            return canLoadMore;
        }

        @Override
        public RecyclerViewFooterAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // view type 1 is the footer
            if(viewType == 1){
                View footerView = getFooterView(context, parent);
                return new RecyclerViewFooterAdapter.FooterViewHolder(footerView);
            }else{
                View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.recycler_view_card_e_key_item, parent, false);
                return new ItemViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerViewFooterAdapter.MyViewHolder holder, int position) {
            if(holder instanceof ItemViewHolder){
                ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
                // Item holders are only created for positions below mEKeyList.size(), so this
                // index is in range.
                EKey eKey = mEKeyList.get(position);
                itemViewHolder.eKeyAddress.setText(eKey.getDevName());

                // The click reads the key at the position captured when the row was bound and
                // sends its device serial.
                itemViewHolder.cardView.setOnClickListener(v -> {
                    requestRemoteControl(mEKeyList.get(position).getDevSn());
                });
            }else if(holder instanceof RecyclerViewFooterAdapter.FooterViewHolder){
                RecyclerViewFooterAdapter.FooterViewHolder footerViewHolder = (RecyclerViewFooterAdapter.FooterViewHolder)holder;
                // While more pages remain, the footer shows a spinner and the load-more text;
                // otherwise it hides the spinner and shows the no-more text.
                if(canLoadMore){
                    footerViewHolder.getProgressBar().setVisibility(View.VISIBLE);
                    footerViewHolder.getLoadMoreTextView().setText(R.string.app_load_more);
                }else{
                    footerViewHolder.getProgressBar().setVisibility(View.INVISIBLE);
                    footerViewHolder.getLoadMoreTextView().setText(R.string.app_load_no_more);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // the position after the last key holds the footer
            if(position == mEKeyList.size()){
                return 1;
            }else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            // The footer row exists only once a full page is present. For example, 15 keys give 16
            // items with the footer at position 15, while 10 keys give 10 items and no footer.
            if(mEKeyList.size() >= PAGE_SIZE){
                return mEKeyList.size() + 1;
            }else{
                return mEKeyList.size();
            }
        }
    }
}
