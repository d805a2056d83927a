/*
 * Callbacks a host implements for fragment UI events: plain, group, grid and pager item clicks,
 * with the grid click also passing its AppFunctionData, plus requests to refresh moment data.
 */
package valnedex.com.linklive.fragment;

import android.view.View;

import valnedex.com.linklive.bean.AppFunctionData;
import valnedex.com.linklive.bean.MomentInteraction;

public interface FragmentOnClickListener {

    // init UI click listener
    void onItemClicked(View v);

    void onGroupItemClicked(View v);

    void onGridItemClicked(View v, AppFunctionData data);

    void onPagerItemClicked(View v);

    // refresh moment data request
    void onMomentDataRequest(MomentFragment.MomentDataCallback momentDataCallback, MomentInteraction type);

}
