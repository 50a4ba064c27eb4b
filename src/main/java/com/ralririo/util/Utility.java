/*
 * Small static helpers for showing a short toast, hiding the soft keyboard and taking the end of a
 * string.
 */
package com.ralririo.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class Utility
{
    public static void showToast(Context context, String value)
    {
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
    }

    public static void hideKeyBoard(Activity activity, View focusedView)
    {
        InputMethodManager mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when no view is given, since the window token comes from that view.
        if (mInputMethodManager != null && focusedView != null)
        {
            mInputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            focusedView.clearFocus();
        }
    }
    
    /**
     * Returns the last nCount characters; for example, "5551234567" with 4 gives "4567". A null
     * string, or one no longer than nCount, is returned unchanged.
     */
    public static String getLastNCharString(String strTarget, int nCount)
    {
    	String strLastChars = strTarget;
    	if (strTarget != null && strTarget.length() > nCount)
    	{
    		strLastChars =  strTarget.substring(strTarget.length() - nCount, strTarget.length());
    	}
    	
    	return strLastChars;
    }
}
