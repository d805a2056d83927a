/*
 * Callback that SwipeToLoadLayout posts to the main thread each time refreshing is turned on.
 */
package valnedex.com.linklive.view.swipe;

public interface OnRefreshListener {
    void onRefresh();
}
