package com.torrevia.liu.talking_picture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's part of the jobs under Robolectric, which a device gives the app: a MediaStore that
 * knows each image's _data path, photos in the gallery, and a way to find the screen an activity
 * opened.
 */
final class Host {
    private Host() {}

    /** The app's folder, under each test's own external storage directory. */
    static File folder(String name) {
        return new File(Environment.getExternalStorageDirectory(), "TalkingPicture/" + name);
    }

    /** MediaStore's provider for the media authority: the rows a test adds and those the app inserts. */
    public static class MediaStoreHost extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        static MediaStoreHost install() {
            return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        }

        /** Adds a gallery row for the file and returns its content Uri, as the picker would. */
        Uri add(File file) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            int id = (int) ContentUris.parseId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            if (id > rows.size()) return cursor; // a row that is gone
            ContentValues row = rows.get(id - 1);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Writes a small plain JPEG photo into the pictures folder. */
    static File photo(String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Writes a talking picture: a photo with the note and the voice appended by the app's TP_Creater. */
    static File talkingPicture(String name, String note, byte[] voice) throws IOException {
        File picture = photo(name);
        File audio = new File(picture.getParent(), "voice.3gpp");
        Files.write(audio.toPath(), voice);
        TP_Creater creater = new TP_Creater();
        creater.setImage(picture.getPath());
        creater.setAudio(audio.getPath());
        creater.setText(note);
        creater.mergeFile();
        return picture;
    }

    /** The next activity of this app that the activity started, past pickers, permission requests and choosers. */
    static Intent nextScreen(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }
}
