/*
 * Holds one question of a mission together with its answer, its choice list, a visibility flag and
 * the id of the question that follows it. It is Parcelable so it can travel between Android
 * components. writeToParcel writes the fields in a fixed order, and CREATOR.createFromParcel reads
 * them back in that same order into a new instance through the setters.
 */
package com.evvenix.app.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

//任务问题列表
public class MissionQuestion implements Parcelable{
	private String statusId;	//状态

	private String questionTypeId;	//问题类型
	private String questionId;
	private String name;
	private int sequenceNum;
	private String answer;
	private List<MissionQuestionChoice> choiceList;

	private String visible;	//问题可见性

	/**
	 * Refers to the following question by id only, not by object reference.
	 */
	private String nextQuestionId;	//下一个问题的id

	public String getStatusId() {
		return statusId;
	}
	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}
	public String getQuestionTypeId() {
		return questionTypeId;
	}
	public void setQuestionTypeId(String questionTypeId) {
		this.questionTypeId = questionTypeId;
	}
	public String getQuestionId() {
		return questionId;
	}
	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getSequenceNum() {
		return sequenceNum;
	}
	public void setSequenceNum(int sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
	public String getVisible() {
		return visible;
	}
	public void setVisible(String visible) {
		this.visible = visible;
	}
	public String getNextQuestionId() {
		return nextQuestionId;
	}
	public void setNextQuestionId(String nextQuestionId) {
		this.nextQuestionId = nextQuestionId;
	}
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public List<MissionQuestionChoice> getChoiceList() {
		return choiceList;
	}
	public void setChoiceList(List<MissionQuestionChoice> choiceList) {
		this.choiceList = choiceList;
	}
	@Override
	public String toString() {
		return "MissionQuestion [statusId=" + statusId + ", questionTypeId="
				+ questionTypeId + ", questionId=" + questionId + ", name="
				+ name + ", sequenceNum=" + sequenceNum + ", answer=" + answer
				+ ", visible=" + visible + ", nextQuestionId=" + nextQuestionId + ", choiceList=" + choiceList + "]";
	}

	////////////////////////////Parcelable/////////////////////////////////
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here is the wire format: createFromParcel reads four strings, the int, the
		// list and two more strings in this exact sequence, so adding or moving a field means
		// changing both methods together.
		dest.writeString(statusId);
		dest.writeString(questionTypeId);
		dest.writeString(questionId);
		dest.writeString(name);
		dest.writeInt(sequenceNum);
		dest.writeString(answer);
		// The list goes through Parcel.writeList, so each MissionQuestionChoice element must be a
		// type Parcel can write, or writing throws at runtime.
		dest.writeList(choiceList);
		dest.writeString(visible);
		dest.writeString(nextQuestionId);
	}

	public static final Parcelable.Creator<MissionQuestion> CREATOR = new Creator<MissionQuestion>() {

		@Override
		public MissionQuestion[] newArray(int size) {
			// Used by Parcel when reading arrays of this type; the entries start as null.
			return new MissionQuestion[size];
		}

		@Override
		public MissionQuestion createFromParcel(Parcel source) {
			MissionQuestion ret = new MissionQuestion();
			ret.setStatusId(source.readString());
			ret.setQuestionTypeId(source.readString());
			ret.setQuestionId(source.readString());
			ret.setName(source.readString());
			ret.setSequenceNum(source.readInt());
			ret.setAnswer(source.readString());
			// readArrayList returns a raw ArrayList that is assigned unchecked to the typed list;
			// the class loader of this anonymous Creator is used to rebuild the elements.
			ret.setChoiceList(source.readArrayList(getClass().getClassLoader()));
			ret.setVisible(source.readString());
			ret.setNextQuestionId(source.readString());
			return ret;
		}
	};

}
