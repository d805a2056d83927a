/*
 * Holds a group-buy entry: a commodity id and name, a needed purchase count, community id and
 * name, three timestamps and a nested commodity detail. It parcels itself for passing between
 * Android components. writeToParcel and the Parcel constructor must keep the same field order. The
 * nested CommodityData is written as a Parcelable of its own, with its class name included.
 */
package valnedex.com.linklive.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class GroupBuyData implements Parcelable {
    /**
     * 电商商品Id
     */
    private String commodityId;
    /**
     * 电商商品名称
     */
    private String commodityName;
    /**
     * 达到需购买数量
     */
    private String groupNeed;
    /**
     * 社区Id
     */
    private String communityId;
    /**
     * 社区名
     */
    private String communityName;
    /**
     * 报名截止时间
     */
    private Date deadLineTime;
    /**
     * 更新时间
     */
    private Date updateTime;
    /**
     * 创建时间
     */
    private Date createTime;


    /**
     * Must be a Parcelable, since it is written with writeParcelable; may be null.
     */
    private CommodityData commodityDetail;

    /**
     * All fields start null.
     */
    public GroupBuyData(){

    }

    /**
     * Reads follow writeToParcel's order: five strings, three Dates, then the commodity; any
     * mismatch shifts later fields.
     */
    public GroupBuyData(Parcel parcel) {
        this.commodityId = parcel.readString();
        this.commodityName = parcel.readString();
        this.groupNeed = parcel.readString();
        this.communityId = parcel.readString();
        this.communityName = parcel.readString();
        // Dates come back through Java serialization, so null stays null.
        this.deadLineTime = (Date) parcel.readSerializable();
        this.updateTime = (Date) parcel.readSerializable();
        this.createTime = (Date) parcel.readSerializable();
        // The CommodityData class loader lets the parcel find the class named in the stream; a
        // commodity written as null reads back as null.
        this.commodityDetail = parcel.readParcelable(CommodityData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(commodityId);
        dest.writeString(commodityName);
        dest.writeString(groupNeed);
        dest.writeString(communityId);
        dest.writeString(communityName);
        dest.writeSerializable(deadLineTime);
        dest.writeSerializable(updateTime);
        dest.writeSerializable(createTime);
        // The incoming flags are passed on to the nested object so it sees the same write context.
        dest.writeParcelable(commodityDetail,flags);
    }

    /**
     * Looked up by name when unparceling, so it must remain public, static and named CREATOR.
     */
    public static final Creator<GroupBuyData> CREATOR = new Creator<GroupBuyData>() {
        @Override
        public GroupBuyData createFromParcel(Parcel source) {
            return new GroupBuyData(source);
        }

        @Override
        public GroupBuyData[] newArray(int size) {
            return new GroupBuyData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCommodityId() {
        return commodityId;
    }

    public void setCommodityId(String commodityId) {
        this.commodityId = commodityId;
    }

    public String getCommodityName() {
        return commodityName;
    }

    public void setCommodityName(String commodityName) {
        this.commodityName = commodityName;
    }

    /**
     * The needed count is text and is not parsed or range-checked here.
     */
    public String getGroupNeed() {
        return groupNeed;
    }

    public void setGroupNeed(String groupNeed) {
        this.groupNeed = groupNeed;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public String getCommunityName() {
        return communityName;
    }

    public void setCommunityName(String communityName) {
        this.communityName = communityName;
    }

    public Date getDeadLineTime() {
        return deadLineTime;
    }

    public void setDeadLineTime(Date deadLineTime) {
        this.deadLineTime = deadLineTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Returns the held object itself, so edits made through it change this entry.
     */
    public CommodityData getCommodityDetail() {
        return commodityDetail;
    }

    public void setCommodityDetail(CommodityData commodityDetail) {
        this.commodityDetail = commodityDetail;
    }
}
