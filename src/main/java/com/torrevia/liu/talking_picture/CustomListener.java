package com.torrevia.liu.talking_picture;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.Locale;

/**
 * Handles the positive button of Create's file-name dialog. The dialog is dismissed only after a
 * successful save.
 */
public class CustomListener extends AppCompatActivity implements View.OnClickListener {
    String file_name;
    File save_file, jpg_file, audio_file;
    String STRING_TEMP_IMAGE=Environment.getExternalStorageDirectory()
            +"/TalkingPicture"+"/temp_image.jpg";
    String STRING_TEMP_AUDIO=Environment.getExternalStorageDirectory()
            +"/TalkingPicture"+"/temp_audio.3gpp";
    static final String TAG = "checkError";
    private final Dialog dialog;
    public CustomListener(Dialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view) {
        // This reads the field from the most recently opened dialog. An empty name gives a file
        // named ".jpg".
        file_name = Create.edittext_savefilename.getText().toString();
        save_file = new File(Environment.getExternalStorageDirectory() + "/TalkingPicture/" + file_name + ".jpg");
        // The dialog stays open so another name can be entered.
        if (save_file.exists()) { // if file already exist, request a new file name
            Create.edittext_savefilename.setText("");
            Create.edittext_savefilename.setHint(R.string.filealreadyexist);
        } else {
            jpg_file = new File(STRING_TEMP_IMAGE);
            audio_file = new File(STRING_TEMP_AUDIO);
            // A name that can't be used, such as one in a folder that isn't there, keeps the merged
            // picture and the dialog.
            if (!jpg_file.renameTo(save_file)) return;
            Log.v(TAG, "1014: customerlistener");
            // Registering the file in MediaStore makes the saved image visible to gallery apps.
            // BUCKET_ID is the hash of the lowercased folder path, so the folder is one album.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                    save_file.getParent().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    save_file.getParentFile().getName().toLowerCase(Locale.US));
            values.put(MediaStore.Images.Media.DATA, save_file.getAbsolutePath());
            ContentResolver cr = view.getContext().getContentResolver();
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Log.v(TAG, "1015: customerlistener");
            // After a successful rename the temp image is gone. These deletes clear whatever is
            // left, including the merged audio.
            if (jpg_file.exists()) jpg_file.delete();
            if (audio_file.exists())audio_file.delete();
            // show file in View Activity
            Intent i = new Intent(view.getContext(), ViewImage.class);
            i.putExtra("string_image", save_file.getAbsolutePath());
            view.getContext().startActivity(i);
            dialog.dismiss();
        }
    }
}
