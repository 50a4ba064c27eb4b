package com.ralririo.common;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressWindow {
	private static ProgressDialog progress = null;

	/**
	 * Creates and shows up a progress dialog with the provided text as message. The dialog is
	 * non-cancelable.
	 *
	 * @param p_context The context to use for the progress dialog
	 * @param p_msg     The message to show
	 */
	public static void show(Context p_context, String p_msg) {
		show(p_context, p_msg, false);
	}

	/**
	 * Creates and shows up a progress dialog with the provided text as message.
	 *
	 * @param p_context    The context to use for the progress dialog
	 * @param p_msg        The message to show
	 * @param p_cancelable Should the dialog be canceled with back button or touch elsewhere?
	 */
	public static void show(Context p_context, String p_msg, boolean p_cancelable) {
		close();
		progress = new ProgressDialog(p_context);
		progress.setMessage(p_msg);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(p_cancelable);
		progress.setCanceledOnTouchOutside(p_cancelable);
		progress.show();
	}

	/**
	 * Closes down the current progress dialog if any is shown.
	 */
	public static void close() {
		if (progress != null) {
			try {
				progress.dismiss();
			} catch (RuntimeException re) {
				re.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				progress = null;
			}
		}
	}

	/**
	 * Changes the message of the currently shown progress dialog.
	 *
	 * @param p_msg The new message
	 */
	public static void setMessage(String p_msg) {
		if (progress != null) {
			progress.setMessage(p_msg);
		}
	}

	/**
	 * Is the progress dialog shown?
	 *
	 * @return Returns <tt>true</tt> if a progress dialog is shown, or <tt>false</tt> if not
	 */
	public static boolean isShowing() {
		return (progress != null && progress.isShowing());
	}
}
