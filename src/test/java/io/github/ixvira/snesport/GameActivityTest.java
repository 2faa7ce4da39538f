/*
 * Drives GameActivity under Robolectric: the first test checks that setup removes what was left
 * under the files directory's assets folder, copies the game's files afresh and shows a loading
 * overlay whose text follows setProgress; the second checks that openSettings starts
 * LauncherActivity. Each call that changes the screen is followed by idling the main looper before
 * the view is read.
 */
package io.github.ixvira.snesport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void gameCopiesAssetsFreshAndShowsLoadingStages() throws Exception {
        // This leftover file sits in a folder the game does not ship, so its removal shows that
        // setup clears old content rather than only overwriting it.
        File stale = new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets/old/stale.bin");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[]{1});

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertFalse(stale.exists());
        File profile = new File(game.getFilesDir(), "assets/game/profile.toml");
        assertTrue(new String(Files.readAllBytes(profile.toPath())).contains("crc32 = \"777AAC2F\""));

        ViewGroup content = game.findViewById(android.R.id.content);
        // The overlay is the last child of the content view, the one drawn on top of the game's
        // own views.
        View overlay = content.getChildAt(content.getChildCount() - 1);
        TextView stage = (TextView) Ui.find(overlay, v -> v instanceof TextView);
        assertEquals("Preparing the game…", stage.getText().toString());

        game.setProgress("@compile");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Compiling the game…", stage.getText().toString());
        // A stage name with no known text is shown as it is and the overlay stays up; only null
        // hides it.
        game.setProgress("@other");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("@other", stage.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        game.setProgress(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void openSettingsStartsTheLauncher() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.openSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }
}
