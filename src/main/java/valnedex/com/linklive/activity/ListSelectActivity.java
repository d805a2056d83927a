/*
 * Shows a list of Key entries passed in through the bundle and returns the index of the tapped row
 * to the caller. parseNonNullBundle copies the title, the display type, the preselected index and
 * the list into fields. KeyCardAdapter and ViewHolder then read those fields to build the rows.
 * The display type picks the row layout and decides whether a location marker is looked up and
 * shown. Tapping a row sets RESULT_OK with the index under BUNDLE_POSITION and finishes. The back
 * button finishes without setting a result.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.Key;

public class ListSelectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Constants for the two display modes, declared inside an annotation type that also marks
     * mType: KEY rows carry a location marker, ADDRESS rows use the address layout and have none.
     */
    public @interface DataType{
        int KEY = 0;
        int ADDRESS = 1;
    }

    public static final String BUNDLE_TYPE = "type"; //int类型
    public static final String BUNDLE_TITLE = "title"; //String类型
    public static final String BUNDLE_POSITION = "position";  //int类型
    public static final String BUNDLE_LIST = "list";   //List类型

    private RecyclerView mRecyclerView;
    private TextView mTitleTV;
    private ImageView mBackIV;

    private List<Key> mKeyList;
    private String mTitle;
    @DataType private int mType = DataType.KEY;
    /**
     * Index of the row that shows the marker; it is 0 when the bundle has no position.
     */
    private int mSelectPosition;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mKeyList = new ArrayList<>();
        mTitle = bundle.getString(BUNDLE_TITLE);
        mType = bundle.getInt(BUNDLE_TYPE, DataType.KEY);
        mSelectPosition = bundle.getInt(BUNDLE_POSITION, 0);
        // bundle.get returns an Object, and the raw List cast lets addAll accept it without an
        // element check; the adapter later reads each element as a Key.
        List list = (List) bundle.get(BUNDLE_LIST);
        // With nothing to choose from, an empty list closes the screen.
        if (!list.isEmpty()){
            mKeyList.addAll(list);
        }else{
            finish();
        }
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);

        mRecyclerView = fvb(R.id.recycler_view);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(mTitle);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        // No code here adds to or removes from mKeyList after parsing, so item changes never
        // resize the view.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(new KeyCardAdapter());
    }

    @Override
    protected void initDataIgnoreUi() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.toolbar_back:
                finish();
                break;
        }
    }

    @LayoutRes
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_list_select;
    }

    private class KeyCardAdapter extends RecyclerView.Adapter<ListSelectActivity.ViewHolder> implements View.OnClickListener {

        @Override
        public ListSelectActivity.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            // getItemViewType is not overridden, so every row in one screen gets the same layout,
            // chosen by mType.
            if (mType == DataType.ADDRESS){
                 view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.recycler_view_card_key_item_address, parent, false);
            }else{
                 view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.recycler_view_card_key_item_select, parent, false);
            }
            // One listener, the adapter itself, serves every row; it finds the row through the tag
            // set in onBindViewHolder.
            view.setOnClickListener(this);
            return new ListSelectActivity.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListSelectActivity.ViewHolder holder, int position) {
            Key key = mKeyList.get(position);
            holder.roomAddress.setText(key.getRoomAddress());
            // The marker is shown only on the preselected row, and only for types other than
            // ADDRESS; a reused row hides it again.
            if (mType != DataType.ADDRESS && mSelectPosition == position){
                holder.location.setVisibility(View.VISIBLE);
            } else if (mType != DataType.ADDRESS){
                holder.location.setVisibility(View.INVISIBLE);
            }
            // The tag is set again on each bind because recycled views move between positions.
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return mKeyList.size();
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();

            Intent intent = new Intent();
            // For example, tapping the third row returns 2 under BUNDLE_POSITION.
            intent.putExtra(BUNDLE_POSITION, position);
            ListSelectActivity.this.setResult(RESULT_OK, intent);
            ListSelectActivity.this.finish();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        public TextView roomAddress;
        public ImageView location;

        public ViewHolder(View v) {
            super(v);

            roomAddress = v.findViewById(R.id.tv_room_address);
            // The address layout is not searched for the icon, so location stays null there;
            // onBindViewHolder only touches it when the type is not ADDRESS.
            if (mType != DataType.ADDRESS){
                location = v.findViewById(R.id.iv_location_icon);
            }
        }
    }
}
