/*
 * Covers Stage's level numbering and the saved-progress path through the title menu. Levels 1 to
 * 12 split into three groups of four stages. splitIndex writes the group and stage into the
 * statics gridCol and gridRow, and toIndex rebuilds the level. saveProgress stores the level
 * reached, and the title reads it to decide whether continue is offered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StageTest {

    @Test
    public void levelNumbersSplitIntoGroupAndStageAndBack() {
        Stage stage = Game.start().world;
        int level = 1;
        for (int group = 1; group <= 3; group++) {
            for (int row = 1; row <= 4; row++, level++) {
                Stage.splitIndex(level);
                assertEquals("group of level " + level, group, Stage.gridCol);
                assertEquals("stage of level " + level, row, Stage.gridRow);
                // The level is (group - 1) * 4 + row, so group 2, row 3 is level 7.
                assertEquals(level, Stage.toIndex(group, row));
            }
        }
        // setTileAt takes zero-based coordinates: column 2, row 3 is level 7, and tileCol and
        // tileRow are stored one lower.
        stage.setTileAt(2, 3);
        assertEquals(7, Stage.tile);
        assertEquals(1, stage.tileCol);
        assertEquals(2, stage.tileRow);
    }

    /** Through the menu loader, the sound prompt and the title, which reads the saved progress. */
    private static boolean continueShown() {
        GameScreen.setState(0);
        // targetState 13 makes the loader stop at the sound prompt.
        GameScreen.targetState = 13;
        assertTrue("the menu loader reaches the sound prompt", Game.runUntil(13, 100));
        Game.press(Game.FIRE);
        Game.frames(0, 20);
        Game.press(Game.FIRE);
        assertTrue(Game.runUntil(6, 100));
        // Bit 0x4000 on the continue item hides it, so a clear bit means continue is shown.
        return (GameScreen.mainMenuItems[1] & 0x4000) == 0;
    }

    @Test
    public void savedProgressMakesContinueShowAndResumeTheLevel() {
        GameScreen screen = Game.start();
        assertFalse("nothing saved yet", continueShown());

        screen.world.level = 6;
        screen.world.saveProgress();
        // Two saves are made in a row, and the title must read back the later one.
        screen.world.level = 9;
        screen.world.saveProgress();
        // reset clears the level in memory, so a 9 afterwards can only come from the save.
        screen.world.reset();
        assertTrue(continueShown());
        assertEquals("the last save is read back", 9, screen.world.level);

        // DOWN moves to continue at index 1, and FIRE resumes level 9 in state 25.
        Game.press(Game.DOWN);
        assertEquals(1, GameScreen.menuIndex);
        Game.press(Game.FIRE);
        assertEquals(25, GameScreen.screenState);
        assertEquals(9, Stage.tile);
    }
}
