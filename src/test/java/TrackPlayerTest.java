import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * TrackPlayer's keyframe stepping: a record is re-read each tick until its frame, moves ease in
 * over those ticks, commands act on their keyframe, and the track ends after its last record.
 */
public class TrackPlayerTest {

    @Test
    public void moveEasesUntilItsKeyframeThenTrackEnds() {
        // one object layer (type 2, uid 1); a record at frame 4 with two commands:
        // 25 (property 0 = draw order, value 7), 21 (move to 40, 20); then the offset of the record
        GameWorld.trackData = new byte[][][] {{{2, 0, 1, 0, 1, 0,
            4, 0, 2, 25, 0, 0, 7, 0, 21, 40, 0, 20, 0,
            6, 0}}};
        GameWorld.mainTrack = null;
        GameWorld.player = new PlayerCharacter();
        Entity actor = new Entity();
        actor.zOrder = 0;
        TrackPlayer track = new TrackPlayer();
        track.load(0, actor);
        track.play();
        for (int i = 0; i < 3; i++) {
            track.update();
        }
        assertEquals(24 << 8, actor.posX);
        assertEquals(12 << 8, actor.posY);
        assertEquals(0, actor.zOrder);
        assertTrue(track.isRunning());
        track.update();
        track.update();
        assertEquals(40 << 8, actor.posX);
        assertEquals(20 << 8, actor.posY);
        assertEquals(7, actor.zOrder);
        assertFalse(track.isRunning());
        assertTrue(track.isDone());
    }

    @Test
    public void event105ForAnAbsentUidIsSkipped() {
        // one plain layer; a record at frame 0 with event 105 (uid 9, value 1); no entity has uid 9
        GameWorld.trackData = new byte[][][] {{{0, 0, 0, 0,
            0, 0, 1, 105, 9, 0, 1, 0,
            4, 0}}};
        GameWorld.actorCount = 0;
        GameWorld.mainTrack = null;
        GameWorld.player = new PlayerCharacter();
        TrackPlayer track = new TrackPlayer();
        track.load(0);
        track.play();
        track.update();
        assertTrue(track.isDone());
    }
}
