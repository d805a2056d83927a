/*
 * Builds the home tab: a pull-to-refresh page with a banner carousel, a flipping notice strip, a
 * community name, a grid of up to eight service items, a horizontally paged list of activities and
 * a list of group-buy offers. The fragment loads no data itself; its host calls the
 * HomeFragmentCallback methods, each of which rebinds one section, and onRequestComplete or
 * onNetworkError ends the spinner. Clicks are forwarded to the host, which onAttach requires and
 * holds weakly, except banner taps, which open WebViewActivity directly. onCreateView must run
 * before any data callback, since those touch views without null checks, apart from onNetworkError
 * and onTabChanged.
 */
package valnedex.com.linklive.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.activity.ActivityListActivity;
import valnedex.com.linklive.activity.MainActivity;
import valnedex.com.linklive.activity.WebViewActivity;
import valnedex.com.linklive.bean.ActivityData;
import valnedex.com.linklive.bean.ActivityRecordData;
import valnedex.com.linklive.bean.Announcement;
import valnedex.com.linklive.bean.AppFunctionData;
import valnedex.com.linklive.bean.Banner;
import valnedex.com.linklive.bean.CommodityData;
import valnedex.com.linklive.bean.GroupBuyData;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.QiniuImageUtil;
import valnedex.com.linklive.view.AutoLoadImageView;
import valnedex.com.linklive.view.AvatarCircleView;
import valnedex.com.linklive.view.RoundImageView;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;
import valnedex.com.linklive.xbanner.XBanner;

public class HomeFragment extends Fragment implements HomeFragmentCallback, XBanner.XBannerAdapter, XBanner.OnItemClickListener {

    private static final String PAGE_INDEX = "index";
    /**
     * Upper bound on service items shown in the centre grid; onCommunityDataPrepared cuts longer
     * lists to this many.
     */
    private static final int MAX_HOME_SERVICE_ITEM = 8;

    /**
     * Last tab reported through onTabChanged, starting at HOME; a report equal to it counts as
     * reselecting the tab and shows the refresh spinner.
     */
    @MainActivity.TabBarIndex
    private int mTabIndex = MainActivity.TabBarIndex.HOME;
    protected View mRootView;
    private ViewFlipper mFlipperView;
    private SwipeToLoadLayout mSwipeRefreshLayout;
    private LinearLayout mAnnounceLL;
    private ImageView mMessageIV;
    private TextView mCommunityTV;
    private LinearLayout mActivityLL;
    private TextView mActivityMoreTV;
    private ViewPager mViewPager;
    private GridView mCenterGridView;
    private TextView mEmptyNoticeTV;
    private LinearLayout mCommodityLL;
    private RecyclerView mRecyclerView;

    /**
     * Host click receiver, set in onAttach and cleared in onDetach; each click handler re-reads
     * get() and skips the call when it returns null.
     */
    private WeakReference<FragmentOnClickListener> mListenerRF;
    /**
     * Optional host refresh handler; stays null when the host does not implement
     * OnRefreshListener.
     */
    private OnRefreshListener mRefreshListener;
    private GridViewAdapter mGridViewAdapter;
    private GroupBuyAdapter mGroupBuyAdapter;
    private ActivityPagerAdapter mPagerAdapter;
    private XBanner mXBanner;

    /**
     * Backing list shared by the XBanner data, loadBanner and onItemClick, so a carousel position
     * indexes straight into it; created once in onCreate and refilled in place.
     */
    private List<Banner> mBannerList;

    /**
     * Factory that stores pageIndex in the fragment arguments under PAGE_INDEX.
     */
    public static HomeFragment newInstance(int pageIndex) {
        HomeFragment instance = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PAGE_INDEX, pageIndex);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBannerList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept across view recreation, so a second call reuses it; the
        // listeners below are still set again each time, and the adapters are replaced by new
        // empty ones.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_home, container, false);
        }
        mSwipeRefreshLayout = mRootView.findViewById(R.id.swipe_refresh);
        // Without a host that refreshes, the pull only ends the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (mRefreshListener != null) {
                mRefreshListener.onRefresh();
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        // 公告栏
        mAnnounceLL = mRootView.findViewById(R.id.ll_announcement);
        // Clicks on the announcement bar, message icon, community name and "more" link all go to
        // the host's onItemClicked with only the clicked view to identify the source.
        mAnnounceLL.setOnClickListener(v -> {
            if (mListenerRF.get() != null)
                mListenerRF.get().onItemClicked(v);
        });

        mFlipperView = mRootView.findViewById(R.id.view_flipper);
        mMessageIV = mRootView.findViewById(R.id.iv_message);
        mMessageIV.setOnClickListener(v -> {
            if (mListenerRF.get() != null)
                mListenerRF.get().onItemClicked(v);
        });

        // 小区名字
        mCommunityTV = mRootView.findViewById(R.id.tv_community_name);
        mCommunityTV.setOnClickListener(v -> {
            if (mListenerRF.get() != null)
                mListenerRF.get().onItemClicked(v);
        });

        // 活动栏
        mActivityMoreTV = mRootView.findViewById(R.id.tv_more);
        mActivityMoreTV.setOnClickListener(v -> {
            if (mListenerRF.get() != null)
                mListenerRF.get().onItemClicked(v);
        });

        // 轮播条
        mXBanner = mRootView.findViewById(R.id.xbanner);
        mXBanner.setBannerAdapter(this);
        mXBanner.setOnItemClickListener(this);

        // banner高度按屏幕宽度减去左右边距后，以690:336的比例计算
        int screenWidth = DensityUtil.deviceDisplayWidth(getContext());
        int bannerMargin = DensityUtil.dip2px(getContext(), 15f) * 2;
        int bannerHeight = (screenWidth - bannerMargin) * 336 / 690;
        mXBanner.getLayoutParams().height = bannerHeight;

        // 活动
        mViewPager = mRootView.findViewById(R.id.view_pager);
        mPagerAdapter = new ActivityPagerAdapter(getActivity());
        mViewPager.setAdapter(mPagerAdapter);

        // 中心区域的服务功能项目
        mCenterGridView = mRootView.findViewById(R.id.grid_view);
        // The cell's tag must be a GridViewHolder set by GridViewAdapter; its functionData is
        // passed to the host along with the clicked view.
        mCenterGridView.setOnItemClickListener((parent, view, position, id) -> {
            if (mListenerRF.get() != null) {
                GridViewAdapter.GridViewHolder holder = (GridViewAdapter.GridViewHolder) view.getTag();
                mListenerRF.get().onGridItemClicked(view, holder.functionData);
            }
        });
        mGridViewAdapter = new GridViewAdapter(getActivity());
        mCenterGridView.setAdapter(mGridViewAdapter);

        // 空通知界面
        mEmptyNoticeTV = mRootView.findViewById(R.id.tv_empty_notice);

        // 拼团框
        mRecyclerView = mRootView.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mGroupBuyAdapter = new GroupBuyAdapter();
        mRecyclerView.setAdapter(mGroupBuyAdapter);

        mActivityLL = mRootView.findViewById(R.id.ll_activity);
        mCommodityLL = mRootView.findViewById(R.id.ll_commodity);

        // The spinner is shown from creation; only onRequestComplete, onNetworkError or a pull
        // without a host refresh listener turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Flipping runs only while resumed; onNoticeDataPrepared also starts it after rebuilding
        // the pages.
        mFlipperView.startFlipping();
    }

    @Override
    public void onPause() {
        super.onPause();
        mFlipperView.stopFlipping();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentOnClickListener or attaching fails with a
        // RuntimeException; OnRefreshListener is optional.
        if (context instanceof FragmentOnClickListener) {
            mListenerRF = new WeakReference<>((FragmentOnClickListener) context);
        } else {
            throw new RuntimeException(context.toString() + " must implement OnItemClickedListener");
        }
        if (context instanceof OnRefreshListener) {
            mRefreshListener = (OnRefreshListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the field itself is null, not just its referent.
        mListenerRF = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the community-selection result shows the spinner again; other request codes are
        // ignored here.
        if (MainActivity.COMMUNITY_SELECT_CODE == requestCode) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onNetworkError() {
        // The null check lets this run before onCreateView has created the layout.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onBannerDataPrepared(List<Banner> bannerList) {
        // Copies into the shared list instead of keeping the caller's list, so later changes by
        // the caller do not shift carousel positions.
        mBannerList.clear();
        mBannerList.addAll(bannerList);
        mXBanner.setData(mBannerList, null);
    }

    @Override
    public void onActivityDataPrepared(List<ActivityData> activityDataList) {
        // 布局数据
        if (activityDataList.size() > 0) {
            // An empty list hides the whole activity section but leaves the pager adapter holding
            // its previous items.
            mActivityLL.setVisibility(View.VISIBLE);
            mPagerAdapter.refreshData(activityDataList);
        } else {
            mActivityLL.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCommunityDataPrepared(String communityName, List<AppFunctionData> functionDataList) {
        // A null or empty name keeps the text already shown; a null or empty function list leaves
        // the grid unchanged.
        if (!TextUtils.isEmpty(communityName)) {
            mCommunityTV.setText(communityName);
        }
        if (functionDataList != null && !functionDataList.isEmpty()) {
            // Example: 10 items yield subList(0, 8), items 0 to 7, a view backed by the caller's
            // list; 8 or fewer pass through whole.
            if (functionDataList.size() > MAX_HOME_SERVICE_ITEM) {
                mGridViewAdapter.refreshData(functionDataList.subList(0, MAX_HOME_SERVICE_ITEM));
            } else {
                mGridViewAdapter.refreshData(functionDataList);
            }
        }
    }

    @Override
    public void onNoticeDataPrepared(List<Announcement> noticeDataList) {
        // 布局数据
        mFlipperView.removeAllViews();
        if (!noticeDataList.isEmpty()) {
            // data准备好了，把空的items View隐藏
            mFlipperView.setVisibility(View.VISIBLE);
            mEmptyNoticeTV.setVisibility(View.GONE);

            // Each page shows two titles, taking indices modulo the list size so the last page
            // wraps to the start. For 3 notices there are 3 / 2 + 1 = 2 pages: titles 0,1 then
            // 2,0. For 4 notices there are 3 pages: 0,1 then 2,3 then 0,1. For 1 notice the single
            // page shows title 0 twice.
            int pageCount = noticeDataList.size() / 2 + 1;
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                View itemLayout = LayoutInflater.from(getContext()).inflate(R.layout.view_flipper_item, null);
                TextView itemTV_0 = itemLayout.findViewById(R.id.tv_item_0);
                TextView itemTV_1 = itemLayout.findViewById(R.id.tv_item_1);

                int index0 = pageIndex * 2;
                String title0 = noticeDataList.get(index0 % noticeDataList.size()).getTitle();
                itemTV_0.setText(title0);
                int index1 = index0 + 1;
                String title1 = noticeDataList.get(index1 % noticeDataList.size()).getTitle();
                itemTV_1.setText(title1);
                mFlipperView.addView(itemLayout);
            }
            mFlipperView.startFlipping();
        } else {
            // data为空，把非空的items View隐藏
            mFlipperView.setVisibility(View.GONE);
            mEmptyNoticeTV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGroupDataPrepared(List<GroupBuyData> groupDataList) {
        if (!groupDataList.isEmpty()) {
            // As with activities, an empty list only hides the section; the adapter keeps its old
            // rows.
            mCommodityLL.setVisibility(View.VISIBLE);
            mGroupBuyAdapter.setGroupBuyDataList(groupDataList);
        } else {
            mCommodityLL.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(XBanner banner, int position) {
        // The position comes from XBanner over mBannerList, so it indexes the same list; the title
        // and url extras go to WebViewActivity.
        Banner bannerData = mBannerList.get(position);
        if (bannerData != null) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("title", bannerData.getTitle());
            intent.putExtra("url", bannerData.getUrl());
            startActivity(intent);
        }
    }

    @Override
    public void onTabChanged(@MainActivity.TabBarIndex int tabIndex) {
        // Only a report matching the stored tab, that is the current tab selected again, shows the
        // spinner; since mTabIndex starts at HOME, the first HOME report counts as a reselect. The
        // null check covers calls made before the view exists.
        if (tabIndex == mTabIndex) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }
        mTabIndex = tabIndex;
    }

    @Override
    public void onRequestComplete() {
        // No null check, so this must not be called before onCreateView.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void loadBanner(XBanner banner, Object model, View view, int position) {
        // Guard for an empty list; otherwise the image URL is a fixed host prefix followed by the
        // banner's cover image path.
        if (!mBannerList.isEmpty()) {
            String imageUrl = "https://img.cdn.example/" + mBannerList.get(position).getCoverImage();
            ((AutoLoadImageView) view).setImageUrl(imageUrl);
        }
    }

    /**
     * Pages of activity cards, each 70% of the pager width; every page is inflated anew with no
     * view reuse, and the whole set is rebuilt on each refresh.
     */
    private class ActivityPagerAdapter extends PagerAdapter {

        List<ActivityData> activityDataList;
        Context context;
        /**
         * Pads the day of month to two digits, so 5 becomes "05".
         */
        DecimalFormat format = new DecimalFormat("00");

        public ActivityPagerAdapter(Context context) {
            this.context = context;
            this.activityDataList = new ArrayList<>();
        }

        public void refreshData(List<ActivityData> dataList) {
            activityDataList.clear();
            activityDataList.addAll(dataList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return activityDataList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison suffices.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_home_activity, null);
            ActivityViewHolder viewHolder = new ActivityViewHolder(view);
            ActivityData activityData = activityDataList.get(position);
            // The tag carries the ActivityData, so the host's onPagerItemClicked can read it from
            // the view passed in.
            viewHolder.itemView.setTag(activityData);
            viewHolder.itemView.setOnClickListener(v -> {
                if (mListenerRF.get() != null) {
                    mListenerRF.get().onPagerItemClicked(view);
                }
            });

            Date now = new Date();
            // The badge and the "see" label show when the user has joined, sign-up has closed, or
            // the activity is full; otherwise the badge hides and the label invites joining.
            if ((activityData.getJoined() != null && activityData.getJoined() == ActivityListActivity.JoinState.IN)
                    || activityData.getDeadLineTime().before(now)
                    || activityData.getParticipatePeople() >= activityData.getAvailablePeople()) {
                viewHolder.joinedIV.setVisibility(View.VISIBLE);
                viewHolder.joinTV.setText(R.string.activity_see);
                // Badge image precedence: ended beats joined, and joined beats full. When only the
                // sign-up deadline has passed, no image is set here and the layout's default
                // stays.
                if (activityData.getEndTime().before(now)) {
                    viewHolder.joinedIV.setImageResource(R.mipmap.activity_state_finish);
                } else {
                    if (activityData.getJoined() != null && activityData.getJoined() == ActivityListActivity.JoinState.IN) {
                        viewHolder.joinedIV.setImageResource(R.mipmap.activity_state_in);
                    } else if (activityData.getParticipatePeople() >= activityData.getAvailablePeople()) {
                        viewHolder.joinedIV.setImageResource(R.mipmap.activity_state_full);
                    }
                }
            } else {
                viewHolder.joinedIV.setVisibility(View.GONE);
                viewHolder.joinTV.setText(R.string.activity_join);
            }

            // calendar
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(activityData.getBeginTime());
            String day = format.format(calendar.get(Calendar.DAY_OF_MONTH));
            String month = DateTimeUtil.getCharacterMonth(calendar.get(Calendar.MONTH));
            viewHolder.dayTV.setText(day);
            viewHolder.monthTV.setText(month);

            // The poster URL is the host prefix, the image path, then the string from
            // QiniuImageUtil.getFixSizeRectImageAppender for 250 by 75.
            viewHolder.posterIV.setImageUrl("https://img.cdn.example/" + activityData.getImageUrl()
                    + QiniuImageUtil.getFixSizeRectImageAppender(context, 250, 75));
            viewHolder.activityNameTV.setText(activityData.getName());

            String address = "地址：" + activityData.getAddress();
            viewHolder.addressTV.setText(address);

            String deadLineTime = "报名截止：" + DateTimeUtil.SDF_CHARACTOR.format(activityData.getDeadLineTime());
            viewHolder.deadLineTimeTV.setText(deadLineTime);

            List<ActivityRecordData> recordList = activityData.getRecordDataList();
            // The avatar frame appears only when there is at least one record. Records map in
            // reverse to the three avatar slots: record 0 to circleView2, 1 to circleView1, 2 to
            // circleView0. Records from index 3 on are ignored, and an empty head image falls back
            // to the launcher icon.
            for (int i = 0; i < recordList.size(); i++) {
                viewHolder.circleSetFL.setVisibility(View.VISIBLE);
                ActivityRecordData data = recordList.get(i);
                String imageUrl = "";
                if (!TextUtils.isEmpty(data.getHeadImage())) {
                    imageUrl = "https://img.cdn.example/" + data.getHeadImage();
                }
                switch (i) {
                    case 0:
                        if (!TextUtils.isEmpty(imageUrl)) {
                            viewHolder.circleView2.setImageUrl(imageUrl);
                        } else {
                            viewHolder.circleView2.setImageResource(R.mipmap.ic_launcher_round);
                        }
                        break;
                    case 1:
                        if (!TextUtils.isEmpty(imageUrl)) {
                            viewHolder.circleView1.setImageUrl(imageUrl);
                        } else {
                            viewHolder.circleView1.setImageResource(R.mipmap.ic_launcher_round);
                        }
                        break;
                    case 2:
                        if (!TextUtils.isEmpty(imageUrl)) {
                            viewHolder.circleView0.setImageUrl(imageUrl);
                        } else {
                            viewHolder.circleView0.setImageResource(R.mipmap.ic_launcher_round);
                        }
                        break;
                    default:

                        break;
                }
            }
            // Concatenating with an empty string turns the count into text; setText(int) would
            // otherwise treat the number as a resource id.
            String number = "" + activityData.getParticipatePeople();
            viewHolder.countTV.setText(number);
            // The page must be added to the container before it is returned, as PagerAdapter
            // requires.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the page view that instantiateItem returned for this position.
            container.removeView((View) object);
        }

        @Override
        public float getPageWidth(int position) {
            return 0.7f;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes ViewPager destroy and recreate every page after
            // notifyDataSetChanged, so refreshData redraws all cards.
            return POSITION_NONE;
        }
    }

    /**
     * Holds the views of one activity card; its itemView is the inflated page.
     */
    private class ActivityViewHolder extends RecyclerView.ViewHolder {

        RoundImageView posterIV;
        ImageView joinedIV;
        TextView activityNameTV;
        TextView countTV;
        TextView joinTV;
        TextView addressTV;
        TextView deadLineTimeTV;
        AvatarCircleView circleView0;
        AvatarCircleView circleView1;
        AvatarCircleView circleView2;
        FrameLayout circleSetFL;
        TextView dayTV;
        TextView monthTV;

        public ActivityViewHolder(View itemView) {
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
            circleSetFL = itemView.findViewById(R.id.fl_circle_set);

            dayTV = itemView.findViewById(R.id.tv_day);
            monthTV = itemView.findViewById(R.id.tv_month);
            joinTV = itemView.findViewById(R.id.tv_join);
        }
    }

    /**
     * Binds group-buy offers to rows; setGroupBuyDataList replaces the data wholesale.
     */
    private class GroupBuyAdapter extends RecyclerView.Adapter<GroupBuyHolder> {

        List<GroupBuyData> groupBuyDataList;

        public GroupBuyAdapter() {
            this.groupBuyDataList = new ArrayList<>();
        }

        public void setGroupBuyDataList(List<GroupBuyData> groupBuyDataList) {
            this.groupBuyDataList.clear();
            this.groupBuyDataList.addAll(groupBuyDataList);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public GroupBuyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.recycler_view_group_buy_item, parent, false);
            return new GroupBuyHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull GroupBuyHolder holder, int position) {
            GroupBuyData data = groupBuyDataList.get(position);
            CommodityData commodityData = null;
            try {
                // commodityDetail is converted to CommodityData with Jackson; on IOException the
                // trace is printed and the row is left unbound, so a recycled holder keeps its
                // previous content.
                commodityData = JacksonUtil.convertValue(data.getCommodityDetail(), CommodityData.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (commodityData != null) {
                holder.nameTV.setText(data.getCommodityName());
                holder.posterIV.setImageUrl("https://img.cdn.example/" + commodityData.getImage0()
                        + QiniuImageUtil.getFixSizeSquareImageAppender(getContext(), 120));
                holder.priceTV.setText(commodityData.getFinalPrice());

                // 剩余时间
                Date today = new Date();
                // Splits the remaining milliseconds into days, hours and minutes. Example: a delta
                // of 90,061,000 ms gives 1 day (86,400,000), then 3,661,000 left gives 1 hour, and
                // the 61,000 past the hour gives 1 minute. A past deadline gives a negative delta,
                // and Java's division and remainder then yield zero or negative parts.
                long delta = data.getDeadLineTime().getTime() - today.getTime();
                long days = delta / (24 * 3600 * 1000);
                long hours = (delta % (24 * 3600 * 1000)) / (3600 * 1000);
                long minutes = (delta % (3600 * 1000)) / (60 * 1000);
                holder.deadLineTV.setText("剩余时间：" + days + "天" + hours + "时" + minutes + "分");

                holder.groupInfoTV.setText(data.getGroupNeed() + "份团" + "·已参团" + commodityData.getSalesVolume() + "份");
                holder.itemView.setOnClickListener(v -> {
                    if (mListenerRF.get() != null) {
                        mListenerRF.get().onGroupItemClicked(v);
                    }
                });
                // The tag is the parsed CommodityData, for the host's onGroupItemClicked to read
                // from the clicked view.
                holder.itemView.setTag(commodityData);

                // The last row hides its divider with INVISIBLE, so the divider still takes up its
                // space.
                if (position == groupBuyDataList.size() - 1) {
                    holder.divider.setVisibility(View.INVISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return groupBuyDataList.size();
        }
    }

    private class GroupBuyHolder extends RecyclerView.ViewHolder {

        RoundImageView posterIV;
        TextView nameTV;
        TextView priceTV;
        TextView groupInfoTV;
        TextView deadLineTV;
        TextView joinTV;
        View divider;

        public GroupBuyHolder(@NonNull View itemView) {
            super(itemView);
            posterIV = itemView.findViewById(R.id.iv_poster);
            nameTV = itemView.findViewById(R.id.tv_commodity_name);
            deadLineTV = itemView.findViewById(R.id.tv_deadline_time);
            priceTV = itemView.findViewById(R.id.tv_group_price);
            groupInfoTV = itemView.findViewById(R.id.tv_group_info);
            joinTV = itemView.findViewById(R.id.tv_join);
            divider = itemView.findViewById(R.id.v_divider);
        }
    }
}
