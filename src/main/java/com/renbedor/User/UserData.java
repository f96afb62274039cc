/*
 * Holds the user's id, name and two currency balances; each LiFieldUser constant names one field,
 * and User reads the JSON by those names.
 */
package com.renbedor.User;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;

/**
 * The fields of the SDK's user.
 */
public class UserData extends LiCoreManager {

	public enum LiFieldUser implements LiField {
		UserID,
		UserName,
		UserMainCurrencyBalance,
		UserSecondaryCurrencyBalance
	}

	public String UserID;
	public String UserName;
	public int UserMainCurrencyBalance;
	public int UserSecondaryCurrencyBalance;
}
