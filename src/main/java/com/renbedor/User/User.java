package com.renbedor.User;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * The SDK's user, as the server returns it.
 */
public class User extends UserData {

	public User() {
		UserID = "";
		UserName = "";
	}

	/** Reads the user from the server's JSON; a missing field keeps its default. */
	public User(LiJSONObject json) throws LiJSONException {
		this();
		if (json.has(LiFieldUser.UserID))
			UserID = json.getString(LiFieldUser.UserID.toString());
		if (json.has(LiFieldUser.UserName))
			UserName = json.getString(LiFieldUser.UserName.toString());
		if (json.has(LiFieldUser.UserMainCurrencyBalance))
			UserMainCurrencyBalance = json.getInt(LiFieldUser.UserMainCurrencyBalance.toString());
		if (json.has(LiFieldUser.UserSecondaryCurrencyBalance))
			UserSecondaryCurrencyBalance = json.getInt(LiFieldUser.UserSecondaryCurrencyBalance.toString());
	}

	public String getUserID() {
		return UserID;
	}

	/** Logs the user out: the SDK's logout callbacks run. */
	public static void logout() {
		notifyLogout(LiRequestConst.RequestAction.LOGOUT);
	}
}
