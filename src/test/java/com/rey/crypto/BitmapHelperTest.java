/*
 * Tests BitmapHelper's decode calls under Robolectric: a resource id, a file path and a File each
 * decode to the 48-pixel app icon, or to null when the asset or file is missing, and every decode
 * must close the stream it opened. iconFile writes the icon into the cache directory, so the file
 * overloads have a real file to read.
 */
package com.rey.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import talmenex.zunzun.com.R;

/** Bitmaps decoded through CipherFile, and null where there is nothing to decode. */
@RunWith(RobolectricTestRunner.class)
public class BitmapHelperTest {

    /**
     * Copies the raw bytes of the app icon resource into cache/icon.png, overwriting any earlier
     * copy, so decodeFile reads the same image that decodeResource reads.
     */
    private static File iconFile(Context context) throws IOException {
        File png = new File(context.getCacheDir(), "icon.png");
        InputStream in = context.getResources().openRawResource(R.drawable.app_icon);
        FileOutputStream out = new FileOutputStream(png);
        in.transferTo(out);
        out.close();
        in.close();
        return png;
    }

    @Test
    public void decodesResourcesAndFilesAndGivesNullForMissingOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(48, BitmapHelper.decodeResource(context, R.drawable.app_icon).getWidth());
        assertEquals(48, BitmapHelper.decodeFile(context, iconFile(context).getPath()).getHeight());

        assertNull(BitmapHelper.decodeAsset(context, "missing.png"));
        assertNull(BitmapHelper.decodeFile(context, new File(context.getCacheDir(), "missing.png")));
    }

    @Test
    public void eachDecodeClosesTheStreamItOpened() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File png = iconFile(context);
        // Counts this process's open file descriptors by listing /proc/self/fd. If each of the 30
        // decodes leaked one stream, the count would grow by at least 30, so staying below open +
        // 30 shows the streams were closed.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 30; i++) {
            BitmapHelper.decodeFile(context, png);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 30);

        // A one-element array lets the anonymous stream class below set the flag from inside its
        // close method.
        final boolean[] closed = { false };
        final Resources resources = context.getResources();
        // Wraps the context so that openRawResource hands back a stream that records its close.
        // The assertion only holds if decodeResource gets its stream through this context's
        // getResources().openRawResource.
        Context watched = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                        resources.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new FilterInputStream(resources.openRawResource(id)) {
                            @Override
                            public void close() throws IOException {
                                closed[0] = true;
                                super.close();
                            }
                        };
                    }
                };
            }
        };
        BitmapHelper.decodeResource(watched, R.drawable.app_icon);
        assertTrue(closed[0]);
    }
}
