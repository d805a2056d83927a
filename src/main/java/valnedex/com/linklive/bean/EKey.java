/*
 * Holds one device key entry, with key text, card number, device name, serial, MAC, type,
 * privilege and start and end times. It can travel both as a Parcelable and by Java serialization.
 * The Parcelable path writes and reads the nine fields in one fixed order. newLibDevModelInstance
 * copies the fields into a fresh LibDevModel from the intelligoo SDK, converting the two time
 * strings from one DateTimeUtil pattern to another.
 */
package valnedex.com.linklive.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.intelligoo.sdk.LibDevModel;

import java.io.Serializable;

import valnedex.com.linklive.utils.DateTimeUtil;

public class EKey implements Parcelable, Serializable{
    private String eKey;
    private String cardNo;
    private String devName;
    private String devSn;
    private String devMac;
    /**
     * devType and privilege are primitive ints, so an unset value is 0 and never null, unlike the
     * String fields.
     */
    private int devType;
    private int privilege;
    private String startTime;
    private String endTime;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eKey);
        dest.writeString(cardNo);
        dest.writeString(devName);
        dest.writeString(devSn);
        dest.writeString(devMac);
        dest.writeInt(devType);
        dest.writeInt(privilege);
        dest.writeString(startTime);
        dest.writeString(endTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads mirror writeToParcel, with strings and ints in matching positions; changing one side
     * alone misaligns every later field.
     */
    public EKey(Parcel parcel) {
        this.eKey = parcel.readString();
        this.cardNo = parcel.readString();
        this.devName = parcel.readString();
        this.devSn = parcel.readString();
        this.devMac = parcel.readString();
        this.devType = parcel.readInt();
        this.privilege = parcel.readInt();
        this.startTime = parcel.readString();
        this.endTime = parcel.readString();
    }

    public static final Creator<EKey> CREATOR=new Creator<EKey>() {
        @Override
        public EKey createFromParcel(Parcel source) {
            return new EKey(source);
        }

        @Override
        public EKey[] newArray(int size) {
            return new EKey[size];
        }
    };

    /**
     * Strings start null and the ints start at 0.
     */
    public EKey() {
    }

    public String geteKey() {
        return eKey;
    }

    public void seteKey(String eKey) {
        this.eKey = eKey;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getDevSn() {
        return devSn;
    }

    public void setDevSn(String devSn) {
        this.devSn = devSn;
    }

    public String getDevMac() {
        return devMac;
    }

    public void setDevMac(String devMac) {
        this.devMac = devMac;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public int getPrivilege() {
        return privilege;
    }

    public void setPrivilege(int privilege) {
        this.privilege = privilege;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Builds a new LibDevModel on each call, so changes to the result never reach this key;
     * devName is not carried over.
     */
    public LibDevModel newLibDevModelInstance(){
        LibDevModel model = new LibDevModel();

        model.eKey=eKey;
        model.cardno=cardNo;
        model.devMac=devMac;
        model.devSn=devSn;
        model.devType=devType;
        model.privilege=privilege;

        // Null times are skipped, leaving the model's startDate as LibDevModel's constructor set
        // it.
        if(startTime!=null){
            // Parses the text with the YYYY_MM_DD_HH_MM_SS pattern into a Date, then formats that
            // Date with YYYYMMDDHHMMSS for the SDK field.
            model.startDate= DateTimeUtil.YYYYMMDDHHMMSS.format(DateTimeUtil.string2Date(startTime,DateTimeUtil.YYYY_MM_DD_HH_MM_SS));
        }

        if(endTime!=null){
            // Same conversion for the end time, also skipped when null.
            model.endDate=DateTimeUtil.YYYYMMDDHHMMSS.format(DateTimeUtil.string2Date(endTime,DateTimeUtil.YYYY_MM_DD_HH_MM_SS));
        }
        return model;
    }
}
