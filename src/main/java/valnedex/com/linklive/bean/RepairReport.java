/*
 * Holds one repair request as strings only, including three image slots and a progress field, and
 * is Parcelable so it can be passed between Android components. writeToParcel writes the fifteen
 * fields in a fixed order. The Parcel constructor, reached through CREATOR, reads them back in
 * that same order. Everything else is plain getters and setters.
 */
package valnedex.com.linklive.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 报修单，progress为JSON数组形式的处理进度
 */
public class RepairReport implements Parcelable {
    private String id;
    private String reportType;
    private String reportState;
    private String reportAddress;
    private String accountTelephone;
    private String description;
    /**
     * The three image slots are fixed fields rather than a list, and each is parcelled on its own,
     * so adding another slot means editing both the Parcel constructor and writeToParcel.
     */
    private String image0;
    private String image1;
    private String image2;
    /**
     * Kept as raw text; nothing in this class parses or checks it.
     */
    private String progress;
    /**
     * Score and both timestamps are also strings, so no number format, range or time format is
     * enforced here.
     */
    private String score;
    private String remark;
    private String stuffName;
    private String updateTime;
    private String createTime;

    /**
     * No-argument constructor for building a report field by field with the setters.
     */
    public RepairReport() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A Parcel carries no field names, so any
     * mismatch in order silently puts values into the wrong fields. A null written with
     * writeString comes back as null, so absent fields survive the round trip.
     */
    protected RepairReport(Parcel in) {
        id = in.readString();
        reportType = in.readString();
        reportState = in.readString();
        reportAddress = in.readString();
        accountTelephone = in.readString();
        description = in.readString();
        image0 = in.readString();
        image1 = in.readString();
        image2 = in.readString();
        progress = in.readString();
        score = in.readString();
        remark = in.readString();
        stuffName = in.readString();
        updateTime = in.readString();
        createTime = in.readString();
    }

    /**
     * The Parcelable contract needs this static field: the framework uses it to rebuild reports,
     * and newArray sizes arrays when a list of reports is unparcelled.
     */
    public static final Creator<RepairReport> CREATOR = new Creator<RepairReport>() {
        @Override
        public RepairReport createFromParcel(Parcel in) {
            return new RepairReport(in);
        }

        @Override
        public RepairReport[] newArray(int size) {
            return new RepairReport[size];
        }
    };

    /**
     * The write order here must stay the read order in the Parcel constructor, so add, remove or
     * reorder fields in both places together. flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(reportType);
        dest.writeString(reportState);
        dest.writeString(reportAddress);
        dest.writeString(accountTelephone);
        dest.writeString(description);
        dest.writeString(image0);
        dest.writeString(image1);
        dest.writeString(image2);
        dest.writeString(progress);
        dest.writeString(score);
        dest.writeString(remark);
        dest.writeString(stuffName);
        dest.writeString(updateTime);
        dest.writeString(createTime);
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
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

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportState() {
        return reportState;
    }

    public void setReportState(String reportState) {
        this.reportState = reportState;
    }

    public String getReportAddress() {
        return reportAddress;
    }

    public void setReportAddress(String reportAddress) {
        this.reportAddress = reportAddress;
    }

    public String getAccountTelephone() {
        return accountTelephone;
    }

    public void setAccountTelephone(String accountTelephone) {
        this.accountTelephone = accountTelephone;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage0() {
        return image0;
    }

    public void setImage0(String image0) {
        this.image0 = image0;
    }

    public String getImage1() {
        return image1;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public String getImage2() {
        return image2;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getStuffName() {
        return stuffName;
    }

    public void setStuffName(String stuffName) {
        this.stuffName = stuffName;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
