/*
 * Shows a picked image and, when CheckFileType reports that it carries a note, shows the note's
 * text and plays its audio on demand. The image path comes in the "string_image" extra. TP_Player
 * extracts the audio to a fixed temp path, which the play button later reads, so the split must
 * finish before play is used. Images are decoded with a sample size chosen from the file size. The
 * menu goes home, opens the same picture in Create, shares the file, or deletes the temp files and
 * closes.
 */
package com.torrevia.liu.talking_picture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/** This class will check file type and run the View mode
 *
 */
public class ViewImage extends AppCompatActivity {
    static final String TAG = "checkError";
    String output_text;
    ImageView picked_image;
    Button play_Button;
    TextView text_view;
    MediaPlayer media_player;
    String string_file_actual_path;

    File FILE_TEMP_IMAGE;
    String STRING_TEMP_IMAGE;
    String STRING_TEMP_AUDIO;
    File FILE_TEMP_AUDIO;


    /* The constructor.
     */
    public ViewImage() {
        // These paths are set in the constructor, before onCreate, and must match the paths
        // TP_Player writes to.
        STRING_TEMP_IMAGE = Environment.getExternalStorageDirectory() + "/TalkingPicture/temp_image.jpg";
        STRING_TEMP_AUDIO = Environment.getExternalStorageDirectory() + "/TalkingPicture/temp_audio.3gpp";
        FILE_TEMP_AUDIO = new File(STRING_TEMP_AUDIO);
        media_player = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_image);

        picked_image = (ImageView) findViewById(R.id.picked_imageView);
        play_Button = (Button) findViewById(R.id.playButton);
        text_view = (TextView) findViewById(R.id.textView);

        // clear the temp audio file left from an earlier view.
        if (FILE_TEMP_AUDIO.exists()) {
            // Deleting first means that, for an image without a note, the play button cannot
            // replay audio left from a different image.
            FILE_TEMP_AUDIO.delete();
        }

        Log.v(TAG, "6600: view start");

        Intent received_intent = getIntent();
        // Null if the starting intent has no "string_image" extra.
        string_file_actual_path = received_intent.getStringExtra("string_image");
        Log.v(TAG, "6690: " );

        getActionBar();
        Log.v(TAG, "6691: ");
        Log.v(TAG, "6692:  ");

        CheckFileType test_check = new CheckFileType();
        test_check.setFile(string_file_actual_path);
        // The result picks the branch: split and show the text, or show the plain image with a
        // "not a talking picture" message.
        boolean filetype_test = test_check.getFileTypeResult();

        if (filetype_test) {
            Toast.makeText(getApplicationContext(), getString(R.string.thisistpfile), Toast.LENGTH_SHORT).show();
            TP_Player playTalkingPicture = new TP_Player();
            playTalkingPicture.setImage(string_file_actual_path);
            // getFile writes the temp audio for the play button and returns the note text in a
            // single call.
            String s = playTalkingPicture.getFile();
            Log.v(TAG, "1004: View");

            File file_image = new File(string_file_actual_path);
            long file_size = file_image.length();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize n decodes about every nth pixel in each dimension, and the decoder
            // rounds it down to a power of two, so 9 acts as 8. Example: a 600,000-byte file gets
            // 4, that is a quarter of the width and height. The size counted here includes the
            // appended note bytes.
            if (file_size < 100000) {
                options.inSampleSize = 1;
            } else  if (file_size < 500000) {
                options.inSampleSize = 4;
            } else  if (file_size < 800000) {
                options.inSampleSize = 4;
            } else if (file_size < 2000000) {
                options.inSampleSize = 9;
            } else
                options.inSampleSize = 9;
            Bitmap image_bitmapCompressed = BitmapFactory.decodeFile(string_file_actual_path, options);

            Log.v(TAG, "1005: View");
            picked_image.setImageBitmap(image_bitmapCompressed);

            text_view.setText(s);
            Log.v(TAG, "6605:" + "this is TP file");
        } else {
            Toast.makeText(getApplicationContext(), R.string.thisisnottp, Toast.LENGTH_SHORT).show();
            text_view.setText(R.string.nottpfile);


            File file_image = new File(string_file_actual_path);
            long file_size = file_image.length();
            Log.v(TAG, "6611: " + "file size is :" + file_size);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A plain image uses wider size bands than a talking picture: below 500,000 bytes it
            // is decoded at full size.
            if (file_size < 500000) {
                options.inSampleSize = 1;
            }
            else if (file_size < 1500000) {
                options.inSampleSize = 4;
            }
            else
                options.inSampleSize = 9;

            Bitmap bmImg = BitmapFactory.decodeFile(string_file_actual_path, options);
            Log.v(TAG, "6622: View");
            picked_image.setImageBitmap(bmImg);
        }

        play_Button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The earlier player is released before a new one is made, so repeated
                        // taps do not overlap playback or keep old players alive.
                        if (media_player != null) {
                            Log.v(TAG, "6630:");
                            try {
                                media_player.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        media_player = new MediaPlayer();
                        Log.v(TAG, "6632:");
                        try {
                            // Always plays the fixed temp path, that is, whatever splitFile wrote
                            // last.
                            media_player.setDataSource(STRING_TEMP_AUDIO);
                            Log.v(TAG, "6634:");
                            // prepare blocks until the file is ready; a missing or unreadable file
                            // ends in the IOException catch below.
                            media_player.prepare();
                            Log.v(TAG, "6635:");
                            media_player.start();
                            Log.v(TAG, "6636:");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.v(TAG, "6637: view end");
                    }
                });
        }

    @Override
    protected void onDestroy() {
        // Leaving the screen for good stops the note's audio and frees the player.
        if (media_player != null) {
            media_player.release();
        }
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem mn0 = menu.add(0, 1, 1, "");
        mn0.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mn0.setIcon(R.drawable.ic_home_black_24dp);
        MenuItem mn1 = menu.add(0, 2, 2, "");
        mn1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mn1.setIcon(R.drawable.ic_create_black_24dp);
        MenuItem mn2 = menu.add(0, 3, 3, "");
        mn2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mn2.setIcon(R.drawable.ic_share_black_24dp);
        MenuItem mn3 = menu.add(0, 4, 4, "");
        mn3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mn3.setIcon(R.drawable.ic_close_black_24dp);

        mn0.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Going home drops the extracted audio; this activity is not finished, so it stays
                // below MainActivity in the back stack.
                if (FILE_TEMP_AUDIO.exists()) {
                    FILE_TEMP_AUDIO.delete();
                }
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                return true;
            }
        });

        mn1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(getApplicationContext(), Create.class);
                // Passes the same path, so Create opens the picture now shown.
                i.putExtra("string_image", string_file_actual_path);
                startActivity(i);
                return true;
            }
        });

        mn2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                File file_send = new File(string_file_actual_path);
                // Shares the original picked file, note bytes included, not the temp image.
                Uri uri_send = Uri.fromFile(file_send);
                if ( uri_send != null) {
                    Log.v(TAG, "6699: " + "- file is not null -");
                } else {
                    Log.v(TAG, "6699: " + "- file is null -");
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");

                emailIntent.putExtra(Intent.EXTRA_STREAM, uri_send);

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Talking_Picture");
                // createChooser lets the user pick the app that receives the shared file.
                startActivity(Intent.createChooser(emailIntent, "Send email..."));

                return true;
            }
        });

        mn3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override

            public boolean onMenuItemClick(MenuItem item) {

                // Same cleanup as the close item in MainActivity: deletes both temp files, then
                // finishes the task's activities.
                File jpg_file = new File(STRING_TEMP_IMAGE);
                File audio_file = new File(STRING_TEMP_AUDIO);
                if (jpg_file.exists()) {
                    jpg_file.delete();
                }
                if (audio_file.exists()) {
                    audio_file.delete();
                }

                finishAffinity();
                return true;
            }
        });

        return true;
    }
}
