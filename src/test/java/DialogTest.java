import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/*
 * A dialog panel with no speed (a cutscene line) holds the main track, turns pages only on the
 * advance key, and after its last line slides out, closes and lets the track run again.
 */
public class DialogTest {

    @After
    public void noTrack() {
        GameWorld.mainTrack = null;
        GameWorld.activeDialog = null;
        GameWorld.keysDown = 0;
    }

    private static void update(Dialog dialog, int times, int keys) {
        GameWorld.keysDown = keys;
        for (int i = 0; i < times; i++) {
            dialog.update();
        }
        GameWorld.keysDown = 0;
    }

    @Test
    public void keyWaitPanelHoldsTrackUntilItsLastPageIsConfirmed() {
        // a sheet and font with no frames, animations or palettes
        Animation sheet = new Animation();
        sheet.load(new byte[6], 0);
        GameWorld.sprites = new Animation[11];
        GameWorld.sprites[8] = sheet;
        GameWorld.sprites[10] = sheet;
        // two empty lines: paging is counted in lines, and no font is measured
        GameWorld.levelTexts = new String[] {"", ""};
        GameWorld.player = new PlayerCharacter();
        GameWorld.mainTrack = new TrackPlayer();
        Dialog dialog = new Dialog();
        GameWorld.activeDialog = dialog;
        dialog.open(null, sheet, false, 0, 1, 0);
        assertTrue(GameWorld.mainTrack.suspended);
        update(dialog, 10, 0);
        update(dialog, 1, 16416);
        update(dialog, 10, 0);
        // the first key shows the second line; the panel stays
        assertTrue(dialog.active);
        assertTrue(GameWorld.mainTrack.suspended);
        update(dialog, 1, 16416);
        update(dialog, 10, 0);
        assertFalse(dialog.active);
        assertFalse(GameWorld.mainTrack.suspended);
    }

    // A key-wait root panel over the given lines, slid in; bodies are empty or line breaks only
    private static Dialog panel(String... lines) {
        Animation sheet = new Animation();
        sheet.load(new byte[6], 0);
        GameWorld.sprites = new Animation[11];
        GameWorld.sprites[8] = sheet;
        GameWorld.sprites[10] = sheet;
        GameWorld.levelTexts = lines;
        GameWorld.player = new PlayerCharacter();
        Dialog dialog = new Dialog();
        GameWorld.activeDialog = dialog;
        dialog.open(null, sheet, false, 0, lines.length - 1, 0);
        update(dialog, 10, 0);
        return dialog;
    }

    private static void confirm(Dialog dialog) {
        update(dialog, 1, 16416);
        update(dialog, 10, 0);
    }

    @Test
    public void lowerPanelHandsLineOfTheSameSpeakerBackToTheUpperPanel() {
        // "#" position speaker: speaker 0 above, speaker 1 below, speaker 0 above again
        Dialog dialog = panel("#00", "#11", "#00");
        confirm(dialog);
        confirm(dialog);
        // the upper panel shows the third line until it is confirmed
        assertTrue(dialog.active);
        confirm(dialog);
        assertFalse(dialog.active);
    }

    @Test
    public void upperPanelBehindTheLowerOneTakesNoKeyAfterItsLineReloads() {
        // the upper panel reloads for a new speaker (line 2), then the lower panel speaks on:
        // line 4 has two pages, line 5 follows
        Dialog dialog = panel("#00", "#11", "#02", "#12", "#12\n\n\n", "#12");
        confirm(dialog);
        confirm(dialog);
        confirm(dialog);
        confirm(dialog);
        confirm(dialog);
        confirm(dialog);
        // the second page of line 4, then line 5, then the end
        assertTrue(dialog.active);
        confirm(dialog);
        assertFalse(dialog.active);
    }
}
