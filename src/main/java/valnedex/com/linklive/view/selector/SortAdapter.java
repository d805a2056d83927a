/*
 * Binds a list of CitySortModel rows to the list_view_community_item layout, showing each row's
 * name. The first row for each initial letter also shows a header with that letter. The header
 * test uses getPositionForSection, a linear scan for the first row whose sortLetters begins with
 * the same character, so the list must already be sorted by letter for each group to stay
 * together.
 */
package valnedex.com.linklive.view.selector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

import valnedex.com.linklive.R;

/**
 * 小区列表，每个首字母的第一项显示字母标题
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {

    private final Context mContext;
    private List<CitySortModel> mList;

    public SortAdapter(Context context, List<CitySortModel> list) {
        mContext = context;
        mList = list;
    }

    /**
     * 显示给定的列表
     */
    public void updateListView(List<CitySortModel> list) {
        // Keeps the reference it is given, so later changes to that list show up on the next
        // redraw.
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_view_community_item, parent, false);
        }
        TextView letterTV = convertView.findViewById(R.id.tv_letter);
        TextView nameTV = convertView.findViewById(R.id.tv_name);
        CitySortModel model = mList.get(position);
        String letters = model.getSortLetters();
        // A row shows the header only if it is the first with its letter: in A, A, B the rows at 0
        // and 2 do. Rows with null letters never do. Every bind scans from the top, so the cost
        // grows with the length of the list.
        if (letters != null && position == getPositionForSection(letters.charAt(0))) {
            letterTV.setVisibility(View.VISIBLE);
            letterTV.setText(letters);
        } else {
            letterTV.setVisibility(View.GONE);
        }
        nameTV.setText(model.getName());
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * 首字母为section的第一项的位置，没有时为-1
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < mList.size(); i++) {
            String letters = mList.get(i).getSortLetters();
            // The section is compared as a character code, the same value getSectionForPosition
            // returns.
            if (letters != null && letters.charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        String letters = mList.get(position).getSortLetters();
        // Returns the character code of the first letter, which matches what getPositionForSection
        // compares, or -1 when the letters are null.
        return letters == null ? -1 : letters.charAt(0);
    }
}
