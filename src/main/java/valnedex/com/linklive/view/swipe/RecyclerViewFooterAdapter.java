/*
 * A base class for RecyclerView adapters whose view holders extend MyViewHolder. It supplies an
 * inflated footer layout and a FooterViewHolder that looks up its progress bar and load-more text
 * once, and it leaves item counts, view types and binding to subclasses.
 */
package valnedex.com.linklive.view.swipe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import valnedex.com.linklive.R;

/**
 * 带"加载更多"底部栏的列表适配器，item类型0为数据，1为底部栏
 **/
public abstract class RecyclerViewFooterAdapter<VH extends RecyclerViewFooterAdapter.MyViewHolder>
        extends RecyclerView.Adapter<VH> {

    public RecyclerViewFooterAdapter() {
    }

    protected View getFooterView(Context context, ViewGroup parent) {
        // Inflated with attachToRoot set to false so the RecyclerView can attach the view itself,
        // while the parent still supplies its layout parameters.
        return LayoutInflater.from(context).inflate(R.layout.recycler_view_footer, parent, false);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends MyViewHolder {
        private final ProgressBar mProgressBar;
        private final TextView mLoadMoreTextView;

        public FooterViewHolder(View footerView) {
            super(footerView);
            // The views are found once here so every bind can reuse them; if the layout lacks
            // progress_bar or tv_load_more, the matching field stays null.
            mProgressBar = footerView.findViewById(R.id.progress_bar);
            mLoadMoreTextView = footerView.findViewById(R.id.tv_load_more);
        }

        public ProgressBar getProgressBar() {
            return mProgressBar;
        }

        public TextView getLoadMoreTextView() {
            return mLoadMoreTextView;
        }
    }
}
