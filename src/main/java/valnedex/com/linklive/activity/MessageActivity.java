/*
 * Shows the user's messages as a paged, pull-to-refresh list whose rows take swipe touches through
 * SwipeItemLayout's listener and carry a delete button. A refresh sets the page counter to 1, and
 * the scroll listener raises it when scrolling stops on the last row; mIsLoading blocks another
 * page request until the running one has finished its UI step. requestMessageList and
 * requestDeleteMessage both do their network work on background tasks and change mMessageList on
 * the UI thread, and the inner adapter reads that list directly. A message's notify type and value
 * choose its icon, and tapping a row opens the billing, key or repair screen that matches its
 * value.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.MessageData;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.service.BasePushService;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.SwipeItemLayout;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

public class MessageActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {
    /**
     * Sent as pageSize and also the footer threshold: with fewer than 10 messages loaded the
     * adapter adds no footer row.
     */
    private static final int PAGE_SIZE = 10;
    private ImageView mBackIV;
    private TextView mTitleTV;
    private SwipeToLoadLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private MessageAdapter mMessageAdapter;
    /**
     * Updated by onScrolled and read when scrolling stops, to tell whether the last adapter
     * position is visible.
     */
    private volatile int mLastVisibleItem;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * 1-based page number: reset to 1 by a refresh, raised by load-more, and stepped back (never
     * below 1) when a request fails.
     */
    private int mCurrentPage;
    /** A page request is in flight: no next page is asked for until it is back */
    private boolean mIsLoading;
    private List<MessageData> mMessageList;
    private LinearLayout mEmptyLL;

    @Override
    protected void initDataIgnoreUi() {
        mMessageList = new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mBackIV = fvb(R.id.toolbar_back);
        mTitleTV = fvb(R.id.toolbar_title);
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
        mTitleTV.setText(R.string.message_title);
        mRecyclerView.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getApplicationContext()));
        // Lets rows react to swipe gestures through SwipeItemLayout's item touch listener.
        mRecyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(getApplicationContext()));
        mRecyclerView.setAdapter(mMessageAdapter = new MessageAdapter(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Same end-of-list test as the paging check, plus !mIsLoading, so a stop while a
                // page is still loading does not raise the page a second time.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mMessageAdapter.getItemCount() == mLastVisibleItem + 1 &&
                        mMessageAdapter.canLoadMore() && !mIsLoading) {
                    // 加载更多
                    mCurrentPage++;
                    requestMessageList();
                }
            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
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
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_message;
    }

    @Override
    public void onRefresh() {
        // Offline: no request is made, a toast is shown and the spinner is dropped, leaving the
        // current list and page as they are.
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            mCurrentPage = 1;
            requestMessageList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void requestMessageList() {
        // Set before the task is posted so the scroll check sees it at once; it is cleared only in
        // the final UI step of the task.
        mIsLoading = true;
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("page", mCurrentPage);
                paramBuilder.addAttribute("pageSize", PAGE_SIZE);
                String json = mHttpService.post("https://api.backend.example/message/queryList.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(json, HttpResponse.class);
                if (response.isSuccess()) {
                    // The reply's data is untyped, so each element is converted into MessageData
                    // before the list is merged.
                    List list = (List) response.getData();
                    List<MessageData> messageList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        MessageData md = JacksonUtil.convertValue(list.get(i), MessageData.class);
                        messageList.add(md);
                    }
                    runOnUiThread(() -> {
                        // Page 1 comes from a refresh and replaces the list; any later page is
                        // appended.
                        if (mCurrentPage == 1) {
                            mMessageList.clear();
                        }
                        mMessageList.addAll(messageList);
                        mMessageAdapter.notifyDataSetChanged();
                        if (!mMessageList.isEmpty()) {
                            // INVISIBLE hides the placeholder but keeps its space in the layout.
                            mEmptyLL.setVisibility(View.INVISIBLE);
                        } else {
                            mEmptyLL.setVisibility(View.VISIBLE);
                        }
                    });
                    // E.g. page 2 of 3 keeps the load-more footer; page 3 of 3 switches it to the
                    // no-more text.
                    if (response.getCurrentPage() >= response.getTotalPage()) {
                        mMessageAdapter.setCanLoadMore(false);
                    } else {
                        mMessageAdapter.setCanLoadMore(true);
                    }
                } else {
                    // A failure reply steps the page back, e.g. 3 to 2 while 1 stays 1, and shows
                    // the placeholder with a timeout toast.
                    mCurrentPage = Math.max(1, mCurrentPage - 1);
                    runOnUiThread(() -> {
                        mEmptyLL.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (IOException e) {
                // On IOException only the page is stepped back; no toast is shown.
                mCurrentPage = Math.max(1, mCurrentPage - 1);
                e.printStackTrace();
            }
            // After every handled outcome the spinner stops and mIsLoading clears together on the
            // UI thread, so the next load-more can start only from then on.
            runOnUiThread(() -> {
                mSwipeLayout.setRefreshing(false);
                mIsLoading = false;
            });
        });
    }

    /**
     * Sends the tapped message's id to the delete endpoint and, on a success reply, drops that
     * message from the list on the UI thread.
     */
    private void requestDeleteMessage(int pos) {
        // The message tapped, taken now: the list may change before the reply comes.
        MessageData message = mMessageList.get(pos);
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                // The request carries a JSON array of ids; here it holds exactly one.
                JSONArray idList = new JSONArray();
                idList.put(message.getId());
                paramBuilder.addAttribute("idList", idList);
                String json = mHttpService.post("https://api.backend.example/message/delete.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(json, HttpResponse.class);
                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        // remove(Object) drops the first equal entry rather than an index; if that
                        // entry is no longer in the list, nothing is removed.
                        mMessageList.remove(message);
                        mMessageAdapter.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(), R.string.app_delete_success, Toast.LENGTH_SHORT).show();
                    } else {
                        // A failure reply shows a toast; an IOException is only printed, with no
                        // message to the user.
                        Toast.makeText(getApplicationContext(), R.string.app_delete_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Adapter over the activity's mMessageList plus one trailing footer row; canLoadMore starts
     * true and is reset from the server's paging data after each successful page.
     */
    private class MessageAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {
        private Context context;
        private boolean canLoadMore;

        public MessageAdapter(Context context) {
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
            // E.g. with 10 messages, positions 0 to 9 are messages and position 10 is the footer.
            return position == mMessageList.size() ? 1 : 0;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = getFooterView(context, parent);
                return new FooterViewHolder(view);
            } else {
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.recycler_view_message, null);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                MessageData messageData = mMessageList.get(position);
                // The repair icon is the default; only notify type "0" with the bill or key value
                // swaps in another icon.
                int iconId = R.mipmap.home_repair_report;
                if (messageData.getNotifyType().equals("0")) {
                    switch (messageData.getNotifyValue()) {
                        case BasePushService.PushValue.PUSH_VALUE_BILL:
                            iconId = R.mipmap.home_online_charge;
                            break;
                        case BasePushService.PushValue.PUSH_VALUE_KEY:
                            iconId = R.mipmap.home_keys;
                            break;
                    }
                }
                itemViewHolder.iconIV.setImageResource(iconId);
                itemViewHolder.titleTV.setText(messageData.getTitle());
                itemViewHolder.descriptionTV.setText(messageData.getContent());
                itemViewHolder.timeTV.setText(DateTimeUtil.YYYY_MM_DD.format(messageData.getCreateTime()));
                // The tap routes by notify value alone, whatever the notify type; values other
                // than these three do nothing.
                itemViewHolder.itemRL.setOnClickListener(v -> {
                    switch (messageData.getNotifyValue()) {
                        case BasePushService.PushValue.PUSH_VALUE_BILL:
                            Intent charge = new Intent(MessageActivity.this, OnlineChargeActivity.class);
                            startActivity(charge);
                            break;
                        case BasePushService.PushValue.PUSH_VALUE_KEY:
                            Intent key = new Intent(MessageActivity.this, AcceptKeyActivity.class);
                            startActivity(key);
                            break;
                        case BasePushService.PushValue.PUSH_VALUE_REPAIR:
                            Intent intent = new Intent(MessageActivity.this, RepairDetailActivity.class);
                            // Only the repair screen gets extra input: the message's notify data
                            // under the key "data".
                            intent.putExtra("data", messageData.getNotifyData());
                            startActivity(intent);
                            break;
                    }
                });
                // The position given to this bind is passed on, and requestDeleteMessage looks the
                // message up when the tap happens.
                itemViewHolder.deleteTV.setOnClickListener(v -> requestDeleteMessage(position));
            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                // The footer shows a spinner with the load-more text while pages remain, and the
                // no-more text with the spinner hidden after the last page.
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
            // The footer row exists only once a full page is loaded: 7 messages give 7 positions,
            // 10 give 11.
            return mMessageList.size() >= PAGE_SIZE ? mMessageList.size() + 1 : mMessageList.size();
        }
    }

    /**
     * Holds the views of one message row: the clickable body, icon, texts, date and delete button.
     */
    private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {
        ImageView iconIV;
        TextView titleTV;
        TextView descriptionTV;
        TextView timeTV;
        TextView deleteTV;
        RelativeLayout itemRL;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemRL = itemView.findViewById(R.id.rl_item);
            iconIV = itemView.findViewById(R.id.iv_icon);
            titleTV = itemView.findViewById(R.id.tv_title);
            descriptionTV = itemView.findViewById(R.id.tv_description);
            timeTV = itemView.findViewById(R.id.tv_time);
            deleteTV = itemView.findViewById(R.id.tv_delete);
        }
    }
}
