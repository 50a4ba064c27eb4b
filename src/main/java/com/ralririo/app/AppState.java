/*
 * Keeps the currently selected contact, call log entry and group, plus a list of contacts for a
 * new group, in one shared instance. Every field starts null and stays null until its setter runs.
 * BaseActivity and BaseFragment check the selected contact or call log entry here before they open
 * a detail screen.
 */
package com.ralririo.app;

import com.ralririo.data.CallLogData;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.GroupData;

import java.util.List;

public class AppState {
	
	private static AppState appState = null;
	private ContactDetails contactDetails = null;
	private CallLogData callLogData = null;
	private GroupData groupData = null;
	private List<ContactDetails> listForNewGroup = null;
		

	public List<ContactDetails> getListForNewGroup() {
		return listForNewGroup;
	}

	public void setListForNewGroup(List<ContactDetails> listForNewGroup) {
		this.listForNewGroup = listForNewGroup;
	}
	public GroupData getGroupData() {
		return groupData;
	}

	public void setGroupData(GroupData groupData) {
		this.groupData = groupData;
	}

	public CallLogData getCallLogData() {
		return callLogData;
	}

	public void setCallLogData(CallLogData callLogData) {
		this.callLogData = callLogData;
	}

	public ContactDetails getContactDetails() {
		return contactDetails;
	}

	public void setContactDetails(ContactDetails contactDetails) {
		this.contactDetails = contactDetails;
	}

	/**
	 * The instance is created on the first call and returned unchanged on later calls.
	 */
	public static AppState getInstance() {
		if (appState == null) {
			appState = new AppState();
		}
		return appState;
	}
}
