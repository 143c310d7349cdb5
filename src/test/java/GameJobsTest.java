/*
 * Drives one running game through a chain of tests that each start where the one before left off.
 * JUnit's NAME_ASCENDING order runs them as a (main menu and new game), b (commands on level 6 and
 * the enemy's turn), c (in-game menu), d (continue, winning, losing) and e (exit), so a test run
 * on its own does not find the screen or the state it expects. Keys go in through Harness, and
 * each test waits on the names of the game's screens before it checks the static fields of
 * StoryScene, Unit and GameMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, in the order a player meets them, on one running game: the menus, a new game
 * up to the purchase prompt, then (with the billing stand-in set paid by the test) a level of the
 * campaign, its commands, the enemy's turn, the in-game menu, continue, winning and losing, and
 * last exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Set by c01 just before the game is saved and compared by d01 after continue; without c01
     * both stay 0.
     */
    private static int savedGold;
    private static int savedTileX;

    /**
     * Runs once for the class, so every test shares one game and its static state, such as
     * Unit.units and StoryScene.gold.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Harness.start();
    }

    /**
     * A plain read of a slot in Unit.units; the tests pass slots from 10 up, where the enemies
     * they work with stand.
     */
    private static Unit enemy(int slot) {
        return Unit.units[slot];
    }

    @Test
    public void a01_startShowsSplashCoverAndMainMenu() throws Exception {
        // The splash has been shown and the main menu is waiting, with the first paint done and
        // the cover image loaded.
        assertTrue(Harness.in("runMenu<run"));
        assertTrue(GameCanvas.graphics != null && StoryScene.coverImage != null);
    }

    @Test
    public void a02_helpShowsFourPagesAndReturns() throws Exception {
        // Two DOWN presses from the first row of the main menu reach the help row.
        Harness.keys(Harness.DOWN, 2);
        Harness.key(Harness.SELECT);
        Harness.awaitIn("showHelp");
        assertEquals(5, Harness.pagesUntil("runMenu")); // four pages, then the help screen's own key
        Harness.awaitMenu();
    }

    @Test
    public void a03_aboutWaitsForAKeyAndReturns() throws Exception {
        // Three DOWN presses from the first row reach the about row, which waits for one key.
        Harness.keys(Harness.DOWN, 3);
        Harness.key(Harness.SELECT);
        Harness.awaitIn("waitForKey<showAbout");
        Harness.key(Harness.SELECT);
        Harness.awaitMenu();
    }

    @Test
    public void a04_newGameUnpaidEndsAtThePurchasePrompt() throws Exception {
        // Unpaid, the new game's story stops at the purchase prompt instead of going on into a
        // level.
        CodeChecker.setPaid(false);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.awaitMenu();
        Harness.keys(Harness.DOWN, 2);
        Harness.key(Harness.SOFT_RIGHT); // no chapter reached yet: only the first is offered
        Harness.awaitMenu();
        Harness.key(Harness.SOFT_RIGHT);
        Harness.awaitIn("show<playStory");
        assertEquals(0, StoryScene.currentLevel);
        assertEquals(1, StoryScene.gameSpeed);
        // Each counted page took one key, so at least 15 keys pass before the prompt.
        assertTrue(Harness.pagesUntil("promptPurchase") >= 12 + 3); // a long line takes two pages
        assertTrue(Unit.units[0] != null && Unit.units[0].typeId == 10);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.awaitMenu();
        // 99 is the seed level 6 sets in b01; not seeing it here shows the unpaid game never got
        // that far.
        assertNotEquals(99, StoryScene.mapSeed);
        // The record store is opened with create true, so it exists even if nothing was written;
        // it must hold no record after the prompt is declined.
        RecordStore sms = RecordStore.openRecordStore("P15_SMS", true);
        assertEquals(0, sms.getNumRecords());
        sms.closeRecordStore();
    }

    @Test
    public void b01_chapterMenuOffersTheChaptersReached() throws Exception {
        // Adds four one-byte records of value 6 to the save store, so the game finds level 6
        // reached and the chapter menu offers chapters 0 to 3.
        RecordStore store = RecordStore.openRecordStore("WarIII_Save_03", true);
        byte[] level = {6};
        for (int i = 0; i < 4; i++) {
            store.addRecord(level, 0, 1);
        }
        store.closeRecordStore();
        // Paid, the story goes past the prompt into the level.
        CodeChecker.setPaid(true);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.awaitMenu();
        Harness.keys(Harness.DOWN, 4); // level 6 reached: chapters 0 to 3
        Harness.key(Harness.SOFT_RIGHT);
        Harness.awaitMenu();
        Harness.key(Harness.SOFT_RIGHT);
        Harness.pagesUntil("promptPurchase");
        Harness.key(Harness.SOFT_RIGHT);
        Harness.awaitIn("moveCurrentUnit");
        assertEquals(6, StoryScene.currentLevel);
        // The seed 99 and a type-13 unit in slot 1 show that level 6's data and script were
        // loaded.
        assertEquals(99, StoryScene.mapSeed);
        assertEquals(13, Unit.units[1].typeId);
    }

    @Test
    public void b02_movingAUnitAndCancellingTheMove() throws Exception {
        // The RIGHT key is held until the prince has taken one step, then released; SOFT_LEFT
        // cancels the move, so he must be back on his start column, ready (state 0) and marked on
        // that tile in the occupancy grid.
        Unit prince = Harness.turnOf(0);
        int startX = prince.tileX;
        StoryScene.canvas.keyPressed(Harness.RIGHT);
        Harness.await("a step", () -> prince.tileX > startX);
        StoryScene.canvas.keyReleased(Harness.RIGHT);
        // Gives the game time to finish the step after the key is released, before the cancel.
        Thread.sleep(600);
        Harness.key(Harness.SOFT_LEFT);
        assertEquals(startX, prince.tileX);
        assertEquals(0, prince.state);
        assertEquals(0, GameMap.unitAt(startX, prince.tileY));
    }

    @Test
    public void b03_thunderClapHitsTheEnemiesAround() throws Exception {
        Unit muradin = Harness.turnOf(1);
        Unit ghoul = enemy(10);
        // The ghoul stands two columns left of and three rows below Muradin; command 30 is the
        // thunder clap, and mana falling from 250 to 175 marks it done.
        Harness.place(ghoul, muradin.tileX - 2, muradin.tileY + 3);
        Harness.command(30);
        Harness.await("the thunder clap", () -> muradin.mana == 250 - 75);
        assertEquals(4, ghoul.state);
        assertEquals(-1, GameMap.unitAt(ghoul.tileX, ghoul.tileY));
    }

    @Test
    public void b04_footmanGathersGoldOnAMine() throws Exception {
        Unit footman = Harness.turnOf(2);
        // Only the unit's fields change here; the footman's gathering then reads the feature under
        // (22, 16).
        footman.tileX = 22; // the gold mine of this map
        footman.tileY = 16;
        Harness.command(12);
        Harness.await("the gold", () -> StoryScene.gold == 50);
        assertEquals(1, footman.state);
    }

    @Test
    public void b05_upgradeTurnsAFootmanIntoAKnight() throws Exception {
        Unit footman = Harness.turnOf(3);
        // 200 gold is exactly what the upgrade costs, so gold ends at 0 and the footman becomes
        // type 3.
        StoryScene.gold = 200;
        Harness.command(13);
        Harness.await("the knight", () -> footman.typeId == 3);
        assertEquals(0, StoryScene.gold);
        // If maxHealths[3] were 800, the knight's maximum at gameSpeed 1 would be 800 * 990 / 1000
        // = 792.
        assertEquals(Unit.maxHealths[3] * (1000 - 10) / 1000, footman.maxHealth); // as spawned at gameSpeed 1
    }

    @Test
    public void b06_attackDealsItsDamage() throws Exception {
        Unit rifleman = Harness.turnOf(4);
        Unit ghoul = enemy(11);
        // Five rows above the rifleman; command 2 opens the attack, and SELECT strikes the target
        // it offers.
        Harness.place(ghoul, rifleman.tileX, rifleman.tileY - 5);
        Harness.command(2);
        Harness.awaitIn("runPlayerAttack");
        Harness.key(Harness.SELECT);
        // One strike from a full-health ghoul: the rifleman's base damage less the ghoul's armour.
        int damage = Unit.baseDamage[1] - Unit.armors[7];
        Harness.await("the strike", () -> ghoul.health == Unit.maxHealths[7] - damage);
        Harness.await("the end of the attack", () -> rifleman.state == 1);
    }

    @Test
    public void b07_priestHealsAnAlly() throws Exception {
        Unit priest = Harness.turnOf(6);
        // Forty below maximum; ending ten below means the heal restored 30.
        priest.health = priest.maxHealth - 40;
        Harness.command(29);
        Harness.awaitIn("runHeal");
        Harness.key(Harness.SELECT);
        Harness.await("the heal", () -> priest.health == priest.maxHealth - 10);
    }

    /**
     * The rifleman in slot 5 is kept ready, so the turn goes on after the prince acts; the prince
     * is made ready again for each of his commands.
     */
    private static Unit princeAgain() throws Exception {
        Harness.turnOf(5);
        // State 0 makes the prince ready again after his last command.
        Unit.units[0].state = 0;
        return Harness.turnOf(0);
    }

    @Test
    public void b08_healthAndManaPotions() throws Exception {
        Unit prince = Harness.turnOf(0);
        // From 10 to 160, the health potion gives 150; the mana potion below gives 200, from 20 to
        // 220, and each flag shows that potion spent.
        prince.health = 10;
        Harness.command(0);
        Harness.await("the health potion", () -> prince.health == 160);
        assertFalse(StoryScene.healthPotionLeft);
        princeAgain();
        prince.mana = 20;
        Harness.command(1);
        Harness.await("the mana potion", () -> prince.mana == 220);
        assertFalse(StoryScene.manaPotionLeft);
    }

    /** Opens the hero's skills and runs the skill in the given row. */
    private static Unit heroSkill(int row) throws Exception {
        Unit prince = princeAgain();
        // Command 4 opens the hero's skills; each RIGHT moves one row.
        Harness.command(4);
        Harness.awaitIn("runActionMenu");
        Harness.keys(Harness.RIGHT, row);
        Harness.key(Harness.SELECT);
        return prince;
    }

    @Test
    public void b10_holyLightHealsAnAlly() throws Exception {
        // The footman at 1 health and the prince at 255 mana; RIGHT steps through targets until
        // slot 2 is chosen.
        Unit.units[2].health = 1;
        Unit.units[0].mana = 255;
        heroSkill(0);
        Harness.awaitIn("castHolyLight");
        while (StoryScene.targetIndex != 2) {
            Harness.key(Harness.RIGHT);
        }
        Harness.key(Harness.SELECT);
        Harness.await("the heal", () -> Unit.units[2].health > 1);
        // Unless capped by the footman's maximum, 1 + 150 + 20 = 171, and the spell costs 65 mana,
        // leaving 190.
        assertEquals(Math.min(Unit.units[2].maxHealth, 1 + 3 * 50 + 20), Unit.units[2].health);
        assertEquals(255 - 65, Unit.units[0].mana);
    }

    @Test
    public void b11_devotionRaisesEveryAllysDamageForThreeTurns() throws Exception {
        // Devotion costs 100 mana, so the 190 left by Holy Light drops to 90.
        Unit prince = heroSkill(1);
        Harness.await("the aura", () -> Unit.units[6].buffTurns == 3);
        assertEquals(2, Unit.units[6].buffDamage);
        assertEquals(255 - 65 - 100, prince.mana);
        prince.mana = 100;
        heroSkill(1); // again while the aura lasts: its turns start anew, its bonus is not added twice
        Harness.await("the second aura", () -> prince.mana == 0 && !Harness.in("castDevotion"));
        // After the second cast, with mana set to 100 and spent to 0, the bonus is still 2, not 4.
        assertEquals(2, Unit.units[6].buffDamage);
    }

    @Test
    public void b12_resurrectionRevivesFallenAllies() throws Exception {
        Unit footman = Unit.units[2];
        // Health 0 and state 4 make the footman a fallen unit for the skill to revive.
        footman.health = 0;
        footman.state = 4;
        Unit.units[0].mana = 255;
        heroSkill(2);
        Harness.await("the revival", () -> footman.state == 0);
        assertEquals(footman.maxHealth, footman.health);
        // 255 less 200 for the resurrection.
        assertEquals(55, Unit.units[0].mana);
        // Back to state 1, the state a unit is in after acting this turn.
        footman.state = 1;
    }

    @Test
    public void b13_upgradesRaiseWeaponsAndArmour() throws Exception {
        // Enough of both for the weapon and armour rows; together they cost 150 gold and 50 wood.
        StoryScene.gold = 1000;
        StoryScene.wood = 1000;
        for (int row = 0; row < 2; row++) {
            princeAgain();
            Harness.command(14);
            Harness.awaitIn("runUpgradeMenu");
            Harness.keys(Harness.RIGHT, row);
            Harness.key(Harness.SELECT);
            Harness.await("the prince's turn to end", () -> !Harness.in("runUpgradeMenu"));
        }
        assertEquals(1, Unit.teamWeaponLevel[0]);
        assertEquals(1, Unit.teamArmorLevel[0]);
        assertEquals(1000 - 100 - 50, StoryScene.gold);
        assertEquals(1000 - 50, StoryScene.wood);
    }

    @Test
    public void b14_standEndsTheUnitsTurn() throws Exception {
        // The prince stands first, then the rifleman in slot 5; both end in state 1.
        princeAgain();
        Harness.command(3);
        Unit rifleman = Harness.turnOf(5);
        Harness.command(3);
        Harness.await("the unit to stand", () -> rifleman.state == 1);
        assertEquals(1, Unit.units[0].state);
    }

    @Test
    public void b15_enemyTurnMovesTheEnemies() throws Exception {
        // With every unit of the player done, the enemy's turn runs until turn 1 hands control
        // back.
        Harness.awaitIn("runBattle");
        Harness.await("the player's next turn", () -> StoryScene.turnNumber == 1 && Harness.in("moveCurrentUnit"));
        boolean moved = false;
        // At least one enemy in slots 12 to 17 must have left its home tile.
        for (int slot = 12; slot < 18; slot++) {
            moved |= enemy(slot).tileX != enemy(slot).homeX || enemy(slot).tileY != enemy(slot).homeY;
        }
        assertTrue(moved);
    }

    @Test
    public void b16_minimapShowsTheWholeMap() throws Exception {
        Unit prince = Harness.turnOf(0);
        // Key code 42 is '*', which opens the minimap.
        Harness.key(42); // '*'
        Harness.awaitIn("showMapOverview");
        int[] pixel = new int[1];
        // The minimap draws each tile as 2 by 2 pixels centred in a 176 by 204 view; for a map 40
        // tiles wide the left edge is (176 - 80) / 2 = 48, so tile column 10 starts at x 68.
        GameMap.mapImage.getRGB(pixel, 0, 1, (176 - GameMap.width * 2) / 2 + prince.tileX * 2,
                (204 - GameMap.height * 2) / 2 + prince.tileY * 2, 1, 1);
        // Level 6 is past 5, so its terrain colours come from lateTerrainColors.
        int colour = StoryScene.colorPalette[StoryScene.lateTerrainColors[GameMap.terrain[prince.tileY * GameMap.width + prince.tileX]]];
        for (int shift = 0; shift < 24; shift += 8) { // the phone's display has fewer colours
            assertEquals(colour >> shift & 0xff, pixel[0] >> shift & 0xff, 8);
        }
        Harness.key(Harness.SELECT);
        Harness.await("the map again", () -> !Harness.in("showMapOverview"));
    }

    @Test
    public void c01_inGameMenuSavesTheGame() throws Exception {
        // The save row is one DOWN in the in-game menu; record 1 then holds the level in byte 0
        // and the gold in bytes 1 to 4.
        Unit prince = Harness.turnOf(0);
        savedGold = StoryScene.gold;
        savedTileX = prince.tileX;
        Harness.key(Harness.SOFT_RIGHT);
        Harness.awaitIn("runMenu<moveCurrentUnit");
        Harness.key(Harness.DOWN);
        Harness.key(Harness.SELECT);
        Harness.awaitIn("moveCurrentUnit");
        RecordStore store = RecordStore.openRecordStore("WarIII_Save_03", true);
        byte[] settings = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(6, settings[0]);
        assertEquals(savedGold, StoryScene.bytesToInt(settings[1], settings[2], settings[3], settings[4]));
    }

    @Test
    public void c02_inGameMenuShowsTheBriefing() throws Exception {
        Harness.key(Harness.SOFT_RIGHT);
        Harness.awaitIn("runMenu<moveCurrentUnit");
        Harness.keys(Harness.DOWN, 2);
        Harness.key(Harness.SELECT);
        // The briefing of level 6 fills three pages.
        assertEquals(3, Harness.pagesWhile("showBriefing"));
    }

    @Test
    public void c03_inGameMenuTurnsTheMusicOff() throws Exception {
        // The music starts on; the fourth row of the in-game menu switches it off.
        assertTrue(StoryScene.musicOn);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.awaitIn("runMenu<moveCurrentUnit");
        Harness.keys(Harness.DOWN, 3);
        Harness.key(Harness.SELECT);
        Harness.await("the music to stop", () -> !StoryScene.musicOn);
        Harness.key(Harness.SELECT); // the menu stays open after the music row: back to the game
        Harness.awaitIn("moveCurrentUnit");
    }

    @Test
    public void c04_inGameMenuGoesBackToTheMainMenu() throws Exception {
        // The fifth row leaves for the main menu; an empty slot 0 shows the level's units were
        // cleared.
        Harness.key(Harness.SOFT_RIGHT);
        Harness.awaitIn("runMenu<moveCurrentUnit");
        Harness.keys(Harness.DOWN, 4);
        Harness.key(Harness.SELECT);
        Harness.awaitMenu();
        assertNull(Unit.units[0]);
    }

    @Test
    public void d01_continueLoadsWhatSaveWrote() throws Exception {
        // The second row of the main menu continues the saved game.
        Harness.key(Harness.DOWN);
        Harness.key(Harness.SELECT);
        Harness.awaitIn("moveCurrentUnit");
        assertEquals(6, StoryScene.currentLevel);
        assertEquals(savedGold, StoryScene.gold);
        assertEquals(savedTileX, Unit.units[0].tileX);
        assertEquals(13, Unit.units[1].typeId);
        assertEquals(1, Unit.units[12].team);
        // Slot 12's team and AI mode must come back from the save as they were before.
        assertEquals(3, Unit.units[12].aiMode); // the AI mode sp6.bcp gave it, saved and loaded
    }

    @Test
    public void d02_killingEveryEnemyWinsTheLevel() throws Exception {
        // Level 6 has no closing dialogue, and winning it moves on to level 7.
        assertEquals(0, winLevel());
        assertEquals(7, StoryScene.currentLevel);
        assertEquals(6, StoryScene.storeMaxValue((byte) -1));
    }

    @Test
    public void d03_winningTheSwordLevelShowsItsClosingDialogue() throws Exception {
        // Level 7's win shows at least eight pages; level 8 then starts with the prince as type
        // 15.
        assertTrue(winLevel() >= 8);
        assertEquals(8, StoryScene.currentLevel);
        assertEquals(15, Unit.units[0].typeId); // the prince with the sword
        assertEquals(12, Unit.units[10].typeId);
    }

    /**
     * Leaves one enemy, next to the prince, who strikes it down; returns the pages of the closing
     * dialogue and waits for the next level.
     */
    private static int winLevel() throws Exception {
        // Marks every living enemy but the last found as dead and clears its tiles, so one strike
        // on the last, at 1 health and placed just right of the prince's footprint, ends the
        // level.
        Unit prince = Harness.turnOf(0);
        Unit last = null;
        for (int slot = 10; slot < 35; slot++) {
            Unit unit = Unit.units[slot];
            if (unit != null && unit.team == 1 && unit.state != 4) {
                if (last != null) {
                    last.state = 4;
                    GameMap.markArea(last.tileX, last.tileY, last.size, last.innerSize, -1);
                }
                last = unit;
            }
        }
        last.health = 1;
        Harness.place(last, prince.tileX + prince.size, prince.tileY);
        Harness.command(2);
        Harness.awaitIn("runPlayerAttack");
        Harness.key(Harness.SELECT);
        // Counts pages until the level's units are cleared, then waits for the result screen
        // before SOFT_RIGHT goes on to the next level.
        int dialogue = Harness.pagesUntil("the result", () -> Unit.units[0] == null);
        Harness.await("the result", () -> !Harness.in("releaseResources"));
        Harness.key(Harness.SOFT_RIGHT);
        Harness.pagesUntil("moveCurrentUnit");
        return dialogue;
    }

    @Test
    public void d04_losingThePrinceLosesTheLastLevel() throws Exception {
        // At 1 health and with all allies in slots 1 to 9 marked dead, the prince is the only unit
        // the fiend can chase.
        Unit prince = Harness.turnOf(0);
        prince.health = 1;
        Unit fiend = null; // a crypt fiend: its AI mode, 2, chases the nearest of the player's units
        for (int slot = 10; fiend == null; slot++) {
            fiend = Unit.units[slot] != null && Unit.units[slot].typeId == 6 ? Unit.units[slot] : null;
        }
        for (int slot = 1; slot < 10; slot++) { // the prince stands alone
            Unit unit = Unit.units[slot];
            if (unit != null) {
                unit.state = 4;
                GameMap.markArea(unit.tileX, unit.tileY, unit.size, unit.innerSize, -1);
            }
        }
        Harness.place(fiend, prince.tileX + prince.size, prince.tileY);
        // Command 3 ends the prince's turn, so the enemy's turn begins and the fiend strikes.
        Harness.command(3);
        Harness.await("the prince to fall", () -> prince.state == 4 && Unit.units[0] == null);
        assertTrue(StoryScene.exitRequested);
        // Waits half a second after the loss before the key that returns to the main menu.
        Thread.sleep(500);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.awaitMenu();
    }

    @Test
    public void e01_exitEndsTheProgram() throws Exception {
        // The fifth row of the main menu ends the program.
        Harness.keys(Harness.DOWN, 4);
        Harness.key(Harness.SELECT);
        Harness.await("the game to end", () -> Harness.game() == null);
    }
}
