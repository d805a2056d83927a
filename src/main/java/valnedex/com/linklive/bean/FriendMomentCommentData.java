/*
 * One comment on a post, made Parcelable so it can be nested inside FriendMomentData. The strings
 * are written with writeString and the date with writeSerializable, and the parcel constructor
 * reads them back in the same order.
 */
package valnedex.com.linklive.bean;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.Date;

/**
 * 邻里圈评论
 */
public class FriendMomentCommentData implements Parcelable {
    private String accountName;
    private String content;
    private String headImage;
    /**
     * A Date, unlike the string timestamps in the other beans, so it goes into the parcel as a
     * Serializable rather than as text.
     */
    private Date createTime;

    public FriendMomentCommentData() {
    }

    protected FriendMomentCommentData(Parcel in) {
        accountName = in.readString();
        content = in.readString();
        headImage = in.readString();
        // readSerializable returns null when null was written, so a missing createTime survives
        // the round trip.
        createTime = (Date) in.readSerializable();
    }

    /**
     * FriendMomentData also passes this CREATOR to createTypedArrayList to rebuild its comment
     * list.
     */
    public static final Creator<FriendMomentCommentData> CREATOR = new Creator<FriendMomentCommentData>() {
        @Override
        public FriendMomentCommentData createFromParcel(Parcel in) {
            return new FriendMomentCommentData(in);
        }

        @Override
        public FriendMomentCommentData[] newArray(int size) {
            return new FriendMomentCommentData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountName);
        dest.writeString(content);
        dest.writeString(headImage);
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
