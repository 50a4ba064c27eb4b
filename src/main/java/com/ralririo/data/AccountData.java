package com.ralririo.data;

import android.accounts.AuthenticatorDescription;
import android.content.Context;

/**
 * One device account offered for a new contact: its name and the type its authenticator gives.
 */
public class AccountData {
	public String mName;
	public String mType;

	public AccountData(String name, AuthenticatorDescription description, Context context) {
		mName = name;
		mType = description.type;
	}

	/** What the account spinner shows. */
	@Override
	public String toString() {
		return mName;
	}
}
