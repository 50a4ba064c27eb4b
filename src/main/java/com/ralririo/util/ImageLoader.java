package com.ralririo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.vips.ralririo.R;

import java.io.File;

/**
 * Shows a contact's cached photo, ContactPhotos/<lookUpKey>.jpg under the app's external files
 * directory (where ImageUtils saves it), or the default avatar when there is none. context is
 * static: each adapter sets it before loading.
 */
public class ImageLoader {

	public static Context context = null;

	public static void loadToView(String lookUpKey, ImageView imageView) {
		Bitmap bitmap = null;
		if (lookUpKey != null && lookUpKey.length() > 0 && context != null) {
			File file = new File(context.getExternalFilesDir(null), "ContactPhotos/" + lookUpKey + ".jpg");
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.avtar);
		}
	}
}
