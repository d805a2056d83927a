/*
 * Data holder for a bill: its community, schedule, fee name, address, amounts and times, all as
 * strings. The amounts stay text, so any arithmetic needs parsing first. deadlineTime has a second
 * meaning in the payment history, as the class comment notes.
 */
package valnedex.com.linklive.bean;


/**
 * 账单，deadlineTime在缴费记录中用来保存月份标题
 */
public class BillCollection {
    private String id;
    private String communityName;
    private String scheduleName;
    private String remark;
    private String feeName;
    private String address;
    /**
     * totalFee and fee are separate strings; nothing here links one to the other or checks that
     * they are numeric.
     */
    private String totalFee;
    private String fee;
    private String createTime;
    /**
     * Because the payment history uses this field for month titles, code that reads it must know
     * which list the object came from before treating it as a deadline.
     */
    private String deadlineTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommunityName() {
        return communityName;
    }

    public void setCommunityName(String communityName) {
        this.communityName = communityName;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getFeeName() {
        return feeName;
    }

    public void setFeeName(String feeName) {
        this.feeName = feeName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getDeadlineTime() {
        return deadlineTime;
    }

    public void setDeadlineTime(String deadlineTime) {
        this.deadlineTime = deadlineTime;
    }
}
