/*
 * Collects dialog settings through chained setters, since each setter returns this. show(context)
 * then builds and displays an AlertDialog from them. The title is set only when non-empty. The
 * message is inflated into R.layout.alert instead of the builder's own message. By default the
 * dialog cannot be cancelled with back or an outside touch.
 */
package com.ralririo.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vips.ralririo.R;

public class Alert {

	private String title = "";
	private String message = "";

	private String positiveButtonText = "";
	private DialogInterface.OnClickListener positiveButtonListener = null;

	private String negativeButtonText = "";
	private DialogInterface.OnClickListener negativeButtonListener = null;

	private boolean isCancellable = false;

	public Alert() {
		title = "";
		message = "";
	}

	public Alert(String message) {
		title = "";
		this.message = message;
	}

	public Alert(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public Alert setTitle(String title) {
		this.title = title;
		return this;
	}

	public Alert setMessage(String message) {
		this.message = message;
		return this;
	}

	public Alert setPositiveButton(String buttonText, DialogInterface.OnClickListener listener) {
		positiveButtonText = buttonText;
		positiveButtonListener = listener;
		return this;
	}

	public Alert setNegativeButton(String buttonText, DialogInterface.OnClickListener listener) {
		negativeButtonText = buttonText;
		negativeButtonListener = listener;
		return this;
	}

	public Alert setCancelable(boolean isCancellable) {
		this.isCancellable = isCancellable;
		return this;
	}

	/**
	 * Title, message and both button texts must be non-null, because each one is tested with
	 * length().
	 */
	public AlertDialog show(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (title.length() > 0) {
			builder.setTitle(title);
		}

		if (message.length() > 0) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.alert, null);
			TextView textView = (TextView) view.findViewById(R.id.txtMessage);
			textView.setText(message);
			builder.setView(view);
		}

		// A button is added only when it has both text and a listener, so text without a listener
		// shows no button. If neither button qualifies and the dialog is not cancellable, only
		// code holding the returned dialog can close it.
		if (positiveButtonText.length() > 0 && positiveButtonListener != null) {
			builder.setPositiveButton(positiveButtonText, positiveButtonListener);
		}

		if (negativeButtonText.length() > 0 && negativeButtonListener != null) {
			builder.setNegativeButton(negativeButtonText, negativeButtonListener);
		}

		final AlertDialog dialog = builder.setCancelable(isCancellable).create();
		dialog.show();
		return dialog;
	}
}
