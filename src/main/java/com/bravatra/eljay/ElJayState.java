/*
 * Holds the active account and per-account flags as static state, persisted in the private
 * "eljaystate" SharedPreferences. The active account is cached in a static field and, when that is
 * empty, rebuilt from a delimited string saved by setAccountContainer, so it survives process
 * restarts. Each getter and setter pair reads or writes one preference key through helpers that
 * print and swallow any exception, falling back to null, 0 or false.
 */
package com.bravatra.eljay;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravatra.eljay.lj.ClientFactory;
import com.bravatra.eljay.lj.ServiceType;

public class ElJayState {
	private static final String LOG_LABEL = "ElJay-ElJayState";
	
	private static AccountContainer container = null;
	public static Context activeContext = null;
	
	public static AccountContainer getAccountContainer() {
		// Restores the account from the stored string: "5>>!user>>!SERVICE>>!hash" gives id 5,
		// username "user", service "SERVICE" and the hash. The plain password is not saved, so it
		// is null here, and with nothing stored the result stays null.
		if (container == null) {
			String desc = getString("account_container");
			
			if (desc != null) {
				String[] parts = desc.split(">>!");
				container = new AccountContainer(Integer.valueOf(parts[0]), parts[1],
						parts[2], null, parts[3]);
			}
		}
		
		return container;
	}
	
	/**
	 * Replaces the cached account at once, sets state flags through a client built for it, then
	 * saves id, username, service and hash joined by ">>!" so getAccountContainer can split them
	 * later.
	 */
	public static void setAccountContainer(AccountContainer ac) { 
		container = ac;
		
		// Set the state flags for this account
		ClientFactory.createClientFromContainer(ac).setStateFlags();
		
		// Save the account so it can be restored later.
		putString("account_container", String.format("%d>>!%s>>!%s>>!%s",
				ac.getAccountId(), ac.getUsername(), ac.getService(),
				ac.getHashedPassword()));
	}
	
	/**
	 * Returns 0 when no account is stored. The getters below have no such check and assume that an
	 * account exists.
	 */
	public static int getAccountId() {
		return (getAccountContainer() == null) ? 0 : getAccountContainer().getAccountId();
	}
	
	public static String getUsername() {
		return getAccountContainer().getUsername();
	}
	
	public static ServiceType getService() {
		// The stored service string must be the exact name of a ServiceType constant, or valueOf
		// throws IllegalArgumentException.
		return ServiceType.valueOf(getAccountContainer().getService());
	}
	
	public static String getHashedPassword() {
		return getAccountContainer().getHashedPassword();
	}
	
	public static int getLastSync() {
		return getInt("lastSync");
	}

	public static void setLastSync(int lastSync) {
		putInt("lastSync", lastSync);
	}
	
	public static boolean isCanDisplayFriends() {
		return getBool("canDisplayFriends");
	}

	public static void setCanDisplayFriends(boolean canDisplayFriends) {
		putBool("canDisplayFriends", canDisplayFriends);
	}
	
	public static boolean isCanDisplayMessages() {
		return getBool("canDisplayMessages");
	}

	public static void setCanDisplayMessages(boolean canDisplayMessages) {
		putBool("canDisplayMessages", canDisplayMessages);
	}
	
	public static boolean isCanShowUserInfo() {
		return getBool("canShowUserInfo");
	}

	public static void setCanShowUserInfo(boolean canShowUserInfo) {
		putBool("canShowUserInfo", canShowUserInfo);
	}
	
	public static boolean isCanAttachPhotos() {
		return getBool("canAttachPhotos");
	}

	public static void setCanAttachPhotos(boolean canAttachPhotos) {
		putBool("canAttachPhotos", canAttachPhotos);
	}
	
	public static String getLastFriendUpdate() {
		return ElJayState.getString("lastFriendUpdate");
	}

	public static void setLastFriendUpdate(String lastFriendUpdate) {
		ElJayState.putString("lastFriendUpdate", lastFriendUpdate);
	}
	
	public static String getDefaultPic() {
		return ElJayState.getString("defaultPic");
	}

	public static void setDefaultPic(String defaultPic) {
		ElJayState.putString("defaultPic", defaultPic);
	}

	// Helpers
	private static void putString(String name, String value) {
		// commit writes synchronously. A failure is printed and otherwise ignored, so callers get
		// no signal of it.
		try {
			getPreferencesEditor().putString(name, value).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static String getString(String name) {
		String value = null;
		
		try {
			value = getPreferencesInstance().getString(name, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return value;
	}

	private static void putInt(String name, Integer value) {
		try {
			getPreferencesEditor().putInt(name, value).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static Integer getInt(String name) {
		Integer value = 0;
		
		try {
			value = getPreferencesInstance().getInt(name, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return value;
	}

	private static void putBool(String name, boolean value) {
		try {
			getPreferencesEditor().putBoolean(name, value).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean getBool(String name) {
		boolean value = false;
		
		try {
			value = getPreferencesInstance().getBoolean(name, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return value;
	}
	
	private static SharedPreferences.Editor getPreferencesEditor() {
		return getPreferencesInstance().edit();
	}

	private static SharedPreferences getPreferencesInstance() {
		// Uses the application context from ElJayApplication rather than any caller's context.
		return ElJayApplication.getContext().getSharedPreferences("eljaystate", Context.MODE_PRIVATE);
	}
}
