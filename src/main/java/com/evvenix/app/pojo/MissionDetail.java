/*
 * Holds one mission's full detail as a plain data object: identifiers, the posting party, reward
 * fields, status, a from/thru date range, location and distance, a reward unit id, a time limit
 * and the mission's questions. Every value except timeLimit and questionList is kept as a String,
 * so dates, coordinates and distance arrive and leave unparsed. Each field has a getter and a
 * setter that store and return the reference as given, and toString joins the values into one line
 * for logging.
 */
package com.evvenix.app.pojo;

import java.util.List;

//任务明细详情
public class MissionDetail {
	private String missionId;
	private String missionTypeId;
	private String partyId;
	private String partyName;
	private String missionName;
	private String rewardTypeId;
	private String reward;
	private String reward2;
	private String statusId;
	/**
	 * The date range is held as raw strings; nothing here checks their format or that fromDate
	 * comes before thruDate.
	 */
	private String fromDate;
	private String thruDate;

	/**
	 * Coordinates and distance are strings, so any numeric work such as comparing distances must
	 * parse them first and handle null.
	 */
	private String longitude;
	private String latitude;
	private String address;
	private String distance;

	private String rewardUomId;	//关联Uom表uomId
	/**
	 * Boxed Long, so an unset limit stays null here, whereas MyMissionBrief keeps a primitive long
	 * that defaults to 0.
	 */
	private Long timeLimit;	//任务时间限制

	private List<MissionQuestion> questionList;
	public String getPartyName() {
		return partyName;
	}
	public void setPartyName(String partyName) {
		this.partyName = partyName;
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
	public String getRewardTypeId() {
		return rewardTypeId;
	}
	public void setRewardTypeId(String rewardTypeId) {
		this.rewardTypeId = rewardTypeId;
	}
	public String getThruDate() {
		return thruDate;
	}
	public void setThruDate(String thruDate) {
		this.thruDate = thruDate;
	}
	public String getReward() {
		return reward;
	}
	public void setReward(String reward) {
		this.reward = reward;
	}
	public String getFromDate() {
		return fromDate;
	}
	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}
	public String getPartyId() {
		return partyId;
	}
	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}
	public String getRewardUomId() {
		return rewardUomId;
	}
	public void setRewardUomId(String rewardUomId) {
		this.rewardUomId = rewardUomId;
	}
	public String getMissionTypeId() {
		return missionTypeId;
	}
	public void setMissionTypeId(String missionTypeId) {
		this.missionTypeId = missionTypeId;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	/**
	 * The list is handed out as the same reference, so changes made through the returned list are
	 * seen by this object.
	 */
	public List<MissionQuestion> getQuestionList() {
		return questionList;
	}
	public void setQuestionList(List<MissionQuestion> questionList) {
		this.questionList = questionList;
	}
	public Long getTimeLimit() {
		return timeLimit;
	}
	public void setTimeLimit(Long timeLimit) {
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
		// Null fields print as "null", and questionList is rendered through the list's own
		// toString, which calls MissionQuestion.toString on each element.
		return "MissionDetail [partyName=" + partyName + ", longitude="
				+ longitude + ", latitude=" + latitude + ", statusId="
				+ statusId + ", missionName=" + missionName + ", missionId="
				+ missionId + ", rewardTypeId=" + rewardTypeId + ", thruDate="
				+ thruDate + ", reward=" + reward + ", fromDate=" + fromDate
				+ ", partyId=" + partyId + ", rewardUomId=" + rewardUomId
				+ ", missionTypeId=" + missionTypeId + ", address : " + address
				+ ", questionList=" + questionList + ", timeLimit="
				+ timeLimit + ", reward2=" + reward2 + "]";
	}
}
