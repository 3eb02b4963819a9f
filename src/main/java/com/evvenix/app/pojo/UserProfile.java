/*
 * Groups the server's profile answer into three parts: a User, an Application holding setting
 * strings, and a list of PayMethod. The outer class is not Parcelable, but each of the three
 * nested types is, with a writeToParcel and a CREATOR that reads the fields back in the same
 * order. User writes all eleven fields as one string array and reads them back by index.
 * Application and PayMethod write one string per field.
 */
package com.evvenix.app.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The profile the server returns: the user, the payment methods and the application settings.
 * Each part is Parcelable, because the profile pages receive them as fragment arguments.
 */
public class UserProfile {

	/**
	 * A part the answer lacks stays null, since nothing here fills defaults.
	 */
	private User user;
	private Application application;
	private List<PayMethod> payMethodList;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * Returns the stored list object itself, so changes to it show in this profile.
	 */
	public List<PayMethod> getPayMethodList() {
		return payMethodList;
	}

	public void setPayMethodList(List<PayMethod> payMethodList) {
		this.payMethodList = payMethodList;
	}

	/**
	 * sessionId and userLoginId have setters but no getters. Outside this class they are only
	 * written, and parceling is the only way they are read.
	 */
	public static class User implements Parcelable {
		private String firstName;
		private String lastName;
		private String sessionId;
		private String userLoginId;
		private String emailAddress;
		private String iconUrl;
		private String gender;
		private String birthDate;
		private String amount;
		private String createdDate;
		private String dakPt;

		/**
		 * CREATOR builds an empty User here and then fills the fields directly.
		 */
		public User() {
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

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

		public void setUserLoginId(String userLoginId) {
			this.userLoginId = userLoginId;
		}

		public String getEmailAddress() {
			return emailAddress;
		}

		public void setEmailAddress(String emailAddress) {
			this.emailAddress = emailAddress;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}

		public String getGender() {
			return gender;
		}

		public void setGender(String gender) {
			this.gender = gender;
		}

		public String getBirthDate() {
			return birthDate;
		}

		public void setBirthDate(String birthDate) {
			this.birthDate = birthDate;
		}

		public String getAmount() {
			return amount;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}

		public String getCreatedDate() {
			return createdDate;
		}

		public void setCreatedDate(String createdDate) {
			this.createdDate = createdDate;
		}

		public String getDakPt() {
			return dakPt;
		}

		public void setDakPt(String dakPt) {
			this.dakPt = dakPt;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The array order is the read order, from index 0 firstName to index 10 dakPt. A new
			// field must take the same index on both sides.
			dest.writeStringArray(new String[] { firstName, lastName, sessionId, userLoginId, emailAddress, iconUrl,
					gender, birthDate, amount, createdDate, dakPt });
		}

		public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {
			@Override
			public User[] newArray(int size) {
				return new User[size];
			}

			@Override
			public User createFromParcel(Parcel source) {
				// A parcel holding fewer than eleven strings fails below with
				// ArrayIndexOutOfBoundsException; ten strings, for example, fail at v[10].
				String[] v = source.createStringArray();
				User u = new User();
				u.firstName = v[0];
				u.lastName = v[1];
				u.sessionId = v[2];
				u.userLoginId = v[3];
				u.emailAddress = v[4];
				u.iconUrl = v[5];
				u.gender = v[6];
				u.birthDate = v[7];
				u.amount = v[8];
				u.createdDate = v[9];
				u.dakPt = v[10];
				return u;
			}
		};
	}

	/**
	 * geoLocalization and notification stay strings, and nothing in this class parses them.
	 */
	public static class Application implements Parcelable {
		private String geoLocalization;
		private String notification;
		private String password;

		public Application() {
		}

		public String getGeoLocalization() {
			return geoLocalization;
		}

		public void setGeoLocalization(String geoLocalization) {
			this.geoLocalization = geoLocalization;
		}

		public String getNotification() {
			return notification;
		}

		public void setNotification(String notification) {
			this.notification = notification;
		}

		/**
		 * The profile answer carries no password, so this stays null.
		 */
		public String getPassword() {
			return password;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// password is written even when null, and writeString and readString carry that null
			// through unchanged.
			dest.writeString(geoLocalization);
			dest.writeString(notification);
			dest.writeString(password);
		}

		public static final Parcelable.Creator<Application> CREATOR = new Creator<Application>() {
			@Override
			public Application[] newArray(int size) {
				return new Application[size];
			}

			@Override
			public Application createFromParcel(Parcel source) {
				// Application has no setter for password, so this creator is the only code shown
				// that assigns it.
				Application a = new Application();
				a.geoLocalization = source.readString();
				a.notification = source.readString();
				a.password = source.readString();
				return a;
			}
		};
	}

	/**
	 * isDefault is kept as a string, and nothing here turns it into a boolean.
	 */
	public static class PayMethod implements Parcelable {
		private String paymentMethodTypeId;
		private String paymentMethodId;
		private String account;
		private String bankCode;
		private String isDefault;

		public PayMethod() {
		}

		public String getPaymentMethodTypeId() {
			return paymentMethodTypeId;
		}

		public void setPaymentMethodTypeId(String paymentMethodTypeId) {
			this.paymentMethodTypeId = paymentMethodTypeId;
		}

		public String getPaymentMethodId() {
			return paymentMethodId;
		}

		public void setPaymentMethodId(String paymentMethodId) {
			this.paymentMethodId = paymentMethodId;
		}

		public String getAccount() {
			return account;
		}

		public void setAccount(String account) {
			this.account = account;
		}

		public String getBankCode() {
			return bankCode;
		}

		public void setBankCode(String bankCode) {
			this.bankCode = bankCode;
		}

		public String getIsDefault() {
			return isDefault;
		}

		public void setIsDefault(String isDefault) {
			this.isDefault = isDefault;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Five strings in field order, which createFromParcel reads back in the same order.
			dest.writeString(paymentMethodTypeId);
			dest.writeString(paymentMethodId);
			dest.writeString(account);
			dest.writeString(bankCode);
			dest.writeString(isDefault);
		}

		public static final Parcelable.Creator<PayMethod> CREATOR = new Creator<PayMethod>() {
			@Override
			public PayMethod[] newArray(int size) {
				return new PayMethod[size];
			}

			@Override
			public PayMethod createFromParcel(Parcel source) {
				PayMethod p = new PayMethod();
				p.paymentMethodTypeId = source.readString();
				p.paymentMethodId = source.readString();
				p.account = source.readString();
				p.bankCode = source.readString();
				p.isDefault = source.readString();
				return p;
			}
		};
	}
}
