/*
 * Adapter for a grid of function entries. refreshData replaces the adapter's own copy of the list
 * and notifies the view, and getView binds each entry's icon and description into a reused cell.
 * The adapter type, fixed at construction, chooses whether the icon loads from a URL or from a
 * local resource table.
 */
package valnedex.com.linklive.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.AppFunctionData;
import valnedex.com.linklive.constant.FunctionConst;
import valnedex.com.linklive.view.CachedImageView;

public class GridViewAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Own list that refreshData copies into, so later changes to the caller's list show only after
     * the next refresh.
     */
    private List<AppFunctionData> mFunctionDataList;
    @AdapterType
    private int mAdapterType = AdapterType.FUNCTION_TYPE;

    public GridViewAdapter(Context context) {
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        mFunctionDataList = new ArrayList<>();
    }

    public GridViewAdapter(Context context, @AdapterType int type) {
        mAdapterType = type;
        init(context);
    }

    public void refreshData(List<AppFunctionData> functionDataList) {
        mFunctionDataList.clear();
        mFunctionDataList.addAll(functionDataList);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFunctionDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position rather than the AppFunctionData entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppFunctionData functionData = mFunctionDataList.get(position);
        GridViewHolder holder = null;
        // A new cell is inflated once and keeps its views in a holder tag; a recycled cell reuses
        // that holder, so binding skips findViewById.
        if (convertView == null) {
            holder = new GridViewHolder();
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.home_grid_view_item, null);
            holder.imageView = convertView.findViewById(R.id.image);
            holder.textView = convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }
        if (mAdapterType == AdapterType.FUNCTION_TYPE) {
            holder.imageView.setImageUrl("https://img.sample-host.example/" + functionData.getIconUrl());
        } else {
            // Ids are one-based here: id 1 uses LIFE_SERVICE_ICON[0], and an id of 0 or one past
            // the array length throws.
            holder.imageView.setImageResource(FunctionConst.LIFE_SERVICE_ICON[functionData.getId() - 1]);
        }
        // Keeps the bound entry on the holder, where it can be reached through the cell's tag.
        holder.functionData = functionData;
        holder.textView.setText(functionData.getDescription());
        return convertView;
    }

    class GridViewHolder {
        CachedImageView imageView;
        TextView textView;
        AppFunctionData functionData;
    }

    public @interface AdapterType {
        public static final int FUNCTION_TYPE = 0;
        public static final int SERVICE_TYPE = 1;
    }
}
