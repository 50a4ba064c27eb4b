package com.ralririo.common;

import com.ralririo.inapputils.IabHelper;

/**
 * Base of the screens that can start a purchase. The billing helper and the premium state are
 * static, so every screen shares the one set up last.
 */
public class InAppActivity extends BaseActivity {

	public static IabHelper mHelper = null;
	public static boolean isPremiumMember = false;
	public static boolean isHelperInitializedFromAnotherInstance = false;

}
