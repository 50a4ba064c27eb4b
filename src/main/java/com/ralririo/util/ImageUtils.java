/*
 * Saves a contact's photo, found from its lookup key, to a cached JPEG. A lookup key is turned
 * into a lookup URI and queried for the contact _ID. The photo stream for that contact is opened,
 * asking for the high-resolution image on Ice Cream Sandwich and later, then decoded to a bitmap.
 * The Bitmap overload writes the image at full JPEG quality and replaces any earlier file. Every
 * method is static synchronized, so saves through this class run one at a time.
 */
package com.ralririo.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.ralririo.common.ContactsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Caches contact photos as JPEG files at ContactPhotos/<lookUpKey>.jpg under the app's
 * external files directory.
 */
public class ImageUtils
{
	public static synchronized void saveContactImage(Context context, String lookUpKey)
	{
		try
		{
			Uri contact_uri = null;
			
			// Stays -1 unless the lookup query returns a row.
			long contactId = -1;
			
			Uri uri = ContactsHelper.getContactLookupUri(lookUpKey);
			
			Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
			
			try
			{
				// An unknown lookup key returns without writing anything; the finally block still
				// closes the cursor before returning.
				if (cursor != null && cursor.moveToFirst())
				{
					contactId = cursor.getLong(0);
					contact_uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				}
				else
				{
					return;
				}
			}
			finally
			{
				cursor.close();
			}
			
			InputStream ins = null;
			
			// The three-argument call asks for the high-resolution photo when one exists; older
			// releases only offer the two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				ins = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact_uri, true);
			}
			else
			{
				ins = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact_uri);
			}
			
			// A contact without a photo yields a null stream, so nothing is written and any
			// existing file is left as it is.
			if (ins != null)
			{
				Bitmap bitmap = BitmapFactory.decodeStream(ins);
				ins.close();
				saveContactImage(context, bitmap, lookUpKey);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static synchronized void saveContactImage(Context context, Bitmap bm, String lookUpKey)
	{
		if (bm != null)
		{
			// The file name is the lookup key itself, so saving again for the same contact
			// overwrites that contact's photo.
			File file = new File(context.getExternalFilesDir(null), "ContactPhotos/" + lookUpKey + ".jpg");
			// The folder does not exist yet on a fresh install.
			file.getParentFile().mkdirs();
			
			// The old file is deleted before writing, so the new image fully replaces it.
			if (file.exists())
			{
				file.delete();
			}
	
	        try
	        {
	               FileOutputStream out = new FileOutputStream(file);
	               // Quality 100 is the highest JPEG setting, giving the largest file and the
	               // least loss.
	               bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
	               out.flush();
	               out.close();
	        }
	        catch (Exception e)
	        {
	               e.printStackTrace();
	        }
		}
	}
	
	/**
	 * The contactId argument is replaced by the id found from the lookup key, so the caller's
	 * value does not affect which photo is saved.
	 */
	public static synchronized void saveContactImage(Context context, String lookUpKey, long contactId)
	{
		try
		{
			Uri contact_uri = null;
			
			Uri uri = ContactsHelper.getContactLookupUri(lookUpKey);
			
			Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
			
			try
			{
				if (cursor != null && cursor.moveToFirst())
				{
					contactId = cursor.getLong(0);
					contact_uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				}
				else
				{
					return;
				}
			}
			finally
			{
				cursor.close();
			}
			
			InputStream ins = null;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				ins = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact_uri, true);
			}
			else
			{
				ins = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact_uri);
			}
			
			if (ins != null)
			{
				Bitmap bitmap = BitmapFactory.decodeStream(ins);
				ins.close();
				// Decoding is done here, while writing the file goes through the Bitmap overload
				// shared with the first method.
				saveContactImage(context, bitmap, lookUpKey);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
}
