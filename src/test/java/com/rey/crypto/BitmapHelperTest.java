package com.rey.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import talmenex.zunzun.com.R;

/** Job 10: bitmaps decoded through CipherFile, and null where there is nothing to decode. */
@RunWith(RobolectricTestRunner.class)
public class BitmapHelperTest {

    @Test
    public void decodesResourcesAndFilesAndGivesNullForMissingOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(48, BitmapHelper.decodeResource(context, R.drawable.app_icon).getWidth());

        File png = new File(context.getCacheDir(), "icon.png");
        InputStream in = context.getResources().openRawResource(R.drawable.app_icon);
        FileOutputStream out = new FileOutputStream(png);
        in.transferTo(out);
        out.close();
        assertEquals(48, BitmapHelper.decodeFile(context, png.getPath()).getHeight());

        assertNull(BitmapHelper.decodeAsset(context, "missing.png"));
        assertNull(BitmapHelper.decodeFile(context, new File(context.getCacheDir(), "missing.png")));
    }
}
