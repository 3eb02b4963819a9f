/*
 * Holds one mission as plain fields with setters. Being Serializable, it can be put whole into an
 * Intent or Bundle extra.
 */
package com.evvenix.app.pojo;

//任务列表中的一项
public class Mission implements java.io.Serializable {

	private String missionId;
	private String missionName;
	/**
	 * This field, fromDate, thruDate, partyId, partyName, rewardTypeId and timeLimit have setters
	 * but no getters. They are stored, but this class never hands them back.
	 */
	private String missionTypeId;
	private String fromDate;
	private String thruDate;
	private String partyId;
	private String partyName;
	private String address;
	/**
	 * Latitude and longitude are floats, which keep about seven significant digits. Near 22
	 * degrees one float step is about 0.000002 degrees, roughly 0.2 m.
	 */
	private float lat;
	private float lng;
	private String rewardTypeId;
	private String reward;
	private String rewardUomId;
	private long timeLimit;
	private String reward2;

	public String getMissionId() {
		return missionId;
	}

	public void setMissionId(String missionId) {
		this.missionId = missionId;
	}

	public String getMissionName() {
		return missionName;
	}

	public void setMissionName(String missionName) {
		this.missionName = missionName;
	}

	public void setMissionTypeId(String missionTypeId) {
		this.missionTypeId = missionTypeId;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public void setThruDate(String thruDate) {
		this.thruDate = thruDate;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public void setPartyName(String partyName) {
		this.partyName = partyName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLng() {
		return lng;
	}

	public void setLng(float lng) {
		this.lng = lng;
	}

	public void setRewardTypeId(String rewardTypeId) {
		this.rewardTypeId = rewardTypeId;
	}

	public String getReward() {
		return reward;
	}

	public void setReward(String reward) {
		this.reward = reward;
	}

	public String getRewardUomId() {
		return rewardUomId;
	}

	public void setRewardUomId(String rewardUomId) {
		this.rewardUomId = rewardUomId;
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
}
