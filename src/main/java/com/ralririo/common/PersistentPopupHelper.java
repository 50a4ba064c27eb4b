/*
 * Shows one message at a time as an overlay button drawn above other windows, coloured by
 * priority, and removes it when the button is released. The window manager and the button sit in
 * static fields shared by showMessage, removeView and the touch listener, so showMessage clears
 * any earlier popup before building a new one.
 */
package com.ralririo.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import com.ralririo.constants.Constants;

public class PersistentPopupHelper {

	private static int _xDelta;
	private static int _yDelta;
	private static WindowManager wm;
	private static Button bt;
	private static int action = -1;

	/**
	 * Any removal failure is swallowed, and the finally block clears both fields either way, so a
	 * popup already removed by its own touch handler does not make this call throw.
	 */
	public static void removeView() {
		if (wm != null && bt != null) {
			try {
				wm.removeView(bt);
			} catch (Exception e) {
			} finally {
				wm = null;
				bt = null;
			}
		}
	}

	public static void showMessage(Context context, String msg, int priority) {
		removeView();
		bt = new Button(context);
		bt.setText(msg);
		bt.setTypeface(Typeface.DEFAULT_BOLD);
		bt.setShadowLayer(1, -1, -1, Color.argb(200, 0, 0, 0));
		bt.setPadding(15, 12, 15, 12);
		bt.setTextSize(17);

		// Colour the popup by message priority
		switch (priority) {
		case Constants.Priority.EMERGENCY:
			bt.setTextColor(Color.rgb(255, 255, 255));
			bt.setBackgroundColor(Color.rgb(186, 37, 24));
			break;
		case Constants.Priority.URGENT:
			bt.setTextColor(Color.rgb(255, 255, 255));
			bt.setBackgroundColor(Color.rgb(228, 117, 23));

			break;

		case Constants.Priority.IMPORTANT:
			bt.setTextColor(Color.rgb(255, 255, 255));
			bt.setBackgroundColor(Color.rgb(236, 215, 25));
			break;
		}

		// FLAG_NOT_TOUCH_MODAL lets touches outside the button reach the windows behind it.
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.format = PixelFormat.TRANSLUCENT;
		params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		wm.addView(bt, params);
		bt.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				// A press records the offset from the popup's origin, and a release removes the
				// button but leaves wm and bt set until removeView clears them.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					PersistentPopupHelper._xDelta = X - params.x;

					PersistentPopupHelper._yDelta = Y - params.y;

					PersistentPopupHelper.action = 1;
					break;
				case MotionEvent.ACTION_UP:
					wm.removeView(bt);
					break;
				}
				return true;
			}

		});

	}

}
