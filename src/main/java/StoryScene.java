import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 故事场景管理器
 * 负责游戏中对话剧情的展示
 * 根据当前关卡显示相应的剧情对话
 *
 * Holds game progress in static fields and saves or loads it in the record store "WarIII_Save_03".
 * Record 1 holds the settings, record 2 the revealed map, record 3 the units and record 4 the
 * highest level byte.
 */
public final class StoryScene implements Runnable {

    // --- Singletons / shared state ---
    public static GameCanvas canvas;

    /**
     * Must be assigned before showDialogue runs. While it is null, the first show call throws,
     * and the catch block swallows it, so no dialogue appears.
     */
    public static BattleMenu dialog = null;
    /**
     * Created once in loadAssets as a 176 by 208 map and kept across levels; releaseResources
     * calls map.reset instead of dropping it, and map.load fills in each new level.
     */
    public static GameMap map = null;
    public static Sprite firstSprite = null;
    public static Sprite thirdSprite = null;
    public static Sprite fourthSprite = null;
    /**
     * Serves as the flag for one-time loading: loadAssets builds every sprite set below, the map,
     * unitFactory and assetLoader only while this field is still null. Frames are picked by
     * number: renderMap paints the frame equal to each command slot's action code, frame 15 is the
     * cursor, 16 and 17 precede the damage and armour figures, and 26 to 28 are status icons.
     */
    public static Sprite iconImages = null;
    /**
     * Painted along the bottom of the play screen by renderMap, under the portrait panel by
     * drawStatusBar and behind the dialogue box by showDialogue and playStory.
     */
    public static Sprite interfaceImages = null;
    /**
     * Created lazily by runMenu, since the main menu is the first screen to use it. Frames in use:
     * 1 and 3 for the header and body of the help, about and briefing pages, 2 for the menu
     * cursor, 4 for the sliding menu panel and 5 for the win and loss box.
     */
    public static Sprite uiImages = null;
    /**
     * Shared by the spell routines, each of which picks a start frame with setFrame and steps it
     * with advance until isDone; only one such sequence runs on this object at a time.
     */
    public static Sprite effectImages = null;
    /**
     * Built from the same "effect" resource as effectImages but held as its own Sprite, so
     * castHolyLight and castResurrection can step two sequences at once at different positions.
     */
    public static Sprite unitEffectImages = null;
    /**
     * Holds the hit and heal effects: attackUnit chooses the frame from the attacker's typeId,
     * runHeal uses frame 4, castDevotion 1, castThunderClap 9 and approachAndStrike 7.
     */
    public static Sprite effect1Images = null;
    /**
     * Played above a gathering unit: frame 0 after gold is added, frame 1 after wood.
     */
    public static Sprite gatherImages = null;
    /**
     * Frames 0 to 9 are the digits that drawNumber and drawTwoDigits select directly by digit
     * value; frame 15 is the top bar background and frame 10 is drawn between the two unit
     * counters.
     */
    public static Sprite resourceImages = null;
    /**
     * Frame 1 plays to its end before runPlayerAttack calls attackUnit, and the sprite is set back
     * to frame 0 afterwards.
     */
    public static Sprite arrayImages = null;
    /**
     * Advanced one frame each time an enemy acts on a tile the player cannot see, so the screen
     * still changes while a hidden turn runs.
     */
    public static Sprite loadingImages = null;

    /**
     * Runs the level script: runCampaign resets it, loads the level's file, then fires numbered
     * events with trigger followed by process.
     */
    public static AssetLoader assetLoader = null;
    /**
     * Made by loadAssets, or by loadGame when it runs before that; loadGame uses its spawnUnit to
     * rebuild each saved slot.
     */
    public static Unit unitFactory = null;

    /**
     * Set in run from the difficulty menu as row plus one, so 1 to 3; a cancelled difficulty menu
     * gives 0, which keeps the campaign from starting. Saved in byte 55 of the settings record.
     */
    public static byte gameSpeed = 1;

    // Objective markers, encoded as x * 1000 + y
    public static int[] objectives = new int[10];

    // --- Menu labels ---
    public static final String[] mainMenuItems = {"新的游戏", "继续游戏", "游戏帮助", "公司简介", "退出游戏"};
    /**
     * runMenu draws row 3 with one of two prefixes chosen by musicOn; moveCurrentUnit acts on rows
     * 1 to 4, and row 0 or a cancel goes back to play.
     */
    public static final String[] gameMenuItems = {"返回游戏", "保存游戏", "任务简报", "音乐", "返回菜单"};
    /**
     * The two empty entries fill the table to the five rows runMenu loops over; with maxChoice 2
     * for this menu they are never drawn.
     */
    public static final String[] difficultyNames = {"简单难度", "普通难度", "疯狂难度", "", ""};
    /**
     * run turns the chosen row r into currentLevel r*2-1, which runCampaign raises by one before
     * loading, so the rows start levels 0, 2, 4, 6 and 8.
     */
    public static final String[] chapterNames = {"·第一章", "·第三章", "·第五章", "·第七章", "·最终章"};

    /**
     * Loaded by showSplash and, when missing, by runMenu; every runMenu call sets it back to null
     * on exit, so each animated menu loads the cover again.
     */
    public static Image coverImage = null;

    // Vertical offsets of the menu panel during its 9-frame slide
    public static final int[] menuSlideOffsets = {-147, -59, 0, -7, -2, -1, 0, -2, 0};

    /**
     * runCampaign sets it on entry and run clears it after restarting track 0, so the menu music
     * restarts only on the first menu pass and after each campaign.
     */
    public static boolean firstRun = true;
    /**
     * won and lost are cleared at the start of every level; attackUnit, castThunderClap and
     * runSpecialAttack set them, and either one ends the turn loop in runCampaign.
     */
    private boolean won = false;
    private boolean lost = false;

    // --- UI label tables ---
    public static final String[] resultLabels = {"胜利！", "失败！", "继续游戏", "返回菜单"};
    /**
     * Indexed by the side passed to showTurnBanner: 0 for the player turn, 1 for the enemy turn.
     */
    public static final String[] turnLabels = {"我方回合", "敌方回合"};
    /**
     * Indexed by action code: drawLabel gets the value of a command slot, runUpgradeMenu passes 18
     * and 19, and runActionMenu passes 7, 9 or 8, so positions must match the codes selectUnit and
     * those menus use. Empty entries stand at codes no label is drawn for.
     */
    public static String[] skillNames = {
        "补血", "补魔", "攻击", "防御", "技能", "", "",
        "圣光", "复活", "专注", "帮助", "购买", "采集",
        "升级", "科技", "", "", "",
        "升攻", "升防", "买血", "买魔", "力书", "敏书", "智书", "血书",
        "", "", "", "医疗", "雷霆",
    };

    /**
     * Indexed by currentLevel, so it needs an entry for each level 0 to 8; castHolyLight heals
     * tier*50+20, giving 70 on level 0, 120 on level 2 and 170 from level 4 on.
     */
    public static final int[] holyLightTiers = {1, 1, 2, 2, 3, 3, 3, 3, 3};

    /**
     * castDevotion adds the entry for currentLevel to each friendly unit's buffDamage, and
     * runActionMenu offers that skill only where the entry is above 0, which is from level 2 on.
     */
    public static final int[] devotionTiers = {0, 0, 1, 1, 2, 2, 2, 3, 3};
    /**
     * Only whether an entry is above 0 is read: runActionMenu offers resurrection from level 6 on.
     */
    public static final int[] resurrectionTiers = {0, 0, 0, 0, 0, 0, 1, 1, 1};

    // Tile the last moved unit ended on
    private static int lastMoveX = 0;
    /**
     * Written together with lastMoveX each time a move is confirmed in moveCurrentUnit, and read
     * only there.
     */
    private static int lastMoveY = 0;

    /**
     * showMapOverview takes a colour from here with an index from one of the three terrain tables;
     * index 0 also serves as the fallback when a terrain id falls outside its table.
     */
    public static final int[] colorPalette = new int[]{
            0, 2855454, 11562515, 9736827, 2696223, 10378027,
            2303772, 6908486, 14938609, 6189435, 10005687, 3686982
    };

    /**
     * Maps a terrain id to a colorPalette index for currentLevel below 5; an id past the end, or a
     * negative byte id, throws and showMapOverview uses index 0 instead.
     */
    public static final int[] earlyTerrainColors = new int[]{
            1, 1, 2, 2, 1, 3, 3, 3, 1, 1, 2, 2, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 2, 2, 1,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4,
            3, 3, 3, 3, 3, 3, 3, 3, 3
    };

    /**
     * Used by showMapOverview for currentLevel 6 and above, with the same out-of-range fallback.
     */
    public static final int[] lateTerrainColors = new int[]{
            5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8,
            8, 8, 8, 8, 8, 8, 8, 8,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
            7, 7, 7, 7, 7, 7, 7, 7,
            8, 8, 7, 8, 8
    };

    /**
     * Used only when currentLevel is exactly 5.
     */
    public static final int[] levelFiveColors = new int[]{
            9, 9, 10, 10, 9, 9, 9, 9,
            11, 11, 11, 11, 10, 10, 9, 9, 10, 10, 9, 9, 9, 9, 11, 11, 11, 11, 10, 10
    };

    /**
     * Recomputed on every renderMap call as screenHeight + screenOffsetY - 42. The command icons
     * sit on it, and the upgrade and skill menus and tooltips are placed 25 and 40 pixels above
     * it, so it holds a usable value only after renderMap has run once.
     */
    public static int baseY = 0;
    // Payment status, 99 once the game has been paid for
    public static byte mapSeed = -99;
    /**
     * Counts isIdleTimeout calls since the last resetIdleTicks. Animation loops reset it before
     * each phase, so every phase gets its own budget of idleLimit frames.
     */
    private static int idleTicks = 0;
    /**
     * With 30, the 31st isIdleTimeout call after a reset is the first to return true, because the
     * counter is raised before the comparison.
     */
    private static int idleLimit = 30; // frames until isIdleTimeout returns true
    /**
     * X positions of the seven command slots, reused for the icons of the upgrade and skill menus;
     * slot 6 sits further right at 153 and holds the end-turn action for player units.
     */
    public static final int[] columnX = new int[]{3, 26, 49, 72, 95, 118, 153};

    /**
     * Set true at the start of runPlayerTurn and false at the start of runBattle.
     */
    public static boolean running = true;
    /**
     * Highlighted command slot, 0 to 6, or -1 for none. renderMap draws the cursor only when it is
     * not -1, and the attack and spell routines set it to -1 so the cursor is hidden while they
     * animate.
     */
    public static int commandIndex = -1;
    // Index of the targeted unit, chosen by pickTarget or selectNextTarget/selectPreviousTarget
    public static int targetIndex = -1;
    // Unit whose turn it is
    public static int currentIndex = -1;
    /**
     * Passed to the script as a byte with each turn event and saved as one byte, so values above
     * 127 come back negative.
     */
    public static int turnNumber = 0;
    /**
     * Toggled from the in-game menu; read before starting track 0 in run and track 1 at each level
     * start.
     */
    public static boolean musicOn = false;
    /**
     * Set by the in-game menu's last row and after a lost level; runPlayerTurn returns at once and
     * runCampaign leaves its loops while it is true.
     */
    public static boolean exitRequested = false;
    /**
     * Picks which of the two shared portraits drawStatusBar shows when no unit is selected or the
     * selected unit has no headImage.
     */
    public static boolean showDefaultPortrait = true;

    /**
     * -1 just before a new campaign's first increment, then 0 to 8. It indexes the nine-entry tier
     * tables and selects the terrain colour table, the script file and the story and briefing
     * pages.
     */
    public static int currentLevel = 0;
    /**
     * Raised by 50 per gather up to a cap of 999 and lowered by upgrades; drawNumber shows it with
     * up to four digits.
     */
    public static int gold = 0;
    public static int wood = 0;
    /**
     * Counts player units in the table at level start, dead slots included; drawn at the top right
     * beside actionsLeft.
     */
    public static int unitCount = 0;
    /**
     * runPlayerTurn resets it to unitCount minus the player units not in state 0, and each command
     * bar visit takes one off.
     */
    public static int actionsLeft = 0;

    /**
     * One flag for the whole side: after any hero drinks, the command is no longer offered to any
     * unit. Saved as bit 0 of settings byte 9.
     */
    public static boolean healthPotionLeft = true;
    public static boolean manaPotionLeft = true;

    /**
     * Builds the 176 by 204 canvas and makes it current before creating dialog, which takes the
     * canvas; every static drawing method below reads these two fields, so this constructor has to
     * run before any of them.
     */
    public StoryScene(Display display) {
        canvas = GameCanvas.getInstance(176, 204, 0, 0);
        display.setCurrent(canvas);
        dialog = new BattleMenu(canvas);
    }

    // ---- Simple info screens ----

    public static final void showAbout() {
        // Clears the screen, paints the same header and body frames as showHelp and showBriefing
        // and writes only the title into the header; the body is whatever uiImages frame 3 shows.
        // Returns after one key press.
        Graphics g = GameCanvas.graphics;
        g.setColor(1, 3, 18);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        uiImages.setFrame(1, true);
        g.setColor(165, 142, 16);
        uiImages.paint(g, 41, 6);
        g.drawString("公司简介", 54, 8, 0);
        uiImages.setFrame(3, true);
        uiImages.paint(g, 2, 30);
        canvas.refresh();
        canvas.waitForKey();
    }

    public static final void showHelp() {
        Graphics g = GameCanvas.graphics;
        g.setColor(1, 3, 18);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        uiImages.setFrame(1, true);
        g.setColor(165, 142, 16);
        uiImages.paint(g, 41, 6);
        g.drawString("游戏帮助", 54, 8, 0);
        uiImages.setFrame(3, true);
        uiImages.paint(g, 2, 30);
        // One box serves all four help pages; each showText call fills it and the black fillRect
        // after it wipes the same rectangle, so the next page starts blank.
        DialogBounds bounds = new DialogBounds(10, 40, 140, 150, 0x00ffffff, 0, 0, 0);

        dialog.showText(bounds,
            "玩家通过控制人物的走位，人物的攻击，资源的采集，装备和兵种的升级，物品的购买等战略部署消灭敌人。",
            3);
        g.setColor(0);
        g.fillRect(10, 40, 140, 150);

        dialog.showText(bounds,
            "游戏操作：|游戏键上/2 游戏键下/8 游戏键左/4 游戏键右/6 游戏键确认/5 右软键：确认 左软键：返回",
            3);
        g.setColor(0);
        g.fillRect(10, 40, 140, 150);

        dialog.showText(bounds,
            "可以通过步兵在金矿和伐木场采集资源进行资源积累，收集到100金币和100木材可以使所有部队的攻击和防御升",
            3);
        g.setColor(0);
        g.fillRect(10, 40, 140, 150);

        // This page continues the upgrade text of the previous one, so the two calls must stay in
        // this order.
        dialog.showText(bounds,
            "级到1级，收集200金币和150木材可以升级到2级，收集300金币和200木材升级到3级。",
            3);
        // The last page is not wiped; it stays on screen until the key press sends control back to
        // the main menu loop.
        canvas.refresh();
        canvas.waitForKey();
    }

    // ---- Generic menu with animated cover ----

    public final int runMenu(int kind) {
        // kind 0 is the main menu, 1 the in-game menu, 2 difficulty and 3 chapter; only 0, 2 and 3
        // show the cover and the slide in and out. Returns the chosen row 0 to 4, or -1 when left
        // soft ends the menu.
        Graphics g = GameCanvas.graphics;
        int panelAnim = 0;
        boolean animate = (kind == 0) || (kind == 2) || (kind == 3);

        if (animate) {
            try {
                // Loaded only when missing, since showSplash leaves a cover in place before the
                // first menu.
                if (coverImage == null) coverImage = Image.createImage("/cover.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Panel frame for the animated menus; the in-game menu keeps frame 0.
            panelAnim = 4;
            g.drawImage(coverImage, 0, 0, 0);
            canvas.refresh();
            // Holds the bare cover for a second before the panel slides in.
            GameCanvas.markFrameStart();
            GameCanvas.waitMillis(1000);
        }

        String[] labels = mainMenuItems;
        // Refreshes key edges so the press that opened this menu is not read as a choice.
        GameCanvas.updateKeyEdges();

        if (uiImages == null) uiImages = new Sprite("ui");

        int cursor = 0;
        int panelTop = 30;
        // The in-game menu panel sits higher, at y 10, over the battle view; the other menus use y
        // 30.
        if (kind == 1) {
            panelTop = 10;
            labels = gameMenuItems;
        } else if (kind == 2) {
            labels = difficultyNames;
        } else if (kind == 3) {
            labels = chapterNames;
        }

        if (animate) {
            // Slide the menu panel in over 9 frames
            uiImages.setFrame(4, true);
            // menuSlideOffsets moves only the dark fill behind the panel, while the panel sprite
            // stays at panelTop and advances one frame per pass through frame 4's sequence.
            for (int i = 0; i < 9; i++) {
                GameCanvas.markFrameStart();
                g.drawImage(coverImage, 0, 0, 0);
                g.setColor(1, 3, 18);
                g.fillRect(27, panelTop + 1 + menuSlideOffsets[i], 122, 143);
                uiImages.paint(g, 26, panelTop);
                canvas.refresh();
                uiImages.advance();
                GameCanvas.waitFrame();
            }
            g.drawImage(coverImage, 0, 0, 0);
        }

        // The frame reached at the end of the slide is kept and reselected on every redraw, so the
        // panel stays on its last frame.
        short spriteFrame = uiImages.currentFrame();
        // 100 leaves the cursor bounded only by the 0 to 4 clamp. For chapters, storeMaxValue(-1)
        // never raises the stored value and returns it, and halving it gives the last open row: a
        // stored 5 gives 2, so rows 0 to 2 can be chosen.
        int maxChoice = 100;
        if (kind == 2) maxChoice = 2;
        else if (kind == 3) maxChoice = storeMaxValue((byte) -1) / 2;

        // Starts true so the first pass draws; afterwards the menu is redrawn only on passes that
        // follow a game key press.
        boolean redraw = true;
        resetIdleTicks();
        while (!GameCanvas.isSoftKeyOrSelectPressed()) {
            if (GameCanvas.isLeftSoftPressed()) break;

            if (redraw) {
                GameCanvas.markFrameStart();
                if (GameCanvas.isUpPressed()) cursor--;
                if (GameCanvas.isDownPressed()) cursor++;
                // The chapter and difficulty limit is applied before the 0 and 4 clamps, so a
                // stored value of 0 still leaves row 0 open.
                if ((kind == 3 || kind == 2) && cursor > maxChoice) cursor = maxChoice;
                if (cursor < 0) cursor = 0;
                if (cursor > 4) cursor = 4;
                g.setColor(1, 3, 18);
                g.fillRect(27, panelTop + 1, 122, 143);
                uiImages.setFrame(panelAnim, true);
                uiImages.selectFrame(spriteFrame);
                uiImages.paint(g, 26, panelTop);
                uiImages.setFrame(2, true);
                // Cursor y is panelTop + cursor*25 + 15, matching the 25-pixel row spacing below;
                // on the main menu row 2 lands at y 95.
                uiImages.paint(g, 45, panelTop + cursor * 25 + 15);
                int rowY = 13;
                uiImages.setFrame(1, true);
                for (int i = 0; i < 5; i++) {
                    // Row plaques are drawn only for rows that can be chosen; maxChoice 100 paints
                    // all five.
                    if (maxChoice >= i) uiImages.paint(g, 42, panelTop + rowY);
                    g.setColor(165, 142, 16);
                    // The in-game music row shows one prefix while musicOn is true and the
                    // other while it is false, followed by the label.
                    if (i == 3 && kind == 1) {
                        if (musicOn) {
                            g.drawString("关闭" + labels[i], 57, panelTop + rowY + 2, 0);
                        } else {
                            g.drawString("打开" + labels[i], 57, panelTop + rowY + 2, 0);
                        }
                    } else if (kind == 3 || kind == 2) {
                        if (maxChoice >= i) g.drawString(labels[i], 57, panelTop + rowY + 2, 0);
                    } else {
                        g.drawString(labels[i], 57, panelTop + rowY + 2, 0);
                    }
                    rowY += 25;
                }
                canvas.refresh();
                GameCanvas.waitFrame();
            }
            GameCanvas.updateKeyEdges();
            redraw = GameCanvas.anyGameKeyPressed();
        }

        // Slides the panel out with the offsets from index 7 down to 0, the reverse of the entry.
        if (animate) {
            uiImages.setFrame(4, true);
            for (int i = 7; i >= 0; i--) {
                GameCanvas.markFrameStart();
                g.drawImage(coverImage, 0, 0, 0);
                g.setColor(1, 3, 18);
                g.fillRect(27, panelTop + 1 + menuSlideOffsets[i], 122, 143);
                uiImages.selectFrame(i);
                uiImages.paint(g, 26, panelTop);
                canvas.refresh();
                GameCanvas.waitFrame();
            }
            g.drawImage(coverImage, 0, 0, 0);
            canvas.refresh();
            GameCanvas.markFrameStart();
            GameCanvas.waitFrame();
        }

        // Dropped on every exit so the cover does not stay in memory during play.
        coverImage = null;
        // Left soft also ends the loop; only a soft or select key returns the row.
        if (GameCanvas.isSoftKeyOrSelectPressed()) return cursor;
        return -1;
    }

    // ---- Main loop ----

    public final void run() {
        // Shows the splash, then loops on the main menu until the exit row is chosen and the
        // MIDlet is destroyed; any exception ends the loop and is printed.
        try {
            showSplash();
            musicOn = true;
            int quit = 0;
            int menuRow = 0;
            resetIdleTicks();
            // Only the exit row (4) sets quit and leaves the loop; every other row returns to
            // the main menu.
            while (quit == 0) {
                // Cleared on each pass so a campaign that ended through exitRequested does not end
                // the next one at once; the unit table is emptied here too.
                commandIndex = -1;
                exitRequested = false;
                Unit.releaseAll();
                waitBriefly();
                // Only the first pass and the pass after each campaign restart the menu music.
                if (firstRun) {
                    GameCanvas.stopMusic();
                    if (musicOn) GameCanvas.playTrack(0);
                    firstRun = false;
                }
                if ((menuRow = runMenu(0)) == 0) {
                    // A cancelled chapter menu returns -1, giving currentLevel -3, which fails
                    // both >= -1 tests, so neither the difficulty menu nor the campaign follows.
                    currentLevel = runMenu(3) * 2 - 1;
                    // A cancelled difficulty menu gives gameSpeed 0, which blocks the campaign the
                    // same way.
                    if (currentLevel >= -1) gameSpeed = (byte) (runMenu(2) + 1);
                    if (currentLevel >= -1 && gameSpeed > 0) runCampaign(false);
                } else if (menuRow == 1) {
                    // Resumes from the save; runCampaign reads the level from the store instead of
                    // using currentLevel.
                    runCampaign(true);
                } else if (menuRow == 2) {
                    showHelp();
                } else if (menuRow == 3) {
                    showAbout();
                } else if (menuRow == 4) {
                    quit = 1;
                }
            }
            WarIII.instance.destroyApp(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ---- Loading / progress ----

    private void drawProgressBar(int width) {
        // Draws a bar width pixels long at x 45 in two colours, then pauses about 200 ms through
        // waitBriefly so each step is visible; a call with 70 fills x 45 to 114. Music is stopped
        // on every call.
        GameCanvas.stopMusic();
        GameCanvas.markFrameStart();
        GameCanvas.graphics.setColor(0, 16, 56);
        GameCanvas.graphics.fillRect(45, 183, width, 7);
        GameCanvas.graphics.setColor(16, 80, 96);
        GameCanvas.graphics.fillRect(45, 185, width, 2);
        canvas.refresh();
        waitBriefly();
    }

    /**
     * Drops every GameMap layer and resets the map and unit table after a level. The sprite sets
     * and the map object stay, so loadAssets skips creating them on the next level.
     */
    public final void releaseResources() {
        GameMap.backLayer = null;
        GameMap.floorLayer = null;
        GameMap.wallLayer = null;
        GameMap.roofLayer = null;
        GameMap.shadowLayer = null;
        GameMap.spriteLayer = null;
        GameMap.objectLayer = null;
        GameMap.fogLayer = null;
        GameMap.pathLayer = null;
        GameMap.markerLayer = null;
        GameMap.lightLayer = null;
        GameMap.effectLayer = null;
        GameMap.labelLayer = null;
        GameMap.cursorLayer = null;
        GameMap.highlightLayer = null;
        GameMap.borderLayer = null;
        GameMap.iconLayer = null;
        GameMap.textLayer = null;
        GameMap.particleLayer = null;
        GameMap.cacheLayer = null;
        GameMap.bufferLayer = null;
        GameMap.maskLayer = null;
        GameMap.tintLayer = null;
        GameMap.frameLayer = null;
        GameMap.overlayMask = null;
        GameMap.gridLayer = null;
        GameMap.rangeLayer = null;
        map.reset();
        Unit.releaseAll();
        waitBriefly();
    }

    private void loadAssets() {
        try {
            // Shows the loading picture with the caption frame for currentLevel from the "words"
            // sprite, which is released right after it is painted.
            Image loadingImage = Image.createImage("/loading.png");
            Sprite wordsSprite = new Sprite("words");
            GameCanvas.graphics.drawImage(loadingImage, 0, 0, 0);
            wordsSprite.setFrame(currentLevel, true);
            wordsSprite.paint(GameCanvas.graphics, 134, 122);
            wordsSprite.release();
            canvas.refresh();
            drawProgressBar(0);

            // First call only: builds all sprite sets, the map and the script loader with progress
            // steps between them. Later levels skip this block.
            if (iconImages == null) {
                iconImages = new Sprite("icons");
                loadingImages = new Sprite("loading1");
                drawProgressBar(10);
                interfaceImages = new Sprite("interface");
                drawProgressBar(20);
                resourceImages = new Sprite("ziyuan");
                drawProgressBar(30);
                effectImages = new Sprite("effect");
                drawProgressBar(45);
                unitEffectImages = new Sprite("effect");
                drawProgressBar(50);
                effect1Images = new Sprite("effect1");
                drawProgressBar(60);
                arrayImages = new Sprite("array");
                gatherImages = new Sprite("caiji");
                drawProgressBar(70);
                map = new GameMap(176, 208);
                unitFactory = Unit.getInstance(canvas);
                assetLoader = AssetLoader.create();
            }

            // Runs on every level, so the bar always steps from 10 to 70, even when nothing is
            // loaded between the steps.
            GameMap.loadProgress = 0;
            drawProgressBar(10);
            drawProgressBar(20);
            drawProgressBar(30);
            drawProgressBar(45);
            drawProgressBar(50);
            drawProgressBar(60);
            drawProgressBar(70);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Loads the map for currentLevel, which runCampaign has already advanced, or which
        // loadSavedLevel has just set when resuming.
        map.load(currentLevel);
    }

    // ---- Number display helper ----

    public static final void drawNumber(Graphics g, int x, int y, int value) {
        // Each digit slot is 6 pixels wide and x advances even for hidden digits, so numbers line
        // up on the right: 5 draws one digit at x+18, and 205 draws digits at x+6, x+12 and x+18.
        int show1000 = 1;
        int show100 = 1;
        int show10 = 1;
        // Digits are split as thousands, hundreds, tens and ones; for 205 that gives 0, 2, 0 and 5.
        int thousands = value / 1000;
        int hundreds = (value - thousands * 1000) / 100;
        int ones = value % 10;
        int tens = (value % 100 - ones) / 10;

        // Leading zeros are skipped but later zeros are kept: 205 hides the thousands digit yet
        // still draws its tens 0, because hundreds is non-zero.
        if (thousands == 0) show1000 = 0;
        if (hundreds == 0 && thousands == 0) show100 = 0;
        if (tens == 0 && thousands == 0 && hundreds == 0) show10 = 0;

        if (show1000 != 0) { resourceImages.setFrame(thousands, true); resourceImages.paint(g, x, y); }
        x += 6;
        if (show100 != 0) { resourceImages.setFrame(hundreds, true); resourceImages.paint(g, x, y); }
        x += 6;
        if (show10 != 0) { resourceImages.setFrame(tens, true); resourceImages.paint(g, x, y); }
        x += 6;
        resourceImages.setFrame(ones, true);
        resourceImages.paint(g, x, y);
    }


    /**
     * Plays the victory dialogue of the level just won; only levels 1, 2, 4, 7 and 8 have lines.
     * BattleMenu.headImage is switched before each show call so the portrait matches the speaker,
     * and an exception such as a missing portrait file ends the scene and is printed.
     */
    public final void showDialogue() {
        try {
            Image arthersAvatar = null;
            Image muradinAvatar = null;
            Image jainaAvatar = null;
            Image utherAvatar = null;
            Image malganisAvatar = null;
            // Same geometry as the box in playStory, placed along the bottom of the screen.
            DialogBounds dialogueArea = new DialogBounds(35, 161, 140, 50, 0xFFFFFF, 0, 0, 0);
            
            // 渲染背景
            canvas.fillScreen(0);
            interfaceImages.paint(GameCanvas.graphics, 0, GameCanvas.screenHeight + GameCanvas.screenOffsetY);

            // Levels without a story scene fall through with no dialogue
            switch (currentLevel) {
                case 1:
                    arthersAvatar = Image.createImage("/head_arthers.png");
                    muradinAvatar = Image.createImage("/head_muradin.png");
                    BattleMenu.headImage = muradinAvatar;
                    dialog.show(dialogueArea, "穆拉丁：背信弃义的家伙，尝尝山丘之王愤怒的铁锤吧。", 0);
                    BattleMenu.headImage = arthersAvatar;
                    dialog.show(dialogueArea, "穆拉丁：感谢你孩子，国王还有新的任务给我，这些火枪手留下归你调遣，光荣属于你，年轻的王子。", 0);
                    break;

                case 2:
                    arthersAvatar = Image.createImage("/head_arthers.png");
                    jainaAvatar = Image.createImage("/head_jaina.png");
                    BattleMenu.headImage = jainaAvatar;
                    dialog.show(dialogueArea, "吉安娜：那个被我们杀死的黑袍巫师一定是神秘教派的人，我相信在前方的安道尔一定能找到他们。", 0);
                    BattleMenu.headImage = arthersAvatar;
                    dialog.show(dialogueArea, "阿尔萨斯：出发吧。", 0);
                    break;

                case 4:
                    arthersAvatar = Image.createImage("/head_arthers.png");
                    utherAvatar = Image.createImage("/head_paldin.png");
                    BattleMenu.headImage = utherAvatar;
                    dialog.show(dialogueArea, "乌瑟尔：为了洛丹伦，阿尔萨斯坚持住，亡灵们，你们将尝到联盟骑士铁蹄的厉害。", 0);
                    BattleMenu.headImage = arthersAvatar;
                    dialog.show(dialogueArea, "阿尔萨斯：我们胜利了，现在立刻赶往斯坦索姆。", 0);
                    BattleMenu.headImage = utherAvatar;
                    dialog.show(dialogueArea, "乌瑟尔：骑士们已经赶了几天的路，他们需要休息。", 0);
                    BattleMenu.headImage = arthersAvatar;
                    dialog.show(dialogueArea, "阿尔萨斯：有残余的亡灵部队逃往斯坦索姆了，我们必须赶尽杀绝。别让我对你失望，乌瑟尔老师。", 0);
                    break;

                case 7:
                    arthersAvatar = Image.createImage("/head_arthers.png");
                    muradinAvatar = Image.createImage("/head_muradin.png");
                    BattleMenu.headImage = arthersAvatar;
                    dialog.show(dialogueArea, "阿尔萨斯：看，穆拉丁，我们的救星，霜之哀伤。", 0);
                    BattleMenu.headImage = muradinAvatar;
                    dialog.show(dialogueArea, "穆拉丁：不，你看，上面有字，是古老的咒语“执此剑者，与我一同堕路。”这把剑被诅咒了，放弃吧，阿尔萨斯。", 0);
                    BattleMenu.headImage = arthersAvatar;
                    dialog.show(dialogueArea, "阿尔萨斯：我愿意承受诅咒来挽救我的人民。", 0);
                    BattleMenu.headImage = muradinAvatar;
                    dialog.show(dialogueArea, "穆拉丁：放开他，忘记这件事情，带你的人回去洛丹伦去。", 0);
                    BattleMenu.headImage = arthersAvatar;
                    dialog.show(dialogueArea, "阿尔萨斯：我呼唤这里的灵魂，我愿意付出任何代价来拯救我的人民。", 0);
                    dialog.show(dialogueArea, "阿尔萨斯：没人可以阻止我复仇，包括你，老朋友。", 0);
                    BattleMenu.headImage = muradinAvatar;
                    dialog.show(dialogueArea, "穆拉丁：啊！！", 0);
                    BattleMenu.headImage = arthersAvatar;
                    dialog.show(dialogueArea, "阿尔萨斯：穆拉丁，你死的有价值。我会记得的。", 0);
                    break;

                case 8:
                    arthersAvatar = Image.createImage("/head_arthers.png");
                    malganisAvatar = Image.createImage("/head_malganis.png");
                    BattleMenu.headImage = malganisAvatar;
                    dialog.show(dialogueArea, "梅尔甘尼斯：所以你以你战友的代价得到的霜之哀伤，也取得了胜利，正如全能的黑暗之主所言，你很强。这是我们的福音。", 0);
                    BattleMenu.headImage = arthersAvatar;
                    dialog.show(dialogueArea, "阿尔萨斯：你在浪费唇舌，我现在只能听从霜之哀伤的命令了。", 0);
                    BattleMenu.headImage = malganisAvatar;
                    dialog.show(dialogueArea, "梅尔甘尼斯：你听到了黑暗之主的声音，黑暗之主通过剑和你交流，全能的黑暗之主和你说了什么。", 0);
                    BattleMenu.headImage = arthersAvatar;
                    dialog.show(dialogueArea, "阿尔萨斯：他说我复仇的时候到了。", 0);
                    BattleMenu.headImage = malganisAvatar;
                    dialog.show(dialogueArea, "梅尔甘尼斯：什么？他不可能要，啊不，好痛苦，不！", 0);
                    BattleMenu.headImage = arthersAvatar;
                    dialog.show(dialogueArea, "阿尔萨斯：永别了恐惧魔王。但一切才刚刚开始。", 0);
                    // Both portraits are cleared for the two narration pages that close level 8.
                    BattleMenu.altHeadImage = null;
                    BattleMenu.headImage = null;
                    dialog.show(dialogueArea, "在杀死梅尔甘尼斯之后，阿尔萨斯王子在诺森德的冰冻大地上没有目的的走着，在霜之哀伤的令人疯狂的声音折磨下，他失去了最后一点心智，现在，在黑暗意志的驱使下，阿尔萨斯回到了他的故乡洛丹伦。", 0);
                    dialog.show(dialogueArea, "在洛丹伦皇宫中，阿尔萨斯王子手中的霜之哀伤穿过了国王的身体，阿尔萨斯杀死父亲之后，作为亡灵最高指挥官带领亡灵大军正式展开侵略，有着万年历史的洛丹沦联盟覆灭了。", 0);
                    BattleMenu.altHeadImage = null;
                    break;
            }
            // Reset so the last speaker's portrait is not carried into the next dialogue.
            BattleMenu.headImage = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * 播放剧情
	 * 根据不同关卡显示相应的剧情内容
	 */
	public final void playStory() {
		// Plays the opening scene of the level about to start, levels 0 to 7, with up to three
		// portraits loaded per level and switched through BattleMenu.headImage. runCampaign calls
		// it only for a fresh start whose start script left turnNumber at 0, and an exception ends
		// the scene and is printed.
		try {
			Image head1, head2, head3;

			head1 = null;
			head2 = null;
			head3 = null;

			// 固定对话框位置和大小
			DialogBounds rect = new DialogBounds(35, 161, 140, 50,
					0xFFFFFF, 0, 0, 0);

			// 清屏
			canvas.fillScreen(0);

			// 绘制背景
			interfaceImages.paint(GameCanvas.graphics, 0, GameCanvas.screenHeight + GameCanvas.screenOffsetY);

			// 根据当前关卡显示相应的对话
			if (currentLevel == 0) {
				// 第一幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				// The first page of level 0 is narration, so both portrait slots are cleared
				// before it.
				head2 = Image.createImage("/head_paldin.png");
				BattleMenu.headImage = null;
				BattleMenu.altHeadImage = null;

				dialog.show(rect,"在遥远的艾泽拉斯大陆，人类建立了高度文明的联盟洛丹伦，某日的黄昏，一只乌鸦飞进联盟的议会大厅，在众目睽睽下，乌鸦化成为一个老者，老者大声的预言末日将临，却被国王呵斥，赶出了议会厅，不久，洛丹伦北部有小股盗贼发生叛乱，谁也没有想到，这就是灾难的开始...", 0);

				BattleMenu.altHeadImage = null;
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：欢迎，阿尔萨斯王子，我和我的手下为你的到来感到荣耀。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：不必拘于礼节，乌瑟尔，我还不是国王，真高兴见到你。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：我也是，小伙子，很高兴国王能派你来协助我。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我的父亲还是希望你的经验和耐心能影响我。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：每个父亲都有梦想的权力，不是么？", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我的哨兵传来消息，菲迪亚的乱民叛军正在集结，准备攻击安多哈尔城。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：菲迪亚盗贼没有这么大的胆子，敢于公然叛乱，我所怀疑后面有更大的阴谋。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：那么我们现在该做些什么？", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：他们也不会放过斯坦博立德这个小镇，据我所知小镇几乎没有任何的防御力量。我要立刻前往前线，把防御这里的事物交给你没有问题么？",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：不用担心我，乌瑟尔。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：一旦你消灭了来进犯的菲迪亚叛军，就来与我汇合。", 0);
			} else if (currentLevel == 1) {
				// 第二幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_paldin.png");
				BattleMenu.headImage = head2;

				dialog.show(rect,
						"乌瑟尔：你很准时啊，年轻人。我已经请我的老朋友穆拉丁铜须去谈判，但传来消息，穆拉丁和他的矮人部队被叛军扣押了。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：乌瑟尔，让我去把叛军杀个干干净净", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：阿尔萨斯王子，你记住，我们是圣骑士，永远不要让复仇蒙蔽了双眼，如果我们的激情转化为嗜血的话，那么我们和野兽就没有区别了。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect, "阿尔萨斯：是的乌瑟尔。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：既然你领会到这一点，那么你去援助穆拉丁吧。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect, "阿尔萨斯：太好了，我不会让你失望的", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "乌瑟尔：那么你去吧，孩子。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect, " ", 0);

			} else if (currentLevel == 2) {
				// 第三幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_jaina.png");
				BattleMenu.headImage = head1;
				dialog.show(rect, "阿尔萨斯：吉安娜，是你？", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"吉安娜：乌瑟尔大人觉得这次叛乱有些蹊跷，并且在叛乱的同时，北方爆发前所未见的瘟疫，所以派我带来火炮手协助你调查。",
						0);

				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：根据我的调查，有一个神秘的教派在暗中操纵叛军，教派的大本营就在前面的山坳里。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "吉安娜：和我的消息显示的一样。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect, "阿尔萨斯：那我们还等什么？", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"吉安娜：很久没有王子护送我去什么地方了。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect, "阿尔萨斯：很荣幸。", 0);
			} else if (currentLevel == 3) {
				// 第四幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_jaina.png");
				// Level 3 has a third speaker, so a third portrait is loaded.
				head3 = Image.createImage("/head_ks.png");
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"吉安娜：果然在这里，但那些生物，他们，他们不是活人，是亡灵。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：还等什么，进攻，看他们到底玩什么把戏。", 0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"克尔苏伽德：你们好，孩子们，我是克尔苏伽德，我给你们一个警告，年轻人，安静的离开，你们的好奇心会把你们引向死亡。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：战乱以及瘟疫都是你引起的？", 0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"克尔苏伽德：我是诅咒教派的主人，我命令诅咒教派传播了瘟疫，控制了菲迪亚叛民，但我不是首脑。我为伟大的恐惧魔王，梅尔甘尼斯服务，他会净化这片大陆，建立新的秩序。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：净化和瘟疫有什么关系？", 0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"克尔苏伽德：想知道确切的证据，去诺森德去找伟大的恐惧魔王吧。我既然被你们盯上，自然有必死的觉悟。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：那么你去死吧，杀死你一切都会好起来。", 0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"克尔苏伽德：天真，我的死亡不会给计划带来任何变化，亡灵天灾的侵袭开始了。",
						0);
			} else if (currentLevel == 4) {
				// 第五幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_jaina.png");
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"吉安娜：我们已经消灭了诅咒教派，为什么着急赶路。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：王国东部的重镇安多哈尔，离安道尔太近，我怕他们把瘟疫带到这里，我要叫他们提早防范。",
						0);

				BattleMenu.headImage = head2;
				dialog.show(rect,
						"吉安娜：阿尔萨斯，你看，亡灵部队正在攻打安多哈尔。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：用传送术把我送进城去，你快走。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "吉安娜：不，你会死去的。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：快走，吉安娜，去通知乌瑟尔，我们一秒钟都不能浪费。",
						0);
			} else if (currentLevel == 5) {
				// 第六幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_paldin.png");
				head3 = Image.createImage("/head_jaina.png");
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：你能和我前来，很好，乌瑟尔。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：注意你的语气，虽然你是王子，但作为圣骑士，我还是你的长辈。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：有很多事情你还不知道，作为王国最大的城市，整个斯坦索姆都已经被瘟疫感染了。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "乌瑟尔：什么？为什么会这样。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：因为安道尔运来的粮食，瘟疫已经扩散，他们变成亡灵生物是早晚的事情。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "乌瑟尔：你想怎么做？", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：净化，整个斯坦索姆需要被净化，作为未来的国王，我命令你杀光斯坦索姆全部的居民。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：什么？现在你还不是国王，就算是国王，我也不会遵从这种命令的。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我会把你的行为视为为叛国。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "乌瑟尔：叛国，你是不是疯了？", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：是么？我以继承权的名义剥夺你白银之手神圣骑士团团长的职务，并剥夺你圣骑士的称号。",
						0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"吉安娜：阿尔萨斯，你不能这样，不！", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：你刚刚跨过了一个危险的门槛。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：结束了，希望拯救大陆的人跟随我，其他人和乌瑟尔立刻从我眼前消失。",
						0);
				dialog.show(rect, "阿尔萨斯：吉安娜，你也走么？", 0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"吉安娜：对不起，阿尔萨斯王子，我不能看着你这么做。",
						0);
			} else if (currentLevel == 6) {
				// 第七幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_muradin.png");
				// Narration opens this scene too, so no portrait is shown for it.
				BattleMenu.headImage = null;
				dialog.show(
						rect,
						"屠城之后，王子被愤怒所支配，他还记得克尔苏伽德所提到的幕后主使者，恐惧魔王梅尔甘尼斯，他带领着他的部队来到遥远的北方大陆，诺森德。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：这是一个被遗弃的大陆，甚至看不到阳光。",
						0);
				dialog.show(rect,
						"阿尔萨斯：我们被偷袭了，快寻找掩体。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"穆拉丁：等等，你们不是亡灵族的人，是活人。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：天啊，是你么？穆拉丁铜须！", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"穆拉丁：孩子，没想到是你来解救我们。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我甚至不知道你在这里。你遇到了什么麻烦？",
						0);

				BattleMenu.headImage = head2;
				dialog.show(rect,
						"穆拉丁：我们在这寻找传说中的符文之剑，霜之哀伤。传说中它拥有无穷的力量。我们越接近神剑亡灵族的人越多，两个月前，恐惧魔王梅尔甘尼斯带领着亡灵大军把我们包围在这里，我们快坚持不住了。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我一直追踪他来到这片陌生的大陆，放心，我会帮助你的。",
						0);

			} else if (currentLevel == 7) {
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_muradin.png");
				head3 = Image.createImage("/head_malganis.png");
				BattleMenu.headImage = head3;
				dialog.show(
						rect,
						"梅尔干尼斯：黑暗之主说过你会来的，这里是你旅途的终点，孩子，在世界之脊，死亡将会将你末日的故事永远传唱。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "穆拉丁：情况很糟，我们被包围了。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我们还有机会，只要我们取得霜之哀伤，借助它强大的力量，胜利的天平一定会向我们一方倾斜的。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"穆拉丁：我有不祥的预感，但我会帮助你取得霜之哀伤。",
						0);
			}
			BattleMenu.headImage = null;
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

    /**
     * Draws the same header and frame as showHelp with a 160-pixel-wide box, then pages through
     * the current level's briefing; it runs at level start and from the in-game menu's row 2.
     * Unlike showHelp it does not wipe the box between pages.
     */
    public final void showBriefing() {
        GameCanvas.graphics.setColor(1, 3, 18);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        DialogBounds bounds = new DialogBounds(10, 40, 160, 150, 16777215, 0, 0, 0);
        uiImages.setFrame(1, true);
        GameCanvas.graphics.setColor(165, 142, 16);
        uiImages.paint(GameCanvas.graphics, 41, 6);
        GameCanvas.graphics.drawString("任务简报", 54, 8, 0);
        uiImages.setFrame(3, true);
        uiImages.paint(GameCanvas.graphics, 2, 30);
        canvas.refresh();
        if (currentLevel == 0) {
            dialog.showText(bounds, "简报|消灭前来进犯的R菲迪亚叛军W，只有这样才能拯救小镇。", 1);
            dialog.showText(bounds, "提示|你可以通过Y单位W的移动来探索被战争迷雾笼罩的地形。|你可以命令Y步兵W去G金矿W和G伐木场W去采集黄金和木材。", 1);
            dialog.showText(bounds, "# 键可以显示玩家的生命|* 键可以调出微型地图", 1);
        } else if (currentLevel == 1) {
            dialog.showText(bounds, "简报|杀光所有R敌人W！", 1);
            dialog.showText(bounds, "提示|新单位，Y火枪手W|你可以使用Y火枪手W，Y火枪手W是远程单位，如果有足够的资源则可以升级成为火炮手，Y火炮手W是射程很远的强力远程单位。|你可以利用采集到的资源升级单位的作战和防御能力。", 1);
        } else if (currentLevel == 2) {
            dialog.showText(bounds, "简报|调查山谷，杀死阻止的R敌人W。", 1);
            dialog.showText(bounds, "提示|新单位，Y吉安娜W|你可以使用新单位Y吉安娜W，Y吉安娜W可以恢复附近友军的生命值，是强力的治疗英雄。", 1);
        } else if (currentLevel == 3) {
            dialog.showText(bounds, "简报|杀死R克尔苏伽德W和他的R亡灵部队G。", 1);
            dialog.showText(bounds, "提示|R亡灵部队W的兵种繁多，数量也占优势，要善于使用手中的资源和合理的安排我方部队的阵形才能取胜。", 1);
        } else if (currentLevel == 4) {
            dialog.showText(bounds, "简报|顶住R亡灵大军W的进攻，直到乌瑟尔的Y骑士军团W来救援。", 1);
            dialog.showText(bounds, "提示|新单位 Y牧师W|你可以使用新单位Y牧师W，Y牧师W是治疗单位，没有攻击力，是部队有力的后勤援助。", 1);
        } else if (currentLevel == 5) {
            dialog.showText(bounds, "简报|杀光城里一切有生命的东西。", 1);
            dialog.showText(bounds, "提示|注意微型地图上的任务点。不要遗漏任何一个R敌人W。", 1);
        } else if (currentLevel == 6) {
            dialog.showText(bounds, "梅尔甘尼斯的大本营在诺德森的某处，你必须发现他的老巢，并且消灭他的所有R部队W，只有这样才能协助你的盟友摆脱危机", 1);
            dialog.showText(bounds, "获得新单位|Y山丘之王W，Y穆拉丁铜须W是强大的近战英雄，有B雷霆一击W的群体伤害技能。", 1);
            dialog.showText(bounds, "提示|本关有G地精商店W，可把采集来的资源用于和地精交换战斗物资。", 1);
        } else if (currentLevel == 7) {
            dialog.showText(bounds, "简报|消灭路上的R敌人W，取得Y霜之哀伤W。", 1);
        } else if (currentLevel == 8) {
            dialog.showText(bounds, "简报|打败R恐惧魔王梅尔甘尼斯W，并消灭他的R部队W。", 1);
            dialog.showText(bounds, "提示|Y阿尔萨斯W，因为Y霜之哀伤W的力量变得十分强大。属性有着很大的变化。", 1);
        }

    }

    // Draws a value of up to two digits; the tens digit is skipped when it is zero.
    public static final void drawTwoDigits(Graphics graphics, int x, int y, int value) {
        byte hasTens = 1;
        int ones = value % 10;
        // value is divided in place, so after this test it holds the tens digit: 42 draws frame 4
        // at x and frame 2 at x+6, while 7 draws only its ones frame at x+6.
        if ((value /= 10) == 0) {
            hasTens = 0;
        }

        if (hasTens != 0) {
            resourceImages.setFrame(value, true);
            resourceImages.paint(graphics, x, y);
        }

        x += 6;
        resourceImages.setFrame(ones, true);
        resourceImages.paint(graphics, x, y);
    }

    private void runCampaign(boolean resume) {
        // Set so run restarts the menu music once this campaign returns.
        firstRun = true;
        resetIdleTicks();

        // One pass per level: reset the counters, load, play turns, then show the result. A win
        // leaves exitRequested false, so the loop moves on to the next level.
        while(!exitRequested) {
            won = false;
            lost = false;
            turnNumber = 0;
            gold = 0;
            wood = 0;
            // Stores the level just finished as the highest reached, before the increment: a new
            // game stores -1, which never raises the value, and winning level 3 stores 3 at the
            // start of the next pass. runMenu halves this value to open chapter rows.
            storeMaxValue((byte)currentLevel);
            if (currentLevel == 8) {
                return;
            }

            // currentLevel is incremented before any loading: a new game's -1 becomes 0 and loads
            // "/sp0.bcp", and a won level 0 goes on to "/sp1.bcp". The check against 8 above runs
            // before the increment, so after level 8 is played the next pass returns.
            System.out.println("GameLevel:" + currentLevel);
            ++currentLevel;

            int index;
            // The ten objectives and all selection indices are reset to -1 for each level.
            for(index = 0; index < 10; ++index) {
                objectives[index] = -1;
            }

            commandIndex = -1;
            currentIndex = -1;
            targetIndex = -1;

            // The seven command slots are cleared with the selection indices, so renderMap shows
            // no commands while loading.
            for(index = 0; index < 7; ++index) {
                Unit.commandSlots[index] = -1;
            }

            Unit.releaseAll();
            // loadSavedLevel overwrites the currentLevel just incremented with the saved one
            // before loadAssets, because loadAssets and map.load read it; the rest of the save is
            // applied after the map exists, as it writes into GameMap arrays.
            if (resume) {
                loadSavedLevel();
            }

            loadAssets();
            if (resume) {
                loadGame();
            }

            // With no save data loadGame returns early and slot 0 stays empty, so the level starts
            // fresh from its script.
            if (Unit.units[0] == null) {
                resume = false;
            }

            assetLoader.reset();
            // The script file is named after the level, such as "/sp3.bcp" for level 3.
            assetLoader.load("/sp" + currentLevel + ".bcp");
            drawProgressBar(80);
            if (resume) {
                drawProgressBar(87);
            }

            // Event 1 is fired only for a fresh start; a resumed level keeps the units and turn
            // read from the save and skips the story and briefing.
            if (!resume) {
                assetLoader.trigger((byte) 1, (byte) 0, (byte) 0, (byte) 0);
                assetLoader.process();
                drawProgressBar(87);
                // The story and briefing play only if the start script left turnNumber at 0.
                if (turnNumber == 0) {
                    playStory();
                    showBriefing();
                }
            }

            // The payment check runs before every level; a refusal leaves the campaign at once and
            // returns to the main menu.
            if (!promptPurchase()) {
                return;
            }

            Unit.updateUnitOrder();
            // Only the first pass may resume; every later level starts fresh.
            resume = false;
            unitCount = 0;
            actionsLeft = 0;

            // unitCount counts team-0 units among the 35 slots, and actionsLeft counts those of
            // them that are in state 0.
            for(index = 0; index < 35; ++index) {
                if (Unit.units[index] != null && Unit.units[index].team == 0) {
                    ++unitCount;
                    if (Unit.units[index].state == 0) {
                        ++actionsLeft;
                    }
                }
            }

            // The view is centred on slot 0's unit, the one whose death makes attackUnit and
            // runSpecialAttack set lost.
            map.centerOn(Unit.units[0].tileX, Unit.units[0].tileY);
            if (musicOn) {
                GameCanvas.playTrack(1);
            }

            map.centerOn(Unit.units[0].tileX, Unit.units[0].tileY);
            drawStatusBar();
            map.redraw();
            Unit.updateUnitOrder();
            canvas.refresh();
            resetIdleTicks();

            // turnNumber counts turns within a level. Script events 4 and 5 wrap the player turn
            // and 6 and 7 wrap the enemy turn; each receives the turn number.
            while(!exitRequested & !won && !lost) {
                // No banner before the first player turn of a fresh level.
                if (turnNumber != 0) {
                    showTurnBanner(true);
                }

                assetLoader.trigger((byte) 4, (byte) turnNumber, (byte) 0, (byte) 0);
                assetLoader.process();
                runPlayerTurn();
                assetLoader.trigger((byte) 5, (byte) turnNumber, (byte) 0, (byte) 0);
                assetLoader.process();
                // A win or loss decided during the player turn skips the enemy turn and the
                // turnNumber increment.
                if (won || lost || exitRequested) {
                    break;
                }

                showTurnBanner(false);
                assetLoader.trigger((byte) 6, (byte) turnNumber, (byte) 0, (byte) 0);
                assetLoader.process();

                // Exceptions in the enemy turn are swallowed so the turn still reaches event 7 and
                // the state reset.
                try {
                    runBattle();
                } catch (Exception ignored) {
                }

                assetLoader.trigger((byte) 7, (byte) turnNumber, (byte) 0, (byte) 0);
                assetLoader.process();
                ++turnNumber;

                // Every unit that is not dead (state 4) is made ready (state 0); states 1 and 2
                // are set during a turn once a unit has acted or moved.
                for(index = 0; index < 35; ++index) {
                    if (Unit.units[index] != null && Unit.units[index].state != 4) {
                        Unit.units[index].state = 0;
                    }
                }
            }

            // After a win the level's victory dialogue plays, then a box with the win label and
            // the continue label is drawn over the map.
            if (won) {
                showDialogue();
                drawFrame();
                GameCanvas.graphics.setColor(1, 3, 18);
                GameCanvas.graphics.fillRect(27, 51, 119, 77);
                uiImages.setFrame(2, true);
                uiImages.paint(GameCanvas.graphics, 42, 95);
                uiImages.setFrame(5, true);
                uiImages.paint(GameCanvas.graphics, 22, 46);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawString(resultLabels[0], 65, 65, 0);
                GameCanvas.graphics.setColor(165, 142, 16);
                GameCanvas.graphics.drawString(resultLabels[2], 55, 95, 0);
                canvas.refresh();
            } else if (lost) {
                drawFrame();
                GameCanvas.graphics.setColor(1, 3, 18);
                GameCanvas.graphics.fillRect(27, 51, 119, 77);
                uiImages.setFrame(2, true);
                uiImages.paint(GameCanvas.graphics, 42, 95);
                uiImages.setFrame(5, true);
                uiImages.paint(GameCanvas.graphics, 22, 46);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawString(resultLabels[1], 65, 65, 0);
                GameCanvas.graphics.setColor(165, 142, 16);
                GameCanvas.graphics.drawString(resultLabels[3], 55, 95, 0);
                canvas.refresh();
                exitRequested = true;
            }

            if (won || lost) {
                // Level data is released before waiting for the key, so the next level or the menu
                // starts from a reset map.
                releaseResources();
                GameCanvas.updateKeyEdges();
                resetIdleTicks();

                // Busy-waits with yields until a soft key or the select key is pressed; edge
                // detection is refreshed before the wait, so a key that is already held does not
                // count.
                while(!GameCanvas.isSoftKeyOrSelectPressed()) {
                    GameCanvas.updateKeyEdges();
                    Thread.yield();
                }
            }
        }

        // Reached when exitRequested ends the outer loop.
        releaseResources();
        GameCanvas.stopMusic();
        waitBriefly();
    }

    /**
     * Shows the side's label in a black box for 20 frames over the map and units, centring on slot
     * 0's unit only for the player turn.
     */
    private void showTurnBanner(boolean playerTurn) {
        byte side = 0;
        if (playerTurn) {
            side = 0;
        } else {
            side = 1;
        }

        drawStatusBar();
        map.redraw();
        if (playerTurn) {
            map.centerOn(Unit.units[0].tileX, Unit.units[0].tileY);
        }

        for(int frame = 0; frame < 20; ++frame) {
            GameCanvas.markFrameStart();
            GameCanvas.graphics.drawImage(GameMap.mapImage, 0, 0, 0);
            Unit.drawAll(GameCanvas.graphics);
            renderMap(GameCanvas.graphics);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(41, 63, 80, 20);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(turnLabels[side], 42, 64, 0);
            canvas.refresh();
            GameCanvas.waitFrame();
        }

        drawFrame();
        canvas.refresh();
    }

    /**
     * Finds the next ready unit (state 0) of the side after currentIndex, wrapping round to slot
     * 0, and selects it. currentIndex becomes -1 when none is ready, which ends the turn loops in
     * runPlayerTurn and runBattle. From currentIndex 5 the scan covers 6 to 34, then 0 to 6.
     */
    public static final void selectUnitOfSide(int side) {
        int start = currentIndex + 1;
        // Cleared so the command cursor does not carry over to the next unit.
        commandIndex = -1;

        int index;
        for(index = start; index < 35; ++index) {
            if (Unit.units[index] != null && Unit.units[index].state == 0 && Unit.units[index].team == side) {
                selectUnit(index);
                return;
            }
        }

        // Keeps the inclusive bound of the wrap-round scan inside the 35 slots when the first scan
        // started past slot 34.
        if (start > 34) {
            start = 34;
        }

        for(index = 0; index <= start; ++index) {
            if (Unit.units[index] != null && Unit.units[index].state == 0 && Unit.units[index].team == side) {
                selectUnit(index);
                return;
            }
        }

        currentIndex = -1;
    }

    public static final void selectPreviousTarget() {
        // Scans down through units whose selected flag is set, wrapping from slot 34. targetIndex
        // becomes -1 when no unit is marked.
        int start = targetIndex - 1;

        // From targetIndex 3 the scan covers 2 down to 0, then 34 down to 3.
        int index;
        for(index = start; index >= 0; --index) {
            if (Unit.units[index] != null && Unit.units[index].selected) {
                targetIndex = index;
                return;
            }
        }

        for(index = 34; index > start; --index) {
            if (Unit.units[index] != null && Unit.units[index].selected) {
                targetIndex = index;
                return;
            }
        }

        targetIndex = -1;
    }

    public static final void selectNextTarget() {
        // Scans up through marked units and wraps to slot 0. targetIndex becomes -1 when no unit is
        // marked.
        int start = targetIndex + 1;

        // From targetIndex 33 the scan covers 34, then 0 to 33; from -1 the first loop alone
        // covers every slot.
        int index;
        for(index = start; index < 35; ++index) {
            if (Unit.units[index] != null && Unit.units[index].selected) {
                targetIndex = index;
                return;
            }
        }

        for(index = 0; index < start; ++index) {
            if (Unit.units[index] != null && Unit.units[index].selected) {
                targetIndex = index;
                return;
            }
        }

        targetIndex = -1;
    }

    // Selects a unit and, for a player unit, fills the action menu slots.
    private static void selectUnit(int index) {
        currentIndex = index;

        for(int slotIndex = 0; slotIndex < 7; ++slotIndex) {
            Unit.commandSlots[slotIndex] = -1;
        }

        // Enemy units get an empty bar, so renderMap shows no commands during the enemy phase.
        if (Unit.units[index].team != 0) {
            return;
        }

        // Slots are filled from 0 with no gaps in a fixed order, so when slot 0 is empty slot 6
        // holds the only command; runCommandBar relies on that.
        byte slot = 0;
        Unit unit;
        // Action 12 is offered only to type 0 standing on a gold mine (-12) or lumber mill (-13).
        if ((GameMap.unitOrFeatureAt((unit = Unit.units[index]).tileX, unit.tileY) == -12 || GameMap.unitOrFeatureAt(unit.tileX, unit.tileY) == -13) && unit.typeId == 0) {
            Unit.commandSlots[slot++] = 12;
        }

        boolean canStrike = false;
        // hasTargetsInRange also leaves every enemy in reach flagged as selected; runPlayerAttack
        // later cycles through those flags with selectNextTarget.
        if (hasTargetsInRange(unit) && unit.typeId != 2 && unit.typeId != 11) {
            Unit.commandSlots[slot++] = 2;
            canStrike = true;
        }

        // Types 2 and 11 get the heal command (29) instead of attack.
        if (unit.typeId == 2 || unit.typeId == 11) {
            Unit.commandSlots[slot++] = 29;
        }

        // The mana check matches the 75 that castThunderClap deducts.
        if (unit.typeId == 13 && unit.mana >= 75) {
            Unit.commandSlots[slot++] = 30;
        }

        // The 65 mana check matches the cost of castHolyLight, the one skill runActionMenu always
        // offers.
        if (unit.typeId == 10 || unit.typeId == 15) {
            if (unit.mana >= 65) {
                Unit.commandSlots[slot++] = 4;
            }

            // The side upgrade command (14) is offered only when the hero has no enemy in reach.
            if (!canStrike) {
                // The cheaper of the two costs applies; wood cost is gold cost minus 50.
                int goldCost = Unit.teamWeaponLevel[0] * 50 + 100;
                int woodCost = goldCost - 50;
                int altGoldCost = Unit.teamArmorLevel[0] * 50 + 50;
                int altWoodCost = altGoldCost - 50;
                // Only the gold costs are compared, and on a tie the first pair is kept. For
                // example, teamWeaponLevel[0]=2 and teamArmorLevel[0]=1 give 200/150 against 100/50, so
                // 100 gold and 50 wood are required.
                if (goldCost > altGoldCost) {
                    goldCost = altGoldCost;
                    woodCost = altWoodCost;
                }

                if (gold >= goldCost && wood >= woodCost) {
                    Unit.commandSlots[slot++] = 14;
                }
            }

            if (healthPotionLeft) {
                Unit.commandSlots[slot++] = 0;
            }

            if (manaPotionLeft) {
                Unit.commandSlots[slot++] = 1;
            }
        }

        // Action 13 is written at the current slot without advancing it, because nothing is added
        // after it. It upgrades the unit at its own type's price: a footman (0) becomes a knight
        // from currentLevel 3 and a rifleman (1) a mortar from currentLevel 4.
        if (gold >= Unit.upgradeGoldCosts[unit.typeId] && wood >= Unit.upgradeWoodCosts[unit.typeId]) {
            if (unit.typeId == 1 && currentLevel >= 4) {
                Unit.commandSlots[slot] = 13;
            } else if (unit.typeId == 0 && currentLevel >= 3) {
                Unit.commandSlots[slot] = 13;
            }
        }

        // The end command (3) is fixed in the last slot so every player unit can finish its turn;
        // runCommandBar starts on it when slot 0 is empty.
        Unit.commandSlots[6] = 3;
    }

    /**
     * Sets the selected flag on every live unit of another side within Manhattan distance range. A
     * non-negative unitOrFeatureAt is read as a unit index. Flags are only ever set here, never
     * cleared, so marks from earlier calls remain. The method returns whether any unit was marked.
     */
    private static boolean markEnemiesInRange(int x, int y, int reach, int range, int side) {
        boolean found = false;

        // For x 10, reach 1 and range 2 the columns scanned are 8 to 11; the Manhattan test then
        // keeps only tiles within 2 of (x, y).
        for(int tx = x - reach - range + 1; tx < x + reach + range - 1; ++tx) {
            for(int ty = y - reach - range + 1; ty < y + reach + range - 1; ++ty) {
                byte unitIndex;
                // The first unitOrFeatureAt test skips negative values, such as the -12 and -13
                // marks of mines and mills.
                if (GameCanvas.absValue(tx - x) + GameCanvas.absValue(ty - y) <= range && GameMap.unitOrFeatureAt(tx, ty) >= 0 && (unitIndex = GameMap.unitOrFeatureAt(tx, ty)) >= 0 && unitIndex <= 35 && Unit.units[unitIndex].team != side && Unit.units[unitIndex].state != 4) {
                    Unit.units[unitIndex].selected = true;
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Same scan as markEnemiesInRange, but flags living units of the given side and reports
     * whether any was flagged; hasAlliesInReach calls it with range 2.
     */
    private static boolean markAlliesInRange(int x, int y, int reach, int range, int side) {
        boolean found = false;

        for(int tx = x - reach - range + 1; tx < x + reach + range - 1; ++tx) {
            for(int ty = y - reach - range + 1; ty < y + reach + range - 1; ++ty) {
                byte unitIndex;
                if (GameCanvas.absValue(tx - x) + GameCanvas.absValue(ty - y) <= range && GameMap.unitOrFeatureAt(tx, ty) >= 0 && (unitIndex = GameMap.unitOrFeatureAt(tx, ty)) >= 0 && unitIndex <= 35 && Unit.units[unitIndex].team == side && Unit.units[unitIndex].state != 4) {
                    Unit.units[unitIndex].selected = true;
                    found = true;
                }
            }
        }

        return found;
    }

	/**
	 * Clears every selected flag, then runs markEnemiesInRange from each tile of the unit's
	 * footprint, which spans tileX to tileX+size-1 and tileY-size+1 to tileY: a size-2 unit at (5,
	 * 8) probes columns 5 and 6 and rows 7 and 8. The flags it leaves are the targets the attack
	 * code cycles through.
	 */
	private static boolean hasTargetsInRange(Unit unit) {
		for (int i = 0; i < 35; ++i) {
			if (Unit.units[i] != null) {
				Unit.units[i].selected = false;
			}
		}

		boolean found = false;
		int size = unit.size;
		int startRow = unit.tileX;
		int startCol = unit.tileY - size + 1;

		for (int row = startRow; row < startRow + size; ++row) {
			for (int col = startCol; col < startCol + size; ++col) {
				if (markEnemiesInRange(row, col, size, Unit.attackRanges[unit.typeId], unit.team)) {
					found = true;
				}
			}
		}

		return found;
	}

	/**
	 * Same footprint walk as hasTargetsInRange with a fixed range of 2 and the unit's own side, so
	 * the healer's own tiles are in range and it can pick itself.
	 */
	private static boolean hasAlliesInReach(Unit unit) {
		for (int i = 0; i < 35; ++i) {
			if (Unit.units[i] != null) {
				Unit.units[i].selected = false;
			}
		}

		boolean found = false;
		int size = unit.size;
		int startRow = unit.tileX;
		int startCol = unit.tileY - size + 1;

		for (int row = startRow; row < startRow + size; ++row) {
			for (int col = startCol; col < startCol + size; ++col) {
				if (markAlliesInRange(row, col, size, 2, unit.team)) {
					found = true;
				}
			}
		}

		return found;
	}

	/**
	 * Starts the player phase on the first ready unit and sets actionsLeft to unitCount minus
	 * every player unit not in state 0, dead ones included: 6 units with one dead give 5.
	 */
	private void runPlayerTurn() {
		running = true;
		selectUnitOfSide(0);
		map.centerOn(Unit.units[currentIndex].tileX, Unit.units[currentIndex].tileY);
		actionsLeft = unitCount;

		int i;
		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].team == 0 && Unit.units[i].state != 0) {
				--actionsLeft;
			}
		}

		resetIdleTicks();

		// The turn runs until no friendly unit can be selected, or the battle is won or lost.
		while (currentIndex != -1 && !won && !lost) {
			// moveCurrentUnit returns after a confirm or a cancel. A cancelled move skips the
			// command bar and leaves the unit ready, so selectUnitOfSide moves on and comes back
			// to it after wrapping round.
			moveCurrentUnit();
			if (exitRequested) {
				return;
			}

			if (canvas.isSoftKeyOrSelectPressed()) {
				runCommandBar();
				// runCommandBar returns only after a command has run; potions, thunder clap,
				// devotion and resurrection leave the unit's state unchanged, so it can be
				// selected again this turn.
				--actionsLeft;
			}

			selectUnitOfSide(0);
		}

		// Count down temporary bonuses and revert them when they expire.
		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null) {
				// A buff set to 3 is counted down at the end of each player phase: cast in turn 5,
				// it reads 2 after that phase and 1 after turn 6, and the bonus is removed at the
				// end of turn 7's player phase.
				if (Unit.units[i].buffTurns > 0) {
					--Unit.units[i].buffTurns;
					if (Unit.units[i].buffTurns == 0) {
						Unit.units[i].buffDamage -= Unit.bonusAmount;
					}
				}

				// Debuffs come from approachAndStrike during the enemy phase and are counted down
				// here on the same schedule.
				if (Unit.units[i].debuffTurns > 0) {
					--Unit.units[i].debuffTurns;
					if (Unit.units[i].debuffTurns == 0) {
						Unit.units[i].debuffDamage += Unit.bonusAmount;
					}
				}
			}
		}

	}

	/**
	 * Draws a small bordered tooltip with the name for the given action code in white; index must
	 * be a position in skillNames.
	 */
	private void drawLabel(Graphics graphics, int x, int y, int index) {
		graphics.setColor(231, 227, 0);
		graphics.drawRect(x, y, 34, 19);
		graphics.setColor(140, 109, 8);
		graphics.fillRect(x + 1, y + 1, 34, 19);
		graphics.setColor(0);
		graphics.fillRect(x + 1, y + 1, 33, 18);
		graphics.setColor(16777215);
		graphics.drawString(skillNames[index], x + 2, y + 2, 0);
	}

	/**
	 * Lets the player pick a command for currentIndex and confirm it. active stays true while a
	 * command is cancelled or refused, such as a potion at full health, so the bar shows again; it
	 * turns false once a command has run. Left soft alone does not leave the bar.
	 */
	private void runCommandBar() {
		System.out.println("PlayerAction");
		Unit.updateUnitOrder();
		map.drawMap(GameMap.mapGraphics);
		int step = 0;
		boolean active = true;
		commandIndex = 0;
		// With slot 0 empty the only command is end turn in slot 6, so the cursor starts there.
		if (Unit.commandSlots[0] == -1) {
			commandIndex = 6;
		}

		// Tooltips appear after two seconds without a game key; each key press pushes the deadline
		// back.
		long hintUntil = System.currentTimeMillis() + 2000L;
		resetIdleTicks();

		while (active) {
			canvas.updateKeyEdges();

			int action;
			// Clears target overlays left over from an earlier target choice.
			for (action = 0; action < 35; ++action) {
				if (Unit.units[action] != null) {
					Unit.units[action].showOverlay = false;
				}
			}

			resetIdleTicks();

			while (!canvas.isSoftKeyOrSelectPressed() && !canvas.isLeftSoftPressed()) {
				GameCanvas.markFrameStart();
				canvas.updateKeyEdges();
				drawFrame();
				if (commandIndex == -1) {
					commandIndex = 0;
				}

				// Show the label of the highlighted command after two idle seconds.
				if (hintUntil < System.currentTimeMillis()) {
					// Drawn 3 pixels left of the slot and 40 pixels above the bar.
					drawLabel(GameCanvas.graphics, columnX[commandIndex] - 3, baseY - 40, Unit.commandSlots[commandIndex]);
				}

				canvas.refresh();
				if (GameCanvas.anyGameKeyPressed()) {
					hintUntil = System.currentTimeMillis() + 2000L;
				}

				// Right moves right and left moves left, wrapping over the seven slots 0 to 6.
				if (Unit.commandSlots[0] != -1) {
					step = 0;
					if (GameCanvas.isRightPressed()) {
						step = 1;
					}

					if (GameCanvas.isLeftPressed()) {
						step = -1;
					}

					commandIndex += step;
					if (commandIndex < 0) {
						commandIndex = 6;
					}

					if (commandIndex > 6) {
						commandIndex = 0;
					}
				}

				resetIdleTicks();

				// Skip empty command slots.
				while (Unit.commandSlots[commandIndex] == -1) {
					commandIndex += step;
				}

				GameCanvas.waitFrame();
			}

			if (canvas.isSoftKeyOrSelectPressed()) {
				if ((action = Unit.commandSlots[commandIndex]) == 3) {
					// End turn marks the unit as done without acting.
					Unit.units[currentIndex].state = 1;
					active = false;
				} else if (action == 2) {
					// runPlayerAttack returns true when the target choice is cancelled, which
					// keeps the bar open.
					active = runPlayerAttack();
				} else if (action == 0) {
					// A potion at full health does nothing and leaves the bar open, so the potion
					// is not used up.
					if (Unit.units[currentIndex].health < Unit.units[currentIndex].maxHealth) {
						active = false;
						Unit.units[currentIndex].addHealth(150);
						healthPotionLeft = false;
					}
				} else if (action == 1) {
					if (Unit.units[currentIndex].mana < Unit.units[currentIndex].maxMana) {
						active = false;
						Unit.units[currentIndex].addMana(200);
						manaPotionLeft = false;
					}
				} else if (action == 12) {
					Unit.units[currentIndex].state = 1;
					active = false;
					if (map.featureAt(Unit.units[currentIndex].tileX, Unit.units[currentIndex].tileY) == -12) {
						gold += 50;
						gatherImages.setFrame(0, true);
					} else {
						wood += 50;
						gatherImages.setFrame(1, true);
					}

					if (gold > 999) {
						gold = 999;
					}

					if (wood > 999) {
						wood = 999;
					}

					Unit.units[currentIndex].playAnimation(9);
					int x = map.tileToScreenX(Unit.units[currentIndex].tileX) + 2;
					int y = map.tileToScreenY(Unit.units[currentIndex].tileY) - 30;

					// Six frames of the gather sprite, drawn 30 pixels above the unit's tile.
					for (int i = 0; i < 6; ++i) {
						GameCanvas.markFrameStart();
						drawFrame();
						gatherImages.paint(GameCanvas.graphics, x, y);
						canvas.refresh();
						gatherImages.advance();
						GameCanvas.waitFrame();
					}

					Unit.units[currentIndex].playAnimation(12);
				} else if (action == 4) {
					// The skill menu returns true when cancelled, reopening the bar.
					active = runActionMenu();
				} else if (action == 13) {
					// upgradeUnit's result is used as is: true keeps the bar open.
					active = Unit.units[currentIndex].upgradeUnit();
				} else if (action == 14) {
					active = runUpgradeMenu();
				} else if (action == 29) {
					active = runHeal();
				}

				if (action == 30) {
					active = false;
					castThunderClap();
				}
			}
		}

	}

	/**
	 * Hits every living team-1 unit in a box round the caster for 100 in one step, plays the
	 * caster's four animation phases with screen shake and effects, marks killed units dead, takes
	 * 75 mana and sets won when no team-1 unit is left alive.
	 */
	private void castThunderClap() {
		Unit unit = Unit.units[currentIndex];
		int shake = 3;
		// The box spans tileX-half to tileX+half+size and tileY-half-innerSize to tileY+half:
		// moveRange 6 with size 2 and innerSize 2 at (10, 10) covers columns 7 to 15 and rows 5 to
		// 13.
		int half = unit.moveRange / 2;

		for (int i = 0; i < 35; ++i) {
			if (Unit.units[i] != null) {
				Unit.units[i].selected = false;
			}
		}

		// Mark every living enemy inside the area around the caster.
		for (int row = unit.tileX - half; row <= unit.tileX + half + unit.size; ++row) {
			for (int col = unit.tileY - half - unit.innerSize; col <= unit.tileY + half; ++col) {
				byte unitIndex;
				// Tile values of 0 or below never pass, so slot 0 and map features are skipped.
				if ((unitIndex = GameMap.unitAt(row, col)) > 0 && Unit.units[unitIndex] != null
						&& Unit.units[unitIndex].team == 1 && Unit.units[unitIndex].state != 4) {
					Unit.units[unitIndex].selected = true;
				}
			}
		}

		int startX = map.tileToScreenX(unit.tileX);
		int startY = map.tileToScreenY(unit.tileY);
		unit.playAnimation(4);
		resetIdleTicks();

		// Each animation phase is also bounded by the idle timeout, so an animation that never
		// ends cannot stall the turn.
		while (!unit.animDone && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			drawFrame();
			canvas.refresh();
			GameCanvas.waitFrame();
		}

		unit.playAnimation(7);
		effectImages.setFrame(4, true);

		int i;
		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].selected) {
				// Damage is applied before the animation, so health may drop below 0 here; only
				// the check after the effects compares it with 0.
				Unit.units[i].health -= 100;
			}
		}

		int tick = 0;
		map.drawMap(GameMap.mapGraphics);
		resetIdleTicks();

		while (!unit.animDone && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			++tick;
			map.drawMap(GameCanvas.graphics);
			GameCanvas.graphics.drawImage(GameMap.mapImage, 0, 0, 0);
			if (!effectImages.isDone()) {
				effectImages.paint(GameCanvas.graphics, startX, startY);
				effectImages.advance();
			}

			Unit.drawAll(GameCanvas.graphics);
			renderMap(GameCanvas.graphics);
			// Screen shake with a decaying, alternating offset.
			if (tick > 2) {
				canvas.requestRepaint(0, shake);
				if (shake > 0) {
					--shake;
				} else if (shake < 0) {
					++shake;
				}

				shake = -shake;
			} else {
				canvas.refresh();
			}

			GameCanvas.waitFrame();
		}

		unit.playAnimation(10);

		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].selected) {
				Unit.units[i].playAnimation(16);
			}
		}

		resetIdleTicks();

		// Continues the shake from the value the previous phase left.
		while (!unit.animDone && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			map.drawMap(GameCanvas.graphics);
			if (!effectImages.isDone()) {
				effectImages.paint(GameCanvas.graphics, startX, startY);
				effectImages.advance();
			}

			Unit.drawAll(GameCanvas.graphics);
			renderMap(GameCanvas.graphics);
			canvas.requestRepaint(0, shake);
			if (shake > 0) {
				--shake;
			} else if (shake < 0) {
				++shake;
			}

			shake = -shake;
			GameCanvas.waitFrame();
		}

		unit.playAnimation(13);
		effect1Images.setFrame(9, true);
		resetIdleTicks();

		// Waits for both effect sequences or the timeout, whichever comes first.
		while ((!effectImages.isDone() || !effect1Images.isDone()) && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			map.drawMap(GameCanvas.graphics);
			if (!effectImages.isDone()) {
				effectImages.paint(GameCanvas.graphics, startX, startY);
				effectImages.advance();
			}

			Unit.drawAll(GameCanvas.graphics);

			for (i = 0; i < 35; ++i) {
				if (Unit.units[i] != null && Unit.units[i].selected && !effect1Images.isDone()) {
					int hitX = map.tileToScreenX(Unit.units[i].tileX);
					int hitY = map.tileToScreenY(Unit.units[i].tileY);
					effect1Images.paint(GameCanvas.graphics, hitX, hitY);
				}
			}

			if (!effect1Images.isDone()) {
				effect1Images.advance();
			}

			renderMap(GameCanvas.graphics);
			canvas.refresh();
			GameCanvas.waitFrame();
		}

		int allDefeated = 1;

		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].selected) {
				Unit.units[i].selected = false;
				Unit.units[i].playAnimation(13);
				if (Unit.units[i].health <= 0) {
					Unit.units[i].state = 4;
					Unit.units[i].playAnimation(18);
					// Writing -1 over a dead unit's footprint frees its tiles, the same value
					// moveUnit writes before moving a unit.
					GameMap.markArea(Unit.units[i].tileX, Unit.units[i].tileY, Unit.units[i].size,
							Unit.units[i].innerSize, -1);
				}
			}
		}

		// Mana is taken only after the effects; selectUnit offered the command only at 75 or more.
		unit.mana -= 75;

		// Win check over all slots: any living team-1 unit keeps the battle going.
		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].team == 1 && Unit.units[i].state != 4) {
				allDefeated = 0;
			}
		}

		if (allDefeated != 0) {
			won = true;
		}

	}

	/**
	 * Offers the weapon upgrade in column 0 and the armour upgrade in column 1 for team 0.
	 * Affordability is worked out once on entry, and a confirm on an affordable column buys it and
	 * closes the menu, so one call buys at most one upgrade.
	 */
	private boolean runUpgradeMenu() {
		boolean result = true;
		canvas.updateKeyEdges();
		int selected = 0;
		int rowY = baseY - 25;
		long hintUntil = System.currentTimeMillis() + 2000L;
		// Each upgrade costs gold, and 50 less wood than gold.
		int goldCostA;
		// Upgrade A costs teamWeaponLevel[0] * 50 + 100 gold and 50 less wood; at level 2 that is 200
		// gold and 150 wood.
		int woodCostA = (goldCostA = Unit.teamWeaponLevel[0] * 50 + 100) - 50;
		int goldCostB;
		// Upgrade B costs teamArmorLevel[0] * 50 + 50 gold and teamArmorLevel[0] * 50 wood, so the first
		// purchase needs 50 gold and no wood.
		int woodCostB = (goldCostB = Unit.teamArmorLevel[0] * 50 + 50) - 50;
		int canA = 0;
		int canB = 0;
		if (gold >= goldCostA && wood >= woodCostA) {
			canA = 1;
		}

		if (gold >= goldCostB && wood >= woodCostB) {
			canB = 1;
		}

		resetIdleTicks();

		while (!canvas.isSoftKeyOrSelectPressed() && !canvas.isLeftSoftPressed()) {
			GameCanvas.markFrameStart();
			canvas.updateKeyEdges();
			drawFrame();
			iconImages.setFrame(18, true);
			iconImages.paint(GameCanvas.graphics, columnX[0], rowY);
			// Two red diagonal lines mark an upgrade that cannot be afforded.
			if (canA == 0) {
				GameCanvas.graphics.setColor(255, 0, 0);
				GameCanvas.graphics.drawLine(columnX[0] + 2, rowY - 18, columnX[0] + 17, rowY - 3);
				GameCanvas.graphics.drawLine(columnX[0] + 3, rowY - 18, columnX[0] + 18, rowY - 3);
			}

			iconImages.setFrame(19, true);
			iconImages.paint(GameCanvas.graphics, columnX[1], rowY);
			if (canB == 0) {
				GameCanvas.graphics.setColor(255, 0, 0);
				GameCanvas.graphics.drawLine(columnX[1] + 2, rowY - 18, columnX[1] + 17, rowY - 3);
				GameCanvas.graphics.drawLine(columnX[1] + 3, rowY - 18, columnX[1] + 18, rowY - 3);
			}

			iconImages.setFrame(15, true);
			iconImages.paint(GameCanvas.graphics, columnX[selected], rowY);
			if (hintUntil < System.currentTimeMillis()) {
				drawLabel(GameCanvas.graphics, columnX[selected] - 3, rowY - 40, 18 + selected);
			}

			canvas.refresh();
			if (GameCanvas.anyGameKeyPressed()) {
				hintUntil = System.currentTimeMillis() + 2000L;
			}

			if (canvas.isSoftKeyOrSelectPressed()) {
				if (selected == 0 && canA != 0) {
					Unit.teamWeaponLevel[0]++;
					gold -= goldCostA;
					wood -= woodCostA;
				} else if (selected == 1 && canB != 0) {
					Unit.teamArmorLevel[0]++;
					gold -= goldCostB;
					wood -= woodCostB;
				} else {
					// On an unaffordable choice the key edges are refreshed, so the loop test no
					// longer sees the press and the menu stays open.
					canvas.updateKeyEdges();
				}
			}

			if (GameCanvas.isLeftPressed()) {
				--selected;
			}

			if (GameCanvas.isRightPressed()) {
				++selected;
			}

			if (selected < 0) {
				selected = 0;
			}

			if (selected > 1) {
				selected = 1;
			}

			GameCanvas.waitFrame();
		}

		// Any confirm that closed the menu plays the effect over every on-screen unit and returns
		// false, ending the command bar; left soft returns true.
		if (canvas.isSoftKeyOrSelectPressed()) {
			result = false;
			unitEffectImages.setFrame(1, true);
			resetIdleTicks();

			while (!unitEffectImages.isDone() && !isIdleTimeout()) {
				GameCanvas.markFrameStart();
				map.drawMap(GameCanvas.graphics);

				for (int i = 0; i < 35; ++i) {
					if (Unit.units[i] != null && !Unit.isOffScreen(map.tileToScreenX(Unit.units[i].tileX), map.tileToScreenY(Unit.units[i].tileY))) {
						int hintX = map.tileToScreenX(Unit.units[i].tileX) + 4 * (Unit.units[i].size - 2);
						int hintY = map.tileToScreenY(Unit.units[i].tileY);
						unitEffectImages.paint(GameCanvas.graphics, hintX, hintY);
					}
				}

				Unit.drawAll(GameCanvas.graphics);
				renderMap(GameCanvas.graphics);
				canvas.refresh();
				unitEffectImages.advance();
				GameCanvas.waitFrame();
			}
		}

		return result;
	}

	/**
	 * Holy light in column 0 is always offered; devotion needs 100 mana and a level whose
	 * devotionTiers entry is above 0, and resurrection 200 mana and a resurrectionTiers entry
	 * above 0. Left soft here, or a cancelled holy light target, returns true.
	 */
	private boolean runActionMenu() {
		boolean result = true;
		canvas.updateKeyEdges();
		int selected = 0;
		int rowY = baseY - 25;
		long hintUntil = System.currentTimeMillis() + 2000L;
		// Label codes for the three columns, in the order their icons are drawn.
		int[] icons = new int[] { 7, 9, 8 };
		resetIdleTicks();

		while (!canvas.isSoftKeyOrSelectPressed() && !canvas.isLeftSoftPressed()) {
			GameCanvas.markFrameStart();
			canvas.updateKeyEdges();
			drawFrame();
			// count is the highest column the cursor may reach this frame.
			int count = 0;
			iconImages.setFrame(7, true);
			iconImages.paint(GameCanvas.graphics, columnX[0], rowY);
			// Further skills appear only with enough mana and a high enough level.
			if (Unit.units[currentIndex].mana >= 100 && devotionTiers[currentLevel] > 0) {
				iconImages.setFrame(9, true);
				iconImages.paint(GameCanvas.graphics, columnX[1], rowY);
				++count;
			}

			if (Unit.units[currentIndex].mana >= 200 && resurrectionTiers[currentLevel] > 0) {
				iconImages.setFrame(8, true);
				iconImages.paint(GameCanvas.graphics, columnX[2], rowY);
				++count;
			}

			iconImages.setFrame(15, true);
			iconImages.paint(GameCanvas.graphics, columnX[selected], rowY);
			if (hintUntil < System.currentTimeMillis()) {
				drawLabel(GameCanvas.graphics, columnX[selected] - 3, rowY - 40, icons[selected]);
			}

			canvas.refresh();
			if (GameCanvas.anyGameKeyPressed()) {
				hintUntil = System.currentTimeMillis() + 2000L;
			}

			if (GameCanvas.isLeftPressed()) {
				--selected;
			}

			if (GameCanvas.isRightPressed()) {
				++selected;
			}

			if (selected < 0) {
				selected = 0;
			}

			if (selected > count) {
				selected = count;
			}

			GameCanvas.waitFrame();
		}

		if (canvas.isSoftKeyOrSelectPressed()) {
			result = false;
			if (selected == 0) {
				// Only the targeted skill can return the player to the command menu. When it does,
				// the cursor goes back to the acting unit.
				if (result = castHolyLight()) {
					map.centerOn(Unit.units[currentIndex].tileX, Unit.units[currentIndex].tileY);
				}
			} else if (selected == 1) {
				castDevotion();
			} else if (selected == 2) {
				castResurrection();
			}
		}

		return result;
	}

	/**
	 * Takes 100 mana, plays effect frame 2 at the caster, then effect1 frame 1 over each living,
	 * on-screen friendly unit, and finally grants the buff; the caster's state is left as it was.
	 */
	private void castDevotion() {
		commandIndex = -1;
		Unit unit = Unit.units[currentIndex];
		unit.mana -= 100;

		// The caster effect is placed 16 pixels left of and 16 below the unit's tile position.
		int startX = map.tileToScreenX(unit.tileX) - 16;
		int startY = map.tileToScreenY(unit.tileY) + 16;

		effectImages.setFrame(2, true);
		resetIdleTicks();

		while (!effectImages.isDone() && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			map.drawMap(GameCanvas.graphics);
			effectImages.paint(GameCanvas.graphics, startX, startY);
			Unit.drawAll(GameCanvas.graphics);
			renderMap(GameCanvas.graphics);
			canvas.refresh();
			effectImages.advance();
			GameCanvas.waitFrame();
		}

		effect1Images.setFrame(1, true);
		resetIdleTicks();

		while (!effect1Images.isDone() && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			map.drawMap(GameCanvas.graphics);
			Unit.drawAll(GameCanvas.graphics);

			for (int i = 0; i < 35; ++i) {
				if (Unit.units[i] != null) {
					// Placed 4 pixels right per extra tile of size and size*8+4 pixels above the
					// tile position.
					int cellX = map.tileToScreenX(Unit.units[i].tileX) + 4 * (Unit.units[i].size - 1);
					int cellY = map.tileToScreenY(Unit.units[i].tileY) - Unit.units[i].size * 8 - 4;
					if (!Unit.isOffScreen(cellX, cellY) && Unit.units[i].team == 0 && Unit.units[i].state != 4) {
						effect1Images.paint(GameCanvas.graphics, cellX, cellY);
					}
				}
			}

			renderMap(GameCanvas.graphics);
			canvas.refresh();
			effect1Images.advance();
			GameCanvas.waitFrame();
		}

		// Grant every friendly unit a bonus lasting three turns.
		Unit.bonusAmount = devotionTiers[currentLevel];

		for (int i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].team == 0) {
				// A unit whose bonus is still running keeps it and only has its three turns renewed,
				// as the expiry takes the bonus off once.
				if (Unit.units[i].buffTurns <= 0) {
					Unit.units[i].buffDamage += Unit.bonusAmount;
				}
				Unit.units[i].buffTurns = 3;
			}
		}

	}

	/**
	 * Takes 200 mana, plays ten fixed frames of the caster effect, then a revival effect over
	 * every dead friendly unit on screen, and finally revives every dead friendly unit at full
	 * health, on screen or not.
	 */
	private void castResurrection() {
		commandIndex = -1;
		Unit unit = Unit.units[currentIndex];
		int cellX = map.tileToScreenX(unit.tileX);
		int cellY = map.tileToScreenY(unit.tileY) + 8;
		effectImages.setFrame(3, true);
		unitEffectImages.setFrame(1, true);
		unit.mana -= 200;

		int i;
		for (i = 0; i < 10; ++i) {
			GameCanvas.markFrameStart();
			map.drawMap(GameCanvas.graphics);
			effectImages.paint(GameCanvas.graphics, cellX, cellY);
			Unit.drawAll(GameCanvas.graphics);
			renderMap(GameCanvas.graphics);
			canvas.refresh();
			effectImages.advance();
			GameCanvas.waitFrame();
		}

		resetIdleTicks();

		while ((!effectImages.isDone() || !unitEffectImages.isDone()) && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			map.drawMap(GameCanvas.graphics);
			effectImages.paint(GameCanvas.graphics, cellX, cellY);

			for (i = 0; i < 35; ++i) {
				if (Unit.units[i] != null && Unit.units[i].state == 4 && Unit.units[i].team == 0) {
					int hintX = map.tileToScreenX(Unit.units[i].tileX) + 4 * (Unit.units[i].size - 2);
					int hintY = map.tileToScreenY(Unit.units[i].tileY);
					if (!Unit.isOffScreen(hintX, hintY)) {
						unitEffectImages.paint(GameCanvas.graphics, hintX, hintY);
						Unit.units[i].playAnimation(13);
					}
				}
			}

			Unit.drawAll(GameCanvas.graphics);
			renderMap(GameCanvas.graphics);
			canvas.refresh();
			if (!effectImages.isDone()) {
				effectImages.advance();
			}

			if (!unitEffectImages.isDone()) {
				unitEffectImages.advance();
			}

			GameCanvas.waitFrame();
		}

		// Revive fallen friendly units at full health.
		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].state == 4 && Unit.units[i].team == 0) {
				Unit.units[i].state = 0;
				Unit.units[i].health = Unit.units[i].maxHealth;
			}
		}

	}

    /**
     * Heals one friendly unit within 2 tiles of the healer's footprint by 30, or 60 for type 11,
     * after the player picks it with left and right. Left soft returns true so the bar reopens; a
     * heal ends the unit's action and returns false.
     */
    private boolean runHeal() {


        commandIndex = -1;
        Unit unit = Unit.units[currentIndex];
        // Only the selected flags this leaves are used; selectNextTarget then starts its scan
        // after the current targetIndex.
        hasAlliesInReach(unit);
        selectNextTarget();
        map.centerOn(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
        GameCanvas.updateKeyEdges();
        resetIdleTicks();
        // Soft or select confirms, left soft cancels. Right moves to the next candidate and left
        // moves to the previous one. The overlay is cleared before the change and set again on the
        // new choice, so only the current candidate shows it.
        while (!GameCanvas.isSoftKeyOrSelectPressed() && !GameCanvas.isLeftSoftPressed()) {
            GameCanvas.markFrameStart();
            GameCanvas.updateKeyEdges();
            drawFrame();
            canvas.refresh();
            Unit.units[targetIndex].showOverlay = false;
            if (GameCanvas.isRightPressed()) {
                selectNextTarget();
                map.centerOn(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            } else if (GameCanvas.isLeftPressed()) {
                selectPreviousTarget();
                map.centerOn(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            }
            Unit.units[targetIndex].showOverlay = true;
            GameCanvas.waitFrame();
        }
        if (GameCanvas.isLeftSoftPressed()) {
            return true;
        }
        GameCanvas.updateKeyEdges();
        Unit target;
        (target = Unit.units[targetIndex]).showOverlay = false;
        effect1Images.setFrame(4, true);
        int step1;
        int step2;
        int step3;
        int step4;
        // The four animation codes come from the larger of the horizontal and vertical distance
        // and its sign, the same codes attackUnit uses for its attacker.
        if (GameCanvas.absValue(unit.tileX - target.tileX) > GameCanvas.absValue(unit.tileY - target.tileY)) {
            if (unit.tileX < target.tileX) {
                step1 = -5;
                step2 = -8;
                step3 = -11;
                step4 = -14;
            } else {
                step1 = 5;
                step2 = 8;
                step3 = 11;
                step4 = 14;
            }
        } else if (unit.tileY > target.tileY) {
            step1 = 3;
            step2 = 6;
            step3 = 9;
            step4 = 12;
        } else {
            step1 = 4;
            step2 = 7;
            step3 = 10;
            step4 = 13;
        }
        // The effect is shifted 4 pixels per extra tile of the target's size.
        int effectX = map.tileToScreenX(target.tileX) + (target.size - 1) * 4 - 2;
        int effectY = map.tileToScreenY(target.tileY);
        unit.playAnimation(step1);

        resetIdleTicks();

        while (!effect1Images.isDone() && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            map.drawMap(GameCanvas.graphics);
            Unit.drawAll(GameCanvas.graphics);
            effect1Images.paint(GameCanvas.graphics, effectX, effectY);
            renderMap(GameCanvas.graphics);
            canvas.refresh();
            effect1Images.advance();
            // Each animation in the chain starts only when the previous one reports animDone while
            // still current.
            if (unit.direction == step1 && unit.animDone) {
                unit.playAnimation(step2);
            }
            if (unit.direction == step2 && unit.animDone) {
                unit.playAnimation(step3);
            }
            if (unit.direction == step3 && unit.animDone) {
                unit.playAnimation(step4);
            }
            GameCanvas.waitFrame();
        }
        // Forces the last code in case the timeout cut the chain short.
        unit.playAnimation(step4);
        unit.state = 1;
        target.addHealth(30);
        // Type 11 adds a second 30, so its heal is 60.
        if (unit.typeId == 11) {
            target.addHealth(30);
        }
        return false;
    }


    /**
     * Lets the player pick any living friendly unit except type 10, then takes 65 mana and heals
     * it by the level's holyLightTiers entry times 50 plus 20. Mana is charged only after the
     * choice is confirmed, so a cancel costs nothing.
     */
    private boolean castHolyLight() {
        commandIndex = -1;

        Unit unit = Unit.units[currentIndex];
        for (int i = 0; i < 35; ++i) {
            if (Unit.units[i] != null && Unit.units[i].typeId != 10 && Unit.units[i].team == 0 && Unit.units[i].state != 4) {
                Unit.units[i].selected = true;
            } else if (Unit.units[i] != null) {
                Unit.units[i].selected = false;
            }
        }
        selectNextTarget();
        map.centerOn(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
        GameCanvas.updateKeyEdges();
        resetIdleTicks();
        while (!GameCanvas.isSoftKeyOrSelectPressed() && !GameCanvas.isLeftSoftPressed()) {
            GameCanvas.markFrameStart();
            GameCanvas.updateKeyEdges();
            drawFrame();
            canvas.refresh();
            Unit.units[targetIndex].showOverlay = false;
            if (GameCanvas.isRightPressed()) {
                selectNextTarget();
                map.centerOn(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            } else if (GameCanvas.isLeftPressed()) {
                selectPreviousTarget();
                map.centerOn(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            }
            Unit.units[targetIndex].showOverlay = true;
            GameCanvas.waitFrame();
        }
        if (GameCanvas.isLeftSoftPressed()) {
            return true;
        }
        unit.mana -= 65;

        GameCanvas.updateKeyEdges();
        Unit target;
        (target = Unit.units[targetIndex]).showOverlay = false;
        effectImages.setFrame(0, true);
        unitEffectImages.setFrame(1, true);
        // Both sequences play once, so isDone can turn true and stop their drawing within the
        // fixed 13 frames.
        effectImages.looping = false;
        unitEffectImages.looping = false;
        unit.playAnimation(4);
        boolean isMageCharging = false;
        int damageX = map.tileToScreenX(target.tileX) + (target.size - 3) * 4;
        int damageY = map.tileToScreenY(target.tileY) - (target.size + 1) * 8;
        int effectX = map.tileToScreenX(target.tileX) + (target.size - 1) * 4 - 2;
        int effectY = map.tileToScreenY(target.tileY) + 12;
        // Size-3 targets get the effect 8 pixels further up and left.
        if (target.size == 3) {
            effectX -= 8;
            effectY -= 8;
        }
        // This animation runs a fixed 13 frames, not until the sprites finish. unitEffectImages starts
        // drawing only once the caster has left animation 4.
        for (int frame = 0; frame < 13; ++frame) {
            GameCanvas.markFrameStart();
            map.drawMap(GameCanvas.graphics);
            if (isMageCharging && !unitEffectImages.isDone()) {
                unitEffectImages.paint(GameCanvas.graphics, effectX, effectY);
                unitEffectImages.advance();
            }
            Unit.drawAll(GameCanvas.graphics);
            if (!effectImages.isDone()) {
                effectImages.paint(GameCanvas.graphics, damageX, damageY);
                effectImages.advance();
            }
            renderMap(GameCanvas.graphics);
            canvas.refresh();
            if (unit.direction == 4 && unit.animDone) {
                unit.playAnimation(7);
                isMageCharging = true;
            }
            if (unit.direction == 7 && unit.animDone) {
                unit.playAnimation(10);
            }
            if (unit.direction == 10 && unit.animDone) {
                unit.playAnimation(13);
            }
            GameCanvas.waitFrame();
        }
        unit.state = 1;
        target.addHealth(holyLightTiers[currentLevel] * 50 + 20);
        return false;
    }


    /**
     * Lets the player pick one of the enemies hasTargetsInRange flagged when selectUnit built the
     * bar, then plays arrayImages frame 1 and runs attackUnit. Returns true on left soft so the
     * bar stays open.
     */
    private boolean runPlayerAttack() {
        System.out.println("PlayerAtk While.");
        boolean cancelled = false;
        commandIndex = -1;
        Unit unit = Unit.units[currentIndex];
        selectNextTarget();
        map.centerOn(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
        GameCanvas.updateKeyEdges();
        resetIdleTicks();
        while (!GameCanvas.isSoftKeyOrSelectPressed() && !GameCanvas.isLeftSoftPressed()) {
            GameCanvas.markFrameStart();
            GameCanvas.updateKeyEdges();
            drawFrame();
            canvas.refresh();
            Unit.units[targetIndex].showOverlay = false;
            if (GameCanvas.isRightPressed()) {
                selectNextTarget();
                map.centerOn(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            } else if (GameCanvas.isLeftPressed()) {
                selectPreviousTarget();
                map.centerOn(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            }
            Unit.units[targetIndex].showOverlay = true;
            GameCanvas.waitFrame();
        }
        boolean result;
        if (GameCanvas.isLeftSoftPressed()) {
            result = true;
        } else {
            arrayImages.setFrame(1, true);
            resetIdleTicks();
            while (!arrayImages.isDone() && !isIdleTimeout()) {
                GameCanvas.markFrameStart();
                drawFrame();
                canvas.refresh();
                GameCanvas.waitFrame();
            }
            attackUnit(unit, Unit.units[targetIndex]);
            unit.state = 1;
            result = false;
            arrayImages.setFrame(0, true);
        }
        return result;
    }


    /**
     * Runs one attack between two units for either side: reveals fog round a hidden attacker,
     * turns both units to face each other, plays the attacker's windup, swing, hit and recover
     * phases, applies damage and splash, moves a survivor back one tile, and sets won or lost. The
     * attacker's state ends at 1.
     */
    private void attackUnit(Unit unit, Unit target) {
        target.showOverlay = false;
        if (!map.isVisible(unit.tileX, unit.tileY)) {
            // When the attacker's tile is not visible, a box from one column left to size+1
            // columns right, and from innerSize+1 rows up to one row down, is marked. Indexing is
            // row-major, y*width+x.
            for (int searchX = unit.tileX - 1; searchX <= unit.tileX + unit.size + 1; ++searchX) {
                for (int searchY = unit.tileY - unit.innerSize - 1; searchY <= unit.tileY + 1; ++searchY) {
                    if (searchX >= 0
                            && searchY >= 0
                            && searchX < GameMap.width
                            && searchY < GameMap.height) {
                        GameMap.revealed[searchY * GameMap.width + searchX] = true;
                    }
                }
            }
        }
        int unitTileX = unit.tileX;
        int unitTileY = unit.tileY;
        int targetTileX = target.tileX;
        int targetTileY = target.tileY;
        int pushX = 0;
        int pushY = 0;
        int recoilX = 0;
        int recoilY = 0;
        int targetHitAnim;
        int windupAnim;
        int swingAnim;
        int hitAnim;
        int recoverAnim;
        int targetFaceAnim;
        int targetKnockAnim;
        // The larger of the horizontal and vertical distance decides the axis, and its sign picks
        // the animation set and push direction: an attacker left of the target uses the negative
        // horizontal codes, pushX 1 and recoilX -1.
        if (GameCanvas.absValue(unitTileX - targetTileX) > GameCanvas.absValue(unitTileY - targetTileY)) {
            if (unitTileX < targetTileX) {
                targetHitAnim = 17;
                windupAnim = -5;
                swingAnim = -8;
                hitAnim = -11;
                recoverAnim = -14;
                targetFaceAnim = 14;
                targetKnockAnim = 2;
                pushX = 1;
                recoilX = -1;
            } else {
                targetHitAnim = -17;
                windupAnim = 5;
                swingAnim = 8;
                hitAnim = 11;
                recoverAnim = 14;
                targetFaceAnim = -14;
                targetKnockAnim = -2;
                pushX = -1;
                recoilX = 1;
            }
        } else if (unit.tileY > target.tileY) {
            targetHitAnim = 16;
            windupAnim = 3;
            swingAnim = 6;
            hitAnim = 9;
            recoverAnim = 12;
            targetFaceAnim = 13;
            targetKnockAnim = 1;
            pushY = -1;
            recoilY = 1;
        } else {
            targetHitAnim = 15;
            windupAnim = 4;
            swingAnim = 7;
            hitAnim = 10;
            recoverAnim = 13;
            targetFaceAnim = 12;
            targetKnockAnim = 0;
            pushY = 1;
            recoilY = -1;
        }
        // Both units turn before the first phase; damage lands only after the swing phase.
        target.playAnimation(targetFaceAnim);
        unit.playAnimation(windupAnim);
        System.out.println("ATK1");
        resetIdleTicks();
        // Each phase waits until the current animation reports animDone, with the idle timeout as a
        // bound so a stalled animation cannot hang the turn.
        while (!unit.animDone && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        unit.playAnimation(swingAnim);
        System.out.println("ATK2");
        resetIdleTicks();
        while (!unit.animDone && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        // Damage is the attacker's baseDamage entry plus a random roll up to teamWeaponLevel of its
        // team times its damagePerUpgrade entry, plus its debuffDamage and buffDamage, minus the
        // target's armor and twice teamArmorLevel of the target's team. The result is subtracted as
        // is, and health is then floored at 0.
        int damage = Unit.baseDamage[unit.typeId]
                + GameCanvas.randomRange(0, Unit.teamWeaponLevel[unit.team] * Unit.damagePerUpgrade[unit.typeId])
                + unit.debuffDamage
                - Unit.armors[target.typeId]
                - Unit.teamArmorLevel[target.team] * 2
                + unit.buffDamage;
        // For baseDamage 12, weapon level 0, no buffs, armour 3 and armour level 1, damage is 12 +
        // 0 - 3 - 2 = 7.
        target.health -= damage;
        if (target.health < 0) {
            target.health = 0;
        }
        // Type 4 also takes 10 from every living unit within 5 columns and 3 rows of the target,
        // its own side and itself included; the health check below runs for every living unit, not
        // only those in the box.
        if (unit.typeId == 4) {
            // splash damage to every other living unit around the target
            for (int i = 0; i < 35; ++i) {
                Unit other;
                if ((other = Unit.units[i]) == target) {
                    other = null;
                }
                if (other != null && other.state != 4) {
                    if (GameCanvas.absValue(other.tileX - target.tileX) <= 5 && GameCanvas.absValue(other.tileY - target.tileY) <= 3) {
                        other.health -= 10;
                    }
                    if (other.health <= 0) {
                        other.health = 0;
                        other.die();
                    }
                }
            }
        }
        unit.playAnimation(hitAnim);
        effect1Images.setFrame(6, true);
        // Frame 6 by default, sometimes 10 or 11; types 1, 2, 4, 5, 6 and 8 and the types 10, 11,
        // 13 and 15 then get a fixed frame, and every other type keeps the frame chosen here.
        if (GameCanvas.randomRange(-1, 1) >= 0) {
            effect1Images.setFrame(GameCanvas.randomRange(10, 11), true);
        }
        if (unit.typeId != 10 && unit.typeId != 15 && unit.typeId != 11 && unit.typeId != 13) {
            if (unit.typeId == 1) {
                effect1Images.setFrame(0, true);
            } else if (unit.typeId == 2) {
                effect1Images.setFrame(2, true);
            } else if (unit.typeId != 5 && unit.typeId != 8) {
                if (unit.typeId == 6) {
                    effect1Images.setFrame(5, true);
                } else if (unit.typeId == 4) {
                    effect1Images.setFrame(8, true);
                }
            } else {
                effect1Images.setFrame(3, true);
            }
        } else {
            effect1Images.setFrame(12, true);
        }
        int effectX = map.tileToScreenX(target.tileX);
        int effectY = map.tileToScreenY(target.tileY);
        resetIdleTicks();
        while (!unit.animDone && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            effect1Images.paint(GameCanvas.graphics, effectX, effectY);
            canvas.refresh();
            if (!effect1Images.isDone()) {
                effect1Images.advance();
            }
            GameCanvas.waitFrame();
        }
        // The attacker's recover phase and the target's hit reaction start together.
        unit.playAnimation(recoverAnim);
        target.playAnimation(targetHitAnim);
        boolean sideDefeated = true;
        // A survivor's tile moves one step away from the attacker; with recoilX -1, tileX grows by
        // one.
        if (target.health > 0) {
            target.tileX -= recoilX;
            target.tileY -= recoilY;
            sideDefeated = false;
        } else {
            target.die();
            GameMap.markArea(target.tileX, target.tileY, target.size, target.innerSize, -1);
            // sideDefeated stays true only when the target died and no living unit of its team is
            // left.
            for (int i = 0; i < 35; ++i) {
                if (Unit.units[i] != null && Unit.units[i].team == target.team && Unit.units[i].state != 4) {
                    sideDefeated = false;
                }
            }
        }
        // Two runs of 5 frames let the hit effect finish over the map.
        for (int frame = 0; frame < 5; ++frame) {
            GameCanvas.markFrameStart();
            drawFrame();
            if (!effect1Images.isDone()) {
                effect1Images.paint(GameCanvas.graphics, effectX, effectY);
            }
            canvas.refresh();
            if (!effect1Images.isDone()) {
                effect1Images.advance();
            }
            GameCanvas.waitFrame();
        }
        for (int frame = 0; frame < 5; ++frame) {
            GameCanvas.markFrameStart();
            drawFrame();
            if (!effect1Images.isDone()) {
                effect1Images.paint(GameCanvas.graphics, effectX, effectY);
            }
            canvas.refresh();
            if (!effect1Images.isDone()) {
                effect1Images.advance();
            }
            GameCanvas.waitFrame();
        }
        // Only a survivor plays the knock animation, stepped with the negated push.
        if (target.health > 0) {
            map.drawMap(GameMap.mapGraphics);
            target.playAnimation(targetKnockAnim);
            target.stepAnimation(-pushX, -pushY);
            target.playAnimation(targetFaceAnim);
        }
        unit.state = 1;
        // Only the defeat of team 1 wins; the death of slot 0 loses, whichever side attacked.
        if (sideDefeated && target.team == 1) {
            won = true;
        }
        if (Unit.units[0].state == 4) {
            lost = true;
        }
    }
    /**
     * Draws the map, then the units, then renderMap's overlays and HUD on top; this order keeps
     * the interface above the units.
     */
    public static final void drawFrame() {
        map.drawMap(GameCanvas.graphics);
        Unit.drawAll(GameCanvas.graphics);
        renderMap(GameCanvas.graphics);
    }
    /**
     * Runs the enemy phase: each ready team-1 unit in slot order picks a target by its aiMode,
     * moves, acts and is marked done, until none is ready or the battle is lost.
     */
    private void runBattle() {
        running = false;
        // currentIndex is set to -1 first so selectUnitOfSide scans from slot 0.
        currentIndex = -1;
        selectUnitOfSide(1);
        if (currentIndex == -1) {
            return;
        }
        if (map.isVisible(Unit.units[currentIndex].tileX, Unit.units[currentIndex].tileY)) {
            map.centerOn(Unit.units[currentIndex].tileX, Unit.units[currentIndex].tileY);
        }
        int targetMode = -1;
        int moveMode = -1;
        resetIdleTicks();
        // Side-1 units act one at a time until selectUnitOfSide finds none or the battle has
        // been lost.
        while (currentIndex != -1 && !lost) {

            Unit unit = Unit.units[currentIndex];
            boolean visible;
            // Visibility is checked again for each unit, since the previous unit's actions may
            // have changed the view.
            if (visible = map.isVisible(unit.tileX, unit.tileY)) {
                map.centerOn(unit.tileX, unit.tileY);
            }
            // Each AI mode maps to a pair: the first value goes to pickTarget and the second picks
            // moveUnit's behaviour (1 chases targetIndex, 0 searches sight range). A mode outside
            // 1 to 6 keeps the pair from the previous unit, or -1 for the first.
            if (Unit.units[currentIndex].aiMode == 1) {
                targetMode = 0;
                moveMode = 1;
            } else if (Unit.units[currentIndex].aiMode == 2) {
                targetMode = 1;
                moveMode = 1;
            } else if (Unit.units[currentIndex].aiMode == 3) {
                targetMode = 2;
                moveMode = 1;
            } else if (Unit.units[currentIndex].aiMode == 4) {
                targetMode = 0;
                moveMode = 0;
            } else if (Unit.units[currentIndex].aiMode == 5) {
                targetMode = 1;
                moveMode = 0;
            } else if (Unit.units[currentIndex].aiMode == 6) {
                targetMode = 2;
                moveMode = 0;
            }
            // The indicator is drawn only when the acting unit's tile is not visible.
            if (!visible) {
                drawFrame();
                loadingImages.paint(GameCanvas.graphics, 80, 88);
                canvas.refresh();
                loadingImages.advance();
            }
            pickTarget(unit, targetMode);
            moveUnit(unit, moveMode);
            performUnitAction(unit);
            unit.state = 1;
            // Type 12 also makes the area attack of runSpecialAttack after its normal action.
            if (unit.typeId == 12) {
                runSpecialAttack(unit);
            }
            selectUnitOfSide(1);
        }
    }
    /**
     * Checks a fixed map area, columns 54 to 81 and rows 0 to 18, for a living unit from slots 0
     * to 8. If one is there it reveals columns 60 to 69 and rows 0 to 8, plays four caster phases,
     * takes 2 health from each such unit, and sets lost if slot 0 dies.
     */
    private void runSpecialAttack(Unit unit) {
        boolean nearby = false;
        for (int x = 54; x < 82; ++x) {
            for (int y = 0; y < 19; ++y) {
                byte unitIndex;
                if ((unitIndex = GameMap.unitAt(x, y)) >= 0 && unitIndex <= 8 && Unit.units[unitIndex].state != 4) {
                    nearby = true;
                    break;
                }
            }
        }
        if (!nearby) {
            return;
        }
        for (int x = 60; x < 70; ++x) {
            for (int y = 0; y < 9; ++y) {
                GameMap.revealed[y * GameMap.width + x] = true;
            }
        }
        unit.playAnimation(4);
        resetIdleTicks();
        while (!unit.animDone && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        unit.playAnimation(7);
        resetIdleTicks();
        while (!unit.animDone && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        unit.playAnimation(10);
        resetIdleTicks();
        while (!unit.animDone && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        unit.playAnimation(13);
        for (int x = 54; x < 82; ++x) {
            for (int y = 0; y < 19; ++y) {
                byte unitIndex;
                if ((unitIndex = GameMap.unitAt(x, y)) >= 0 && unitIndex <= 8 && Unit.units[unitIndex].state != 4) {
                    Unit.units[unitIndex].health -= 2;
                }
            }
        }
        // Death is checked for all of slots 0 to 8, not only those in the area.
        for (int i = 0; i < 9; ++i) {
            if (Unit.units[i].health <= 0) {
                Unit.units[i].health = 0;
                Unit.units[i].die();
            }
        }
        if (Unit.units[0].state == 4) {
            lost = true;
        }
    }
    /**
     * hasTargetsInRange rebuilds the selected flags from the unit's position after moveUnit, so
     * only units within its attack range can be chosen.
     */
    public final void performUnitAction(Unit unit) {
        int nearbyEnemy = -1;
        hasTargetsInRange(unit);

        // The earlier target is kept only while it is still selected after hasTargetsInRange.
        // Otherwise the first selected unit of type 10 wins at once, and failing that the last
        // selected unit in slot order.
        if (targetIndex == -1 || !Unit.units[targetIndex].selected) {
            for (int scan = 0; scan < 35; ++scan) {
                if (Unit.units[scan] != null && Unit.units[scan].typeId == 10 && Unit.units[scan].selected) {
                    nearbyEnemy = scan;
                    break;
                }
                if (Unit.units[scan] != null && Unit.units[scan].selected) {
                    nearbyEnemy = scan;
                }
            }
        } else {
            nearbyEnemy = targetIndex;
        }
        if (nearbyEnemy != -1) {
            int choice = 0;
            // Type 8 picks between attackUnit and approachAndStrike with randomRange(0, 1).
            if (unit.typeId == 8) {
                choice = GameCanvas.randomRange(0, 1);
            }
            if (choice == 0) {
                attackUnit(unit, Unit.units[nearbyEnemy]);
                return;
            }
            approachAndStrike(unit, Unit.units[nearbyEnemy]);
        }
    }


    /**
     * Plays the unit's four phases and effect frame 7 over the target without dealing damage, then
     * applies a three-turn debuff to the target's debuffDamage.
     */
    private void approachAndStrike(Unit unit, Unit target) {
        target.showOverlay = false;
        int ux = unit.tileX;
        int uy = unit.tileY;
        int targetX = target.tileX;
        int targetY = target.tileY;
        int approachAnim;
        int strikeAnim;
        int followAnim;
        int pauseAnim;
        int finishAnim;
        if (GameCanvas.absValue(ux - targetX) > GameCanvas.absValue(uy - targetY)) {
            if (ux < targetX) {
                approachAnim = -5;
                strikeAnim = -8;
                followAnim = -11;
                pauseAnim = -14;
                finishAnim = 14;
            } else {
                approachAnim = 5;
                strikeAnim = 8;
                followAnim = 11;
                pauseAnim = 14;
                finishAnim = -14;
            }
        } else if (unit.tileY > target.tileY) {
            approachAnim = 3;
            strikeAnim = 6;
            followAnim = 9;
            pauseAnim = 12;
            finishAnim = 13;
        } else {
            approachAnim = 4;
            strikeAnim = 7;
            followAnim = 10;
            pauseAnim = 13;
            finishAnim = 12;
        }
        target.playAnimation(finishAnim);
        unit.playAnimation(approachAnim);
        resetIdleTicks();
        // This method waits on the type's shared model rather than on the unit's animDone flag.
        while (!Unit.models[unit.typeId].isDone() && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        unit.playAnimation(strikeAnim);
        resetIdleTicks();
        while (!Unit.models[unit.typeId].isDone() && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        unit.playAnimation(followAnim);
        effect1Images.setFrame(7, true);
        int effectX = map.tileToScreenX(target.tileX) + (target.size - 1) * 4 - 2;
        int effectY = map.tileToScreenY(target.tileY) - (target.size + 1) * 8;
        resetIdleTicks();
        while (!Unit.models[unit.typeId].isDone() && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            effect1Images.paint(GameCanvas.graphics, effectX, effectY);
            canvas.refresh();
            if (!effect1Images.isDone()) {
                effect1Images.advance();
            }
            GameCanvas.waitFrame();
        }
        unit.playAnimation(pauseAnim);
        resetIdleTicks();
        while (!effect1Images.isDone() && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            effect1Images.paint(GameCanvas.graphics, effectX, effectY);
            canvas.refresh();
            effect1Images.advance();
            GameCanvas.waitFrame();
        }
        // Only a hit on a target whose debuffTurns has run out lowers its debuffDamage, by a
        // third of its baseDamage entry with integer division (a base damage of 10 gives 3). Hits during
        // the cooldown only reset the counter to 3, so they never stack.
        if (target.debuffTurns <= 0) {
            target.debuffTurns = 3;
            Unit.bonusAmount = Unit.baseDamage[target.typeId] / 3;
            target.debuffDamage -= Unit.bonusAmount;
            return;
        }
        target.debuffTurns = 3;
    }
    /**
     * Takes the unit's footprint off the occupancy grid with -1, moves it, then writes its slotId
     * back at the new tile, so its own tiles read as free during the move. Mode 1 heads for
     * targetIndex; mode 0 searches sight range and otherwise returns home.
     */
    public final void moveUnit(Unit unit, int moveMode) {
        // Without a target the unit stays and its footprint is left as it is.
        if (targetIndex < 0) {
            return;
        }
        GameMap.markArea(unit.tileX, unit.tileY, unit.size, unit.innerSize, -1);
        if (moveMode == 1) {
            moveUnitTo(unit, Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
        } else if (moveMode == 0) {
            boolean found = false;
            int range = Unit.sightRanges[unit.typeId];
            // For sight range 4, size 2 and innerSize 2 at (20, 20), columns 16 to 25 and rows 14
            // to 23 are searched.
            for (int nx = unit.tileX - range; nx < unit.tileX + range + unit.size; ++nx) {
                for (int ny = unit.tileY - range - unit.innerSize; ny < unit.tileY + range; ++ny) {
                    // Tile value 0 does not match this test, so slot 0 is never chosen here. The
                    // break leaves only the inner loop, so a match in a later column overwrites
                    // targetIndex, and the last column holding a team-0 unit wins.
                    if (GameMap.unitAt(nx, ny) > 0 && Unit.units[GameMap.unitAt(nx, ny)] != null && Unit.units[GameMap.unitAt(nx, ny)].team == 0) {
                        found = true;
                        targetIndex = GameMap.unitAt(nx, ny);
                        break;
                    }
                }
            }
            if (found) {
                moveUnitTo(unit, Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            } else if (unit.tileX != unit.homeX || unit.tileY != unit.homeY) {
                moveUnitTo(unit, unit.homeX, unit.homeY);
            }
        }
        GameMap.markArea(unit.tileX, unit.tileY, unit.size, unit.innerSize, unit.slotId);
    }

   /**
    * Moves the unit to the reachable tile closest to the target.
    */
   private void moveUnitTo(Unit unit, int targetX, int targetY) {
      // computeReachable fills walkPath with up to 100 nodes; the node with the smallest
      // distanceTo the target wins, ties keep the earlier node, and the start value 9999 lets any
      // node beat it. With no nodes the unit stays put.
      System.out.println("Move2");
      int findX = unit.tileX;
      int findY = unit.tileY;
      int dist = 9999;
      unit.computeReachable();
      // Pick the reachable node nearest to the target
      for (int i = 0; i < 100; i++) {
         if (unit.walkPath[i] != null) {
            if (dist > unit.walkPath[i].distanceTo(targetX, targetY)) {
               dist = unit.walkPath[i].distanceTo(targetX, targetY);
               findX = unit.walkPath[i].targetX;
               findY = unit.walkPath[i].targetY;
            }
         }
      }
      if (unit.tileX != findX || unit.tileY != findY) {
         // Moves into sight are animated along the path; hidden moves set the tile directly with
         // no animation.
         if (map.isVisible(findX, findY)) {
            drawStatusBar();
            map.drawMap(GameMap.mapGraphics);

            unit.followPath(findX, findY);
         } else {
            unit.tileX = findX;
            unit.tileY = findY;
         }
      }
      // Ends on the animation for Unit.directionOffset and frees the path nodes.
      unit.playAnimation(Unit.directionOffset);
      Unit.facing = Unit.directionOffset;
      unit.clearPathNodes();
   }


   /**
    * mode 0 takes the first slot holding type 10, mode 2 the lowest-health team-0 unit and mode 1
    * the nearest team-0 unit by Manhattan distance; ties keep the lowest slot. Any other mode
    * leaves targetIndex at -1, so moveUnit does not move the unit.
    */
   public final void pickTarget(Unit unit, int mode) {
      targetIndex = -1;
      // Hero
      if (mode == 0) {
         System.out.println("Select Hero.");
         for (int i = 0; i < 35; i++) {
            if (Unit.units[i] != null && Unit.units[i].typeId == 10) {
               targetIndex = i;
               return;
            }
         }
      }
      // Lowest health
      else if (mode == 2) {
         System.out.println("Select Life.");
         // The first team-0 slot seeds the minimum so the comparison below always has a unit to
         // compare with.
         for (int i = 0; i < 35; i++) {
            if (Unit.units[i] != null && Unit.units[i].team == 0) {
               targetIndex = i;
               break;
            }
         }
         for (int i = 0; i < 35; i++) {
            if (Unit.units[i] != null && Unit.units[i].team == 0) {
               if (Unit.units[i].health < Unit.units[targetIndex].health) {
                  targetIndex = i;
               }
            }
         }
      }
      // Nearest
      else if (mode == 1) {
         System.out.println("Select Near.");
         // The seed distance is that of the first team-0 unit; the loop then keeps any strictly
         // closer one.
         int minDistance = 99;
         int unitX = 0;
         int unitY = 0;
         for (int i = 0; i < 35; i++) {
            if (Unit.units[i] != null && Unit.units[i].team == 0) {
               targetIndex = i;
               unitX = Unit.units[targetIndex].tileX;
               unitY = Unit.units[targetIndex].tileY;
               minDistance = canvas.absValue(unit.tileX - unitX) + canvas.absValue(unit.tileY - unitY);
               break;
            }
         }
         for (int i = 0; i < 35; i++) {
            if (Unit.units[i] != null) {
               unitX = Unit.units[i].tileX;
               unitY = Unit.units[i].tileY;
               int dis = canvas.absValue(unit.tileX - unitX) + canvas.absValue(unit.tileY - unitY);
               if (Unit.units[i].team == 0 && dis < minDistance) {
                  targetIndex = i;
                  minDistance = dis;
               }
            }
         }
      }
   }


   /**
    * Lets the player move the current unit until the turn is confirmed or cancelled.
    */
   private void moveCurrentUnit() {
      // Clears the command bar, lifts the unit's footprint and moves the unit with held keys
      // inside a box round its start tile until select confirms or left soft cancels; key codes
      // 512, 2048 and 8192 toggle health bars, open the overview and open the in-game menu
      // meanwhile. A confirm marks the unit moved (state 2) and builds its command bar.
      commandIndex = -1;
      for (int i = 0; i < 7; i++) {
         Unit.commandSlots[i] = -1;
      }
      commandIndex = -1;
      Unit unit = Unit.units[currentIndex];
      map.centerOn(unit.tileX, unit.tileY);
      // Remember the start position for cancelling
      Unit.moveStartX = unit.tileX;
      Unit.moveStartY = unit.tileY;
      canvas.updateKeyEdges();
      GameMap.markArea(unit.tileX, unit.tileY, unit.size, unit.innerSize, -1);
      boolean unitMoved = false;
      moveMapToUnit(currentIndex);

      GameMap.cursorVisible = 1;
      GameMap.offsetX = map.tileToScreenX(unit.tileX) - 60;
      GameMap.offsetY = map.tileToScreenY(unit.tileY) - 45;
      int startX = unit.tileX, startY = unit.tileY;
      drawStatusBar();
      map.redraw();
      Unit.updateUnitOrder();
      resetIdleTicks();
      while (!canvas.isLeftSoftPressed() && !canvas.isSelectPressed()) {
         canvas.markFrameStart();
         canvas.updateKeyEdges();
         map.drawMap(canvas.graphics);

         Unit.drawAll(canvas.graphics);
         renderMap(canvas.graphics);
         canvas.refresh();
         // Movement is limited to the unit's range around its start tile
         if (canvas.isHeld(1)
               && canvas.absValue(unit.tileX - startX) <= unit.moveRange
               && canvas.absValue((unit.tileY - 1) - startY) <= unit.moveRange / 2 + 1) {
            // Each test above checks the tile after the step: moveRange 4 allows columns up to 4
            // from the start and rows up to 4/2+1 = 3 from it.
            unit.moveUp();
            unitMoved = true;
            moveMapToUnit(currentIndex);
         } else if (canvas.isHeld(16)
               && canvas.absValue(unit.tileX - startX) <= unit.moveRange
               && canvas.absValue((unit.tileY + 1) - startY) <= unit.moveRange / 2 + 1) {
            unit.moveDown();
            unitMoved = true;
            moveMapToUnit(currentIndex);
         } else if (canvas.isHeld(64)
               && canvas.absValue((unit.tileX - 1) - startX) <= unit.moveRange
               && canvas.absValue(unit.tileY - startY) <= unit.moveRange / 2 + 1) {
            unitMoved = true;
            unit.moveLeft();
            moveMapToUnit(currentIndex);
         } else if (canvas.isHeld(4)
               && canvas.absValue((unit.tileX + 1) - startX) <= unit.moveRange
               && canvas.absValue(unit.tileY - startY) <= unit.moveRange / 2 + 1) {
            unitMoved = true;
            unit.moveRight();
            moveMapToUnit(currentIndex);
         }

         // Toggle health bars
         if (canvas.wasPressed(512)) {
            Unit.showHealthBars = !Unit.showHealthBars;
         }

         // Map overview
         if (canvas.wasPressed(2048)) {
            showMapOverview();
            drawStatusBar();
            map.centerOn(unit.tileX, unit.tileY);
            map.redraw();
            Unit.updateUnitOrder();
         }

         // Game menu
         if (canvas.wasPressed(8192)) {
            // Only the music row (3) keeps the menu open; save and briefing run once and return to
            // moving, and row 4 sets exitRequested and leaves at once.
            int menuChoice = 3;
            resetIdleTicks();
            while (menuChoice == 3) {
               menuChoice = runMenu(1);
               if (menuChoice == 1) {
                  saveGame();
               } else if (menuChoice == 2) {
                  showBriefing();
               } else if (menuChoice == 3) {
                  musicOn = !musicOn;
                  if (musicOn) {
                     canvas.playTrack(-1);
                  } else {
                     canvas.stopMusic();
                  }
               } else if (menuChoice == 4) {
                  exitRequested = true;
                  return;
               }
            }

            drawStatusBar();
            map.redraw();
            map.drawMap(GameMap.mapGraphics);
            Unit.updateUnitOrder();
            canvas.updateKeyEdges();
         }

         // Once the keys are released after a move, the unit goes back to its facing animation.
         if (unitMoved && !canvas.anyKeyHeld()) {
            unit.playAnimation(Unit.directionOffset);
            Unit.facing = Unit.directionOffset;
         }
         canvas.waitFrame();
      }

      unit.playAnimation(Unit.directionOffset);
      Unit.facing = Unit.directionOffset;
      GameMap.cursorVisible = 0;
      if (canvas.isLeftSoftPressed()) {
         // Cancelled: back to the start position
         unit.tileX = Unit.moveStartX;
         unit.tileY = Unit.moveStartY;
      }
      else {
         if (canvas.absValue(unit.tileX - lastMoveX) <= 1
               && canvas.absValue(unit.tileY - lastMoveY) <= 1) {
            map.centerOn(unit.tileX, unit.tileY);
         } else {
            map.centerOn(unit.tileX, unit.tileY);
         }
         lastMoveX = unit.tileX;
         lastMoveY = unit.tileY;
         // State 2 marks a unit that has moved; the end of the turn resets it to 0.
         unit.state = 2;
         // The command bar is filled for the new tile while the footprint is still cleared, so
         // a footman on a gold mine or lumber mill reads the feature instead of its own slot.
         selectUnit(currentIndex);
      }

      // Restores the footprint at the final tile, or at the start tile after a cancel.
      GameMap.markArea(unit.tileX, unit.tileY, unit.size, unit.innerSize,
            unit.slotId);
      return;
   }

   // Keeps the map on unit i while it is being moved
   private static void moveMapToUnit(int i) {
      map.centerOn(Unit.units[i].tileX, Unit.units[i].tileY);
   }

   /**
    * Shows the whole map scaled down, with units, fog and objective markers.
    */
   public static final void showMapOverview() {
      // Draws every tile as a 2 by 2 square centred on screen: a 176-pixel screen and a 60-column
      // map give mapLeft 28. Terrain and the -3 markers are drawn once before the loop; each frame
      // starts from GameMap.mapImage and draws units, fog and objectives over it until any key
      // ends the view.
      canvas.fillScreen(0xffffff);
      int colorIndex = 0;
      canvas.graphics.setColor(0xffffff);
      int mapLeft = (canvas.screenWidth - GameMap.width * 2) / 2;
      int mapTop = (canvas.screenHeight - GameMap.height * 2) / 2;
      GameMap.mapGraphics.setColor(0);
      GameMap.mapGraphics.fillRect(0, 0, 176, 208);
      for (int i = 0; i < GameMap.width; i++) {
         for (int j = 0; j < GameMap.height; j++) {
            // Tiles are stored row by row, so the cell index is j * width + i.
            byte cellId = GameMap.terrain[j * GameMap.width + i];
            try {
               if (currentLevel < 5) {
                  colorIndex = earlyTerrainColors[cellId];
               }
               if (currentLevel == 5) {
                  colorIndex = levelFiveColors[cellId];
               }
               if (currentLevel > 5) {
                  colorIndex = lateTerrainColors[cellId];
               }
            } catch (Exception e) {
               colorIndex = 0;
            }
            GameMap.mapGraphics.setColor(colorPalette[colorIndex]);
            GameMap.mapGraphics.fillRect(i * 2 + mapLeft, j * 2 + mapTop, 2, 2);
         }
      }
      for (int i = 0; i < GameMap.width; i++) {
         for (int j = 0; j < GameMap.height; j++) {
            if (GameMap.overlay[j * GameMap.width + i] == -3) {
               GameMap.mapGraphics.setColor(0xffff00);
               GameMap.mapGraphics.fillArc(i * 2 + mapLeft, j * 2 + mapTop - 8, 8, 8, 1, 360);
            }
         }
      }


      // Pulsing brightness of the unit markers
      int pulseStep = -10, brightness = 240;
      int ringSize = 0;
      int ringRadius = 0;
      int mapPixelWidth = GameMap.width * 2;
      int mapPixelHeight = GameMap.height * 2;
      canvas.updateKeyEdges();
      resetIdleTicks();
      while (!canvas.anyGameKeyPressed()
            && !canvas.isLeftSoftPressed()
            && !canvas.isSoftKeyOrSelectPressed()) {
         canvas.markFrameStart();
         canvas.updateKeyEdges();

         canvas.graphics.drawImage(GameMap.mapImage, 0, 0, 0);

         for (int i = 0; i < 35; i++) {
            int r = 0, g = 0, b = 0;
            Unit unit;
            if ((unit = Unit.units[i]) != null && unit.state != 4) {
               if (unit.team == 1) {
                  r = brightness;
               } else {
                  b = brightness;
               }

               // The current unit's group is drawn white
               if (unit.slotId == Unit.units[currentIndex].slotId) {
                  r = brightness;
                  g = brightness;
                  b = brightness;
               }

               canvas.graphics.setColor(r, g, b);
               canvas.graphics.fillRect(unit.tileX * 2 + mapLeft, unit.tileY * 2 + mapTop, 2 * unit.size,
                     2 * unit.innerSize);
            }
         }
         for (int i = 0; i < GameMap.width; i++) {
            for (int j = 0; j < GameMap.height; j++) {
               // Fog is drawn after the units, so units on unrevealed tiles are hidden.
               if (!GameMap.revealed[j * GameMap.width + i]) {
                  canvas.graphics.setColor(0x000000);
                  canvas.graphics.fillRect(i * 2 + mapLeft, j * 2 + mapTop, 2, 2);
               }
            }
         }

         // Brightness swings between 140 and 250: from 240 the first frame gives 250 and flips the
         // step, and it reverses again after reaching 140.
         brightness -= pulseStep;
         if (brightness < 150 || brightness > 240) {
            pulseStep = -pulseStep;
         }

         // Objective markers with an expanding ring
         for (int i = 0; i < 10; i++) {
            // A stored 45012 gives tile (45, 12); only objectives on tiles not yet revealed are
            // drawn, and -1 marks an empty entry.
            if (objectives[i] >= 0) {
               int tx = objectives[i] / 1000, ty = objectives[i] % 1000;
               if (!GameMap.revealed[ty * GameMap.width + tx]) {
                  tx *= 2;
                  ty *= 2;
                  tx += mapLeft;
                  ty += mapTop;
                  canvas.graphics.setColor(0, 255, 0);
                  canvas.graphics.drawArc(tx - 1, ty - 1, 3, 3, 0, 360);

                  // The growing ring is clipped to the map rectangle, then the clip goes back to
                  // the full screen.
                  canvas.graphics.setClip(mapLeft, mapTop, mapPixelWidth, mapPixelHeight);
                  canvas.graphics.clipRect(mapLeft, mapTop, mapPixelWidth, mapPixelHeight);
                  canvas.graphics.drawArc(tx - ringRadius, ty - ringRadius, ringSize, ringSize, 0, 360);

                  canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                  canvas.graphics.clipRect(0, 0, canvas.screenWidth, canvas.screenHeight);
               }
            }
         }

         // The ring grows by 4 pixels a frame with an offset of half that, so it stays centred,
         // and it wraps to 0 after 300.
         ringSize += 4;
         ringRadius += 2;
         if (ringSize > 300) {
            ringSize = 0;
         }
         if (ringRadius > 150) {
            ringRadius = 0;
         }

         canvas.refresh();
         canvas.waitFrame();
      }
      // Refreshes key edges so the key that closed the view is not taken by the move loop.
      canvas.updateKeyEdges();
   }

   /**
    * Redraws the resource bar and the status panel of the current unit.
    */
   public static final void drawStatusBar() {
      // Redraws the resource counters through the canvas's hud graphics and the selected unit's
      // portrait, bars and stats through its panel graphics; renderMap later draws hudImage and
      // panelImage to the screen.
      resourceImages.setFrame(15, true);
      resourceImages.paint(canvas.hudGraphics, 0, 0);
      drawNumber(canvas.hudGraphics, 26, 14, gold);
      drawNumber(canvas.hudGraphics, 85, 14, wood);
      drawTwoDigits(canvas.hudGraphics, 159, 14, unitCount);
      resourceImages.setFrame(10, true);
      resourceImages.paint(canvas.hudGraphics, 153, 14);
      drawTwoDigits(canvas.hudGraphics, 141, 14, actionsLeft);
      canvas.panelGraphics.setColor(0);
      canvas.panelGraphics.fillRect(0, 0, 176, 40);
      if (currentIndex >= 0) {
         if (Unit.units[currentIndex].headImage != null) {
            canvas.panelGraphics.drawImage(Unit.units[currentIndex].headImage, 6, 6, 0);
         }
         // Health and mana bars, 25 pixels at full value
         int healthWidth = 25000 / (Unit.units[currentIndex].maxHealth + 1) * Unit.units[currentIndex].health / 1000;
         canvas.panelGraphics.setColor(0, 130, 0);
         canvas.panelGraphics.drawRect(6, 31, healthWidth, 1);
         canvas.panelGraphics.setColor(0, 252, 0);
         canvas.panelGraphics.drawRect(6, 32, healthWidth, 1);
         int manaWidth = 25000 / (Unit.units[currentIndex].maxMana + 1) * Unit.units[currentIndex].mana / 1000;
         canvas.panelGraphics.setColor(0, 0, 130);
         canvas.panelGraphics.drawRect(6, 34, manaWidth, 1);
         canvas.panelGraphics.setColor(0, 0, 252);
         canvas.panelGraphics.drawRect(6, 35, manaWidth, 1);
      }
      interfaceImages.paint(canvas.panelGraphics, 0, 38);
      if (currentIndex < 0 || Unit.units[currentIndex].headImage == null) {
         if (showDefaultPortrait) {
            canvas.panelGraphics.drawImage(Unit.playerHeadImage, 0, 4, 0);
         } else {
            canvas.panelGraphics.drawImage(Unit.enemyHeadImage, 0, 4, 0);
         }
      }
      if (currentIndex >= 0) {
         canvas.panelGraphics.setColor(16777215);
         canvas.panelGraphics.drawString(Unit.unitLabels[Unit.units[currentIndex].typeId], 47, 7, 0);
         // Damage range
         iconImages.setFrame(16, true);
         iconImages.paint(canvas.panelGraphics, 47, 40);
         // Lower bound of the damage figure, without the upgrade roll.
         drawTwoDigits(canvas.panelGraphics, 67, 37,
               Unit.baseDamage[Unit.units[currentIndex].typeId] + Unit.units[currentIndex].debuffDamage
               + Unit.units[currentIndex].buffDamage);
         canvas.panelGraphics.setColor(16777215);
         canvas.panelGraphics.drawLine(80, 32, 84, 32);
         drawTwoDigits(canvas.panelGraphics, 87, 37, Unit.baseDamage[Unit.units[currentIndex].typeId]
               + (Unit.teamWeaponLevel[Unit.units[currentIndex].team] + 1)
                     * Unit.damagePerUpgrade[Unit.units[currentIndex].typeId]
               + Unit.units[currentIndex].debuffDamage + Unit.units[currentIndex].buffDamage);
         // Armor
         iconImages.setFrame(17, true);
         iconImages.paint(canvas.panelGraphics, 107, 40);
         // Armour as attackUnit subtracts it: the type's armour plus twice the side's armour
         // level.
         drawTwoDigits(canvas.panelGraphics, 126, 37, Unit.armors[Unit.units[currentIndex].typeId]
               + Unit.teamArmorLevel[Unit.units[currentIndex].team] * 2);
         // Status icons
         iconImages.setFrame(27, true);
         if (Unit.units[currentIndex].buffTurns > 0) {
            iconImages.paint(canvas.panelGraphics, 125, 21);
         }
         iconImages.setFrame(28, true);
         if (Unit.units[currentIndex].debuffTurns > 0) {
            iconImages.paint(canvas.panelGraphics, 140, 21);
         }
         iconImages.setFrame(26, true);
         if (Unit.units[currentIndex].team == 1 && currentLevel == 8) {
            iconImages.paint(canvas.panelGraphics, 155, 21);
         }
      }
   }

   /**
    * Draws the building overlays, the screen frame and the command icons.
    */
   public static final void renderMap(Graphics graphics) {
      // Draws revealed, on-screen map objects with images loaded on first use, then the interface,
      // HUD and panel, then the command icons and cursor at baseY.
      baseY = canvas.screenHeight + canvas.screenOffsetY - 42;
      Image image = null;
      try {
         for (int i = 0; i < GameMap.objectCount; i++) {
            if (GameMap.revealed[GameMap.objectTileY[i] * GameMap.width + GameMap.objectTileX[i]]) {
               int screenX = map.tileToScreenX(GameMap.objectTileX[i]);
               int screenY = map.tileToScreenY(GameMap.objectTileY[i]);
               if (!Unit.isOffScreen(screenX, screenY)) {
                  int cell = GameMap.objectTileY[i] * GameMap.width + GameMap.objectTileX[i];
                  // Images are loaded on first use
                  if (GameMap.overlay[cell] == -6) {
                     if (GameMap.woodImage1 == null) {
                        GameMap.woodImage1 = Image.createImage("/hwood1.png");
                     }
                     image = GameMap.woodImage1;
                  } else if (GameMap.overlay[cell] == -8) {
                     if (GameMap.woodImage2 == null) {
                        GameMap.woodImage2 = Image.createImage("/hwood2.png");
                     }
                     image = GameMap.woodImage2;
                  } else if (GameMap.overlay[cell] == -21) {
                     if (GameMap.woodImage3 == null) {
                        GameMap.woodImage3 = Image.createImage("/hwood3.png");
                     }
                     image = GameMap.woodImage3;
                  } else if (GameMap.overlay[cell] == -22) {
                     if (GameMap.woodImage4 == null) {
                        GameMap.woodImage4 = Image.createImage("/hwood4.png");
                     }
                     image = GameMap.woodImage4;
                  } else if (GameMap.overlay[cell] == -15) {
                     if (GameMap.houseImage1 == null) {
                        GameMap.houseImage1 = Image.createImage("/hhouse1.png");
                     }
                     image = GameMap.houseImage1;
                  } else if (GameMap.overlay[cell] == -16) {
                     if (GameMap.houseImage2 == null) {
                        GameMap.houseImage2 = Image.createImage("/hhouse2.png");
                     }
                     image = GameMap.houseImage2;
                  } else if (GameMap.overlay[cell] == -17) {
                     if (GameMap.houseImage3 == null) {
                        GameMap.houseImage3 = Image.createImage("/hhouse3.png");
                     }
                     image = GameMap.houseImage3;
                  } else if (GameMap.overlay[cell] == -26) {
                     if (GameMap.swordImage == null) {
                        GameMap.swordImage = Image.createImage("/hsword.png");
                     }
                     image = GameMap.swordImage;
                  }
                  if (image != null) {
                     // Drawn so the image's bottom edge sits 24 pixels above the tile's screen y.
                     graphics.drawImage(image, screenX, screenY - 24 - image.getHeight(), 0);
                     image = null;
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      interfaceImages.paint(graphics, 0, 204);
      graphics.drawImage(canvas.hudImage, 0, 0, 0);
      // The portrait panel goes at y 166, below the map area.
      graphics.drawImage(canvas.panelImage, 0, 166, 0);
      for (int i = 0; i < 7; i++) {
         if (Unit.commandSlots[i] >= 0) {
            iconImages.setFrame(Unit.commandSlots[i], true);
            iconImages.paint(graphics, columnX[i], baseY);
         }
      }
      if (commandIndex != -1) {
         iconImages.setFrame(15, true);
         iconImages.paint(graphics, columnX[commandIndex], baseY);
      }
   }

   /**
    * Shows two screens for about two seconds each; the cover loaded here stays in coverImage for
    * the first menu.
    */
   public final void showSplash() {
      Image temp = null;
      try {
         temp = Image.createImage("/1.png");
      } catch (Exception e) {

      }
      canvas.graphics.drawImage(temp, 0, 0, 0);
      canvas.refresh();
      canvas.markFrameStart();
      canvas.waitMillis(2000);

      System.gc();
      try {
         coverImage = Image.createImage("/cover.png");
         temp = Image.createImage("/name.png");
         canvas.graphics.drawImage(coverImage, 0, 0, 0);
         canvas.graphics.drawImage(temp, 3, 132, 0);
         canvas.refresh();
         waitBriefly();
         canvas.markFrameStart();
         canvas.waitMillis(2000);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Stores the payment status
   public static final void saveSmsStatus() {
      // Keeps mapSeed as the one byte of record 1 in its own store, creating the record on first
      // use.
      try {
         RecordStore rs = RecordStore.openRecordStore("P15_SMS", true);
         byte mBuf[] = new byte[1];
         if (rs.getNumRecords() == 0) {
            rs.addRecord(mBuf, 0, mBuf.length);
         }
         mBuf[0] = mapSeed;
         rs.setRecord(1, mBuf, 0, mBuf.length);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Reads the payment status
   public static final void loadSmsStatus() {
      // Leaves mapSeed unchanged when the store has no record.
      try {
         RecordStore rs;
         if ((rs = RecordStore.openRecordStore("P15_SMS", true)).getNumRecords() < 1) {
            return;
         }
         byte mBuf[] = new byte[1];
         rs.getRecord(1, mBuf, 0);
         mapSeed = mBuf[0];
      } catch (Exception e) {
         e.printStackTrace();
      }
   }


   /**
    * Big-endian assembly; masking each byte with 0xff stops sign extension: bytes 0, 0, 1, -12
    * give 256 + 244 = 500.
    */
   public static final int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
      return (b1 & 0xff) << 24 | (b2 & 0xff) << 16 |
            (b3 & 0xff) << 8 | (b4 & 0xff);
   }

   /**
    * Returns 0 to 65535; loadGame casts it back to short, so bytes -1 and -1 give 65535 and then
    * -1.
    */
   public static final int bytesToShort(byte b1, byte b2) {
      return (b1 & 0xff) << 8 | (b2 & 0xff);
   }

   /**
    * Asks for the one-time payment unless it has already been made.
    *
    * @return whether the game may continue
    */
   public static final boolean promptPurchase() {
      // Reads the stored status; when it is not 99, draws the payment text and waits for left soft
      // to refuse or a soft or select key to accept. Accepting passes only if CodeChecker.check
      // succeeds, and then 99 is stored so later calls pass at once.
      String sms_port = ((MIDlet) WarIII.instance).getAppProperty("Joyes-SMS-Port");
      String sms_price = ((MIDlet) WarIII.instance).getAppProperty("Joyes-SMS-Price");
      String sms_text = ((MIDlet) WarIII.instance).getAppProperty("Joyes-SMS-Content") + System.getProperty("microedition.platform");
      boolean isPassed = true;
      loadSmsStatus();
      System.out.println("Check SMS:" + mapSeed + " Level:" + currentLevel);
      if (mapSeed == 99) {

      } else {
         System.out.println("Get SMS.");
         canvas.fillScreen(0);
         canvas.graphics.setColor(0xffffff);
         canvas.graphics.drawString("\u6b63\u7248\u6e38\u620f\u6536\u8d39\u4e00\u6b21", 0, 0, 0);
         canvas.graphics.drawString("\u53ea\u97002\u5143\u7ec8\u8eab\u4f7f\u7528", 0, 18, 0);
         canvas.graphics.drawString("\u963f\u5c14\u8428\u65af\u7684\u5815\u843d\u4e4b", 0, 36, 0);
         canvas.graphics.drawString("\u8def\u5728\u65af\u5766\u7d22\u5776\u5c55\u5f00", 0, 54, 0);
         canvas.graphics.drawString("\u60a8\u662f\u5426\u540c\u610f\u652f\u4ed8\uff1f", 0, 90, 0);
         canvas.graphics.drawString("\u5426", 0, 150, 0);
         canvas.graphics.drawString("\u662f", 152, 150, 0);

         canvas.refresh();

         canvas.updateKeyEdges();
         resetIdleTicks();
         while (true) {
            if (canvas.isLeftSoftPressed() || canvas.isSoftKeyOrSelectPressed()) {
               break;
            }
            canvas.updateKeyEdges();
            Thread.yield();
         }
         if (canvas.isSoftKeyOrSelectPressed()) {
            if (CodeChecker.check("130", 5)) {
               mapSeed = 99;
               saveSmsStatus();
               isPassed = true;
            } else {
               isPassed = false;
            }
         } else {
            isPassed = false;
         }
         canvas.updateKeyEdges();
      }
      return isPassed;
   }

   public static final void resetIdleTicks() {
      idleTicks = 0;
   }

   /**
    * Each call counts one tick, so a loop that calls it once per frame stops after idleLimit
    * frames.
    */
   public static final boolean isIdleTimeout() {
      idleTicks++;
      if (idleTicks > idleLimit) {
         return true;
      }
      return false;
   }

   // Pauses for 200 ms
   public static final void waitBriefly() {
      // Collects garbage, then yields in a loop until 200 ms have passed; it also resets the idle
      // counter.
      System.gc();
      long deadline = System.currentTimeMillis() + 200;
      resetIdleTicks();
      while (true) {
         if (System.currentTimeMillis() >= deadline) {
            break;
         }
         Thread.yield();
      }
   }

    // Closes a store that may not have opened; a failed close is ignored.
    private static void closeStore(RecordStore store) {
        // A null store, left by a failed open, throws inside and is ignored as well.
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Keeps the highest value passed in record 4 and returns it.
    public static final byte storeMaxValue(byte level) {
        // With a stored 3, level 5 writes 5 and returns 5, while -1 returns 3 unchanged. A store
        // with no records returns 0, and a failed read creates the four one-byte records when the
        // store is empty and stores 0.
        byte levelMax = 0;
        byte[] data = new byte[1];
        // The first open is closed in finally, and the error path closes its own open.
        RecordStore rS = null;
        try {
            if ((rS = RecordStore.openRecordStore("WarIII_Save_03", true)).getNumRecords() < 1) {
                System.out.println("Error: No data there.");
                return 0;
            }
            rS.getRecord(4, data, 0);
            // Compared as signed bytes, so -1 never replaces a stored value of 0 or more.
            if ((levelMax = level) > data[0]) {
                data[0] = levelMax;
                rS.setRecord(4, data, 0, data.length);
            } else {
                levelMax = data[0];
            }
        } catch (Exception e) {
            System.out.println("Error!NoPassed.");
            try {
                data[0] = 0;
                // Creates records 1 to 4 when the store is empty, so record 4 exists for later
                // reads and saveGame can overwrite records 1 to 3.
                if ((rS = RecordStore.openRecordStore("WarIII_Save_03", true)).getNumRecords() == 0) {
                    rS.addRecord(data, 0, data.length);
                    rS.addRecord(data, 0, data.length);
                    rS.addRecord(data, 0, data.length);
                    rS.addRecord(data, 0, data.length);
                }
                rS.setRecord(4, data, 0, data.length);
                rS.closeRecordStore();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } finally {
            closeStore(rS);
        }
        return levelMax;
    }

    // Record 1 holds the settings, record 2 the revealed map, record 3 the units (93 bytes each).
    public static final void saveGame() {
        // Writes three records: 56 settings bytes in record 1, one byte per map cell in record 2,
        // and 93 bytes for each of 35 unit slots in record 3. Ints are stored big-endian, four
        // bytes each, at the offsets loadGame reads.
        System.out.println("Saving Game...");
        RecordStore rS = null;
        try {
            rS = RecordStore.openRecordStore("WarIII_Save_03", true);
            byte[] savedSettings = new byte[56];
            // One-byte placeholders give setRecord the ids 1 to 4 to write to; record 4 is left
            // for storeMaxValue.
            if (rS.getNumRecords() == 0) {
                rS.addRecord(savedSettings, 0, 1);
                rS.addRecord(savedSettings, 0, 1);
                rS.addRecord(savedSettings, 0, 1);
                rS.addRecord(savedSettings, 0, 1);
            }
            // currentLevel, turnNumber and the upgrade levels keep only their low byte. They
            // come back in the signed range -128 to 127.
            savedSettings[0] = (byte)currentLevel;
            // Settings layout: 0 level, 1 to 4 gold, 5 to 8 wood, 9 potions, 10 to 13 upgrade
            // levels, 14 turn, 15 to 54 the ten objectives and 55 the speed.
            savedSettings[1] = (byte)((gold >> 24) & 0xff);
            savedSettings[2] = (byte)((gold >> 16) & 0xff);
            savedSettings[3] = (byte)((gold >> 8) & 0xff);
            savedSettings[4] = (byte)((gold >> 0) & 0xff);
            savedSettings[5] = (byte)((wood >> 24) & 0xff);
            savedSettings[6] = (byte)((wood >> 16) & 0xff);
            savedSettings[7] = (byte)((wood >> 8) & 0xff);
            savedSettings[8] = (byte)((wood >> 0) & 0xff);
            // Packs the two flags into 0 to 3: healthPotionLeft is bit 0, manaPotionLeft bit 1.
            if ((!healthPotionLeft) && (!manaPotionLeft)) {
                savedSettings[9] = 0;
            } else if ((healthPotionLeft) && (!manaPotionLeft)) {
                savedSettings[9] = 1;
            } else if ((!healthPotionLeft) && (manaPotionLeft)) {
                savedSettings[9] = 2;
            } else if ((healthPotionLeft) && (manaPotionLeft)) {
                savedSettings[9] = 3;
            }
            savedSettings[10] = (byte)Unit.teamArmorLevel[0];  
            savedSettings[11] = (byte)Unit.teamArmorLevel[1];
            savedSettings[12] = (byte)Unit.teamWeaponLevel[0];  
            savedSettings[13] = (byte)Unit.teamWeaponLevel[1];
            savedSettings[14] = (byte)turnNumber;
            for (int i = 0; i < 10; ++i) {
                savedSettings[4 * i + 15] = (byte)((objectives[i] >> 24) & 0xff);
                savedSettings[4 * i + 16] = (byte)((objectives[i] >> 16) & 0xff);
                savedSettings[4 * i + 17] = (byte)((objectives[i] >> 8) & 0xff);
                savedSettings[4 * i + 18] = (byte)((objectives[i] >> 0) & 0xff);
            }
            savedSettings[15 + (4 * 10)] = gameSpeed;
            rS.setRecord(1, savedSettings, 0, savedSettings.length);
            // Stored inverted: 0 for a revealed cell, 1 for a hidden one.
            byte[] savedData = new byte[GameMap.revealed.length];
            for (int i = 0; i < GameMap.revealed.length; i++) {
                if (GameMap.revealed[i]) {
                    savedData[i] = 0;
                } else {
                    savedData[i] = 1;
                }
            }
            rS.setRecord(2, savedData, 0, savedData.length);

            int unitRecordSize = 93;
            // 35 slots of 93 bytes each make 3255.
            byte[] savedUnits = new byte[3255];
            
            int offset = 0;
            for (int i = 0; i < 35; i++) {
                Unit u = Unit.units[i];
                // The type bytes are preset to -1 so an empty slot decodes to -1 and loadGame
                // skips it.
                savedUnits[offset + 59] = -1;
                savedUnits[offset + 60] = -1;
                savedUnits[offset + 61] = -1;
                savedUnits[offset + 62] = -1;
                if (u == null) {
                    offset += unitRecordSize;
                    continue;
                }
                
                savedUnits[offset + 0] = (byte)((u.health >> 24) & 0xff);
                savedUnits[offset + 1] = (byte)((u.health >> 16) & 0xff);
                savedUnits[offset + 2] = (byte)((u.health >> 8) & 0xff);
                savedUnits[offset + 3] = (byte)((u.health >> 0) & 0xff);
                
                savedUnits[offset + 4] = (byte)((u.maxHealth >> 24) & 0xff);
                savedUnits[offset + 5] = (byte)((u.maxHealth >> 16) & 0xff);
                savedUnits[offset + 6] = (byte)((u.maxHealth >> 8) & 0xff);
                savedUnits[offset + 7] = (byte)((u.maxHealth >> 0) & 0xff);
                
                savedUnits[offset + 8] = (byte)((u.mana >> 24) & 0xff);
                savedUnits[offset + 9] = (byte)((u.mana >> 16) & 0xff);
                savedUnits[offset + 10] = (byte)((u.mana >> 8) & 0xff);
                savedUnits[offset + 11] = (byte)((u.mana >> 0) & 0xff);
                
                savedUnits[offset + 12] = (byte)((u.maxMana >> 24) & 0xff);
                savedUnits[offset + 13] = (byte)((u.maxMana >> 16) & 0xff);
                savedUnits[offset + 14] = (byte)((u.maxMana >> 8) & 0xff);
                savedUnits[offset + 15] = (byte)((u.maxMana >> 0) & 0xff);
                
                savedUnits[offset + 16] = (byte)((u.moveRange >> 24) & 0xff);
                savedUnits[offset + 17] = (byte)((u.moveRange >> 16) & 0xff);
                savedUnits[offset + 18] = (byte)((u.moveRange >> 8) & 0xff);
                savedUnits[offset + 19] = (byte)((u.moveRange >> 0) & 0xff);
                
                
                savedUnits[offset + 20] = (byte)((u.debuffDamage >> 24) & 0xff);
                savedUnits[offset + 21] = (byte)((u.debuffDamage >> 16) & 0xff);
                savedUnits[offset + 22] = (byte)((u.debuffDamage >> 8) & 0xff);
                savedUnits[offset + 23] = (byte)((u.debuffDamage >> 0) & 0xff);
                
                savedUnits[offset + 24] = (byte)((u.buffDamage >> 24) & 0xff);
                savedUnits[offset + 25] = (byte)((u.buffDamage >> 16) & 0xff);
                savedUnits[offset + 26] = (byte)((u.buffDamage >> 8) & 0xff);
                savedUnits[offset + 27] = (byte)((u.buffDamage >> 0) & 0xff);
                
                // size, innerSize, aiMode, team and state each keep only one byte. animFrame
                // keeps two.
                savedUnits[offset + 28] = (byte)(u.size & 0xff);
                savedUnits[offset + 29] = (byte)(u.innerSize & 0xff);
                savedUnits[offset + 30] = (byte)((u.pixelWidth >> 24) & 0xff);
                savedUnits[offset + 31] = (byte)((u.pixelWidth >> 16) & 0xff);
                savedUnits[offset + 32] = (byte)((u.pixelWidth >> 8) & 0xff);
                savedUnits[offset + 33] = (byte)((u.pixelWidth >> 0) & 0xff);
                savedUnits[offset + 34] = (byte)((u.shadowHeight >> 24) & 0xff);
                savedUnits[offset + 35] = (byte)((u.shadowHeight >> 16) & 0xff);
                savedUnits[offset + 36] = (byte)((u.shadowHeight >> 8) & 0xff);
                savedUnits[offset + 37] = (byte)((u.shadowHeight >> 0) & 0xff);
                savedUnits[offset + 38] = (byte)((u.buffTurns >> 24) & 0xff);
                savedUnits[offset + 39] = (byte)((u.buffTurns >> 16) & 0xff);
                savedUnits[offset + 40] = (byte)((u.buffTurns >> 8) & 0xff);
                savedUnits[offset + 41] = (byte)((u.buffTurns >> 0) & 0xff);
                savedUnits[offset + 42] = (byte)((u.debuffTurns >> 24) & 0xff);
                savedUnits[offset + 43] = (byte)((u.debuffTurns >> 16) & 0xff);
                savedUnits[offset + 44] = (byte)((u.debuffTurns >> 8) & 0xff);
                savedUnits[offset + 45] = (byte)((u.debuffTurns >> 0) & 0xff);
                savedUnits[offset + 46] = (byte)((u.slotId >> 24) & 0xff);
                savedUnits[offset + 47] = (byte)((u.slotId >> 16) & 0xff);
                savedUnits[offset + 48] = (byte)((u.slotId >> 8) & 0xff);
                savedUnits[offset + 49] = (byte)((u.slotId >> 0) & 0xff);
                savedUnits[offset + 50] = (byte)((u.targetSlot >> 24) & 0xff);
                savedUnits[offset + 51] = (byte)((u.targetSlot >> 16) & 0xff);
                savedUnits[offset + 52] = (byte)((u.targetSlot >> 8) & 0xff);
                savedUnits[offset + 53] = (byte)((u.targetSlot >> 0) & 0xff);
                if (u.selected) {
                    savedUnits[offset + 54] = 1;
                } else {
                    savedUnits[offset + 54] = 0;
                }
                if (u.showOverlay) {
                    savedUnits[offset + 55] = 1;
                } else {
                    savedUnits[offset + 55] = 0;
                }
                
                savedUnits[offset + 56] = (byte)u.aiMode;
                savedUnits[offset + 57] = (byte)u.team;
                savedUnits[offset + 58] = (byte)u.state;
                savedUnits[offset + 59] = (byte)((u.typeId >> 24) & 0xff);
                savedUnits[offset + 60] = (byte)((u.typeId >> 16) & 0xff);
                savedUnits[offset + 61] = (byte)((u.typeId >> 8) & 0xff);
                savedUnits[offset + 62] = (byte)((u.typeId >> 0) & 0xff);
                savedUnits[offset + 63] = (byte)((u.tileX >> 24) & 0xff);
                savedUnits[offset + 64] = (byte)((u.tileX >> 16) & 0xff);
                savedUnits[offset + 65] = (byte)((u.tileX >> 8) & 0xff);
                savedUnits[offset + 66] = (byte)((u.tileX >> 0) & 0xff);
                savedUnits[offset + 67] = (byte)((u.tileY >> 24) & 0xff);
                savedUnits[offset + 68] = (byte)((u.tileY >> 16) & 0xff);
                savedUnits[offset + 69] = (byte)((u.tileY >> 8) & 0xff);
                savedUnits[offset + 70] = (byte)((u.tileY >> 0) & 0xff);
                // Two bytes for aniIdx, read back with bytesToShort.
                savedUnits[offset + 71] = (byte)((u.aniIdx >> 8) & 0xff);
                savedUnits[offset + 72] = (byte)((u.aniIdx >> 0) & 0xff);
                savedUnits[offset + 73] = (byte)((u.aniDelay >> 24) & 0xff);
                savedUnits[offset + 74] = (byte)((u.aniDelay >> 16) & 0xff);
                savedUnits[offset + 75] = (byte)((u.aniDelay >> 8) & 0xff);
                savedUnits[offset + 76] = (byte)((u.aniDelay >> 0) & 0xff);
                savedUnits[offset + 77] = (byte)((u.direction >> 24) & 0xff);
                savedUnits[offset + 78] = (byte)((u.direction >> 16) & 0xff);
                savedUnits[offset + 79] = (byte)((u.direction >> 8) & 0xff);
                savedUnits[offset + 80] = (byte)((u.direction >> 0) & 0xff);
                savedUnits[offset + 81] = (byte)((u.animPhase >> 24) & 0xff);
                savedUnits[offset + 82] = (byte)((u.animPhase >> 16) & 0xff);
                savedUnits[offset + 83] = (byte)((u.animPhase >> 8) & 0xff);
                savedUnits[offset + 84] = (byte)((u.animPhase >> 0) & 0xff);
                savedUnits[offset + 85] = (byte)((u.homeX >> 24) & 0xff);
                savedUnits[offset + 86] = (byte)((u.homeX >> 16) & 0xff);
                savedUnits[offset + 87] = (byte)((u.homeX >> 8) & 0xff);
                savedUnits[offset + 88] = (byte)((u.homeX >> 0) & 0xff);
                savedUnits[offset + 89] = (byte)((u.homeY >> 24) & 0xff);
                savedUnits[offset + 90] = (byte)((u.homeY >> 16) & 0xff);
                savedUnits[offset + 91] = (byte)((u.homeY >> 8) & 0xff);
                savedUnits[offset + 92] = (byte)((u.homeY >> 0) & 0xff);
                
                offset += unitRecordSize;
            }
                    
            rS.setRecord(3, savedUnits, 0, savedUnits.length);
            System.out.println("Saved.");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(rS);
        }
    }
  
    /**
     * Reads only byte 0 of the settings record, so runCampaign can set currentLevel before
     * loadAssets loads that level's map.
     */
    public static final void loadSavedLevel() {
        RecordStore rS = null;
        try {
            if ((rS = RecordStore.openRecordStore("WarIII_Save_03", true)).getNumRecords() < 1) {
                System.out.println("Error: No data there.");
                return;
            }
            byte[] savedSettings = new byte[56];
            rS.getRecord(1, savedSettings, 0);
            currentLevel = savedSettings[0];
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(rS);
        }
    }
    
    /**
     * Decodes the records saveGame wrote, at the same offsets. It has to run after loadAssets and
     * map.load, since it writes GameMap.revealed and marks unit footprints on the loaded map.
     */
    public static final void loadGame() {
        RecordStore rS = null;
        try {
            if ((rS = RecordStore.openRecordStore("WarIII_Save_03", true)).getNumRecords() < 1) {
                System.out.println("Error: No data there.");
                return;
            }
            Unit.releaseAll();
            
            byte[] savedSettings = new byte[56];
            rS.getRecord(1, savedSettings, 0);
            currentLevel = savedSettings[0];
            gold = bytesToInt(savedSettings[1], savedSettings[2], savedSettings[3], savedSettings[4]);
            wood = bytesToInt(savedSettings[5], savedSettings[6], savedSettings[7], savedSettings[8]);
            // Byte 9 decodes 0 to no potions, 1 to health only, 2 to mana only and any other value
            // to both.
            healthPotionLeft = false;
            manaPotionLeft = false;
            if(savedSettings[9] == 0) {
                healthPotionLeft = false;
            } else if(savedSettings[9] == 1) {
                healthPotionLeft = true;
            } else if (savedSettings[9] == 2) {
                manaPotionLeft = true;
            } else {
                manaPotionLeft = true;
                healthPotionLeft = true;
            }
            Unit.teamArmorLevel[0] = savedSettings[10];
            Unit.teamArmorLevel[1] = savedSettings[11];
            Unit.teamWeaponLevel[0] = savedSettings[12];
            Unit.teamWeaponLevel[1] = savedSettings[13];
            turnNumber = savedSettings[14];
            for (int i = 0; i < 10; i++) {
                objectives[i] = bytesToInt(savedSettings[4 * i + 15], savedSettings[4 * i + 16], savedSettings[4 * i + 17], savedSettings[4 * i + 18]);
            }
            gameSpeed = savedSettings[15 + (4 * 10)];
            
            byte[] savedData;
            // The buffer follows the current map's size, so the saved level's map must already be
            // loaded.
            savedData = new byte[GameMap.width * GameMap.height];
            rS.getRecord(2, savedData, 0);
            for (int i = 0; i < GameMap.revealed.length; i++) {
                if (savedData[i] == 0) {
                    GameMap.revealed[i] = true;
                } else {
                    GameMap.revealed[i] = false;
                }
            }

            int unitRecordSize = 93;
            byte[] loadUnits;
            loadUnits = new byte[3255];
            rS.getRecord(3, loadUnits, 0);
            
            Unit unit = null;
            int offset = 0;
            if (unitFactory == null) {
                unitFactory = Unit.getInstance(canvas);
            }
            
            for (int i = 0; i < 35; i++) {
                int typeId;
                // A negative type id marks an empty slot.
                if ((typeId = bytesToInt(loadUnits[offset + 59], loadUnits[offset + 60], loadUnits[offset + 61], loadUnits[offset + 62])) < 0) {
                    offset += unitRecordSize;
                    continue;
                }
                System.out.println("========= LoadUnit =========");
                // spawnUnit builds a unit of the saved type in slot i; each field is then
                // overwritten from the record.
                unitFactory.spawnUnit(typeId, 0, i);
                unit = Unit.units[i];

                unit.health = bytesToInt(loadUnits[offset + 0], loadUnits[offset + 1], loadUnits[offset + 2], loadUnits[offset + 3]);
                unit.maxHealth = bytesToInt(loadUnits[offset + 4], loadUnits[offset + 5], loadUnits[offset + 6], loadUnits[offset + 7]);
                unit.mana = bytesToInt(loadUnits[offset + 8], loadUnits[offset + 9], loadUnits[offset + 10], loadUnits[offset + 11]);
                unit.maxMana = bytesToInt(loadUnits[offset + 12], loadUnits[offset + 13], loadUnits[offset + 14], loadUnits[offset + 15]);
                unit.moveRange = bytesToInt(loadUnits[offset + 16], loadUnits[offset + 17], loadUnits[offset + 18], loadUnits[offset + 19]);
                unit.debuffDamage = bytesToInt(loadUnits[offset + 20], loadUnits[offset + 21], loadUnits[offset + 22], loadUnits[offset + 23]);

                unit.buffDamage = bytesToInt(loadUnits[offset + 24], loadUnits[offset + 25], loadUnits[offset + 26], loadUnits[offset + 27]);
                
                unit.size = loadUnits[offset + 28];
                unit.innerSize = loadUnits[offset + 29];
                unit.pixelWidth = bytesToInt(loadUnits[offset + 30], loadUnits[offset + 31], loadUnits[offset + 32], loadUnits[offset + 33]);
                unit.shadowHeight = bytesToInt(loadUnits[offset + 34], loadUnits[offset + 35], loadUnits[offset + 36], loadUnits[offset + 37]);
                unit.buffTurns = bytesToInt(loadUnits[offset + 38], loadUnits[offset + 39], loadUnits[offset + 40], loadUnits[offset + 41]);
                unit.debuffTurns = bytesToInt(loadUnits[offset + 42], loadUnits[offset + 43], loadUnits[offset + 44], loadUnits[offset + 45]);
                unit.slotId = bytesToInt(loadUnits[offset + 46], loadUnits[offset + 47], loadUnits[offset + 48], loadUnits[offset + 49]);

                unit.targetSlot = bytesToInt(loadUnits[offset + 50], loadUnits[offset + 51], loadUnits[offset + 52], loadUnits[offset + 53]);
                unit.selected = false;
                unit.showOverlay = false;
                if (loadUnits[offset + 54] == 1) {
                    unit.selected = true;
                }
                if (loadUnits[offset + 55] == 1) {
                    unit.showOverlay = true;
                }
                
                unit.aiMode = loadUnits[offset + 56];
                unit.team = loadUnits[offset + 57];
                unit.state = loadUnits[offset + 58];
                unit.typeId = bytesToInt(loadUnits[offset + 59], loadUnits[offset + 60], loadUnits[offset + 61], loadUnits[offset + 62]);
                unit.tileX = bytesToInt(loadUnits[offset + 63], loadUnits[offset + 64], loadUnits[offset + 65], loadUnits[offset + 66]);
                unit.tileY = bytesToInt(loadUnits[offset + 67], loadUnits[offset + 68], loadUnits[offset + 69], loadUnits[offset + 70]);
                unit.aniIdx = (short)bytesToShort(loadUnits[offset + 71], 
                        loadUnits[offset + 72]);
                unit.aniDelay = bytesToInt(loadUnits[offset + 73], loadUnits[offset + 74], loadUnits[offset + 75], loadUnits[offset + 76]);
                unit.direction = bytesToInt(loadUnits[offset + 77], loadUnits[offset + 78], loadUnits[offset + 79], loadUnits[offset + 80]);
                unit.animPhase = bytesToInt(loadUnits[offset + 81], loadUnits[offset + 82], loadUnits[offset + 83], loadUnits[offset + 84]);
                unit.homeX = bytesToInt(loadUnits[offset + 85], loadUnits[offset + 86], loadUnits[offset + 87], loadUnits[offset + 88]);
                unit.homeY = bytesToInt(loadUnits[offset + 89], loadUnits[offset + 90], loadUnits[offset + 91], loadUnits[offset + 92]);
                // actionsLeft is not reset here. Each team-0 unit with a nonzero state lowers it by
                // one, starting from whatever value it already holds.
                if ((unit.team == 0) && (unit.state != 0)) {
                    actionsLeft -= 1;
                }
                // Living units are written into the occupancy grid with their slotId; dead ones
                // are left off it.
                if (unit.state != 4) {
                    GameMap.markArea(unit.tileX, unit.tileY, unit.size, unit.innerSize, unit.slotId);
                }
               offset += unitRecordSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(rS);
        }
    }
}
