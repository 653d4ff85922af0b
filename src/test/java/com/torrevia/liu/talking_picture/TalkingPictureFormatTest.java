/*
 * Checks the talking picture format. TP_Creater merges a note and a voice into a photo, TP_Player
 * splits them back into the returned text, temp_audio.3gpp and temp_image.jpg, and CheckFileType
 * accepts or rejects a file by its extension, length and 4-byte trailer. The trailer int holds the
 * text size in its top byte and the audio size in its low 24 bits.
 */
package com.torrevia.liu.talking_picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file format: TP_Creater's tail, TP_Player's split and CheckFileType's rules. */
@RunWith(RobolectricTestRunner.class)
public class TalkingPictureFormatTest {

    @Test
    public void mergeThenSplitGivesBackImageTextAndAudio() throws Exception {
        // TP_Player writes its temp files into this folder, which nothing else creates in this
        // test.
        Host.folder("").mkdir();
        // photo() draws the same bitmap each time, so these bytes match the image part of the
        // merged file written next.
        byte[] image = Files.readAllBytes(Host.photo("beach.jpg").toPath());
        File picture = Host.talkingPicture("beach.jpg", "hello", CreateTest.VOICE);

        TP_Player player = new TP_Player();
        player.setImage(picture.getPath());

        assertEquals("hello", player.getFile());
        assertArrayEquals(CreateTest.VOICE, Files.readAllBytes(Host.folder("temp_audio.3gpp").toPath()));
        // The image part comes back byte for byte, without the note or the voice.
        assertArrayEquals(image, Files.readAllBytes(Host.folder("temp_image.jpg").toPath()));

        String longNote = "a long note ".repeat(25); // 300 bytes, more than the trailer's size byte holds
        player.setImage(Host.talkingPicture("long.jpg", longNote, CreateTest.VOICE).getPath());
        // Only the first 255 characters return. The voice still splits out whole, so the sizes
        // stay consistent.
        assertEquals(longNote.substring(0, 255), player.getFile());
        assertArrayEquals(CreateTest.VOICE, Files.readAllBytes(Host.folder("temp_audio.3gpp").toPath()));
    }

    /** A .jpg file of the given length whose last 4 bytes claim these text and audio sizes. */
    private static boolean check(String name, int length, int textSize, int audioSize) throws Exception {
        // Written in the storage root, outside the app folder.
        File file = new File(Host.folder("").getParentFile(), name);
        ByteBuffer bytes = ByteBuffer.allocate(length);
        // Files shorter than 4 bytes get no trailer, since a put at a negative index would throw.
        if (length >= 4) bytes.putInt(length - 4, (textSize << 24) + audioSize);
        Files.write(file.toPath(), bytes.array());
        CheckFileType check = new CheckFileType();
        check.setFile(file.getPath());
        return check.getFileTypeResult();
    }

    @Test
    public void checkFileTypeAcceptsOnlyJpgsWhoseTrailerFits() throws Exception {
        // 1000 bytes holding 100 bytes of text and 10 of audio is accepted.
        assertTrue(check("fits.jpg", 1000, 100, 10));
        assertFalse(check("fits.png", 1000, 100, 10));
        // A 99-byte file and an empty file are both rejected.
        assertFalse(check("small.jpg", 99, 0, 0));
        assertFalse(check("empty.jpg", 0, 0, 0));
        // 101 bytes of text is rejected where 100 passes.
        assertFalse(check("long-text.jpg", 1000, 101, 10));
        // 150000 bytes of audio passes and 150001 does not.
        assertTrue(check("long-audio.jpg", 200000, 0, 150000));
        assertFalse(check("too-long-audio.jpg", 200000, 0, 150001));
        // 10 + 900 + 4 = 914 bytes claimed in a 1000-byte file is still rejected.
        assertFalse(check("past-the-start.jpg", 1000, 10, 900));
    }
}
