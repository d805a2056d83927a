/*
 * Face photo record, made Parcelable so it can travel in an Intent or Bundle. The parcel
 * constructor must read id, faceUrl and registerIndex in the same order that writeToParcel writes
 * them.
 */
package valnedex.com.linklive.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 人脸照片，registerIndex：0左 1中 2右
 */
public class FaceId implements Parcelable {
    private String id;
    private String faceUrl;
    /**
     * A string such as "1" rather than an int, so comparisons must be string comparisons.
     */
    private String registerIndex;

    public FaceId() {
    }

    protected FaceId(Parcel in) {
        id = in.readString();
        faceUrl = in.readString();
        registerIndex = in.readString();
    }

    /**
     * The static CREATOR field is looked up by name when unparceling; newArray allocates an empty
     * array of the given size.
     */
    public static final Creator<FaceId> CREATOR = new Creator<FaceId>() {
        @Override
        public FaceId createFromParcel(Parcel in) {
            return new FaceId(in);
        }

        @Override
        public FaceId[] newArray(int size) {
            return new FaceId[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(faceUrl);
        dest.writeString(registerIndex);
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

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public String getRegisterIndex() {
        return registerIndex;
    }

    public void setRegisterIndex(String registerIndex) {
        this.registerIndex = registerIndex;
    }
}
