/*
 * Drives ViewImage under Robolectric. It opens a talking picture or a plain photo from the
 * "string_image" extra, checks the shown note or the nottpfile text, and checks playback of
 * temp_audio.3gpp through ShadowMediaPlayer. The menu test runs items 1 to 4 in order on one
 * screen and checks the temp files each item deletes and the intent each starts.
 */
package com.torrevia.liu.talking_picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ViewImageTest {
    /**
     * The player's source is compared against this, the audio that opening a talking picture
     * splits out.
     */
    private final DataSource tempAudio = DataSource.toDataSource(Host.folder("temp_audio.3gpp").getPath());

    private ActivityController<ViewImage> screen;

    private ViewImage open(File file) {
        Host.folder("").mkdir(); // made by MainActivity, the app's start
        Intent intent = new Intent().putExtra("string_image", file.getAbsolutePath());
        screen = Robolectric.buildActivity(ViewImage.class, intent).setup();
        return screen.get();
    }

    private static String shownText(ViewImage view) {
        return ((TextView) view.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void talkingPictureShowsItsNoteAndPlaysItsVoice() throws Exception {
        ViewImage view = open(Host.talkingPicture("talking.jpg", "happy birthday", CreateTest.VOICE));
        // Registered after opening but before the click. ShadowMediaPlayer needs media info before
        // the source can be set.
        ShadowMediaPlayer.addMediaInfo(tempAudio, new ShadowMediaPlayer.MediaInfo(1000, 0));

        assertEquals("happy birthday", shownText(view));
        assertNotNull(((ImageView) view.findViewById(R.id.picked_imageView)).getDrawable());
        view.findViewById(R.id.playButton).performClick();

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(view.media_player).getState());
        assertEquals(tempAudio, shadowOf(view.media_player).getDataSource());

        screen.destroy();
        // Destroying the screen releases the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(view.media_player).getState());
    }

    @Test
    public void plainPhotoSaysItIsNotOneAndHasNothingToPlay() throws Exception {
        ViewImage view = open(Host.photo("beach.jpg"));
        // Makes setting the temp audio as the source throw, as it would for a missing file.
        ShadowMediaPlayer.addException(tempAudio, new IOException("no such file"));

        assertEquals(view.getString(R.string.nottpfile), shownText(view));
        assertNotNull(((ImageView) view.findViewById(R.id.picked_imageView)).getDrawable());
        view.findViewById(R.id.playButton).performClick();

        // No source was accepted, so the play click leaves the player empty.
        assertNull(shadowOf(view.media_player).getDataSource());
    }

    @Test
    public void menuGoesHomeCreatesSharesAndExits() throws Exception {
        File photo = Host.photo("beach.jpg");
        ViewImage view = open(photo);
        Menu menu = shadowOf(view).getOptionsMenu();

        assertTrue(Host.folder("temp_audio.3gpp").createNewFile());
        // Item 1 deletes the temp audio and goes to MainActivity.
        menu.performIdentifierAction(1, 0);
        assertFalse(Host.folder("temp_audio.3gpp").exists());
        assertEquals(MainActivity.class.getName(), Host.nextScreen(view).getComponent().getClassName());

        // Item 2 opens Create on the same photo path.
        menu.performIdentifierAction(2, 0);
        Intent create = Host.nextScreen(view);
        assertEquals(Create.class.getName(), create.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), create.getStringExtra("string_image"));

        // Item 3 shares the photo through a chooser wrapping a SEND intent with its file Uri and
        // subject.
        menu.performIdentifierAction(3, 0);
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Talking_Picture", send.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(Host.folder("temp_image.jpg").createNewFile());
        // Item 4 deletes the temp image and finishes.
        menu.performIdentifierAction(4, 0);
        assertFalse(Host.folder("temp_image.jpg").exists());
        assertTrue(view.isFinishing());
    }
}
