// Registers the stand-ins for the device's own providers (contacts, call log, SMS) with
// Robolectric, for runs and tests under Robolectric. It is not part of the app.
package com.ralririo.stubs;

import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public final class DeviceStubs {
	private DeviceStubs() {
	}

	/** Registers fresh, empty providers for com.android.contacts, call_log and sms. */
	public static void register() {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(SmsProviderStub.class, "sms");
	}
}
