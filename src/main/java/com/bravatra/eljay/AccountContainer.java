/*
 * Carries one account's id, username, service name, plain password and hashed password between
 * components, and can travel through an Android Parcel. writeToParcel and the Parcel constructor
 * handle the same four fields in the same order (id, username, service, hash). The plain password
 * is never written, so a container rebuilt from a parcel has a null password.
 */
package com.bravatra.eljay;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountContainer implements Parcelable {
	private int accountId;
	private String username;
	private String service;
	private String password;	// this is the plain-text password. DO NOT STORE
	private String hashedPassword;
	
	public AccountContainer(int accountId, String username, String service, String password,
			String hashedPassword) {
		this.accountId = accountId;
		this.username = username;
		this.service = service;
		this.password = password;
		this.hashedPassword = hashedPassword;
	}
	
	public int getAccountId() {
		return accountId;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getService() {
		return service;
	}
	
	public String getHashedPassword() {
		return hashedPassword;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}
	
	/**
	 * Reads must stay in exactly the order writeToParcel writes them, so adding a field means
	 * changing both methods together.
	 */
	public AccountContainer(Parcel p) {
		accountId = p.readInt();
		username = p.readString();
		service = p.readString();
		hashedPassword = p.readString();
	}
	
	public static final Parcelable.Creator<AccountContainer> CREATOR =
		new Parcelable.Creator<AccountContainer>() {
			public AccountContainer createFromParcel(Parcel in) {
				return new AccountContainer(in);
			}
			
			public AccountContainer[] newArray(int size) {
				return new AccountContainer[size];
			}
		};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(accountId);
		dest.writeString(username);
		dest.writeString(service);
		dest.writeString(hashedPassword);
	}
}
