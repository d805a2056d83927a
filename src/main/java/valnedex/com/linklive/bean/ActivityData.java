/*
 * Holds one activity record with its community, timing, fee, contact and participant details, and
 * moves it between Android components as a Parcelable. writeToParcel flattens the fields in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order. The nested participant list is written element by element with ActivityRecordData's own
 * Parcelable code. Strings, Integer counts and Dates can all be null and come back as null. Beyond
 * that the class is plain getters and setters, with no validation or derived values.
 */
package valnedex.com.linklive.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class ActivityData implements Parcelable {
    //活动Id
    private String id;
    //活动名
    private String name;
    //活动简述
    private String detail;
    //活动开始时间
    private Date beginTime;
    //活动结束时间
    private Date   endTime;
    //活动地址
    private String address;
    //可参与人数
    private Integer availablePeople;
    //参与人数
    private Integer participatePeople;
    //活动费用
    private String activityFee;
    //活动负责人
    private String charger;
    //活动负责人电话
    private String chargerTelephone;
    //活动封面图片的url地址
    private String imageUrl;
    //是否可以参与,1代表可参与，0否
    private String cancelable;
    /**
     * 社区Id
     */
    private String communityId;
    /**
     * 社区名
     */
    private String communityName;
    /**
     * 参加状态 0 未参加 1已经参加
     */
    private Integer joined;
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
     * 参加活动人的头像
     */
    private List<ActivityRecordData> recordDataList;


    /**
     * Rebuilds an instance from a Parcel filled by writeToParcel. The three Integer fields come
     * back through readValue, so a field the sender held no value for stays null.
     */
    public ActivityData(Parcel in) {
        // Every read here must keep the exact order and type of the writes in writeToParcel;
        // swapping or inserting one read shifts all later fields and breaks or corrupts the
        // result.
        id = in.readString();
        name = in.readString();
        detail = in.readString();
        // Dates go through Java serialization, so a null Date is read back as null rather than as
        // some default time.
        beginTime = (Date) in.readSerializable();
        endTime = (Date) in.readSerializable();
        address = in.readString();
        availablePeople = (Integer) in.readValue(Integer.class.getClassLoader());
        participatePeople = (Integer) in.readValue(Integer.class.getClassLoader());
        activityFee = in.readString();
        charger = in.readString();
        chargerTelephone = in.readString();
        imageUrl = in.readString();
        cancelable = in.readString();
        communityId = in.readString();
        communityName = in.readString();
        joined = (Integer) in.readValue(Integer.class.getClassLoader());
        deadLineTime = (Date) in.readSerializable();
        updateTime = (Date) in.readSerializable();
        createTime = (Date) in.readSerializable();
        // Rebuilds the participant list through ActivityRecordData.CREATOR; the result is an
        // ArrayList, and a list written as null comes back null, not empty.
        recordDataList = in.createTypedArrayList(ActivityRecordData.CREATOR);
    }

    /**
     * Android finds this static field by name when unparceling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<ActivityData> CREATOR = new Creator<ActivityData>() {
        @Override
        public ActivityData createFromParcel(Parcel in) {
            return new ActivityData(in);
        }

        @Override
        public ActivityData[] newArray(int size) {
            return new ActivityData[size];
        }
    };

    /**
     * Leaves every field null, including recordDataList, until setters fill it.
     */
    public ActivityData() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the parcel layout and must match the reads in the Parcel
        // constructor one for one.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(detail);
        dest.writeSerializable(beginTime);
        dest.writeSerializable(endTime);
        dest.writeString(address);
        // writeValue keeps availablePeople, participatePeople and joined as they are, null too.
        dest.writeValue(availablePeople);
        dest.writeValue(participatePeople);
        dest.writeString(activityFee);
        dest.writeString(charger);
        dest.writeString(chargerTelephone);
        dest.writeString(imageUrl);
        dest.writeString(cancelable);
        dest.writeString(communityId);
        dest.writeString(communityName);
        dest.writeValue(joined);
        dest.writeSerializable(deadLineTime);
        dest.writeSerializable(updateTime);
        dest.writeSerializable(createTime);
        // Each element is written with its own writeToParcel; a null list is written as a marker
        // that the reader turns back into null.
        dest.writeTypedList(recordDataList);
    }

    @Override
    public int describeContents() {
        // Returns 0 since no field holds a file descriptor.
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

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * May return null, since the count is a boxed Integer; unboxing it into an int then throws
     * NullPointerException.
     */
    public Integer getAvailablePeople() {
        return availablePeople;
    }

    public void setAvailablePeople(Integer availablePeople) {
        this.availablePeople = availablePeople;
    }

    public Integer getParticipatePeople() {
        return participatePeople;
    }

    public void setParticipatePeople(Integer participatePeople) {
        this.participatePeople = participatePeople;
    }

    public String getActivityFee() {
        return activityFee;
    }

    public void setActivityFee(String activityFee) {
        this.activityFee = activityFee;
    }

    public String getCharger() {
        return charger;
    }

    public void setCharger(String charger) {
        this.charger = charger;
    }

    public String getChargerTelephone() {
        return chargerTelephone;
    }

    public void setChargerTelephone(String chargerTelephone) {
        this.chargerTelephone = chargerTelephone;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * The flag stays text and is never parsed here, so it must be compared as a String.
     */
    public String getCancelable() {
        return cancelable;
    }

    public void setCancelable(String cancelable) {
        this.cancelable = cancelable;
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

    /**
     * Boxed like the counts: null when unset, so compare with equals or null-check before
     * unboxing.
     */
    public Integer getJoined() {
        return joined;
    }

    public void setJoined(Integer joined) {
        this.joined = joined;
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
     * Returns the stored list itself, not a copy, so changes made through it alter this object.
     */
    public List<ActivityRecordData> getRecordDataList() {
        return recordDataList;
    }

    /**
     * Keeps the given reference as is; a null list is allowed and is parceled as null.
     */
    public void setRecordDataList(List<ActivityRecordData> recordDataList) {
        this.recordDataList = recordDataList;
    }
}
