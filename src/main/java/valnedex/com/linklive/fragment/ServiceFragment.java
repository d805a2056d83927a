/*
 * Service tab with two grids, recent functions and all functions, fed through the
 * ServiceFragmentCallback methods. Data can arrive before the views exist. Each callback copies
 * into its own list, and setUpGrid loads that list when onCreateView builds the grid, so either
 * order ends with the grid showing the latest data. A grid tap passes the tapped view and the
 * AppFunctionData in its view holder to the host's FragmentOnClickListener. The one-step button
 * starts OneStepOpenActivity for a logged-in user and otherwise hands the tap to the host.
 */
package valnedex.com.linklive.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.activity.MainActivity;
import valnedex.com.linklive.activity.OneStepOpenActivity;
import valnedex.com.linklive.bean.AppFunctionData;

/**
 * 服务页：最近使用的功能和小区开通的全部功能，点击交给FragmentOnClickListener.onGridItemClicked
 */
public class ServiceFragment extends Fragment implements ServiceFragmentCallback {

    private static final String PAGE_INDEX = "page_index";

    private WeakReference<FragmentOnClickListener> mListenerRF;
    /**
     * Both adapters stay null until onCreateView runs; the data callbacks check for that before
     * refreshing.
     */
    private GridViewAdapter mRecentAdapter;
    private GridViewAdapter mFunctionAdapter;
    // 界面创建前收到的数据先保存，创建后再显示
    private final List<AppFunctionData> mRecentList = new ArrayList<>();
    /**
     * Callers' lists are copied in, so a caller can reuse or change its own list afterwards
     * without touching what this fragment keeps.
     */
    private final List<AppFunctionData> mFunctionList = new ArrayList<>();

    public static ServiceFragment newInstance(int pageIndex) {
        ServiceFragment instance = new ServiceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PAGE_INDEX, pageIndex);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentOnClickListener) {
            mListenerRF = new WeakReference<>((FragmentOnClickListener) context);
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentOnClickListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_service, container, false);
        mRecentAdapter = setUpGrid(root.findViewById(R.id.grid_view_recent), mRecentList);
        mFunctionAdapter = setUpGrid(root.findViewById(R.id.grid_view_function), mFunctionList);
        // 一键开门：未登录时交给MainActivity，由它打开登录界面
        root.findViewById(R.id.tv_one_step_open).setOnClickListener(v -> {
            MainActivity activity = (MainActivity) getActivity();
            // A logged-out tap goes to the host's onItemClicked with this view, so the host can
            // tell it apart by id.
            if (activity.isLogin()) {
                startActivity(new Intent(activity, OneStepOpenActivity.class));
            } else if (mListenerRF.get() != null) {
                mListenerRF.get().onItemClicked(v);
            }
        });
        return root;
    }

    private GridViewAdapter setUpGrid(GridView gridView, List<AppFunctionData> data) {
        GridViewAdapter adapter = new GridViewAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            FragmentOnClickListener listener = mListenerRF == null ? null : mListenerRF.get();
            if (listener != null) {
                // Relies on the adapter setting a GridViewHolder as each item view's tag, with
                // functionData filled in for that position.
                GridViewAdapter.GridViewHolder holder = (GridViewAdapter.GridViewHolder) view.getTag();
                listener.onGridItemClicked(view, holder.functionData);
            }
        });
        // Loads whatever the callbacks stored before the view existed; an empty list leaves the
        // grid empty.
        adapter.refreshData(data);
        return adapter;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListenerRF = null;
    }

    @Override
    public void onRecentDataChanged(List<AppFunctionData> recentList) {
        // Replaces the contents rather than appending, so an empty list clears the grid. The copy
        // is kept even without a view so that onCreateView can show it later.
        mRecentList.clear();
        mRecentList.addAll(recentList);
        if (mRecentAdapter != null) {
            mRecentAdapter.refreshData(mRecentList);
        }
    }

    @Override
    public void onFunctionDataPrepared(List<AppFunctionData> functionList) {
        // Same replace-and-keep steps as onRecentDataChanged, for the full function grid.
        mFunctionList.clear();
        mFunctionList.addAll(functionList);
        if (mFunctionAdapter != null) {
            mFunctionAdapter.refreshData(mFunctionList);
        }
    }
}
