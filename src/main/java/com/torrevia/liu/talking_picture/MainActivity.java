/*
 * Home screen that lets the user pick a gallery image and opens it either for editing in Create or
 * for display in ViewImage. The create button and the first menu item send the same pick intent as
 * the view button and the second menu item; only the request code differs. onActivityResult turns
 * the returned content Uri into a file path through the MediaStore DATA column and hands that path
 * to the next screen under the "string_image" extra. At start it asks for storage and audio
 * permissions on newer Android and makes the TalkingPicture folder on external storage, which
 * holds the temp files that the close item deletes.
 */
package com.torrevia.liu.talking_picture;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "checkError";
    ImageButton create_Button;
    ImageButton view_Button;
    TextView introduction_image;
    final static  int REQUEST_CODE1 = 21;
    /**
     * Request code for the view path: a pick started with this code is opened in ViewImage.
     */
    final static  int REQUEST_CODE2 = 22;
    /**
     * Both temp paths are set in onCreate and must match the fixed paths TP_Player writes to, so
     * the close menu item deletes the same files.
     */
    String STRING_TEMP_IMAGE;
    String STRING_TEMP_AUDIO;
    ImageButton slideshow_Button;
    /**
     * The three permissions are requested together in one batch on API 23 and up, and then checked
     * again one by one.
     */
    public static String[] permissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        introduction_image = (TextView) findViewById(R.id.intrudoction_imageView);
        create_Button = (ImageButton) findViewById(R.id.createButton);
        view_Button = (ImageButton) findViewById(R.id.viewButton);

        // LOLLIPOP_MR1 is API 22, so this block runs only on API 23 or later, where runtime
        // permissions and Activity.requestPermissions exist.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            final int requestcode = 99;
            requestPermissions(permissions,requestcode);
            // Each permission is asked for again only while it is still not granted and the system
            // would not show a rationale; every request uses the same code 99.
            if ((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestcode);
            }

            if ((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestcode);
            }

            if ((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        requestcode);
            }
        }

        // The folder, image and audio paths are all built from the external storage root.
        STRING_TEMP_IMAGE = Environment.getExternalStorageDirectory() + "/TalkingPicture/temp_image.jpg";
        STRING_TEMP_AUDIO = Environment.getExternalStorageDirectory() + "/TalkingPicture/temp_audio.3gpp";

        introduction_image.setText(R.string.pickaphoto);
        //*** file systems ***

        final File folder = new File(Environment.getExternalStorageDirectory() + "/TalkingPicture");
        // mkdir makes only the last folder level; if the folder already exists it returns false,
        // and that result is not checked here.
        folder.mkdir();

        Log.v(TAG, "0001: Good start !");

        // check button 1 click create mode
        create_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                File pictureDirectory1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                 String pictureDirectoryPath1 = pictureDirectory1.getPath();
                Uri data1 = Uri.parse(pictureDirectoryPath1);
                photoPickerIntent.setDataAndType(data1, "image/*");
                // REQUEST_CODE1 routes the picked image to Create.
                startActivityForResult(photoPickerIntent, REQUEST_CODE1);
            }

        });
        // check button 2 click view mode.
        view_Button.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
                Intent photoPickerIntent2 = new Intent(Intent.ACTION_PICK);
                File pictureDirectory1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                String pictureDirectoryPath1 = pictureDirectory1.getPath();
                Uri data1 = Uri.parse(pictureDirectoryPath1);
                photoPickerIntent2.setDataAndType(data1, "image/*");
                // REQUEST_CODE2 makes onActivityResult open the chosen image in ViewImage.
                startActivityForResult(photoPickerIntent2, REQUEST_CODE2);
            }
        });
    }

    /** catch photoPicker result */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent launch_intent;
        String string_file_actual_path;

        // Each branch needs RESULT_OK, so a cancelled pick matches neither branch and leaves the
        // screen as it is.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE1) {
            Uri filePath = data.getData();

            Cursor cursor = null;

            Log.v(TAG, "1000: mainActivity");

            try {
                // The projection asks only for the DATA column, which holds the file system path
                // of the picked image.
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = getContentResolver().query(filePath, proj, null, null, null);
                // With no answer, or no row for the picked image, there is nothing to open.
                if (cursor == null) return;
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing;
                // the finally block still closes the cursor.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (!cursor.moveToFirst()) return;
                string_file_actual_path = cursor.getString(column_index);
            } finally {
                // The finally block also runs on the early returns above, so the cursor is closed
                // on every path out of the try.
                if (cursor != null) {
                    cursor.close();
                }
            }

            Log.v(TAG, "1001: mainActivity");

            launch_intent = new Intent(this, Create.class);
            // ViewImage reads this same "string_image" key to find the picture.
            launch_intent.putExtra("string_image", string_file_actual_path);
            startActivity(launch_intent);
        }

            // Same path lookup as the create branch, but the result goes to ViewImage.
            if (resultCode == RESULT_OK && requestCode == REQUEST_CODE2) {
                Uri filePath2 = data.getData();
                Log.v(TAG, "1010: before intent");
                Cursor cursor = null;

                Log.v(TAG, "1002: mainActivity");

                try {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    cursor = getContentResolver().query(filePath2, proj, null, null, null);
                    if (cursor == null) return;
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (!cursor.moveToFirst()) return;
                    string_file_actual_path = cursor.getString(column_index);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Log.v(TAG, "1003: mainActivity");

                launch_intent = new Intent(this, ViewImage.class);
                launch_intent.putExtra("string_image", string_file_actual_path);
                startActivity(launch_intent);
            }
    }

     /**
     *  Menu
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Items are added with group 0, ids 1 to 3 and an empty title, so only the icons show;
        // each item gets its own click listener, so the ids are not used for dispatch.
        MenuItem mn1 = menu.add(0, 1, 1, "");
        mn1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mn1.setIcon(R.drawable.ic_create_black_24dp);
        MenuItem mn2 = menu.add(0, 2, 2, "");
        mn2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mn2.setIcon(R.drawable.ic_play_circle_filled_black_24dp);
        MenuItem mn3 = menu.add(0, 3, 3, "");
        mn3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mn3.setIcon(R.drawable.ic_close_black_24dp);

        mn1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent photoPickerIntent2 = new Intent(Intent.ACTION_PICK);

                File pictureDirectory1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                String pictureDirectoryPath1 = pictureDirectory1.getPath();
                Uri data1 = Uri.parse(pictureDirectoryPath1);
                photoPickerIntent2.setDataAndType(data1, "image/*");

                // The first item repeats the create button: its REQUEST_CODE1 result opens Create.
                startActivityForResult(photoPickerIntent2, REQUEST_CODE1);
                return true;
            }
        });

        mn2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);

                File pictureDirectory1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                String pictureDirectoryPath1 = pictureDirectory1.getPath();
                Uri data1 = Uri.parse(pictureDirectoryPath1);
                photoPickerIntent.setDataAndType(data1, "image/*");


                // The second item repeats the view button: its REQUEST_CODE2 result opens
                // ViewImage.
                startActivityForResult(photoPickerIntent, REQUEST_CODE2);
                return true;
            }
        });

        mn3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Removes the temp image and audio left in the TalkingPicture folder; the exists
                // checks skip files that were never written.
                File jpg_file = new File(STRING_TEMP_IMAGE);
                File audio_file = new File(STRING_TEMP_AUDIO);
                if (jpg_file.exists()) {
                    jpg_file.delete();
                }
                if (audio_file.exists()) {
                    audio_file.delete();
                }
                // finishAffinity finishes this activity and the activities below it in the task
                // that share its affinity.
                finishAffinity();
                return true;
            }
        });
        // Returning true lets the menu be shown.
        return true;
    }
}
