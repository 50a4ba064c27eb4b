package com.ralririo.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ralririo.data.AccountData;
import com.vips.ralririo.R;

import java.util.List;

/**
 * Spinner adapter over the accounts a contact can be saved to; each row shows the account name.
 */
public class AccountAdapter extends ArrayAdapter<AccountData> {

	public AccountAdapter(Context context, List<AccountData> accounts) {
		super(context, R.layout.layout_spinner_item, accounts);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
