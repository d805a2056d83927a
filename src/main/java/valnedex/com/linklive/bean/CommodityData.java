/*
 * Group-buy item that can be passed between components as a Parcelable. The parcel constructor
 * reads the five string fields in exactly the order writeToParcel writes them, so adding or
 * reordering a field means changing both together.
 */
package valnedex.com.linklive.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 团购商品
 */
public class CommodityData implements Parcelable {
    private String id;
    private String name;
    private String image0;
    /**
     * Price and sales count are strings; no number parsing happens in this class.
     */
    private String finalPrice;
    private String salesVolume;

    public CommodityData() {
    }

    /**
     * Reads id, name, image0, finalPrice, salesVolume, the same order writeToParcel writes them; a
     * mismatch would put values into the wrong fields.
     */
    protected CommodityData(Parcel in) {
        id = in.readString();
        name = in.readString();
        image0 = in.readString();
        finalPrice = in.readString();
        salesVolume = in.readString();
    }

    /**
     * Required by Parcelable: Android looks up this static field, named CREATOR, to rebuild single
     * objects and arrays.
     */
    public static final Creator<CommodityData> CREATOR = new Creator<CommodityData>() {
        @Override
        public CommodityData createFromParcel(Parcel in) {
            return new CommodityData(in);
        }

        @Override
        public CommodityData[] newArray(int size) {
            return new CommodityData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(image0);
        dest.writeString(finalPrice);
        dest.writeString(salesVolume);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage0() {
        return image0;
    }

    public void setImage0(String image0) {
        this.image0 = image0;
    }

    public String getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(String finalPrice) {
        this.finalPrice = finalPrice;
    }

    public String getSalesVolume() {
        return salesVolume;
    }

    public void setSalesVolume(String salesVolume) {
        this.salesVolume = salesVolume;
    }
}
