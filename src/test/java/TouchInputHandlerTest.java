import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/*
 * Touch zones (drag from the first touch, id lookup) and the virtual pad's direction keys, on
 * screen 18 whose layout covers the screen with zone 995.
 */
public class TouchInputHandlerTest {
    private TouchInputHandler touch;

    @Before
    public void startScreen18() {
        TouchInputHandler.instance = null;
        TouchInputHandler.padActive = false;
        TouchInputHandler.wideSectors = false;
        GameWorld.messageOpen = false;
        GameWorld.currentState = 18;
        touch = TouchInputHandler.getInstance(null);
        touch.update();
    }

    private void moveTo(int x, int y) {
        touch.touchMove(x, y);
        touch.update();
    }

    @Test(timeout = 2000)
    public void upwardDragInZoneSetsTheCreditsFastScrollUntilRelease() {
        moveTo(100, 200);
        assertFalse(GameWorld.scrollDragged);
        moveTo(100, 150);
        assertTrue(GameWorld.scrollDragged);
        assertTrue(touch.isZoneActive(995));
        // an id above every stored zone is absent (the pad zone 10000 is not laid out here)
        assertFalse(touch.isZoneActive(10000));
        touch.touchUp(100, 150);
        touch.update();
        touch.update();
        assertFalse(GameWorld.scrollDragged);
        assertFalse(touch.isZoneActive(995));
    }

    @Test
    public void padDirectionGivesKeypadKey() {
        // pad centre (112, 275), dead zone under 30 px
        int[][] moves = {{212, 275}, {182, 345}, {112, 375}, {12, 285}, {42, 205}, {112, 175}, {120, 280}};
        int[] keys = {'6', '9', '8', '4', '1', '2', -9999};
        for (int i = 0; i < moves.length; i++) {
            moveTo(moves[i][0], moves[i][1]);
            assertEquals("move " + i, keys[i], touch.getSectorKey());
        }
    }
}
