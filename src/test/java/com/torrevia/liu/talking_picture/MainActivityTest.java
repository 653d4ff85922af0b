/*
 * Drives MainActivity under Robolectric: its start-up views, menu and permission request, its two
 * buttons and menu items that open a gallery picker, and exit. Each pick is answered by adding a
 * photo row to a fresh MediaStoreHost. The test then checks which screen was started with that
 * photo's path as "string_image". nextPick skips the permission requests queued ahead of the
 * picker.
 */
package com.torrevia.liu.talking_picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for each test, so each gets a fresh activity set up through
     * resume.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startShowsIntroButtonsMenuAndAsksForPermissions() {
        assertEquals(activity.getString(R.string.pickaphoto),
                ((TextView) activity.findViewById(R.id.intrudoction_imageView)).getText().toString());
        assertNotNull(activity.findViewById(R.id.createButton));
        assertNotNull(activity.findViewById(R.id.viewButton));
        // Start-up creates the app folder.
        assertTrue(Host.folder("").isDirectory());

        // The first activity started for a result is the permission request. Its names extra must
        // match MainActivity.permissions in order.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(MainActivity.permissions), Arrays.asList(
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(3, menu.size());
        // Menu ids 1 to 3 each carry an icon.
        for (int id = 1; id <= 3; id++) assertNotNull(menu.findItem(id).getIcon());
    }

    @Test
    public void createButtonAndMenuItemOpenCreateOnThePickedPhoto() throws Exception {
        activity.findViewById(R.id.createButton).performClick();
        assertPickOpens(Create.class);
        // Menu item 1 opens the picker the same way the create button does.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(1, 0);
        assertPickOpens(Create.class);

        activity.findViewById(R.id.createButton).performClick();
        Uri gone = Uri.parse("content://media/external/images/media/9"); // MediaStore has no such row
        // MediaStoreHost answers an id beyond its rows with an empty cursor, so the app finds no
        // path for row 9.
        shadowOf(activity).receiveResult(nextPick().intent, Activity.RESULT_OK, new Intent().setData(gone));
        // nextScreen skips intents without a component, so null means no screen of the app was
        // started.
        assertNull(Host.nextScreen(activity));
    }

    @Test
    public void viewButtonAndMenuItemOpenViewImageOnThePickedPhoto() throws Exception {
        activity.findViewById(R.id.viewButton).performClick();
        assertPickOpens(ViewImage.class);
        // Menu item 2 matches the view button.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(2, 0);
        assertPickOpens(ViewImage.class);
    }

    @Test
    public void exitDeletesTempFilesAndCloses() throws Exception {
        assertTrue(Host.folder("temp_image.jpg").createNewFile());
        assertTrue(Host.folder("temp_audio.3gpp").createNewFile());

        // Menu item 3 deletes both temp files and finishes.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(3, 0);

        assertFalse(Host.folder("temp_image.jpg").exists());
        assertFalse(Host.folder("temp_audio.3gpp").exists());
        assertTrue(activity.isFinishing());
    }

    /** Answers the picker the app opened with a gallery photo, as the host does. */
    private void assertPickOpens(Class<? extends Activity> screen) throws Exception {
        IntentForResult pick = nextPick();
        File photo = Host.photo("beach.jpg");
        // Each call installs a new provider, so the photo is row 1 and its Uri ends in /1.
        Uri row = Host.MediaStoreHost.install().add(photo);

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(row));

        Intent opened = Host.nextScreen(activity);
        // The app resolves the row's _data path and starts the given screen on it.
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), opened.getStringExtra("string_image"));
    }

    /** The picker the app opened, past the permission requests. */
    private IntentForResult nextPick() {
        IntentForResult pick;
        do {
            pick = shadowOf(activity).getNextStartedActivityForResult();
        } while (!Intent.ACTION_PICK.equals(pick.intent.getAction()));
        return pick;
    }
}
