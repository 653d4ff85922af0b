package com.torrevia.liu.talking_picture;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class merges the text and the audio file into the image file: it appends the text bytes,
 * the audio bytes and a 4-byte size trailer to the tail of the image file.
 */
public class TP_Creater {
    byte[] bytes_text;
    String output_file;
    String input_image;
    String input_audio;
    String input_text;
    private static final String TAG = "checkError";

    public void setImage(String image) { input_image = image; }

    public void setAudio(String audio) { input_audio = audio; }

    public void setText(String text) { input_text = text; }

    /**
     * The image file is changed in place, in this order: text bytes, audio bytes, then the 4-byte
     * trailer. TP_Player reads the trailer from the last 4 bytes, so the order must hold. A second
     * call stacks another block, and only the last trailer is read.
     */
    public void mergeFile() {
        File imageFile = new File(input_image);
        File audioFile = new File(input_audio);
        Log.v(TAG, "1024: tp_creater");

        // The text is encoded with the platform default charset, and TP_Player decodes with the
        // same default.
        byte b_text[] = input_text.getBytes();
        // The trailer keeps the text size in one byte, so a longer text is cut to 255 bytes.
        if (b_text.length > 255) b_text = Arrays.copyOf(b_text, 255);

        int int_audio_size = (int) audioFile.length();
        int int_text_size = b_text.length;
        Log.v(TAG, "1025: tp_creater");

        // The trailer fits only if the audio is under 16,777,216 bytes. A larger size spills into
        // the text field. Example: text 5 and audio 1000 give
        // 83,887,080, written big-endian as 05 00 03 E8.
        ByteBuffer b = ByteBuffer.allocate(4);
        // the highest byte holds the text size, the lower three bytes the audio size
        //把数据放入Buffer数组
        b.putInt(16777216 * int_text_size + int_audio_size);
        byte[] result = b.array();
        Log.v(TAG, "3333:" + result[3] + ":" + result[2] + ":" + result[1] + ":" + result[0]);
        Log.v(TAG, "1026: tp_creater");
        try {
            FileInputStream in = new FileInputStream(audioFile);
            FileOutputStream out = new FileOutputStream(imageFile, true);
            Log.v(TAG, "3335:" + int_text_size + "+audio" + int_audio_size);
            out.write(b_text);
            int aByteOfData = in.read();

            while (aByteOfData != -1) {
                out.write(aByteOfData);
                aByteOfData = in.read();
            }
            out.write(result);
            in.close();
            out.close();
            Log.v(TAG, "1027: tp_creater");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
