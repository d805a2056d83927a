/*
 * Holds one participation entry for an activity, with account name, head image, people count and
 * detail, activity id and name, and a creation time. It parcels itself so that ActivityData can
 * carry a list of these entries. writeToParcel and the Parcel constructor mirror each other field
 * for field, in the same order.
 */
package valnedex.com.linklive.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ActivityRecordData implements Parcelable {
    private String accountName;

    private String headImage;

    /**
     * The count is kept as text; nothing here parses it or checks that it is numeric.
     */
    private String peopleCount;

    private String peopleDetail;
    private String activityId;
    private String activityName;
    private Date createTime;


    /**
     * Reads must follow writeToParcel's order exactly, six strings then the Date, or the fields
     * end up shifted.
     */
    public ActivityRecordData(Parcel in) {
        accountName = in.readString();
        headImage = in.readString();
        peopleCount = in.readString();
        peopleDetail = in.readString();
        activityId = in.readString();
        activityName = in.readString();
        // The Date travels by Java serialization, so a null time stays null.
        createTime = (Date) in.readSerializable();
    }

    /**
     * ActivityData uses this CREATOR to rebuild each element of its participant list.
     */
    public static final Creator<ActivityRecordData> CREATOR = new Creator<ActivityRecordData>() {
        @Override
        public ActivityRecordData createFromParcel(Parcel in) {
            return new ActivityRecordData(in);
        }

        @Override
        public ActivityRecordData[] newArray(int size) {
            return new ActivityRecordData[size];
        }
    };

    /**
     * All fields start null.
     */
    public ActivityRecordData() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountName);
        dest.writeString(headImage);
        dest.writeString(peopleCount);
        dest.writeString(peopleDetail);
        dest.writeString(activityId);
        dest.writeString(activityName);
        dest.writeSerializable(createTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getPeopleCount() {
        return peopleCount;
    }

    public void setPeopleCount(String peopleCount) {
        this.peopleCount = peopleCount;
    }

    public String getPeopleDetail() {
        return peopleDetail;
    }

    public void setPeopleDetail(String peopleDetail) {
        this.peopleDetail = peopleDetail;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
