/*
 * Carries the registration form's values into the register task as a Parcelable. writeToParcel
 * writes nine strings and then three ints, and the private Parcel constructor reads them back in
 * exactly that order. The public no-argument constructor leaves the strings null and the birth
 * fields 0.
 */
package com.evvenix.app.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the user typed on the registration form. The month is 0-based, as the date picker gives it.
 */
public class RegisterInfo implements Parcelable {

	private String firstName;
	private String lastName;
	private String profession;
	private String gender;
	private String password;
	private String email;
	private String invitationCode;
	private String workDistrict;
	private String homeDistrict;
	/**
	 * For example 1990, 0, 15 is 15 January 1990. A form that never set the date leaves all three
	 * at 0, which DatePickerDialogFragment takes as "open on today".
	 */
	private int birthYear;
	private int birthMonth;
	private int birthDay;

	/**
	 * It is declared because the private Parcel constructor removes the implicit no-argument one
	 * that new RegisterInfo() needs.
	 */
	public RegisterInfo() {
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getProfession() {
		return profession;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getInvitationCode() {
		return invitationCode;
	}

	public void setInvitationCode(String invitationCode) {
		this.invitationCode = invitationCode;
	}

	public String getWorkDistrict() {
		return workDistrict;
	}

	public void setWorkDistrict(String workDistrict) {
		this.workDistrict = workDistrict;
	}

	public String getHomeDistrict() {
		return homeDistrict;
	}

	public void setHomeDistrict(String homeDistrict) {
		this.homeDistrict = homeDistrict;
	}

	public int getBirthYear() {
		return birthYear;
	}

	public void setBirthYear(int birthYear) {
		this.birthYear = birthYear;
	}

	public int getBirthMonth() {
		return birthMonth;
	}

	public void setBirthMonth(int birthMonth) {
		this.birthMonth = birthMonth;
	}

	public int getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(int birthDay) {
		this.birthDay = birthDay;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the constructor below.
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(profession);
		dest.writeString(gender);
		dest.writeString(password);
		dest.writeString(email);
		dest.writeString(invitationCode);
		dest.writeString(workDistrict);
		dest.writeString(homeDistrict);
		// The ints follow all the strings. An unset int travels as 0, while a null string stays
		// null.
		dest.writeInt(birthYear);
		dest.writeInt(birthMonth);
		dest.writeInt(birthDay);
	}

	/**
	 * Only CREATOR reaches this constructor. Each read mirrors one write, so if the password read
	 * were dropped, email would get the password text and every later field would shift by one.
	 */
	private RegisterInfo(Parcel source) {
		firstName = source.readString();
		lastName = source.readString();
		profession = source.readString();
		gender = source.readString();
		password = source.readString();
		email = source.readString();
		invitationCode = source.readString();
		workDistrict = source.readString();
		homeDistrict = source.readString();
		birthYear = source.readInt();
		birthMonth = source.readInt();
		birthDay = source.readInt();
	}

	/**
	 * Parcelable requires this: the platform finds the static CREATOR field by name to rebuild the
	 * object.
	 */
	public static final Parcelable.Creator<RegisterInfo> CREATOR = new Creator<RegisterInfo>() {
		@Override
		public RegisterInfo[] newArray(int size) {
			return new RegisterInfo[size];
		}

		@Override
		public RegisterInfo createFromParcel(Parcel source) {
			return new RegisterInfo(source);
		}
	};
}
