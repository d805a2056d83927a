/*
 * Shows a paged list of staff entries, each with a name, a phone number and a call button, driven
 * by a pull-to-refresh layout and by paging when the list is scrolled to its end. A refresh sets
 * mCurrentPage to 1 and calls requestManagerList, and the scroll listener raises the page and
 * calls it again once scrolling stops on the last row. The request runs as a background task,
 * turns the reply's data into Stuff objects and sets the adapter's more-pages flag. Then, on the
 * UI thread, it replaces or extends mStuffList, which the inner adapter reads directly for its
 * rows and footer. The CALL_PHONE permission the call button needs is asked for during data setup.
 */
package valnedex.com.linklive.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.Stuff;
import valnedex.com.linklive.constant.PermissionConst;
import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

/**
 * Implements the EasyPermissions callbacks so the library can report the permission result back to
 * this activity.
 */
public class ManagerListActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * The only runtime permission this screen asks for; callPhone checks the same permission again
     * before dialing.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CALL_PHONE};
    /**
     * Sent to the server as pageSize, and also the footer threshold: with fewer than 8 entries
     * loaded the adapter shows no footer row.
     */
    private static final int PAGE_SIZE = 8;
    private TextView mTitleTV;
    private ImageView mBackIV;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Written by onScrolled on every scroll and read when scrolling stops, to tell whether the
     * last adapter position is on screen.
     */
    private volatile int mLastVisibleItem;
    private ManagerListAdapter mAdapter;
    private SwipeToLoadLayout mSwipeLayout;
    private LinearLayout mEmptyDataLL;
    /**
     * Rows the adapter reads directly; cleared only when page 1 arrives, otherwise appended to,
     * with both changes made on the UI thread.
     */
    private List<Stuff> mStuffList;
    /**
     * 1-based page number: set to 1 by a refresh, raised by one per load-more, and lowered by one
     * (never below 1) when the request throws IOException.
     */
    private int mCurrentPage;

    /**
     * Because of the annotation, EasyPermissions runs this method again once request code
     * CALL_PHONE comes back fully granted; the check inside keeps that second run from asking
     * again.
     */
    @AfterPermissionGranted(PermissionConst.CALL_PHONE)
    private void askPermissions() {
        if (!hasRequiredPermissions()) {
            EasyPermissions.requestPermissions(this, getString(R.string.app_rational_message), PermissionConst.CALL_PHONE, REQUIRED_PERMISSIONS);
        }
    }

    private boolean hasRequiredPermissions() {
        return EasyPermissions.hasPermissions(this, REQUIRED_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system result to EasyPermissions, which then calls the granted/denied
        // callbacks below and the annotated askPermissions.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Logger.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Logger.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Logger.d(TAG, "onRationaleDenied:" + requestCode);
    }

    @Override
    protected void initDataIgnoreUi() {
        askPermissions();
        mStuffList = new ArrayList<>();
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
        mTitleTV.setText(R.string.manager_list_title);
        // The layout manager is kept in a field because onScrolled needs its
        // findLastVisibleItemPosition.
        mRecyclerView.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter = new ManagerListAdapter(getApplicationContext()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when scrolling has stopped, the last adapter position
                // is visible and the last reply reported more pages; e.g. 16 entries plus the
                // footer give 17 positions, so a last visible position of 16 matches and page 3 is
                // requested.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mAdapter.getItemCount() == mLastVisibleItem + 1 &&
                        mAdapter.canLoadMore()) {
                    // 加载更多
                    mCurrentPage++;
                    requestManagerList();
                }
            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        // Shows the spinner at start; page 1 is requested only from onRefresh, so the first rows
        // depend on that callback.
        mSwipeLayout.setRefreshing(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.toolbar_back) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Offline: rows and page number stay as they are, a toast is shown and the spinner is
        // dropped so the layout can be pulled again.
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            mCurrentPage = 1;
            requestManagerList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Posts mCurrentPage and PAGE_SIZE to the list endpoint on a background task and merges the
     * reply into mStuffList on the UI thread.
     */
    private void requestManagerList() {
        mCoreContext.executeAsyncTask(() -> {
            mCoreContext.executeAsyncTask(() -> {
                try {
                    ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                    paramBuilder.addAttribute("page", mCurrentPage);
                    paramBuilder.addAttribute("pageSize", PAGE_SIZE);
                    String json = mHttpService.post("https://api.backend.example/property/manager/queryList.do", paramBuilder.toString());
                    HttpResponse response = JacksonUtil.readValue(json, HttpResponse.class);
                    if (response.isSuccess()) {
                        List<Stuff> pageList = new ArrayList<>();
                        // The reply's data arrives untyped, so each element is converted into a
                        // Stuff with convertValue before it is added.
                        List list = (List) response.getData();
                        for (int i = 0; i < list.size(); i++) {
                            Stuff stuff = JacksonUtil.convertValue(list.get(i), Stuff.class);
                            pageList.add(stuff);
                        }
                        // The last page ends loading more.
                        mAdapter.setCanLoadMore(response.getCurrentPage() < response.getTotalPage());
                        runOnUiThread(() -> {
                            // Page 1 means a refresh, so the old rows are dropped before the new
                            // ones are added; later pages are appended.
                            if (mCurrentPage == 1) {
                                mStuffList.clear();
                            }
                            mStuffList.addAll(pageList);
                            mAdapter.notifyDataSetChanged();
                            // The empty placeholder is shown only when no rows remain after the
                            // merge.
                            if (!mStuffList.isEmpty()) {
                                mEmptyDataLL.setVisibility(View.GONE);
                            } else {
                                mEmptyDataLL.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        // A failure reply shows the placeholder and a timeout toast but leaves the
                        // rows and mCurrentPage unchanged.
                        runOnUiThread(() -> {
                            mEmptyDataLL.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show();
                        });
                    }
                } catch (IOException e) {
                    // Steps back the page raised by load-more so the same page is asked for next
                    // time; e.g. a failed page 3 leaves 2, while a failed page 1 stays 1.
                    mCurrentPage = Math.max(1, mCurrentPage - 1);
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.app_server_offline, Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                }
                // Reached after a success, a failure reply or a caught IOException, so the spinner
                // stops in each of these cases.
                runOnUiThread(() -> mSwipeLayout.setRefreshing(false));
            });
        });
    }

    /**
     * Dials the number directly with ACTION_CALL; the permission is checked at tap time, and
     * without it only a toast is shown and no activity is started.
     */
    private void callPhone(String phone) {
        Intent phoneIntent = new Intent("android.intent.action.CALL");
        phoneIntent.setData(Uri.parse("tel:" + phone));
        if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(phoneIntent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.manager_list_require_call_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void parseNonNullBundle(@NonNull Bundle bundle) {

    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_manager_list;
    }

    /**
     * Adapter over the activity's mStuffList plus one trailing footer row; canLoadMore starts true
     * and is reset from the server's paging data after each successful page.
     */
    private class ManagerListAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {
        private Context context;
        private boolean canLoadMore;

        public ManagerListAdapter(Context context) {
            this.context = context;
            canLoadMore = true;
        }

        public void setCanLoadMore(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        public boolean canLoadMore() {
            return canLoadMore;
        }

        // The position right after the last item holds the footer (view type 1)
        @Override
        public int getItemViewType(int position) {
            // E.g. with 8 rows, positions 0 to 7 are entries and position 8 is the footer.
            return position == mStuffList.size() ? 1 : 0;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = getFooterView(context, parent);
                return new FooterViewHolder(view);
            } else {
                View view = LayoutInflater.from(ManagerListActivity.this).
                        inflate(R.layout.recycler_view_card_manager, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                Stuff entity = mStuffList.get(position);
                itemViewHolder.name.setText(entity.getName());
                itemViewHolder.telephone.setText(entity.getTelephone());
                // Each bind sets a new listener holding this row's entity, so a recycled card
                // dials the number it currently shows.
                itemViewHolder.call.setOnClickListener(v -> callPhone(entity.getTelephone()));
            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                // The footer shows a spinner with the load-more text while pages remain, and hides
                // the spinner with the no-more text once the last page is in.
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
            // The footer row exists only once a full page has loaded: 5 entries give 5 positions,
            // 8 give 9, the ninth being the footer.
            return mStuffList.size() >= PAGE_SIZE ? mStuffList.size() + 1 : mStuffList.size();
        }
    }

    /**
     * Holds the name, phone and call-button views of one staff card.
     */
    private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {
        public TextView name;
        public TextView telephone;
        public ImageView call;

        public ItemViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_name);
            telephone = itemView.findViewById(R.id.tv_telephone);
            call = itemView.findViewById(R.id.iv_call);
        }
    }
}
