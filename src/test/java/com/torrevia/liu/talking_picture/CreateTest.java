/*
 * Drives the Create screen under Robolectric. Each test opens it on a photo path passed as the
 * "string_image" extra, then checks the files it leaves in the app folder, its views, the recorder
 * and player state, and the next screen it starts. Opening a plain photo re-encodes it into
 * temp_image.jpg. Opening a talking picture splits its note into the text field and its voice into
 * temp_audio.3gpp. Tests that leave the screen more than once write both temp files again before
 * each exit, so that every deletion is observed afresh.
 */
package com.torrevia.liu.talking_picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CreateTest {
    /**
     * Shared with the format and ViewImage tests as the voice bytes to merge and expect back.
     */
    static final byte[] VOICE = "#!AMR\n a short voice recording".getBytes();

    /**
     * Kept so a test can destroy the same activity later and see the recorder or player released.
     */
    private ActivityController<Create> screen;

    /**
     * setup() drives the activity through creation to resume, so everything done on opening has
     * already happened when this returns.
     */
    private Create open(File file) {
        Intent intent = new Intent().putExtra("string_image", file.getAbsolutePath());
        screen = Robolectric.buildActivity(Create.class, intent).setup();
        return screen.get();
    }

    /** What the microphone would leave at the temp audio path. */
    private static File record() throws Exception {
        return Files.write(Host.folder("temp_audio.3gpp").toPath(), VOICE).toFile();
    }

    /**
     * Reads which drawable resource the record button was last given, through the drawable's
     * shadow.
     */
    private static int shownIcon(Create create) {
        return shadowOf(((ImageButton) create.findViewById(R.id.recordButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void plainPhotoIsReencodedIntoTempImageAndPreviewed() throws Exception {
        Create create = open(Host.photo("beach.jpg"));

        byte[] temp = Files.readAllBytes(Host.folder("temp_image.jpg").toPath());
        assertTrue(temp.length > 100);
        // 0xFF 0xD8 are the JPEG start-of-image marker, so the temp file is a real JPEG, not an
        // empty placeholder.
        assertEquals((byte) 0xFF, temp[0]);
        assertEquals((byte) 0xD8, temp[1]);
        assertNotNull(((ImageView) create.findViewById(R.id.picked_imageView)).getDrawable());

        // Put beside the app folder, in the storage root, with a .jpg name but plain text inside.
        File notAnImage = Files.write(new File(Host.folder("").getParentFile(), "notes.jpg").toPath(),
                "shopping list".getBytes()).toFile();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a decoder answers null for it
        open(notAnImage);
        assertEquals(create.getString(R.string.unableopen), ShadowToast.getTextOfLatestToast());
        // The first open wrote temp_image.jpg, so reopening on an image that cannot be decoded
        // must leave no temp image behind.
        assertFalse(Host.folder("temp_image.jpg").exists());
    }

    @Test
    public void talkingPictureIsSplitIntoTextFieldAndTempAudio() throws Exception {
        File picture = Host.talkingPicture("talking.jpg", "happy birthday", VOICE);

        // The 14-byte note and VOICE come back out of the trailer that TP_Creater appended.
        Create create = open(picture);

        assertEquals("happy birthday", ((EditText) create.findViewById(R.id.editText)).getText().toString());
        assertArrayEquals(VOICE, Files.readAllBytes(Host.folder("temp_audio.3gpp").toPath()));
        assertNotNull(((ImageView) create.findViewById(R.id.picked_imageView)).getDrawable());
    }

    @Test
    public void recordButtonStartsAndStopsTheRecorder() throws Exception {
        Create create = open(Host.photo("beach.jpg"));
        View button = create.findViewById(R.id.recordButton);

        // First click: recording goes to the temp audio path, and the icon turns to stop.
        button.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(create.recorder).getState());
        assertEquals(Host.folder("temp_audio.3gpp").getPath(), shadowOf(create.recorder).getOutputPath());
        assertEquals(R.drawable.tpstop, shownIcon(create));

        // Second click stops recording and brings back the record icon.
        button.performClick();
        assertFalse(shadowOf(create.recorder).getState() == ShadowMediaRecorder.STATE_RECORDING);
        assertEquals(R.drawable.tprecord, shownIcon(create));

        // A third click starts again, so destroy is checked while the recorder is live.
        button.performClick();
        screen.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(create.recorder).getState());
    }

    @Test
    public void playButtonPlaysTheTempAudio() throws Exception {
        Create create = open(Host.photo("beach.jpg"));
        DataSource recording = DataSource.toDataSource(record().getPath());
        // ShadowMediaPlayer needs media info for a data source, here a 1000 ms duration with no
        // preparation delay. Without it, setting the source fails.
        ShadowMediaPlayer.addMediaInfo(recording, new ShadowMediaPlayer.MediaInfo(1000, 0));

        create.findViewById(R.id.playButton).performClick();

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(create.media_player).getState());
        assertEquals(recording, shadowOf(create.media_player).getDataSource());

        screen.destroy();
        // Destroying the screen releases the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(create.media_player).getState());
    }

    @Test
    public void saveButtonMergesNoteIntoNamedFileAndOpensIt() throws Exception {
        // Installed before opening, so the app's insert lands in media.rows.
        Host.MediaStoreHost media = Host.MediaStoreHost.install();
        Create create = open(Host.photo("beach.jpg"));
        record();
        ((EditText) create.findViewById(R.id.editText)).setText("at the beach");

        create.findViewById(R.id.saveButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's name field is a static on Create, so the test types the name there
        // directly.
        Create.edittext_savefilename.setText("trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File saved = Host.folder("trip.jpg");
        byte[] bytes = Files.readAllBytes(saved.toPath());
        // The tail is note, voice, then a 4-byte int: 12 + VOICE.length + 4 bytes, which is 16 +
        // VOICE.length.
        byte[] tail = Arrays.copyOfRange(bytes, bytes.length - 16 - VOICE.length, bytes.length);
        ByteBuffer expected = ByteBuffer.allocate(tail.length).put("at the beach".getBytes()).put(VOICE)
                .putInt((12 << 24) + VOICE.length);
        assertArrayEquals(expected.array(), tail);
        // The first row inserted into the MediaStore carries the saved file's path.
        assertEquals(saved.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
        Intent opened = Host.nextScreen(create);
        assertEquals(ViewImage.class.getName(), opened.getComponent().getClassName());
        assertEquals(saved.getAbsolutePath(), opened.getStringExtra("string_image"));
        // A successful save closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void saveMenuItemKeepsDialogOpenWhenNameIsTakenOrUnusable() throws Exception {
        Host.MediaStoreHost media = Host.MediaStoreHost.install();
        Create create = open(Host.photo("beach.jpg"));
        record();
        // An empty trip.jpg already exists, so the name "trip" is taken.
        assertTrue(Host.folder("trip.jpg").createNewFile());

        // Menu item 2 is save.
        shadowOf(create).getOptionsMenu().performIdentifierAction(2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Create.edittext_savefilename.setText("no/such"); // a folder that isn't there
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        // An unusable name leaves the temp image in place and adds no MediaStore row.
        assertTrue(Host.folder("temp_image.jpg").length() > 100);
        assertTrue(media.rows.isEmpty());

        Create.edittext_savefilename.setText("trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A taken name clears the field and shows filealreadyexist as its hint. The dialog stays
        // open and the existing file keeps its 0 bytes.
        assertEquals("", Create.edittext_savefilename.getText().toString());
        assertEquals(create.getString(R.string.filealreadyexist), Create.edittext_savefilename.getHint().toString());
        assertTrue(dialog.isShowing());
        assertEquals(0, Host.folder("trip.jpg").length());
    }

    @Test
    public void leavingDropsTempFiles() throws Exception {
        Create create = open(Host.photo("beach.jpg"));
        record();
        create.findViewById(R.id.cancelButton).performClick();
        assertLeftForMainActivity(create);

        // Only the file's existence matters here, so any bytes will do.
        Files.write(Host.folder("temp_image.jpg").toPath(), VOICE);
        record();
        // Menu item 1 leaves for MainActivity, like the cancel button.
        shadowOf(create).getOptionsMenu().performIdentifierAction(1, 0);
        assertLeftForMainActivity(create);

        Files.write(Host.folder("temp_image.jpg").toPath(), VOICE);
        record();
        // Menu item 3 deletes both temp files and finishes without starting another screen.
        shadowOf(create).getOptionsMenu().performIdentifierAction(3, 0);
        assertFalse(Host.folder("temp_image.jpg").exists());
        assertFalse(Host.folder("temp_audio.3gpp").exists());
        assertTrue(create.isFinishing());
    }

    private static void assertLeftForMainActivity(Create create) {
        assertFalse(Host.folder("temp_image.jpg").exists());
        assertFalse(Host.folder("temp_audio.3gpp").exists());
        assertEquals(MainActivity.class.getName(), Host.nextScreen(create).getComponent().getClassName());
    }
}
