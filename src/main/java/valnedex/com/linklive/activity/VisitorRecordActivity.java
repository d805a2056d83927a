/*
 * Shows the visitor passes the user has requested, as a list that loads PAGE_SIZE records per
 * page. Pull-to-refresh, also shown when the page opens, resets to page 1. When scrolling stops on
 * the last row and the adapter still allows more, the next page is requested. requestTempPwdList
 * posts page and pageSize on a background thread, converts each returned record to a
 * TemporaryVisitor and adds them on the UI thread; page 1 replaces the list. The adapter's
 * canLoadMore flag is set from the response's current and total page, and it decides both further
 * loading and the footer text.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.TemporaryVisitor;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

/**
 * 访客通行码请求的记录
 */
public class VisitorRecordActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {

    /**
     * Also the footer threshold: the adapter adds a footer row only when the list holds at least
     * this many records.
     */
    private static final int PAGE_SIZE=8;//一页的条数

    private RecyclerView mRecyclerView;
    private VisitorAdapter mAdapter;
    private SwipeToLoadLayout mSwipeLayout;
    private ImageView mBackIV;
    private LinearLayout mEmptyRecordLL;
    private TextView mTitleTV;

    /**
     * Adapter position of the last visible row, updated on every scroll and compared with the item
     * count when scrolling stops.
     */
    private volatile int mLastVisibleItem;
    /**
     * The page sent with the next request: 1 on refresh, raised before a load-more, and lowered
     * again if that request fails.
     */
    private int mCurrentPage;
    /**
     * A page request is in flight: scrolling to the end asks for no other page until it is back.
     */
    private boolean mIsLoading;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Backs the adapter. Each item position indexes into it, and the position just after its last
     * record is the footer.
     */
    private ArrayList<TemporaryVisitor> mTempVisitorList;

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_visitor_record;
    }

    @Override
    protected void parseNonNullBundle(Bundle nonNullBundle) {

    }

    @Override
    protected void initDataIgnoreUi() {
        mTempVisitorList=new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV=fvb(R.id.toolbar_title);
        mBackIV=fvb(R.id.toolbar_back);
        mEmptyRecordLL=fvb(R.id.ll_empty_record);
        mRecyclerView=fvb(R.id.swipe_target);
        mSwipeLayout=fvb(R.id.swipe_layout);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.visitor_record_title);
        mRecyclerView.setLayoutManager(mLinearLayoutManager=new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter=new VisitorAdapter(getApplicationContext()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // 判断是否滚动到底部
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (mAdapter.getItemCount() == (mLastVisibleItem + 1))) {
                    // The page number is raised before the call because requestTempPwdList sends
                    // mCurrentPage as it stands. For example, 8 records give 9 items, so this runs
                    // when the last visible position is 8.
                    if (mAdapter.canLoadMore() && !mIsLoading){
                        mCurrentPage++;
                        requestTempPwdList();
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
        mSwipeLayout.setRefreshing(true);//首次页面第一次显示自动载入更新
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back://返回
                finish();
                break;
        }
    }

    @Override
    public void onRefresh() {//下拉刷新回调
        if (NetworkUtil.isNetworkConnected(getApplicationContext())){
            mCurrentPage=1;//从第一页开始刷新
            requestTempPwdList();
        }else{
            Toast.makeText(getApplicationContext(),R.string.app_network_offline,Toast.LENGTH_SHORT).show();
            // No request is made here, so the refresh spinner must be stopped directly.
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * 请求访客通行码记录
     */
    private void requestTempPwdList(){
        // Runs on a background thread. mTempVisitorList is changed and the adapter notified on the
        // UI thread.
        mIsLoading = true;
        mCoreContext.executeAsyncTask(()->{
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                // The page fields are added to the ParamBuilder, whose string form is the post
                // body.
                builder.addAttribute("page", mCurrentPage);
                builder.addAttribute("pageSize",PAGE_SIZE);
                String result = mHttpService.post("https://api.visitor-service.example/facility/visitor/queryList.do",builder.toString());
                HttpResponse response = JacksonUtil.readValue(result, HttpResponse.class);
                if (response.isSuccess()){
                    List<TemporaryVisitor> pageList = new ArrayList<>();
                    // The data is read as a raw list, and each element is mapped to a
                    // TemporaryVisitor by JacksonUtil.
                    List data=(List)response.getData();
                    for (int i=0;i<data.size();i++){
                        TemporaryVisitor visitor= JacksonUtil.convertValue(data.get(i), TemporaryVisitor.class);
                        pageList.add(visitor);
                    }

                    runOnUiThread(()->{
                            // Page 1 replaces the list, so a refresh does not repeat records;
                            // later pages are appended.
                            if (mCurrentPage == 1) {
                                mTempVisitorList.clear();
                            }
                            mTempVisitorList.addAll(pageList);
                            mAdapter.notifyDataSetChanged();//更新列表
                            // The empty view shows only when no records are held after the update.
                            if (!mTempVisitorList.isEmpty()){
                                mEmptyRecordLL.setVisibility(View.GONE);
                            }else{
                                mEmptyRecordLL.setVisibility(View.VISIBLE);
                            }
                    });

                    //判断是否还可以加载更多数据
                    if (response.getCurrentPage().intValue()>=response.getTotalPage()){//加载不了更多数据
                        mAdapter.setCanLoadMore(false);
                    }else{
                        mAdapter.setCanLoadMore(true);
                    }
                }else{//当前页码错误，或者服务器异常
                    // On failure, already loaded items stay in the list; the empty view and a
                    // toast are shown, and the page that failed is asked for again next time.
                    mCurrentPage = Math.max(1, mCurrentPage - 1);
                    runOnUiThread(()->{
                            mEmptyRecordLL.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (IOException e) {
                // A thrown IOException only steps the page back; no toast is shown and the empty
                // view is left as it is.
                mCurrentPage = Math.max(1, mCurrentPage - 1);
                e.printStackTrace();
            }
            // This runs after success, server failure and IOException alike, so the spinner stops
            // and mIsLoading is cleared on the UI thread.
            runOnUiThread(()-> {
                mSwipeLayout.setRefreshing(false);
                mIsLoading = false;
            });
        });
    }

    /***************************************** ViewHolder *********************************/
    private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder{
        public TextView name, telephone, passArea, createTime;
        public ItemViewHolder(View view) {
            super(view);
            name=view.findViewById(R.id.tv_name);
            telephone=view.findViewById(R.id.tv_telephone);
            passArea=view.findViewById(R.id.tv_pass_area);
            createTime=view.findViewById(R.id.tv_create_time);
        }
    }

    /****************************************** Adapter ***********************************/
    public class VisitorAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {

        private Context context;
        /**
         * Stays true until a response reports its current page at or beyond the total page count.
         */
        private boolean canLoadMore=true;//默认可以加载更多数据

        public VisitorAdapter(Context context) {
            this.context=context;
        }

        public void setCanLoadMore(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        public boolean canLoadMore() {
            return canLoadMore;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 is the footer row, which getItemViewType returns for the position just after
            // the last record.
            if (viewType==1){//底部加载更多
                View view=getFooterView(context,parent);
                return new FooterViewHolder(view);
            }else{
                View view=LayoutInflater.from(VisitorRecordActivity.this)
                        .inflate(R.layout.recycler_view_card_visitor_record, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder){
                ItemViewHolder viewHolder=(ItemViewHolder) holder;
                // Record positions map straight to mTempVisitorList, because the footer comes
                // after all records.
                final TemporaryVisitor temporaryVisitor=mTempVisitorList.get(position);
                viewHolder.name.setText(getResources().getString(R.string.visitor_record_name)+temporaryVisitor.getVisitorName());
                viewHolder.telephone.setText(getResources().getString(R.string.visitor_record_telephone)+temporaryVisitor.getVisitorTelephone());
                viewHolder.passArea.setText(getResources().getString(R.string.visitor_record_pass_area)+temporaryVisitor.getPassArea());
                if (!TextUtils.isEmpty(temporaryVisitor.getCreateTime())){
                    // The create time is parsed with the full date-time pattern and shown as the
                    // date only.
                    Date date=DateTimeUtil.string2Date(temporaryVisitor.getCreateTime(),
                            DateTimeUtil.YYYY_MM_DD_HH_MM_SS);
                    viewHolder.createTime.setText(DateTimeUtil.YYYY_MM_DD.format(date));
                }
            }else if (holder instanceof FooterViewHolder){
                FooterViewHolder viewHolder=(FooterViewHolder) holder;
                // The footer shows a progress bar and load-more text while more pages remain, and
                // the no-more text once they are done.
                if (canLoadMore){//还可以加载更多数据
                    viewHolder.getProgressBar().setVisibility(View.VISIBLE);//显示进度
                    viewHolder.getLoadMoreTextView().setText(R.string.app_load_more);
                }else{
                    viewHolder.getProgressBar().setVisibility(View.INVISIBLE);//隐藏进度
                    viewHolder.getLoadMoreTextView().setText(R.string.app_load_no_more);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // For example, with 8 records, position 8 is the footer.
            if(mTempVisitorList.size() == position)
                return 1;//底部加载更多
            return 0;
        }

        @Override
        public int getItemCount() {
            // With fewer than eight records there is no footer row, so a short first page shows no
            // load-more text at all.
            if (mTempVisitorList.size() >= PAGE_SIZE) {//一页的条数为8
                return mTempVisitorList.size() + 1;
            }
            return mTempVisitorList.size();
        }
    }
}
