package com.torrevia.liu.talking_picture;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Each check below can only clear result, never set it back to true, so one failed check makes the
 * file fail.
 */
public class CheckFileType {
    String string_input_image;
    boolean result = true;
    private static final String TAG = "checkError";
    boolean jpg_result = true;
    public void setFile(String image){
        string_input_image = image;
    }
    /**
     * setFile must be called first; a null path fails in checkFileBytes.
     */
    public boolean getFileTypeResult(){
        checkFileBytes();
        Log.v(TAG, "7700");
        return result;
    }
    public void checkFileBytes(){ // a Talking Picture file stores the text and audio sizes in its last 4 bytes
        // With no "." the whole path is compared. The match is exact, so "JPG" or "jpeg" fails.
        String file_type = string_input_image.substring(string_input_image.lastIndexOf(".")+1); // get substring after "." this is file type
        if (!file_type.equals("jpg")){ // need to be jpg file
            jpg_result = false;
            result = false;
            Log.v(TAG, "7750:not jpg file");
        } // check file type : jpg
        if (jpg_result){
            File image_file = new File(string_input_image);
            if(image_file.length()<100) {
                result = false;
                Log.v(TAG, "7751:too small" + image_file.length());
            } // keep checking the rest anyway
            byte[] last_four_bytes=new byte[4];
            int none_image_size = 0;
            int audio_size=0, text_size=0;
            long totalFileSize = 0;
            Log.v(TAG, "1008: checkfiletype");
            try {
                FileInputStream in = new FileInputStream(image_file);
                FileChannel fc = in.getChannel();
                // A file under 4 bytes is read from its start, and the size check above fails it.
                fc.position(Math.max(fc.size()-4, 0)); // last 4 bytes hold the text and audio sizes
                in.read(last_four_bytes); // read the last 4 bytes to byte array
                // Example: bytes 05 00 10 00 give 0x05001000, so text_size is 5 and audio_size is
                // 0x1000, which is 4096.
                none_image_size = ByteBuffer.wrap(last_four_bytes).getInt(); // big-endian int from the 4 bytes
                // high byte is the text size, low 3 bytes the audio size
                audio_size = none_image_size%0x1000000;
                text_size = none_image_size/0x1000000;
                totalFileSize = image_file.length();
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.v(TAG, "7770:file not found");
            } catch (IOException e) {
                e.printStackTrace();
                Log.v(TAG, "7771:IO exception error");
            }
            // If the read threw, all sizes are still 0, so the image-size check below fails and
            // result becomes false.
            Log.v(TAG, "1009: checkfiletype");
            // text_size comes from one signed byte, so it can only be -128 to 127.
            if (text_size>100||text_size<0) {
                result=false;
                Log.v(TAG, "7775:text size over 100");
            } else {
                Log.v(TAG, "7781:text size"+text_size);
            }
            if (audio_size>150000||audio_size<0) {
                result=false;
                Log.v(TAG, "7776:audio size over 150 k");
            } else {
                Log.v(TAG, "7782:audio size"+audio_size);
            }
            // The part of the file left for the image, after removing the text and audio, must be
            // at least 100 bytes.
            if (totalFileSize-text_size-audio_size<100) {
                result=false;
                Log.v(TAG, "7777:file too small");
            } else {
                Log.v(TAG, "7783:image size"+(totalFileSize-text_size-audio_size));
            }
        }
        if (!result) {
            Log.v(TAG, "7780:file is not a talking picture file. ");
        }
    }
}
