/*
 * Lets the user turn a picture into a Talking Picture by adding text and a recorded voice clip,
 * then saving it under a chosen name. onCreate receives the image path in the "string_image" extra
 * and checks it with CheckFileType. A file that passes has its stored text loaded through
 * TP_Player, while any other image is re-encoded as JPEG into a shared temp file. Recording and
 * playback go through a second temp file for the audio. Saving hands both temp paths and the text
 * to TP_Creater, then opens a name dialog whose confirm button is driven by CustomListener, which
 * reads the static name field and moves the temp image to its final place.
 */
package com.torrevia.liu.talking_picture;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Create extends AppCompatActivity {
    ImageButton record_Button, play_Button, save_Button, cancel_Button;
    ImageView picked_image;
    EditText edit_text;
    Uri imageUri;
    /**
     * The temp image and audio paths must match the literals in CustomListener, which renames the
     * temp image and deletes both files after a save.
     */
    String STRING_TEMP_IMAGE = Environment.getExternalStorageDirectory()
            +"/TalkingPicture"+"/temp_image.jpg";
    String STRING_TEMP_AUDIO = Environment.getExternalStorageDirectory()
            +"/TalkingPicture"+"/temp_audio.3gpp";
    /**
     * True when the next click on the record button starts a recording; it flips to false only
     * after start succeeds, and back to true on stop.
     */
    boolean ready_to_record=true;
    MediaPlayer media_player=null;
    MediaRecorder recorder=null;
    File FILE_TEMP_IMAGE = new File(STRING_TEMP_IMAGE);
    File FILE_TEMP_AUDIO = new File(STRING_TEMP_AUDIO);
    static final int REQUEST_CODE1 = 21;
    static final String TAG = "checkError";
    /**
     * Static so that CustomListener, which holds no reference to this activity, can read the typed
     * name and reset it; each save click replaces it with a new EditText.
     */
    static EditText edittext_savefilename;
    static AlertDialog.Builder alert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_edit);
        picked_image=((ImageView) findViewById(R.id.picked_imageView));
        record_Button=(ImageButton)findViewById(R.id.recordButton);
        play_Button=(ImageButton)findViewById(R.id.playButton);
        save_Button=(ImageButton)findViewById(R.id.saveButton);
        cancel_Button=(ImageButton) findViewById(R.id.cancelButton);
        edit_text = (EditText) findViewById(R.id.editText);
        File folder = new File(Environment.getExternalStorageDirectory()
                +"/TalkingPicture");
        // mkdir creates only the last folder level and returns false if it already exists, which
        // does no harm here; the temp files and the saved pictures all live in this folder.
        folder.mkdir();
        // Leftover temp files from an earlier visit are removed so a save can't pick up old audio
        // or an old image.
        if (FILE_TEMP_IMAGE.exists()) FILE_TEMP_IMAGE.delete();
        if (FILE_TEMP_AUDIO.exists())FILE_TEMP_AUDIO.delete();
        String string_file_actual_path= getIntent().getStringExtra("string_image");
        // check whether is a talking picture file
        CheckFileType test_check = new CheckFileType();
        test_check.setFile(string_file_actual_path);
        // getFileTypeResult runs the whole check on each call. The name must end in "jpg", and the
        // last 4 bytes, read as a big-endian int, must give a text size (top byte) of at most 100
        // and an audio size (low 3 bytes) of at most 150000, with at least 100 bytes left for the
        // image.
        boolean filetype_test = test_check.getFileTypeResult();
        if (filetype_test) {
            Log.v(TAG, "2289:test point 1");
            Toast.makeText(getApplicationContext(), R.string.thisistpfile,
                    Toast.LENGTH_SHORT).show();
            TP_Player playTalkingPicture = new TP_Player();
            playTalkingPicture.setImage(string_file_actual_path);
            // The text returned by TP_Player goes into the edit box, so the user edits the stored
            // text rather than starting from empty.
            String s=playTalkingPicture.getFile();
            File file_image = new File(string_file_actual_path);
            long file_size = file_image.length();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize only shrinks the preview bitmap, and the decoder rounds it down to a
            // power of two, so 9 acts as 8. For example, a 1,500,000-byte file is shown at one
            // eighth of its width and height.
            if(file_size < 100*1000) options.inSampleSize = 1;
            else if(file_size < 500*1000) options.inSampleSize = 4;
            else if(file_size < 800*1000) options.inSampleSize = 4;
            else if(file_size < 2000*1000) options.inSampleSize = 9;
            else if(file_size >= 2000*1000) options.inSampleSize = 9;
            Bitmap image_bitmapCompressed = BitmapFactory.decodeFile(string_file_actual_path, options);
            picked_image.setImageBitmap(image_bitmapCompressed);
            edit_text.setText(s);
            Log.v(TAG, "2290:this is Talking_Picture file, set text and audio");
        } else {
            Log.v(TAG, "2288:test point 2");
            Toast.makeText(getApplicationContext(), "Please add text and audio.",
                    Toast.LENGTH_SHORT).show();
            try {
                Log.v(TAG, "1016: create");
                imageUri = Uri.parse("file://" + string_file_actual_path);
                long file_size = new File(string_file_actual_path).length();
                Log.v(TAG, "1016: file size is :" + file_size);
                // openInputStream throws FileNotFoundException for a missing path. That lands in
                // the same catch as an image that won't decode, which shows the unableopen toast.
                InputStream inputStream = getContentResolver().openInputStream(imageUri);
                Bitmap image_bitmap = BitmapFactory.decodeStream(inputStream);
                // A file that is not an image decodes to null and can't be opened either.
                if (image_bitmap == null) throw new FileNotFoundException(string_file_actual_path);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The JPEG quality falls as the source grows: 100 under 200,000 bytes, 80 under
                // 500,000, 60 under 800,000, 40 under 2,000,000, and 20 otherwise. A 650,000-byte
                // photo is therefore written at quality 60 from the full-size bitmap, since the
                // sample size set beside each quality is only used for the preview decode below.
                if(file_size < 200*1000){
                    options.inSampleSize = 1;
                    Log.v(TAG, "1016: start-tiny" + image_bitmap.getByteCount());
                    image_bitmap.compress(Bitmap.CompressFormat.JPEG,100,stream);
                    Log.v(TAG, "1016: end-tiny" + stream.size());
                }
                else if(file_size < 500*1000){
                    options.inSampleSize = 1;
                    Log.v(TAG, "1016: start-small" + image_bitmap.getByteCount());
                    image_bitmap.compress(Bitmap.CompressFormat.JPEG,80,stream);
                    Log.v(TAG, "1016: end-small" + stream.size());
                }
                else if(file_size < 800*1000){
                    options.inSampleSize = 4;
                    Log.v(TAG, "1016: start-normal" + image_bitmap.getByteCount());
                    image_bitmap.compress(Bitmap.CompressFormat.JPEG,60,stream);
                    Log.v(TAG, "1016: end-normal" + stream.size());
                }
                else if(file_size < 2000*1000){
                    options.inSampleSize = 9;
                    Log.v(TAG, "1016: start-big" + image_bitmap.getByteCount());
                    image_bitmap.compress(Bitmap.CompressFormat.JPEG,40,stream);
                    Log.v(TAG, "1016: end-big" + stream.size());
                }
                else if(file_size >= 2000*1000){
                    options.inSampleSize = 9;
                    Log.v(TAG, "1016: start-large" + image_bitmap.getByteCount());
                    image_bitmap.compress(Bitmap.CompressFormat.JPEG,20,stream);
                    Log.v(TAG, "1016: end-large" + stream.size());
                }
                byte[] byteArray = stream.toByteArray();
                // The file is decoded a second time with the chosen sample size, so the preview
                // uses less memory than image_bitmap, which is kept only for compression.
                Bitmap image_bitmapCompressed = BitmapFactory.decodeFile(string_file_actual_path, options);
                picked_image.setImageBitmap(image_bitmapCompressed);
                // The re-encoded bytes become the temp image that the save step later uses; if an
                // exception is thrown earlier, no temp image is written.
                FileOutputStream out = new FileOutputStream(FILE_TEMP_IMAGE);
                out.write(byteArray);
                out.close();
                inputStream.close(); // important to close the input stream
                stream.close();
                Log.v(TAG, "1016: show-image" + image_bitmap.getByteCount());
                Log.v(TAG, "1017: create");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.unableopen,
                        Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Record
        record_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ready_to_record is false while recording. A failed prepare leaves it true.
                if (ready_to_record) {
                    // The recorder stopped last time is released here, when the next recording
                    // starts, or when the screen is destroyed.
                    if (recorder!=null) recorder.release();
                    if (FILE_TEMP_AUDIO.exists())FILE_TEMP_AUDIO.delete();
                    // MediaRecorder needs its calls in this order: the audio source before the
                    // output format, and the encoder and output file after the format, all before
                    // prepare and start.
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    recorder.setOutputFile(STRING_TEMP_AUDIO);
                    // The limit is 2*60*1000 = 120000 milliseconds.
                    recorder.setMaxDuration(2*60*1000);// set maximum time is 2 mins
                    try {
                        recorder.prepare();
                        recorder.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Returning here skips the toggle, so the button keeps its record icon and
                        // the next click tries again.
                        return;
                    }
                    ready_to_record = !ready_to_record;
                    record_Button.setImageResource(R.drawable.tpstop);
                } else {
                    // Stop without release keeps recorder non-null, and the next start releases it.
                    if (recorder!=null) recorder.stop();
                    ready_to_record = !ready_to_record;
                    record_Button.setImageResource(R.drawable.tprecord);
                }
            }
        });
        // Play
        play_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any previous player is released first, so repeated clicks don't leave several
                // players holding the audio.
                if(media_player!=null) {try {media_player.release();} catch (Exception e) {e.printStackTrace();}}
                media_player = new MediaPlayer();
                try {
                    // If no clip has been recorded, the temp audio file is absent and
                    // setDataSource throws an IOException, which the click only logs.
                    media_player.setDataSource(STRING_TEMP_AUDIO);
                    // prepare is synchronous, so playback starts right after it on the UI thread.
                    media_player.prepare();
                    media_player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Save
        save_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "2230:");
                final String text_string =edit_text.getText().toString();
                Log.v(TAG, "2231:"+text_string);
                Log.v(TAG, "1018: create");
                // TP_Creater is given the two temp paths and the text. CustomListener later
                // renames the file at the temp image path, so whatever mergeFile leaves there is
                // what gets saved.
                TP_Creater talkingPicture = new TP_Creater();
                talkingPicture.setImage(STRING_TEMP_IMAGE);
                talkingPicture.setAudio(STRING_TEMP_AUDIO);
                talkingPicture.setText(text_string);
                talkingPicture.mergeFile();
                Log.v(TAG, "1019: create");
                Log.v(TAG, "2232:");
                // show dialog to input output file name
                alert = new AlertDialog.Builder(Create.this);
                edittext_savefilename = new EditText(Create.this);
                // With setCancelable(false), back or a touch outside won't close the dialog, so
                // only its two buttons can.
                alert.setCancelable(false);
                alert.setMessage(R.string.enterfilename);
                alert.setTitle(R.string.filename);
                alert.setView(edittext_savefilename);
                // The empty listener only makes the positive button appear; its behaviour is
                // replaced below.
                alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                // The negative button keeps the default handling, which closes the dialog and
                // leaves the temp files in place for another try.
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                AlertDialog d = alert.create();
                d.show();
                // getButton returns null until show() has run, so this must come after it. Setting
                // the listener on the button itself bypasses the automatic dismiss, which lets
                // CustomListener keep the dialog open when the name is already taken.
                Button theButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                theButton.setOnClickListener(new CustomListener(d));
                Log.v(TAG, "1020: create");
            }});
        // set create page cancel button on click listener
        cancel_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The temp files are deleted before leaving, so the next visit to this screen
                // starts clean.
                if (FILE_TEMP_IMAGE.exists())FILE_TEMP_IMAGE.delete();
                if (FILE_TEMP_AUDIO.exists())FILE_TEMP_AUDIO.delete();
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Leaving the screen for good frees the microphone and the player.
        if (recorder!=null) recorder.release();
        if (media_player!=null) media_player.release();
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Items are added with ids 1 to 3 and empty titles, so only their icons show;
        // SHOW_AS_ACTION_ALWAYS puts all three in the action bar instead of the overflow menu.
        final MenuItem menuItem0 = menu.add(0,1,1,"");
        menuItem0.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem0.setIcon(R.drawable.ic_home_black_24dp);
        final MenuItem menuItem1 = menu.add(0,2,2,"");
        menuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem1.setIcon(R.drawable.ic_save_black_24dp);
        final MenuItem menuItem2 = menu.add(0,3,3,"");
        menuItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem2.setIcon(R.drawable.ic_close_black_24dp);
        menuItem0.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Home does the same as the cancel button: it drops the temp files and opens
                // MainActivity.
                if (FILE_TEMP_IMAGE.exists())FILE_TEMP_IMAGE.delete();
                if (FILE_TEMP_AUDIO.exists())FILE_TEMP_AUDIO.delete();
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                return true;
            }
        });
        // Repeats the save button's work but passes resolved strings instead of resource ids; the
        // dialog wiring and its order are the same.
        menuItem1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Log.v(TAG, "2230:");
                final String text_string =edit_text.getText().toString();
                Log.v(TAG, "2231:"+text_string);
                Log.v(TAG, "1021: create");
                TP_Creater talkingPicture = new TP_Creater();
                talkingPicture.setImage(STRING_TEMP_IMAGE);
                talkingPicture.setAudio(STRING_TEMP_AUDIO);
                talkingPicture.setText(text_string);
                talkingPicture.mergeFile();
                Log.v(TAG, "1022: create");
                Log.v(TAG, "2232:");
                // show dialog to input output file name
                alert = new AlertDialog.Builder(Create.this);
                edittext_savefilename = new EditText(Create.this);
                alert.setCancelable(false);
                alert.setMessage(getString(R.string.enterfilename));
                alert.setTitle(getString(R.string.filename));
                alert.setView(edittext_savefilename);
                alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                Log.v(TAG, "1023: create");
                AlertDialog d = alert.create();
                d.show();
                Button theButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                theButton.setOnClickListener(new CustomListener(d));
                return true;
            }
        });
        menuItem2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                File jpg_file = new File(STRING_TEMP_IMAGE);
                File audio_file = new File(STRING_TEMP_AUDIO);
                if (jpg_file.exists())jpg_file.delete();
                if (audio_file.exists())audio_file.delete();
                // finishAffinity closes this activity and those below it in the task that share
                // its affinity, so close leaves the app rather than returning to an earlier
                // screen.
                finishAffinity();
                return true;
            }
        });
        // Returning true makes the menu visible.
        return true;
    }
}
