/*
 * Carries data loaded by the host into HomeFragment, with one method per screen section, each
 * replacing that section's content. It also signals a failed request, a finished request and a tab
 * selection; the fragment ends its refresh spinner on the first two and shows it when the same tab
 * is selected again.
 */
package valnedex.com.linklive.fragment;

import java.util.List;

import valnedex.com.linklive.activity.MainActivity;
import valnedex.com.linklive.bean.ActivityData;
import valnedex.com.linklive.bean.Announcement;
import valnedex.com.linklive.bean.AppFunctionData;
import valnedex.com.linklive.bean.Banner;
import valnedex.com.linklive.bean.GroupBuyData;

public interface HomeFragmentCallback {

    void onBannerDataPrepared(List<Banner> bannerList);

    void onActivityDataPrepared(List<ActivityData> activityDataList);

    void onCommunityDataPrepared(String communityName, List<AppFunctionData> functionDataList);

    void onNoticeDataPrepared(List<Announcement> noticeDataList);

    void onGroupDataPrepared(List<GroupBuyData> groupDataList);

    void onNetworkError();

    void onRequestComplete();

    void onTabChanged(@MainActivity.TabBarIndex int tabIndex);
}
