/*
 * Each test starts an AppActivity and makes the shadow content resolver give the first inserted
 * row id 1 and capture that row's bytes. It also writes a 6x4 PNG to the cache for saving. The
 * Android 13 test checks the inserted MediaStore values, the written PNG and the success toast.
 * The lower-level tests check the storage request, and that only a forwarded grant leads to a
 * write. A missing file inserts nothing, a failed write deletes its row, and neither shows a
 * toast.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PhotoSaverHelperTest {
    /**
     * The one permission asked for below Android 13, also passed back as the results' permission
     * names.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private AppActivity activity;
    private ShadowContentResolver mediaStore;
    /**
     * The URI the first insert gets, since the next insert id is set to 1 below.
     */
    private final Uri firstRow = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build();
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    private String imagePath;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        mediaStore = shadowOf(activity.getContentResolver());
        // Fixing the row id makes the URI predictable, so the stream registered for firstRow is
        // the one the helper opens.
        mediaStore.setNextDatabaseIdForInserts(1);
        mediaStore.registerOutputStream(firstRow, saved);

        File image = new File(activity.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        imagePath = image.getPath();
    }

    @After
    public void restoreSdk() {
        // SDK_INT is static and would carry a lowered value into later tests, so it is reset to
        // the level the remaining tests run at.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    @Test
    public void onAndroid13TheImageIsSavedAsPngWithoutAsking() {
        PhotoSaverHelper.saveImageToAlbum(imagePath, "shot");

        // Null means no permission request was made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, mediaStore.getInsertStatements().size());
        ContentValues values = mediaStore.getInsertStatements().get(0).getContentValues();
        assertEquals("shot.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/YourGame", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The start of the PNG signature, read as ISO-8859-1 so that byte 0x89 stays one
        // character.
        assertEquals("\u0089PNG", new String(saved.toByteArray(), 0, 4, StandardCharsets.ISO_8859_1));
        Bitmap png = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertEquals(6, png.getWidth());
        assertEquals(4, png.getHeight());
        assertEquals("Image saved successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void belowAndroid13StorageIsAskedAndAGrantSaves() {
        // S_V2 is API 32, the last level before Android 13.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        PhotoSaverHelper.saveImageToAlbum(imagePath, "shot");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 1001 is the request code the helper uses, and the one the results below must carry.
        assertEquals(1001, request.requestCode);
        assertEquals(STORAGE[0], request.requestedPermissions[0]);
        assertTrue(mediaStore.getInsertStatements().isEmpty());

        // Forwarded through the activity as Android would do it; the pending save then runs.
        activity.onRequestPermissionsResult(1001, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, mediaStore.getInsertStatements().size());
        assertEquals(6, BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()).getWidth());
    }

    @Test
    public void belowAndroid13ADenialSavesNothing() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        PhotoSaverHelper.saveImageToAlbum(imagePath, "shot");
        // A denial with the same code ends the pending request without writing.
        activity.onRequestPermissionsResult(1001, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        // A later result finds nothing pending.
        activity.onRequestPermissionsResult(1001, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(mediaStore.getInsertStatements().isEmpty());
    }

    @Test
    public void aMissingFileSavesNothing() {
        PhotoSaverHelper.saveImageToAlbum(new File(activity.getCacheDir(), "none.png").getPath(), "shot");

        assertTrue(mediaStore.getInsertStatements().isEmpty());
        // No toast of any kind, success or failure.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedWriteIsNotReportedAsSaved() {
        // The row is inserted, but flushing its stream fails.
        mediaStore.registerOutputStream(firstRow, new ByteArrayOutputStream() {
            @Override
            public void flush() throws IOException {
                throw new IOException("No space left on device");
            }
        });
        PhotoSaverHelper.saveImageToAlbum(imagePath, "shot");

        // The inserted row is deleted again.
        assertEquals(1, mediaStore.getDeleteStatements().size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
