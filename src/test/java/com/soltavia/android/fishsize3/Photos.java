package com.soltavia.android.fishsize3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the user's part in handing a photo to the measure screen, as FishSize does. */
final class Photos {

    private Photos() {
    }

    /** Writes a 640x480 JPEG, as a camera would. */
    static void writeJpeg(OutputStream out) throws IOException {
        // The image is RGB without alpha, which the JPEG writer accepts.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
        // This closes the stream, so callers pass streams they do not close themselves.
        out.close();
    }

    static File writeJpeg(String name) throws IOException {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        writeJpeg(new FileOutputStream(photo));
        return photo;
    }

    /**
     * Picks the photo with FishSize's Folder button from the media store, and returns the intent
     * that FishSize then starts.
     */
    static Intent pick(FishSize activity, File photo) {
        activity.findViewById(R.id.btnFolder).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        ContentValues row = new ContentValues();
        // A null path is put rather than left out, since a row without _data would get a Pictures
        // path from the media store.
        row.put("_data", photo == null ? null : photo.getPath());
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Returns null when FishSize started nothing after the pick.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Picks a new photo on a new main screen whose storage permission is granted. */
    static Intent pick() throws IOException {
        // A fresh main screen is built on each call, so callers need only the measure intent.
        FishSize activity = Robolectric.buildActivity(FishSize.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return pick(activity, writeJpeg("fish.jpg"));
    }
}
