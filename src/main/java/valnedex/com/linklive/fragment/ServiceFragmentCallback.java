package valnedex.com.linklive.fragment;

import java.util.List;

import valnedex.com.linklive.bean.AppFunctionData;

/**
 * 服务页的数据回调，均在主线程调用
 */
public interface ServiceFragmentCallback {

    /**
     * 最近使用的功能，最多MainActivity.MAX_RECENT_USE_SIZE个
     */
    void onRecentDataChanged(List<AppFunctionData> recentList);

    /**
     * 小区开通的全部功能
     */
    void onFunctionDataPrepared(List<AppFunctionData> functionList);
}
