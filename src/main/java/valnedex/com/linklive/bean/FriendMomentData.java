/*
 * One neighborhood post with its images, like and comment counts and comments, made Parcelable so
 * it can be passed between screens. writeToParcel and the parcel constructor handle the twelve
 * fields in the same order: strings as strings, the date as a Serializable, the boolean as a byte
 * and the comments as a typed list built with FriendMomentCommentData.CREATOR. The JsonProperty on
 * isLike() keeps the JSON name of the flag as "isLike".
 */
package valnedex.com.linklive.bean;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Date;
import java.util.List;

/**
 * 邻里圈动态，isLike为当前账号是否已点赞
 */
public class FriendMomentData implements Parcelable {
    private String id;
    private String accountId;
    private String accountName;
    private String headImage;
    private String communityName;
    private String content;
    private Date createTime;
    /**
     * Image addresses as an array that may be null; it is stored and returned by reference.
     */
    private String[] imageList;
    /**
     * Counts are strings, so changing one after a like means parsing it and writing it back
     * through setLikes.
     */
    private String likes;
    private String commentNum;
    /**
     * Jackson would name the property "like" from the getter isLike(); the annotation below keeps
     * it "isLike".
     */
    private boolean isLike;
    private List<FriendMomentCommentData> commentDataList;

    public FriendMomentData() {
    }

    protected FriendMomentData(Parcel in) {
        id = in.readString();
        accountId = in.readString();
        accountName = in.readString();
        headImage = in.readString();
        communityName = in.readString();
        content = in.readString();
        createTime = (Date) in.readSerializable();
        // createStringArray returns null when a null array was written, which matches
        // writeStringArray.
        imageList = in.createStringArray();
        likes = in.readString();
        commentNum = in.readString();
        // Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
        isLike = in.readByte() != 0;
        // Rebuilds the comments with their own CREATOR; a null list written by writeTypedList
        // comes back as null.
        commentDataList = in.createTypedArrayList(FriendMomentCommentData.CREATOR);
    }

    public static final Creator<FriendMomentData> CREATOR = new Creator<FriendMomentData>() {
        @Override
        public FriendMomentData createFromParcel(Parcel in) {
            return new FriendMomentData(in);
        }

        @Override
        public FriendMomentData[] newArray(int size) {
            return new FriendMomentData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(accountId);
        dest.writeString(accountName);
        dest.writeString(headImage);
        dest.writeString(communityName);
        dest.writeString(content);
        dest.writeSerializable(createTime);
        dest.writeStringArray(imageList);
        dest.writeString(likes);
        dest.writeString(commentNum);
        // The boolean is stored as a byte: 1 for true, 0 for false.
        dest.writeByte((byte) (isLike ? 1 : 0));
        dest.writeTypedList(commentDataList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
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

    public String getCommunityName() {
        return communityName;
    }

    public void setCommunityName(String communityName) {
        this.communityName = communityName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String[] getImageList() {
        return imageList;
    }

    public void setImageList(String[] imageList) {
        this.imageList = imageList;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(String commentNum) {
        this.commentNum = commentNum;
    }

    /**
     * Uses the same JSON key as setIsLike, so reading and writing agree.
     */
    @JsonProperty("isLike")
    public boolean isLike() {
        return isLike;
    }

    /**
     * Named setIsLike rather than setLike, so Jackson maps it to the property "isLike".
     */
    public void setIsLike(boolean isLike) {
        this.isLike = isLike;
    }

    public List<FriendMomentCommentData> getCommentDataList() {
        return commentDataList;
    }

    /**
     * Stored by reference; the list is not copied.
     */
    public void setCommentDataList(List<FriendMomentCommentData> commentDataList) {
        this.commentDataList = commentDataList;
    }
}
