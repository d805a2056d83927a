/*
 * Shows a paged feed of friend moments in a RecyclerView, with pull-to-refresh, load-more at the
 * bottom, and an all/current filter. The fragment never loads data itself. It hands a
 * MomentInteraction (action type, filter in field0, page number) to the host's
 * FragmentOnClickListener.onMomentDataRequest, and results come back through a MomentDataCallback.
 * mMomentDataList is shared by the callbacks, the adapter and the broadcast receiver. A page-1
 * result replaces the list, and later pages are appended to it. Each row binds like and comment
 * actions that send their own requests and patch only that row on success.
 */
package valnedex.com.linklive.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.activity.MainActivity;
import valnedex.com.linklive.activity.MineMomentActivity;
import valnedex.com.linklive.activity.MomentDetailActivity;
import valnedex.com.linklive.activity.MomentPublishActivity;
import valnedex.com.linklive.bean.AccountData;
import valnedex.com.linklive.bean.FriendMomentCommentData;
import valnedex.com.linklive.bean.FriendMomentData;
import valnedex.com.linklive.bean.MomentInteraction;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.QiniuImageUtil;
import valnedex.com.linklive.view.AvatarCircleView;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

/**
 * The host context must implement FragmentOnClickListener, which onAttach enforces.
 * onHiddenChanged also casts the host activity to MainActivity.
 */
public class MomentFragment extends Fragment implements OnRefreshListener, View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the index and onCreate reads it back.
     */
    private static final String PAGE_INDEX = "pageIndex";

    /**
     * Broadcast that only turns on the refreshing state of the swipe layout.
     */
    public static final String ACTION_REFRESH_MOMENT = "com.linklive.refreshdata.moment";
    /**
     * Broadcast carrying a FriendMomentData parcelable under "data" that replaces any loaded item
     * with the same id.
     */
    public static final String ACTION_REFRESH_MOMENT_DATA = "com.linklive.refreshdata.moment.data";
    /**
     * Broadcast carrying a FriendMomentData parcelable under "data" whose matching item is removed
     * from the list.
     */
    public static final String ACTION_REFRESH_MOMENT_DATA_DELETE = "com.linklive.refreshdata.moment.delete";

    private View mRootView;
    private LinearLayout mEmptyLL;
    private RecyclerView mRecyclerView;
    private SwipeToLoadLayout mSwipeLayout;
    private MomentItemAdapter mMomentAdapter;
    /**
     * The adapter indexes this list directly by position, so each change to it is followed by a
     * notifyDataSetChanged call.
     */
    private List<FriendMomentData> mMomentDataList;
    private TextView mAllTV, mCurrentTV;
    private ImageView mNewMomentIV;

    private int mPageIndex;
    /**
     * Written in onScrolled and read in onScrollStateChanged to tell whether the last adapter
     * position is on screen when scrolling stops.
     */
    private volatile int mLastVisibleItem;
    private LinearLayoutManager mLinearLayoutManager;

    private FragmentOnClickListener mListener;
    /**
     * The one interaction reused by every list request, so the filter in field0 and the current
     * page persist across refresh, load-more and tab taps. Like and comment requests build their
     * own instances instead.
     */
    private MomentInteraction mInteraction;

    /**
     * Filled each time the fragment is shown. Rows use it for the current user's avatar beside the
     * comment box and as the author name of a newly posted comment.
     */
    AccountData mAccountData;

    private IntentFilter mRefreshFilter;

    /**
     * The index is passed through arguments rather than a constructor, so it is restored when the
     * framework recreates the fragment.
     */
    public static MomentFragment newInstance(int index) {
        MomentFragment fragment = new MomentFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null)
            mPageIndex = getArguments().getInt(PAGE_INDEX);
        // Created before any view exists, because the adapter's getItemCount reads its page size
        // on the first layout.
        mInteraction = new MomentInteraction(1, 5);
        mMomentDataList = new ArrayList<FriendMomentData>();
        mRefreshFilter = new IntentFilter();
        mRefreshFilter.addAction(ACTION_REFRESH_MOMENT);
        mRefreshFilter.addAction(ACTION_REFRESH_MOMENT_DATA);
        mRefreshFilter.addAction(ACTION_REFRESH_MOMENT_DATA_DELETE);
        // Registered in onCreate and unregistered in onDestroy, so the three refresh actions are
        // handled for the fragment's whole lifetime. RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering them.
        ContextCompat.registerReceiver(getActivity(), mRefreshDataReceiver, mRefreshFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_moment, container, false);
        mSwipeLayout=  mRootView.findViewById(R.id.swipe_layout);
        mEmptyLL = mRootView.findViewById(R.id.ll_empty);
        mRecyclerView = mRootView.findViewById(R.id.swipe_target);
        mRecyclerView.setHasFixedSize(true);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mMomentAdapter = new MomentItemAdapter(getContext());
        mRecyclerView.setAdapter(mMomentAdapter);
        // Load-more trigger: a request goes out only when scrolling settles with the last adapter
        // position visible.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Example: 5 items plus a footer give a count of 6. A last visible position of 5
                // means 6 == 5 + 1, so the next page is requested.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (mMomentAdapter.getItemCount()) == mLastVisibleItem + 1) {
                    // canLoadMore comes from the previous onDataPrepared, which stops repeated
                    // requests after the host reports no more data.
                    if(mMomentAdapter.canLoadMore() && mListener !=null) {
                        mInteraction.setActionType(MomentInteraction.ActionType.MOMENT_DATA_LIST);
                        // increaseOnePage advances the page before the request. onDataPrepared
                        // then appends because the page is no longer 1, and onNetworkError steps
                        // the page back.
                        mListener.onMomentDataRequest(mMomentDataCallback,mInteraction.increaseOnePage());
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });
        mAllTV = mRootView.findViewById(R.id.tv_all);
        mCurrentTV = mRootView.findViewById(R.id.tv_current);
        mNewMomentIV = mRootView.findViewById(R.id.iv_new_moment);
        mAllTV.setOnClickListener(this);
        mCurrentTV.setOnClickListener(this);
        mNewMomentIV.setOnClickListener(this);
        // Pull-to-refresh calls onRefresh on this fragment.
        mSwipeLayout.setOnRefreshListener(this);
        return mRootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The account is re-read from the host's stored preferences every time the fragment
            // becomes visible, so rows bound later see the current user.
            mAccountData = (AccountData) ((MainActivity)getActivity()).readGlobalSharedPrefObject("account_data");
            // On the first show nothing is loaded yet, so the swipe layout is put into its
            // refreshing state.
            if(mMomentDataList.isEmpty())
                mSwipeLayout.setRefreshing(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is checked here so a wrong host fails at attach time with a clear message
        // rather than later on a request.
        if (context instanceof FragmentOnClickListener) {
            mListener = (FragmentOnClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentOnClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. onRefresh, load-more and the row actions all check for null before
        // sending a request.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mRefreshDataReceiver);
    }

    @Override
    public void onClick(View v) {
        // tv_current falls through into the tv_all case so both tabs share the page reset and
        // refresh code below. The inner if picks which tab gets highlighted.
        switch (v.getId()) {
            case R.id.tv_current:
            case R.id.tv_all:
                if (v.getId() == R.id.tv_all) {
                    mAllTV.setBackgroundResource(R.drawable.radius_rectangle_bg_focused);
                    mAllTV.setTextColor(Color.WHITE);
                    mCurrentTV.setBackground(null);
                    mCurrentTV.setTextColor(Color.parseColor("#999999"));
                    // An empty field0 selects all moments, and "true" selects the current filter.
                    // Both tabs reset to page 1 because the result set changes.
                    mInteraction.setField0("");
                } else {
                    mCurrentTV.setBackgroundResource(R.drawable.radius_rectangle_bg_focused);
                    mCurrentTV.setTextColor(Color.WHITE);
                    mAllTV.setBackground(null);
                    mAllTV.setTextColor(Color.parseColor("#999999"));
                    mInteraction.setField0("true");
                }
                mInteraction.setCurrentPage(1);
                // No request is sent here. The reload goes through the refresh state set on
                // mSwipeLayout, with the page already reset to 1 and the filter set in field0.
                mSwipeLayout.setRefreshing(true);
                break;
            case R.id.iv_new_moment:
                // Only starts the publish screen. This fragment does not wait for a result from
                // it.
                startActivity(new Intent(getActivity(), MomentPublishActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        if(mListener!=null) {
            mInteraction.setActionType(MomentInteraction.ActionType.MOMENT_DATA_LIST);
            mInteraction.setCurrentPage(1);
            mListener.onMomentDataRequest(mMomentDataCallback, mInteraction);
        }
    }
    /**
     * Shared by refresh and load-more, which both pass it to the host. It tells the two apart only
     * by the page number held in mInteraction.
     */
    private MomentDataCallback mMomentDataCallback = new MomentDataCallback() {

        @Override
        public void onDataPrepared(List<FriendMomentData> dataList, boolean canLoadMore) {
            // Set before notifyDataSetChanged so the footer binds with the right text and spinner
            // state.
            mMomentAdapter.setCanLoadMore(canLoadMore);
            // Example: a refresh returning 5 items leaves 5 in the list, and a page-2 result with
            // 3 more makes 8.
            if(mInteraction.getCurrentPage()==1)
                mMomentDataList.clear();
            mMomentDataList.addAll(dataList);
            mMomentAdapter.notifyDataSetChanged();
            // An empty later page keeps the moments already loaded on screen.
            if(!mMomentDataList.isEmpty()) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyLL.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerView.setVisibility(View.INVISIBLE);
                mEmptyLL.setVisibility(View.VISIBLE);
            }
            // Ends the refreshing state for both refresh and load-more results.
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        public void onNetworkError() {
            // The page that failed is asked for again by the next load.
            if(mInteraction.getCurrentPage() > 1)
                mInteraction.setCurrentPage(mInteraction.getCurrentPage() - 1);
            Toast.makeText(getContext(), R.string.network_error,Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
        }

        // List loads report through onDataPrepared and onNetworkError only, so these two stay
        // empty here.
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailed() {
        }
    };
    /**
     * List loads answer through onDataPrepared and onNetworkError. The like and comment requests
     * in the adapter answer through onSuccess and onFailed.
     */
    public interface MomentDataCallback {
        void onNetworkError();
        void onSuccess();
        void onFailed();
        void onDataPrepared(List<FriendMomentData> data, boolean canLoadMore);
    }

    private BroadcastReceiver mRefreshDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action is ignored.
            if(action == null)
                return;
            if(action.equals(ACTION_REFRESH_MOMENT)) {
                mSwipeLayout.setRefreshing(true);
            } else if (action.equals(ACTION_REFRESH_MOMENT_DATA)) {
                FriendMomentData data = intent.getParcelableExtra("data");
                if(data!=null){
                    // Builds a new list with matching items swapped for the received copy, keeping
                    // their positions. If ids repeat, every match is replaced, and nothing is
                    // redrawn when there is no match.
                    boolean refresh = false;
                    List<FriendMomentData> list = new ArrayList<FriendMomentData>();
                    for(FriendMomentData dataItem: mMomentDataList) {
                        if(dataItem.getId().equals(data.getId())) {
                            list.add(data);
                            refresh = true;
                        } else
                            list.add(dataItem);
                    }
                    if(refresh) {
                        mMomentDataList.clear();
                        mMomentDataList.addAll(list);
                        mMomentAdapter.notifyDataSetChanged();
                    }
                }
            } else if (action.equals(ACTION_REFRESH_MOMENT_DATA_DELETE)) {
                FriendMomentData data = intent.getParcelableExtra("data");
                if(data == null)
                    return;
                FriendMomentData removeData = null;
                // The loop keeps the last item with a matching id, so at most one item is removed
                // per broadcast.
                for(FriendMomentData dataItem: mMomentDataList) {
                    if(dataItem.getId().equals(data.getId()))
                        removeData = dataItem;
                }
                if(removeData!=null) {
                    mMomentDataList.remove(removeData);
                    mMomentAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Serves mMomentDataList plus an optional footer row placed after the last item.
     */
    class MomentItemAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {
        /**
         * A weak reference, so the adapter does not hold the context alive on its own.
         */
        private WeakReference<Context> contextRf;
        private boolean canLoadMore;

        public MomentItemAdapter(Context context) {
            super();
            // Starts true, so the footer shows loading until the first result sets the real value.
            canLoadMore = true;
            contextRf = new WeakReference<>(context);
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // view type 1 is the footer
            if (viewType == 1) {
                // The footer view comes from RecyclerViewFooterAdapter and is wrapped in its
                // FooterViewHolder.
                View footerView = getFooterView(contextRf.get(), parent);
                return new RecyclerViewFooterAdapter.FooterViewHolder(footerView);
            }
            View view = LayoutInflater.from(contextRf.get()).inflate(R.layout.recycler_view_moment_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final @NonNull MyViewHolder holder, final int position) {
            if(holder instanceof ItemViewHolder) {
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // Only item rows reach this branch, so the position is always below the list size.
                final FriendMomentData data = mMomentDataList.get(position);
                // The avatar address is the image host prefix, then the stored image key, then a
                // square-thumbnail suffix sized for 100.
                itemHolder.headImageIV.setImageUrl("https://img.example/" + data.getHeadImage() + QiniuImageUtil.getFixSizeSquareThumbnailAppender(getContext(), 100));
                itemHolder.nameTV.setText(data.getAccountName());
                itemHolder.communityNameTV.setText(data.getCommunityName());
                if (!TextUtils.isEmpty(data.getContent())) {
                    itemHolder.contentTV.setVisibility(View.VISIBLE);
                    itemHolder.contentTV.setText(data.getContent());
                } else
                    itemHolder.contentTV.setVisibility(View.GONE);

                Date now = new Date();
                // Example: a moment created 2 minutes ago gives 120000 ms, which is not above
                // 180000, so the fixed app_time_moment text is shown. Older moments show the time
                // alone if from today, date and time if from this year, or the full date format
                // otherwise.
                if (now.getTime() - data.getCreateTime().getTime() > 3 * 60 * 1000) {
                    if (DateTimeUtil.isToday(data.getCreateTime())) {
                        itemHolder.createTimeTV.setText(DateTimeUtil.ONLY_TIME.format(data.getCreateTime()));
                    } else if (DateTimeUtil.isCurrentYear(data.getCreateTime())) {
                        itemHolder.createTimeTV.setText(DateTimeUtil.ONLY_DATE_TIME.format(data.getCreateTime()));
                    } else
                        itemHolder.createTimeTV.setText(DateTimeUtil.SDF_CHARACTOR.format(data.getCreateTime()));
                } else
                    itemHolder.createTimeTV.setText(R.string.app_time_moment);
                if (data.isLike())
                    itemHolder.likeIV.setImageResource(R.mipmap.moment_like);
                else
                    itemHolder.likeIV.setImageResource(R.mipmap.moment_unlike);
                // Likes and comment counts are held as numeric strings and parsed here. A value of
                // 0 shows the label text instead of the number.
                if (Integer.valueOf(data.getLikes()) == 0)
                    itemHolder.likeTV.setText(R.string.moment_like);
                else
                    itemHolder.likeTV.setText(data.getLikes());
                if (Integer.valueOf(data.getCommentNum()) == 0)
                    itemHolder.countTV.setText(R.string.moment_comment);
                else
                    itemHolder.countTV.setText(data.getCommentNum());

                // Sends the opposite of the current like state and changes the row only after
                // onSuccess. Example: liked with "4" sends false, and success turns the count to
                // "3" and shows the unlike icon.
                itemHolder.likeIV.setOnClickListener(v -> {
                    MomentInteraction interaction = new MomentInteraction();
                    interaction.setActionType(MomentInteraction.ActionType.MOMENT_LIKE);
                    interaction.setField0(data.getId());
                    interaction.setData(!data.isLike());
                    if (mListener != null) {
                        mListener.onMomentDataRequest(new MomentDataCallback() {
                            @Override
                            public void onDataPrepared(List<FriendMomentData> dataList, boolean canLoadMore) {

                            }

                            @Override
                            public void onNetworkError() {

                            }

                            @Override
                            public void onSuccess() {
                                // The count is adjusted from the old flag before the flag is
                                // flipped below. Swapping the two steps would move the count the
                                // wrong way.
                                if (data.isLike())
                                    data.setLikes(String.valueOf(Integer.valueOf(data.getLikes()) - 1));
                                else
                                    data.setLikes(String.valueOf(Integer.valueOf(data.getLikes()) + 1));

                                if (Integer.valueOf(data.getLikes()) == 0)
                                    itemHolder.likeTV.setText(R.string.moment_like);
                                else
                                    itemHolder.likeTV.setText(data.getLikes());
                                data.setIsLike(!data.isLike());
                                if (data.isLike())
                                    itemHolder.likeIV.setImageResource(R.mipmap.moment_like);
                                else
                                    itemHolder.likeIV.setImageResource(R.mipmap.moment_unlike);
                            }

                            @Override
                            public void onFailed() {
                                Toast.makeText(getContext(),"请求错误", Toast.LENGTH_SHORT).show();
                            }
                        }, interaction);
                    }
                });

                // Shows the current user's avatar beside the comment box only when an image key is
                // stored. Otherwise whatever the recycled view already shows is left in place.
                if (!TextUtils.isEmpty(mAccountData.getHeadImage())) {
                    itemHolder.accountIV.setImageUrl("https://img.example/" + mAccountData.getHeadImage() + QiniuImageUtil.getFixSizeSquareThumbnailAppender(getContext(), 100));
                }

                // Holders are recycled, so the grid is set up once per holder. Setting it up on
                // every bind would stack a new item decoration each time.
                if(itemHolder.imageAdapter==null) {
                    int displayWidth = DensityUtil.deviceDisplayWidth(getActivity());
                    int margin = DensityUtil.dip2px(getActivity(), 15);
                    // Example: width 1080 px with a 15 dp margin of 45 px gives a cell width of
                    // (1080 - 180) / 3 = 300, an image width of (1080 - 270) / 3 = 270, and a
                    // space of 15 on each side.
                    int width = (displayWidth - margin * 4) / 3;
                    int imgWidth = (displayWidth - margin * 6) / 3;
                    int space = (width - imgWidth) / 2;
                    itemHolder.recyclerViewImage.addItemDecoration(new MineMomentActivity.ImageItemDecoration(space, DensityUtil.dip2px(getActivity(), 15)));
                    itemHolder.recyclerViewImage.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                    itemHolder.imageAdapter = new MineMomentActivity.ImageRecyclerViewAdapter(contextRf.get(), width, imgWidth);
                    itemHolder.recyclerViewImage.setAdapter(itemHolder.imageAdapter);
                    itemHolder.recyclerViewImage.setHasFixedSize(true);
                }
                // Each image key gets the host prefix before it goes to the grid adapter. A null
                // or empty image array hides the grid.
                if (data.getImageList() != null && data.getImageList().length > 0) {
                    itemHolder.recyclerViewImage.setVisibility(View.VISIBLE);
                    List<String> urlList = new ArrayList<String>();
                    for (String image : data.getImageList()) {
                        String url = "https://img.example/" + image;
                        urlList.add(url);
                    }
                    itemHolder.imageAdapter.setData(urlList);
                } else
                    itemHolder.recyclerViewImage.setVisibility(View.GONE);

                // Same one-time setup as the image grid, with a 5 dp vertical gap between comments
                // and no horizontal space.
                if(itemHolder.commentAdapter ==null) {
                    itemHolder.recyclerViewComment.setLayoutManager(new LinearLayoutManager(getContext()));
                    itemHolder.recyclerViewComment.addItemDecoration(new MineMomentActivity.ImageItemDecoration(0, DensityUtil.dip2px(getActivity(), 5)));
                    itemHolder.commentAdapter = new MineMomentActivity.CommentRecyclerViewAdapter(getActivity());
                    itemHolder.recyclerViewComment.setAdapter(itemHolder.commentAdapter);
                    itemHolder.recyclerViewComment.setHasFixedSize(true);
                }
                if(data.getCommentDataList()!=null && data.getCommentDataList().size()>0) {
                    itemHolder.recyclerViewComment.setVisibility(View.VISIBLE);
                    itemHolder.commentAdapter.setData(data.getCommentDataList());
                } else
                    itemHolder.recyclerViewComment.setVisibility(View.GONE);

                // Cleared on each bind because a recycled holder may still hold text typed for
                // another moment.
                itemHolder.commentET.setText("");
                itemHolder.commentET.setOnKeyListener((v, keyCode, event) -> {
                    // Only the release of the Enter key sends the comment, so the press and the
                    // release do not send it twice.
                    if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) contextRf.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        }
                        final String comment = itemHolder.commentET.getText().toString();
                        if (!TextUtils.isEmpty(comment)) {
                            if (mListener != null) {
                                MomentInteraction interaction = new MomentInteraction();
                                interaction.setActionType(MomentInteraction.ActionType.MOMENT_COMMENT);
                                interaction.setField0(data.getId());
                                interaction.setField1(comment);
                                mListener.onMomentDataRequest(new MomentDataCallback() {
                                    @Override
                                    public void onDataPrepared(List<FriendMomentData> dataList, boolean canLoadMore) {

                                    }

                                    @Override
                                    public void onNetworkError() {

                                    }

                                    @Override
                                    public void onSuccess() {
                                        // On success the comment is appended to this row's comment
                                        // list under the current account name, without reloading
                                        // the feed.
                                        FriendMomentCommentData commentData = new FriendMomentCommentData();
                                        commentData.setAccountName(mAccountData.getAccount());
                                        commentData.setContent(comment);
                                        itemHolder.commentAdapter.addCommentData(commentData);
                                        itemHolder.recyclerViewComment.setVisibility(View.VISIBLE);
                                        itemHolder.commentET.setText("");
                                        itemHolder.commentET.clearFocus();
                                    }

                                    @Override
                                    public void onFailed() {
                                        Toast.makeText(getContext(),"评论失败", Toast.LENGTH_SHORT).show();
                                    }
                                }, interaction);
                            }
                        } else {
                            Toast.makeText(getContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
                        }
                        // Enter is consumed whether or not anything was sent. Other keys return
                        // false so the EditText handles them normally.
                        return true;
                    }
                    return false;
                });
                itemHolder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), MomentDetailActivity.class);
                    // Uses the position captured when this row was bound to pick the moment passed
                    // to the detail screen.
                    intent.putExtra("friend_moment", mMomentDataList.get(position));
                    startActivity(intent);
                });
            } else if (holder instanceof RecyclerViewFooterAdapter.FooterViewHolder) {
                final FooterViewHolder footerHolder = (FooterViewHolder) holder;
                // The footer shows a spinner with the load-more text while more pages are
                // expected, and the no-more text once the host reports the end.
                if(canLoadMore) {
                    footerHolder.getProgressBar().setVisibility(View.VISIBLE);
                    footerHolder.getLoadMoreTextView().setText(R.string.app_load_more);
                } else {
                    footerHolder.getProgressBar().setVisibility(View.INVISIBLE);
                    footerHolder.getLoadMoreTextView().setText(R.string.app_load_no_more);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The position one past the last item is the footer and gets type 1, which
            // onCreateViewHolder checks for.
            if (position == mMomentDataList.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // The footer row exists only when the list has at least a page size of items. With
            // fewer, the count equals the list size, and the load-more check fires when the last
            // item is visible.
            if(mMomentDataList.size() >= mInteraction.getPageSize())
                return mMomentDataList.size()+1;
            else
                return mMomentDataList.size();
        }

        public void setCanLoadMore(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        public boolean canLoadMore() {
            return canLoadMore;
        }
    }

    /**
     * The image and comment adapters start null and are created on the first bind, then reused for
     * every moment this holder shows.
     */
    class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {
        AvatarCircleView headImageIV, accountIV;
        TextView nameTV, communityNameTV, contentTV, createTimeTV, likeTV, countTV;
        ImageView likeIV;
        EditText commentET;
        RecyclerView recyclerViewImage,recyclerViewComment;
        MineMomentActivity.ImageRecyclerViewAdapter imageAdapter;
        MineMomentActivity.CommentRecyclerViewAdapter commentAdapter;

        public ItemViewHolder(@NonNull View itemView) {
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
            recyclerViewImage = itemView.findViewById(R.id.recycler_view_image);
            recyclerViewComment = itemView.findViewById(R.id.recycler_view_comment);
            commentET = itemView.findViewById(R.id.edit_text_comment);
            imageAdapter = null;
            commentAdapter = null;
        }
    }
}
