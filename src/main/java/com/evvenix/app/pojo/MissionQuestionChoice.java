/*
 * Carries one choice of a mission question as four strings and flattens them into a Parcel.
 * writeToParcel and CREATOR write and read the same four fields in the same order, so a new field
 * must go in at the same position in both.
 */
package com.evvenix.app.pojo;

import android.os.Parcel;
import android.os.Parcelable;

//问题的一个选项, parcelled inside MissionQuestion
public class MissionQuestionChoice implements Parcelable {

	private String choiceId;
	private String description;
	private String sequenceNum;
	private String nextId;	//选中后显示的问题id

	public String getChoiceId() {
		return choiceId;
	}

	public void setChoiceId(String choiceId) {
		this.choiceId = choiceId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(String sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	public String getNextId() {
		return nextId;
	}

	public void setNextId(String nextId) {
		this.nextId = nextId;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the content flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match createFromParcel.
		dest.writeString(choiceId);
		dest.writeString(description);
		dest.writeString(sequenceNum);
		dest.writeString(nextId);
	}

	public static final Parcelable.Creator<MissionQuestionChoice> CREATOR = new Creator<MissionQuestionChoice>() {
		@Override
		public MissionQuestionChoice[] newArray(int size) {
			return new MissionQuestionChoice[size];
		}

		@Override
		public MissionQuestionChoice createFromParcel(Parcel source) {
			MissionQuestionChoice ret = new MissionQuestionChoice();
			ret.setChoiceId(source.readString());
			ret.setDescription(source.readString());
			ret.setSequenceNum(source.readString());
			ret.setNextId(source.readString());
			return ret;
		}
	};
}
