/*
 * Splits a picture that carries a note into its parts, using the 4-byte size trailer at the end of
 * the file. The bytes before the note go to temp_image.jpg, the text bytes become the returned
 * String, and the audio bytes go to temp_audio.3gpp, both under TalkingPicture on external
 * storage. The caller sets the path with setImage and then calls getFile, which runs splitFile. On
 * any IO error it only logs, so the text keeps its earlier value, which is null on a new object.
 */
package com.torrevia.liu.talking_picture;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class gets the text and the audio file from the tail of
 * the image file.
 * use splitFile() to finish this work.
 */
public class TP_Player {
    File FILE_TEMP_AUDIO;
    File FILE_TEMP_IMAGE;
    /**
     * The 4-byte buffer that receives the trailer.
     */
    byte[] size_bytes;
    String string_input_image;
    String string_output_text;
    private static final String TAG = "checkError";

    /* constructor */
    public TP_Player() {
        size_bytes = new byte[4];
        FILE_TEMP_AUDIO = new File(Environment.getExternalStorageDirectory() + "/TalkingPicture/temp_audio.3gpp");
        FILE_TEMP_IMAGE = new File(Environment.getExternalStorageDirectory() + "/TalkingPicture/temp_image.jpg");
    }

    /**
     * Set the image.
     * @param image image.
     */
    public void setImage(String image) {

        string_input_image = image;
    }

    /**
     * Use splitFile to get  audio file return text.
     * @return text
     */

    public String getFile() {
        // The returned text is whatever splitFile stored last, so a failed split returns null on a
        // fresh player.
        splitFile();
        return string_output_text;
    }

    /**
     * Split the input image into the temp jpg, the text and the temp audio file.
     */
    public void splitFile() {
        Log.v(TAG, "8880:" + "split file" + string_input_image);
        File imageFile = new File(string_input_image);
        Log.v(TAG, "8881:" + "initial file" );
        Log.v(TAG, "1010: tp_player");

        try {
            FileInputStream in = new FileInputStream(imageFile);
            // A file shorter than 4 bytes cannot hold the trailer.
            if (in.getChannel().size() < 4) {
                in.close();
                throw new IOException("file too short for size trailer");
            }
            // Moves the stream to the last 4 bytes, where the trailer sits.
            in.getChannel().position(in.getChannel().size() - 4);

            if (in.read(size_bytes) != 4) {
                in.close();
                throw new IOException("incomplete size trailer");
            }
            Log.v(TAG, "8882:" );
            // ByteBuffer reads big-endian by default. Example: trailer bytes 0A 00 10 00 give
            // 167,776,256, which splits into text 10 and audio 4096.
            int none_image_size = ByteBuffer.wrap(size_bytes).getInt();
            // the highest byte holds the text size, the lower three bytes the audio size
            int int_audio_size = none_image_size & 0xFFFFFF;
            // The unsigned shift keeps a top byte of 0x80 or more as 128 to 255 instead of going
            // negative.
            int int_text_size  = none_image_size >>> 24;


            Log.v(TAG, "8890:audio-" + int_audio_size + "-text-" + int_text_size);


            long totalFileSize = imageFile.length();

            // Example: a 50,000-byte file with text 10 and audio 4096 gives a text start of 45,890
            // and an audio start of 45,900.
            long startTextPosition = totalFileSize - ((long) int_audio_size + int_text_size + 4);

            long startAudioPosition = totalFileSize - (int_audio_size + 4L);

            if (startTextPosition < 0) {
                in.close();
                throw new IOException("sizes in trailer exceed file length");
            }

            // The stream was left at the end of the file, so it is reopened to read again from
            // byte 0.
            in.close();
            Log.v(TAG, "1011: tp_player");

            // return input to start
            in = new FileInputStream(imageFile);

            Log.v(TAG, "8891:" + in.available());

            int aByteOfData;
            FileOutputStream jpg_out = new FileOutputStream(FILE_TEMP_IMAGE);
            Log.v(TAG, "8891: " + "temp file assigned to jpg_out");
            // The loop reads byte by byte and leaves the stream right at the text start, so the
            // text and audio reads below go on from here in order.
            for (int i = 0; i < startTextPosition; i++) {
                aByteOfData = in.read();
                jpg_out.write(aByteOfData);
            }
            jpg_out.close();

            Log.v(TAG, "8892:" + FILE_TEMP_IMAGE.length());
            Log.v(TAG, "8893:" + in.available());
            // A text size of 0 gives an empty string, not null.
            if ( int_text_size == 0) {
                string_output_text = "";
            } else {
                byte[] char_text = new byte[int_text_size];
                for (int i = 0; i < int_text_size; i++) {
                    aByteOfData = in.read();
                    char_text[i] = (byte) aByteOfData;
                    Log.v(TAG, "8894:" + char_text[i]);
                }
                // new String decodes the bytes with the platform default charset.
                string_output_text = new String(char_text);
                Log.v(TAG, "8895:" + string_output_text);
            }
            Log.v(TAG, "1012: tp_player");

            // the rest of the file, up to the size trailer, is the 3gpp audio
            FileOutputStream out = new FileOutputStream(FILE_TEMP_AUDIO);
            // Runs exactly int_audio_size times and stops before the trailer, so the trailer bytes
            // never reach the audio file.
            for (long i = startAudioPosition; i < totalFileSize - 4; i++) {
                out.write(in.read());
            }
            Log.v(TAG, "1013: tp_player");

            in.close();
            out.close();

        } catch ( FileNotFoundException e) {
            e.printStackTrace();
            Log.v(TAG, "8897:" + "file not found");
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "8898:" + "IO exception error");
        }
        // This runs even after a failure, so it logs the length of whatever audio file is left on
        // disk.
        Log.v(TAG, "8899:" + FILE_TEMP_AUDIO.length());
    }
}
