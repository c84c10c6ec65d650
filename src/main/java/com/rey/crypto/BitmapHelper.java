/*
 * Decodes bitmaps from assets, raw resources, paths, files or streams, each wrapped by
 * CipherFile.getInputStream before BitmapFactory reads it. Asset and resource input passes through
 * decodeStream, while decodeFile wraps its FileInputStream itself. IOExceptions are caught and
 * ignored, so a failed open yields null.
 */
package com.rey.crypto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper
{
	public static Bitmap decodeAsset(Context context, String file)
	{
		Bitmap b = null;
		try
		{
			InputStream is = context.getAssets().open(file);
			b= decodeStream(context, is); 
			// An IOException from open or close is swallowed here, and b keeps whatever had been
			// decoded by then.
			is.close();
		}
		catch (IOException e)
		{
		}
		return b;
	}
	
	public static Bitmap decodeResource(Context context, int res)
	{
		InputStream is = context.getResources().openRawResource(res);
		Bitmap b = decodeStream(context, is);
		try
		{
			is.close();
		}
		catch (IOException e)
		{
		}
		return b;
	}
	
	public static Bitmap decodeFile(Context context, String file)
	{
		return decodeFile(context, new File(file));
	}
	
	public static Bitmap decodeFile(Context context, File file)
	{
		Bitmap b = null;
		try
		{
			FileInputStream fs = new FileInputStream(file);
			InputStream is = CipherFile.getInputStream(context, fs);
			b = BitmapFactory.decodeStream(is);
			fs.close();
		}
		catch (IOException e)
		{
		}
		return b;
	}
	
	public static Bitmap decodeStream(Context context, InputStream is)
	{
		InputStream ois = CipherFile.getInputStream(context, is);
		return BitmapFactory.decodeStream(ois);
	}	
}
