/*
 * Holds a shorter set of mission fields than MissionDetail: status, name, id, coordinates, start
 * date, address, reward, unit id, time limit and a second reward value. It implements Parcelable
 * with a fixed field order: writeToParcel emits nine strings, one long and a final string, and
 * CREATOR.createFromParcel reads them back in the same order through the setters. The getters and
 * setters store and return values as given, and toString joins them into one line for logging.
 */
package com.evvenix.app.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class MyMissionBrief implements Parcelable {

    private String statusId;
    private String missionName;
    private String missionId;
    private String longitude;
    private String latitude;
    private String fromDate;
    private String address;
    private String reward;
    private String uomId;
    /**
     * Primitive long, so an unset limit reads as 0 and is parcelled as 0 rather than null.
     */
    private long timeLimit;	//时间限制
    private String reward2;
    public String getStatusId() {
        return statusId;
    }
    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }
    public String getMissionName() {
        return missionName;
    }
    public void setMissionName(String missionName) {
        this.missionName = missionName;
    }
    public String getMissionId() {
        return missionId;
    }
    public void setMissionId(String missionId) {
        this.missionId = missionId;
    }
    public String getLongitude() {
        return longitude;
    }
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
    public String getLatitude() {
        return latitude;
    }
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
    public String getFromDate() {
        return fromDate;
    }
    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getReward() {
        return reward;
    }
    public void setReward(String reward) {
        this.reward = reward;
    }
    public String getUomId() {
        return uomId;
    }
    public void setUomId(String uomId) {
        this.uomId = uomId;
    }
    public long getTimeLimit() {
        return timeLimit;
    }
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public String getReward2() {
        return reward2;
    }

    public void setReward2(String reward2) {
        this.reward2 = reward2;
    }

    @Override
    public String toString() {
        // timeLimit prints as a number even when unset (0), while unset string fields print as
        // null.
        return "MyMissionBrief [statusId=" + statusId + ", missionName=" + missionName + ", missionId=" + missionId
                + ", longitude=" + longitude + ", latitude=" + latitude + ", fromDate=" + fromDate + ", address="
                + address + ", reward=" + reward + ", uomId=" + uomId + ", timeLimit=" + timeLimit
                + ", reward2=" + reward2+ "]";
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(statusId);
        dest.writeString(missionName);
        dest.writeString(missionId);
        dest.writeString(longitude);
        dest.writeString(latitude);
        dest.writeString(fromDate);
        dest.writeString(address);
        dest.writeString(reward);
        dest.writeString(uomId);
        dest.writeLong(timeLimit);
        dest.writeString(reward2);
    }

    public static final Creator<MyMissionBrief> CREATOR = new Creator<MyMissionBrief>() {

        @Override
        public MyMissionBrief createFromParcel(Parcel source) {
            MyMissionBrief ret = new MyMissionBrief();
            ret.setStatusId(source.readString());
            ret.setMissionName(source.readString());
            ret.setMissionId(source.readString());
            ret.setLongitude(source.readString());
            ret.setLatitude(source.readString());
            ret.setFromDate(source.readString());
            ret.setAddress(source.readString());
            ret.setReward(source.readString());
            ret.setUomId(source.readString());
            // readLong is the tenth read, matching the single writeLong, which leaves reward2 as
            // the last value read.
            ret.setTimeLimit(source.readLong());
            ret.setReward2(source.readString());
            return ret;
        }

        @Override
        public MyMissionBrief[] newArray(int size) {
            // Used by Parcel when reading arrays of this type; the entries start as null.
            return new MyMissionBrief[size];
        }

    };
}
