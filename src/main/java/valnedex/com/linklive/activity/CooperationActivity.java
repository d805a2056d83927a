/*
 * Shows a fixed list of four cooperation categories, each with an icon and a title. The entries
 * are built in memory from drawable and string resources. An ArrayAdapter with a view holder
 * renders each entry as one row of coorperation_item_layout. The only interaction is the back
 * button, which closes the screen.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;

public class CooperationActivity extends BaseActivity implements View.OnClickListener{
    private TextView mTitleView;
    private ImageView mBackIV;

    private ListView mListView;

    private List<CooperationItem> mDataList;

    private ItemAdapter mItemAdapter;

    @Override
    protected void initDataIgnoreUi() {
        // The order of the add calls below is the order of the rows on screen. Titles are read
        // through getString, so they follow the current locale.
        mDataList = new ArrayList<>();
        CooperationItem cityDelegateItem = new CooperationItem();
        cityDelegateItem.setIcon(R.mipmap.cooperation_city_delegate);
        cityDelegateItem.setTitle(this.getString(R.string.cooperation_city_delegate));

        CooperationItem brandAdvertiseItem = new CooperationItem();
        brandAdvertiseItem.setIcon(R.mipmap.cooperation_brand_advertise);
        brandAdvertiseItem.setTitle(this.getString(R.string.cooperation_brand_advertise));

        CooperationItem propertyCompanyItem = new CooperationItem();
        propertyCompanyItem.setIcon(R.mipmap.cooperation_property_company);
        propertyCompanyItem.setTitle(this.getString(R.string.cooperation_property_company));

        CooperationItem deviceSupplierItem = new CooperationItem();
        deviceSupplierItem.setIcon(R.mipmap.cooperation_device_supplier);
        deviceSupplierItem.setTitle(this.getString(R.string.cooperation_device_supplier));

        mDataList.add(cityDelegateItem);
        mDataList.add(brandAdvertiseItem);
        mDataList.add(propertyCompanyItem);
        mDataList.add(deviceSupplierItem);
    }

    @Override
    protected void viewAffairs() {
        mBackIV = fvb(R.id.toolbar_back);
        mTitleView = fvb(R.id.toolbar_title);
        mListView = fvb(R.id.list_view);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
    }

    /**
     * This screen takes no extras.
     */
    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleView.setText(R.string.cooperation_title);
        // The adapter keeps a reference to mDataList, which was filled in initDataIgnoreUi, so
        // that list must be complete before this runs.
        mListView.setAdapter(mItemAdapter = new ItemAdapter(getApplicationContext(), R.layout.coorperation_item_layout, mDataList));
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is given this listener, so any click that reaches here closes the
        // screen.
        finish();
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_cooperation;
    }

    /**
     * One row of the list. icon holds a drawable resource id that is passed straight to
     * setImageResource, and title holds the already resolved text.
     */
    class CooperationItem {
        int icon;
        String title;
        String contact;

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContact() {
            return contact;
        }

        public void setContact(String contact) {
            this.contact = contact;
        }
    }

    /**
     * Row adapter over CooperationItem. The layout id is stored in resourceId so getView can
     * inflate it itself instead of relying on ArrayAdapter's default binding.
     */
    class ItemAdapter extends ArrayAdapter<CooperationItem> {

        private int resourceId;

        public ItemAdapter(@NonNull Context context, int resource,  @NonNull List<CooperationItem> objects) {
            super(context, resource, objects);
            resourceId = resource;
        }

        @Override
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // getItem returns the list element at this position from the list given to the
            // constructor.
            CooperationItem item = getItem(position);
            ViewHolder viewHolder;
            // A freshly inflated row looks up its icon and text views once and stores them in its
            // tag. A recycled row reads them back from the tag, so only the icon and title are
            // rebound.
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(resourceId, null);

                viewHolder.itemIcon = convertView.findViewById(R.id.iv_icon);
                viewHolder.description = convertView.findViewById(R.id.tv_class);

                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            viewHolder.itemIcon.setImageResource(item.getIcon());
            viewHolder.description.setText(item.getTitle());

            return convertView;
        }

        /**
         * Caches a row's child views so that findViewById runs once per inflated row.
         */
        class ViewHolder{
            ImageView itemIcon;

            TextView description;
        }
    }
}
