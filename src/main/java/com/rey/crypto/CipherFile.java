package com.rey.crypto;

import android.content.Context;

import java.io.InputStream;

/**
 * Where assets would be deciphered before use. No decoder is written here and the assets of this
 * project are not enciphered, so the stream is handed on unchanged.
 */
public class CipherFile
{
	public static InputStream getInputStream(Context context, InputStream is)
	{
		return is;
	}
}
