/*
 * Exercises the game's rule methods directly on the running game that Harness starts, reaching the
 * live StoryScene and its private methods by reflection. The class setup boots the emulator once
 * and loads level 0's assets into that scene. Before each test, the map, every unit, both teams'
 * upgrade levels and the objectives are reset, so tests share static game state but start from the
 * same base. Helpers spawn units into fixed slots, strike targets, record the digit frames painted
 * and build a small walled map. Teardown restores team 0's upgrades and both potions and deletes
 * the save store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.sound.midi.Sequence;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called directly while the game waits in its main menu: saving, the
 * highest level, keys, random ranges, numbers, path finding, footprints, damage, the enemy's
 * choice of target and the level scripts. Runs before GameJobsTest (pom.xml) and leaves no save.
 */
public class GameRulesTest {
    /**
     * The scene held by WarIII.instance; call() runs its private methods on this object.
     */
    private static StoryScene scene;

    @BeforeClass
    public static void loadLevelAssets() throws Exception {
        // Boots the emulator only once and returns when the menu reads keys, so WarIII.instance
        // already holds its scene below.
        Harness.start();
        Field field = WarIII.class.getDeclaredField("scene");
        field.setAccessible(true);
        scene = (StoryScene) field.get(WarIII.instance);
        // The level is set before loadAssets runs, matching the level 0 that levelZero() reloads
        // before every test.
        StoryScene.currentLevel = 0;
        call("loadAssets");
    }

    /**
     * Picks the first declared StoryScene method whose name and argument count match, without
     * checking argument types, and runs it on the shared scene; no match raises
     * NoSuchMethodException.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method method : StoryScene.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(scene, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @AfterClass
    public static void leaveNoTrace() throws Exception {
        Unit.releaseAll();
        // Only team 0's levels are restored here; levelZero() clears both teams' levels before
        // each test of this class.
        Unit.teamArmorLevel[0] = Unit.teamWeaponLevel[0] = 0;
        StoryScene.healthPotionLeft = StoryScene.manaPotionLeft = true;
        deleteSaves();
    }

    @Before
    public void levelZero() {
        // Each test starts on an empty level 0 with no upgrades, and every objective slot holds
        // -1.
        StoryScene.currentLevel = 0;
        StoryScene.map.load(0);
        Unit.releaseAll();
        Unit.teamArmorLevel[0] = Unit.teamArmorLevel[1] = 0;
        Unit.teamWeaponLevel[0] = Unit.teamWeaponLevel[1] = 0;
        Arrays.fill(StoryScene.objectives, -1);
    }

    private static Unit spawn(int type, int team, int slot, int x, int y) {
        // The factory fills the given slot; the unit is then moved to (x, y) and taken back from
        // that same slot.
        StoryScene.unitFactory.spawnUnit(type, team, slot);
        Unit.units[slot].setPosition(x, y);
        return Unit.units[slot];
    }

    private static void deleteSaves() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // In MIDP, listRecordStores returns null when the MIDlet has no stores, so null is checked
        // before contains.
        if (names != null && Arrays.asList(names).contains("WarIII_Save_03")) {
            RecordStore store = RecordStore.openRecordStore("WarIII_Save_03", false);
            // deleteRecordStore fails while the store is still open, and each open must be matched
            // by a close, so closing repeats until RecordStoreNotOpenException shows the count has
            // reached zero.
            try {
                while (true) { // closes the opens of a call that failed too
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException closed) {
                RecordStore.deleteRecordStore("WarIII_Save_03");
            }
        }
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        deleteSaves();
        Unit prince = spawn(10, 0, 0, 5, 20);
        Unit bandit = spawn(14, 1, 12, 30, 10);
        bandit.health = 33;
        bandit.aniIdx = 1;
        bandit.direction = -2;
        bandit.buffDamage = 5000; // takes the second of its four bytes
        Unit dead = spawn(14, 1, 13, 30, 20);
        // A dead unit in state 4 with its footprint cleared: after loading, its slot holds the
        // state but the tile (30, 20) must still read free.
        dead.state = 4;
        GameMap.markArea(dead.tileX, dead.tileY, dead.size, dead.innerSize, -1);
        StoryScene.gold = 1234;
        StoryScene.wood = 56;
        StoryScene.healthPotionLeft = false;
        StoryScene.manaPotionLeft = true;
        Unit.teamArmorLevel[0] = 2;
        Unit.teamWeaponLevel[1] = 1;
        StoryScene.turnNumber = 7;
        StoryScene.objectives[0] = 30 * 1000 + 10;
        // The revealed tiles are copied after a draw of the map, and loading must restore exactly
        // that array.
        StoryScene.map.drawMap(GameMap.mapGraphics);
        boolean[] seen = GameMap.revealed.clone();
        StoryScene.saveGame();

        // Each saved value is changed back, so every assertion below can only pass if loadGame
        // restored it.
        StoryScene.gold = StoryScene.wood = StoryScene.turnNumber = 0;
        StoryScene.healthPotionLeft = true;
        Unit.teamArmorLevel[0] = Unit.teamWeaponLevel[1] = 0;
        StoryScene.objectives[0] = -1;
        // loadGame runs on a freshly loaded map 0.
        StoryScene.map.load(0);
        StoryScene.loadGame();

        assertEquals(1234, StoryScene.gold);
        assertEquals(56, StoryScene.wood);
        assertFalse(StoryScene.healthPotionLeft);
        assertTrue(StoryScene.manaPotionLeft);
        assertEquals(2, Unit.teamArmorLevel[0]);
        assertEquals(1, Unit.teamWeaponLevel[1]);
        assertEquals(7, StoryScene.turnNumber);
        assertEquals(30010, StoryScene.objectives[0]);
        assertArrayEquals(seen, GameMap.revealed);
        Unit loaded = Unit.units[12];
        assertEquals(1, loaded.team);
        assertEquals(14, loaded.typeId);
        assertEquals(33, loaded.health);
        assertEquals(1, loaded.aniIdx);
        assertEquals(-2, loaded.direction);
        assertEquals(5000, loaded.buffDamage);
        // The loaded unit's footprint is marked again, so its tile reads slot 12.
        assertEquals(12, GameMap.unitAt(30, 10));
        assertEquals(prince.tileX, Unit.units[0].tileX);
        assertEquals(4, Unit.units[13].state);
        assertEquals(-1, GameMap.unitAt(30, 20));
        // No unit was spawned in slot 14, so loading leaves it empty.
        assertNull(Unit.units[14]);
    }

    @Test
    public void storeMaxValueKeepsTheHighestLevel() throws Exception {
        deleteSaves();
        // With no save in place the result is 0, whatever the argument.
        assertEquals(0, StoryScene.storeMaxValue((byte) 3)); // no save yet: nothing is kept
        StoryScene.saveGame();
        // After a save, 3 gives 3, lower values 1 and -1 leave the result at 3, and 5 raises it to
        // 5.
        assertEquals(3, StoryScene.storeMaxValue((byte) 3));
        assertEquals(3, StoryScene.storeMaxValue((byte) 1));
        assertEquals(3, StoryScene.storeMaxValue((byte) -1));
        assertEquals(5, StoryScene.storeMaxValue((byte) 5));
    }

    private static void press(int code, boolean release) {
        // One key-edge update follows the press, so wasPressed sees it now; with release the key
        // is let go after that update and is no longer held.
        StoryScene.canvas.keyPressed(code);
        GameCanvas.updateKeyEdges();
        if (release) {
            StoryScene.canvas.keyReleased(code);
        }
    }

    @Test
    public void keyEdgesAndSoftKeys() throws Exception {
        GameCanvas.paused = true; // the menu stops in its next refresh, as when hidden, and reads no keys
        Harness.key(Harness.DOWN);
        // Waits until the game thread is inside refresh called from runMenu, where it stays paused
        // and no longer reads keys, so the tests own the key state.
        Harness.awaitIn("refresh<runMenu");
        try {
            keyEdges();
        } finally {
            GameCanvas.paused = false;
            // Up after unpausing counters the Down sent before the pause.
            Harness.key(Harness.UP);
        }
    }

    private static void keyEdges() {
        press(Harness.UP, false);
        assertTrue(GameCanvas.isUpPressed() && GameCanvas.isHeld(1));
        // A second update with the key still down drops the press edge but keeps the key held.
        GameCanvas.updateKeyEdges();
        assertFalse(GameCanvas.wasPressed(1)); // a held key is pressed once
        assertTrue(GameCanvas.isHeld(1));
        StoryScene.canvas.keyReleased(Harness.UP);
        StoryScene.canvas.keyPressed(50); // '2' is up too, pressed and released between two frames
        StoryScene.canvas.keyReleased(50);
        // A press and release between two updates leave nothing held and, as asserted, no press
        // edge either.
        GameCanvas.updateKeyEdges();
        assertFalse(GameCanvas.anyKeyHeld() || GameCanvas.wasPressed(1));

        // With normal soft keys, the left soft key counts neither as soft-or-select nor as a game
        // key; select counts as both soft-or-select and select.
        press(Harness.SOFT_LEFT, true);
        assertTrue(GameCanvas.isLeftSoftPressed());
        assertFalse(GameCanvas.isSoftKeyOrSelectPressed() || GameCanvas.anyGameKeyPressed());
        press(Harness.SELECT, true);
        assertTrue(GameCanvas.isSoftKeyOrSelectPressed() && GameCanvas.isSelectPressed());
        // With softKeysNormal off, the soft keys swap: left reads as soft-or-select but not as
        // left soft, and right reads as left soft.
        GameCanvas.softKeysNormal = false;
        try {
            press(Harness.SOFT_LEFT, true);
            assertTrue(GameCanvas.isSoftKeyOrSelectPressed());
            assertFalse(GameCanvas.isLeftSoftPressed());
            press(Harness.SOFT_RIGHT, true);
            assertTrue(GameCanvas.isLeftSoftPressed());
        } finally {
            // Restored even on failure, so later tests read the soft keys normally.
            GameCanvas.softKeysNormal = true;
        }
    }

    @Test
    public void randomRangeIncludesBothEnds() {
        boolean[] seen = new boolean[6];
        // Bounds go in both orders; 2000 draws each way make it very unlikely that any of 3, 4 and
        // 5 is missed if all three can occur.
        for (int i = 0; i < 2000; i++) {
            int up = GameCanvas.randomRange(3, 5);
            int down = GameCanvas.randomRange(5, 3);
            assertTrue(up >= 3 && up <= 5 && down >= 3 && down <= 5);
            seen[up] = seen[down] = true;
        }
        assertTrue(seen[3] && seen[4] && seen[5]);
        // Equal bounds give that value.
        assertEquals(4, GameCanvas.randomRange(4, 4));
    }

    /** Records the digit frames painted and where. */
    private static final class DigitRecorder extends Sprite {
        /**
         * The frame last chosen by setFrame, taken as the digit the next paint shows.
         */
        int digit;
        final List<String> painted = new ArrayList<String>();

        DigitRecorder() {
            super("ziyuan");
        }

        public void setFrame(int anim, boolean restart) {
            digit = anim;
        }

        public void paint(Graphics g, int x, int y) {
            // Each paint records digit@x, for example 2@6; y is not recorded.
            painted.add(digit + "@" + x);
        }
    }

    /**
     * Swaps the recorder into StoryScene.resourceImages, draws the value at (0, 0) with one of the
     * two number routines, puts the sprite back even if drawing throws, and returns what was
     * painted.
     */
    private static List<String> digits(int value, boolean twoDigits) {
        Sprite resourceImages = StoryScene.resourceImages;
        DigitRecorder recorder = new DigitRecorder();
        StoryScene.resourceImages = recorder;
        try {
            if (twoDigits) {
                StoryScene.drawTwoDigits(GameMap.mapGraphics, 0, 0, value);
            } else {
                StoryScene.drawNumber(GameMap.mapGraphics, 0, 0, value);
            }
        } finally {
            StoryScene.resourceImages = resourceImages;
        }
        return recorder.painted;
    }

    @Test
    public void numbersDrawTheirDigitsRightAligned() {
        // drawNumber right-aligns into 6-pixel columns ending at x 18: 205 puts 2 at 6, 0 at 12
        // and 5 at 18; 1000 starts at x 0; zero draws a single 0 at 18.
        assertEquals(Arrays.asList("2@6", "0@12", "5@18"), digits(205, false));
        assertEquals(Arrays.asList("1@0", "0@6", "0@12", "0@18"), digits(1000, false));
        assertEquals(Arrays.asList("0@18"), digits(0, false));
        // drawTwoDigits uses the columns at 0 and 6: 42 gives 4@0 and 2@6, while 5 draws only 5@6,
        // with no leading zero.
        assertEquals(Arrays.asList("4@0", "2@6"), digits(42, true));
        assertEquals(Arrays.asList("5@6"), digits(5, true));
    }

    private static int division(Player player) throws Exception {
        // Reads the emulator player's private sequence and returns its timing resolution, which
        // tells the two tracks apart.
        Field sequence = player.getClass().getDeclaredField("sequence");
        sequence.setAccessible(true);
        return ((Sequence) sequence.get(player)).getResolution();
    }

    @Test
    public void musicTracksAreReadAtTheirOffsets() throws Exception {
        // Stopping first means each load starts with no track playing.
        GameCanvas.stopMusic();
        GameCanvas.loadTrack(1);
        assertEquals(96, division(GameCanvas.music)); // the battle track, past the menu's block
        GameCanvas.stopMusic();
        GameCanvas.loadTrack(0);
        assertEquals(120, division(GameCanvas.music));
        GameCanvas.stopMusic();
    }

    /** A 20 by 14 field of open ground with a wall in column 8 from row 0 to 9. */
    private static void walledField() {
        GameMap.width = 20;
        GameMap.height = 14;
        // Each per-tile array holds 20 × 14 = 280 entries, indexed y * 20 + x.
        GameMap.terrain = new byte[280];
        GameMap.overlay = new byte[280];
        GameMap.occupancy = new byte[280];
        GameMap.revealed = new boolean[280];
        GameMap.objectCount = 0;
        // -1 marks empty overlay and occupancy; every tile is revealed, so fog plays no part.
        Arrays.fill(GameMap.overlay, (byte) -1);
        Arrays.fill(GameMap.occupancy, (byte) -1);
        Arrays.fill(GameMap.revealed, true);
        for (int y = 0; y < 10; y++) {
            // -2 in the overlay blocks; the wall tile of row 3, for example, is 3 * 20 + 8 = 68.
            GameMap.overlay[y * 20 + 8] = -2;
        }
    }

    @Test
    public void pathsGoAroundBlockingGroundWithinTheMoveRange() {
        walledField();
        Unit footman = spawn(0, 0, 1, 2, 12);
        GameMap.markArea(2, 12, 3, 2, -1); // a moving unit's own footprint is cleared first
        assertFalse(footman.findPath(12, 8)); // more than 5 steps away

        // With a range of 14 the path around the wall's open end at row 10 is found.
        footman.moveRange = 14;
        assertTrue(footman.findPath(12, 8));
        // The found path lies in stackX and stackY at indices 0 to stackDepth, and every step must
        // be walkable for the footman's footprint.
        for (int i = 0; i <= Unit.stackDepth; i++) {
            assertTrue(GameMap.isWalkable(Unit.stackX[i], Unit.stackY[i], 3, 2));
        }
        assertFalse(footman.findPath(7, 5)); // the wall is in the footprint
        // A failed search does not spoil later ones: the same target is found again.
        assertTrue(footman.findPath(12, 8));

        footman.moveRange = 5;
        assertFalse(footman.findPath(12, 8)); // the same target again is searched anew
        // computeReachable fills walkPath with nodes for tiles within moveRange; entries may be
        // null.
        footman.computeReachable();
        PathNode farthest = null;
        for (PathNode node : footman.walkPath) {
            if (node != null) {
                assertTrue(node.distanceTo(2, 12) <= 5 && GameMap.isWalkable(node.targetX, node.targetY, 3, 2));
                farthest = farthest == null || node.distanceTo(2, 12) > farthest.distanceTo(2, 12) ? node : farthest;
            }
        }
        // The farthest reachable tile lies exactly at the range of 5, so the range is used to its
        // end.
        assertEquals(5, farthest.distanceTo(2, 12));
        footman.followPath(farthest.targetX, farthest.targetY);
        assertEquals(farthest.targetX, footman.tileX);
        assertEquals(farthest.targetY, footman.tileY);
    }

    @Test
    public void footprintsHoldTheUnitsSlot() {
        walledField();
        Unit left = spawn(0, 0, 1, 2, 12);
        // The footprint reaches (4, 10), up and right of the unit's tile, but stops before x 5 and
        // row 9.
        assertEquals(1, GameMap.unitAt(4, 10));
        assertEquals(-1, GameMap.unitAt(5, 12));
        assertEquals(-1, GameMap.unitAt(2, 9));
        Unit right = spawn(14, 1, 10, 5, 12);
        // A footprint at (4, 12) would overlap both units.
        assertFalse(GameMap.isWalkable(4, 12, 3, 2));

        // Each mover's own footprint is cleared before it moves; the first moveLeft is refused,
        // and after the left unit's footprint is cleared too, it succeeds.
        GameMap.markArea(5, 12, 3, 2, -1);
        right.moveLeft();
        assertEquals(5, right.tileX); // blocked by the unit on its left
        GameMap.markArea(2, 12, 3, 2, -1);
        right.moveLeft();
        assertEquals(4, right.tileX);

        // setPosition marks the left unit's footprint again, so die() has a footprint to clear.
        left.setPosition(left.tileX, left.tileY);
        StoryScene.assetLoader.reset();
        left.die();
        assertEquals(4, left.state);
        assertEquals(-1, GameMap.unitAt(2, 12));
    }

    private static int strike(Unit attacker, Unit target, int health) throws Exception {
        // Puts the target on the first free ground found around the tile just right of the
        // attacker, sets its health, runs the private attackUnit and returns the health lost.
        Harness.place(target, attacker.tileX + attacker.size, attacker.tileY);
        target.health = health;
        call("attackUnit", attacker, target);
        return health - target.health;
    }

    @Test
    public void damageFollowsTheUpgrades() throws Exception {
        spawn(10, 0, 0, 4, 17);
        Unit footman = spawn(0, 0, 1, 10, 17);
        Unit bandit = spawn(14, 1, 10, 14, 17);
        // The expected hit: the attacker type's base damage minus the target type's armour.
        int base = Unit.baseDamage[0] - Unit.armors[14];
        assertEquals(base, strike(footman, bandit, 80));

        Unit.teamArmorLevel[1] = 2; // the bandits' armour level
        // Armour level 2 takes 4 off the hit.
        assertEquals(base - 4, strike(footman, bandit, 80));

        Unit.teamWeaponLevel[0] = 1; // the footmen's weapon level adds up to damagePerUpgrade
        boolean[] seen = new boolean[2];
        for (int i = 0; i < 12 && !(seen[0] && seen[1]); i++) {
            // Each hit is now base - 4 or one more, which indexes seen; up to 12 strikes run until
            // both have appeared.
            seen[strike(footman, bandit, 80) - (base - 4)] = true;
        }
        assertTrue(seen[0] && seen[1]);

        // A target with 5 health loses only 5, and the killing hit sets state 4.
        assertEquals(5, strike(footman, bandit, 5));
        assertEquals(4, bandit.state);

        // An attacker in the fog at the map's bottom right corner reveals the tiles around it,
        // within the map.
        int bottom = (GameMap.height - 1) * GameMap.width;
        // The attacker stands in the bottom row, 4 tiles from the right edge; bottom is the index
        // of that row's first tile.
        Unit corner = spawn(0, 0, 2, GameMap.width - 4, GameMap.height - 1);
        GameMap.revealed[bottom + GameMap.width - 4] = GameMap.revealed[bottom - GameMap.width] = false;
        // The target spawned at (0, 0) is moved beside the attacker by strike.
        assertTrue(strike(corner, spawn(14, 1, 11, 0, 0), 80) > 0);
        // The map's last tile is revealed, showing the reveal stops at the edge without reading
        // past the arrays.
        assertTrue(GameMap.revealed[bottom + GameMap.width - 1]);
        assertFalse(GameMap.revealed[bottom - GameMap.width]); // the first tile of the row above
    }

    @Test
    public void targetChoiceStepsThroughTheMarkedUnitsBothWays() {
        spawn(0, 0, 1, 4, 17).selected = true;
        spawn(14, 1, 20, 20, 17).selected = true;
        spawn(14, 1, 34, 30, 17).selected = true;
        StoryScene.targetIndex = 20;
        // From slot 20, stepping back reaches the marked slot 1, then wraps to the highest marked
        // slot, 34, then returns to 20.
        StoryScene.selectPreviousTarget();
        assertEquals(1, StoryScene.targetIndex);
        StoryScene.selectPreviousTarget();
        assertEquals(34, StoryScene.targetIndex); // wraps from slot 0 to slot 34
        StoryScene.selectPreviousTarget();
        assertEquals(20, StoryScene.targetIndex);
        // With only slot 34 marked, both directions return to it.
        Unit.units[1].selected = Unit.units[20].selected = false;
        StoryScene.targetIndex = 34;
        StoryScene.selectNextTarget();
        assertEquals(34, StoryScene.targetIndex); // the only marked unit, in the last slot
        StoryScene.selectPreviousTarget();
        assertEquals(34, StoryScene.targetIndex);
    }

    @Test
    public void enemiesChooseTheirTargetByMode() {
        spawn(10, 0, 0, 4, 17);
        Unit near = spawn(0, 0, 1, 30, 17);
        Unit weak = spawn(0, 0, 2, 10, 26);
        weak.health = 5;
        Unit bandit = spawn(14, 1, 10, 34, 17);
        // Mode 0 picks slot 0, mode 1 the unit nearest the bandit at (34, 17), the one at (30,
        // 17), and mode 2 the one with 5 health.
        scene.pickTarget(bandit, 0);
        assertEquals(0, StoryScene.targetIndex);
        scene.pickTarget(bandit, 1);
        assertEquals(near.slotId, StoryScene.targetIndex);
        scene.pickTarget(bandit, 2);
        assertEquals(weak.slotId, StoryScene.targetIndex);
    }

    @Test
    public void scriptsRunOnlyTheRecordsOfTheRaisedEvent() {
        StoryScene.currentLevel = 4;
        StoryScene.map.load(4);
        AssetLoader script = StoryScene.assetLoader;
        script.reset();
        script.load("/sp4.bcp");
        // Event (4, 2) runs no record that spawns the unit in slot 0, so it stays empty.
        script.trigger((byte) 4, (byte) 2, (byte) 0, (byte) 0);
        script.process();
        assertNull(Unit.units[0]);

        // Event 1 spawns slot 0 and an enemy in slot 10 with an aiMode from 1 to 6, but nothing
        // yet in slot 6.
        script.trigger((byte) 1, (byte) 0, (byte) 0, (byte) 0);
        script.process();
        assertEquals(10, Unit.units[0].typeId);
        assertEquals(1, Unit.units[10].team);
        assertTrue(Unit.units[10].aiMode >= 1 && Unit.units[10].aiMode <= 6);
        assertNull(Unit.units[6]);

        // Event (4, 3) spawns slot 6, whose home is the tile it stands on and whose footprint is
        // marked.
        script.trigger((byte) 4, (byte) 3, (byte) 0, (byte) 0);
        script.process();
        Unit knight = Unit.units[6];
        assertEquals(3, knight.typeId);
        assertEquals(knight.tileX, knight.homeX);
        assertEquals(knight.tileY, knight.homeY);
        assertEquals(6, GameMap.unitAt(knight.tileX, knight.tileY));

        // reset clears sp4's records before sp5 is loaded; sp5's event 1 sets the first objective.
        script.reset();
        script.load("/sp5.bcp");
        script.trigger((byte) 1, (byte) 0, (byte) 0, (byte) 0);
        script.process();
        assertEquals(40 * 1000 + 6, StoryScene.objectives[0]);
    }
}
