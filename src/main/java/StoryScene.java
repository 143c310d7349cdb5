import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene implements Runnable {

    // --- Singletons / shared state ---
    public static GameCanvas canvas;

    public static BattleMenu dialog = null;
    public static GameMap map = null;
    public static Sprite backdrop = null;
    public static Sprite background = null;
    public static Sprite attackAnim = null;
    public static Sprite effectImages = null;
    public static Sprite attackAnim2 = null;
    public static Sprite effect1Images = null;
    public static Sprite deathAnim = null;
    public static Sprite frameIcon = null;
    public static Sprite arrayImages = null;
    public static Sprite damageAnim = null;

    public static AssetLoader assetLoader = null;
    public static Unit gameState = null;

    public static byte gameSpeed = 1;

    public static int[] dataTable = new int[10];

    // --- Menu labels ---
    public static final String[] mainMenuItems = {"新的游戏", "继续游戏", "游戏帮助", "公司简介", "退出游戏"};
    public static final String[] gameMenuItems = {"返回游戏", "保存游戏", "任务简报", "音乐", "返回菜单"};
    public static final String[] difficultyNames = {"简单难度", "普通难度", "疯狂难度", "", ""};
    public static final String[] chapterNames = {"·第一章", "·第三章", "·第五章", "·第七章", "·最终章"};

    public static Image coverImage = null;

    // Vertical offsets of the menu panel during its 9-frame slide
    public static final int[] actionCodes = {-147, -59, 0, -7, -2, -1, 0, -2, 0};

    public static boolean firstRun = true;
    private boolean won = false;
    private boolean finished = false;

    // --- UI label tables ---
    public static final String[] resultLabels = {"胜利！", "失败！", "继续游戏", "返回菜单"};
    public static final String[] turnLabels = {"我方回合", "敌方回合"};
    public static String[] skillNames = {
        "补血", "补魔", "攻击", "防御", "技能", "", "",
        "圣光", "复活", "专注", "帮助", "购买", "采集",
        "升级", "科技", "", "", "",
        "升攻", "升防", "买血", "买魔", "力书", "敏书", "智书", "血书",
        "", "", "", "医疗", "雷霆",
    };

    public static final int[] rewardTable = {1, 1, 2, 2, 3, 3, 3, 3, 3};

    public static final int[] tierTable = {0, 0, 1, 1, 2, 2, 2, 3, 3};
    public static final int[] tierLimits = {0, 0, 0, 0, 0, 0, 1, 1, 1};

    private static int idleCounter = 0;
    private static int frameCounter = 0;

    public static final int[] colorPalette = new int[]{
            0, 2855454, 11562515, 9736827, 2696223, 10378027,
            2303772, 6908486, 14938609, 6189435, 10005687, 3686982
    };

    public static final int[] unitLevels = new int[]{
            1, 1, 2, 2, 1, 3, 3, 3, 1, 1, 2, 2, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 2, 2, 1,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4,
            3, 3, 3, 3, 3, 3, 3, 3, 3
    };

    public static final int[] unitRowIds = new int[]{
            5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8,
            8, 8, 8, 8, 8, 8, 8, 8,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
            7, 7, 7, 7, 7, 7, 7, 7,
            8, 8, 7, 8, 8
    };

    public static final int[] levelFiveColors = new int[]{
            9, 9, 10, 10, 9, 9, 9, 9,
            11, 11, 11, 11, 10, 10, 9, 9, 10, 10, 9, 9, 9, 9, 11, 11, 11, 11, 10, 10
    };

    public static int baseY = 0;
    public static byte mapSeed = -99;
    private static int idleTicks = 0;
    private static int idleLimit = 30;
    public static final int[] columnX = new int[]{3, 26, 49, 72, 95, 118, 153};

    public static boolean running = true;
    public static int activeIndex = -1;
    public static int nextIndex = -1;
    public static int currentIndex = -1;
    public static int checkpoint = 0;
    public static boolean menuToggled = false;
    public static boolean exitRequested = false;

    public static int currentLevel = 0;
    public static int gold = 0;
    public static int wood = 0;
    public static int unitCount = 0;
    public static int foodAmount = 0;

    public static boolean canAttack = true;
    public static boolean canSave = true;

    public StoryScene(Display display) {
        // The canvas is created at 176 by 204, and the same static instance is used by every other
        // method here.
        canvas = GameCanvas.getInstance(176, 204, 0, 0);
        display.setCurrent(canvas);
        dialog = new BattleMenu(canvas);
    }

    // ---- Simple info screens ----

    public static final void showAbout() {
        Graphics g = GameCanvas.graphics;
        g.setColor(1, 3, 18);
        g.fillRect(0, 0, GameCanvas.gameMode, GameCanvas.gameLevel);
        // Frame 1 is the title plate behind the heading, and frame 3 is painted at (2,30) under
        // it.
        attackAnim.setFrame(1, true);
        g.setColor(165, 142, 16);
        attackAnim.paint(g, 41, 6);
        g.drawString("公司简介", 54, 8, 0);
        attackAnim.setFrame(3, true);
        attackAnim.paint(g, 2, 30);
        canvas.refresh();
        canvas.waitForKey();
    }

    public static final void showHelp() {
        Graphics g = GameCanvas.graphics;
        g.setColor(1, 3, 18);
        g.fillRect(0, 0, GameCanvas.gameMode, GameCanvas.gameLevel);
        attackAnim.setFrame(1, true);
        g.setColor(165, 142, 16);
        attackAnim.paint(g, 41, 6);
        g.drawString("游戏帮助", 54, 8, 0);
        attackAnim.setFrame(3, true);
        attackAnim.paint(g, 2, 30);
        DialogBounds bounds = new DialogBounds(10, 40, 140, 150, 0x00ffffff, 0, 0, 0);

        dialog.showText(bounds,
            "玩家通过控制人物的走位，人物的攻击，资源的采集，装备和兵种的升级，物品的购买等战略部署消灭敌人。",
            3);
        // Clears the text box before the next page; all pages share the same 140 by 150 bounds.
        g.setColor(0);
        g.fillRect(10, 40, 140, 150);

        dialog.showText(bounds,
            "游戏操作：|游戏键上/2 游戏键下/8 游戏键左/4 游戏键右/6 游戏键确认/5 右软键：确认 左软键：返回",
            3);
        g.setColor(0);
        g.fillRect(10, 40, 140, 150);

        // The help text on upgrades spans two pages, broken in the middle of a sentence.
        dialog.showText(bounds,
            "可以通过步兵在金矿和伐木场采集资源进行资源积累，收集到100金币和100木材可以使所有部队的攻击和防御升",
            3);
        g.setColor(0);
        g.fillRect(10, 40, 140, 150);

        dialog.showText(bounds,
            "级到1级，收集200金币和150木材可以升级到2级，收集300金币和200木材升级到3级。",
            3);
        canvas.refresh();
        canvas.waitForKey();
    }

    // ---- Generic menu with animated cover ----

    public final int runMenu(int kind) {
        Graphics g = GameCanvas.graphics;
        int coverSprite = 0;
        boolean animate = (kind == 0) || (kind == 2) || (kind == 3);

        if (animate) {
            try {
                if (coverImage == null) coverImage = Image.createImage("/cover.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Cover menus paint panel frame 4 behind the rows; the in-game menu (kind 1) uses
            // frame 0 and has no cover image.
            coverSprite = 4;
            g.drawImage(coverImage, 0, 0, 0);
            canvas.refresh();
            GameCanvas.markFrameStart();
            GameCanvas.waitMillis(1000);
        }

        String[] labels = mainMenuItems;
        GameCanvas.updateKeyEdges();

        if (attackAnim == null) attackAnim = new Sprite("ui");

        int cursor = 0;
        int panelTop = 30;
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
            attackAnim.setFrame(4, true);
            for (int i = 0; i < 9; i++) {
                GameCanvas.markFrameStart();
                g.drawImage(coverImage, 0, 0, 0);
                g.setColor(1, 3, 18);
                g.fillRect(27, panelTop + 1 + actionCodes[i], 122, 143);
                attackAnim.paint(g, 26, panelTop);
                canvas.refresh();
                attackAnim.advance();
                GameCanvas.waitFrame();
            }
            g.drawImage(coverImage, 0, 0, 0);
        }

        // Saved after the slide-in so each redraw shows the panel's last slide frame instead of
        // frame 0.
        short spriteFrame = attackAnim.currentFrame();
        int maxChoice = 100;
        if (kind == 2) maxChoice = 2;
        else if (kind == 3) maxChoice = runMenu((byte) -1) / 2;

        boolean redraw = true;
        resetIdleTicks();
        while (!GameCanvas.isSoftKeyOrMenuPressed()) {
            if (GameCanvas.isLeftSoftPressed()) break;

            if (redraw) {
                GameCanvas.markFrameStart();
                if (GameCanvas.isLeftPressed()) cursor--;
                if (GameCanvas.isRightPressed()) cursor++;
                // The cursor stays within the five rows (0..4), and the difficulty and chapter
                // menus also cap it at maxChoice, so the empty difficulty labels can never be
                // picked.
                if ((kind == 3 || kind == 2) && cursor > maxChoice) cursor = maxChoice;
                if (cursor < 0) cursor = 0;
                if (cursor > 4) cursor = 4;
                g.setColor(1, 3, 18);
                g.fillRect(27, panelTop + 1, 122, 143);
                attackAnim.setFrame(coverSprite, true);
                attackAnim.selectFrame(spriteFrame);
                attackAnim.paint(g, 26, panelTop);
                attackAnim.setFrame(2, true);
                attackAnim.paint(g, 45, panelTop + cursor * 25 + 15);
                int rowY = 13;
                attackAnim.setFrame(1, true);
                for (int i = 0; i < 5; i++) {
                    if (maxChoice >= i) attackAnim.paint(g, 42, panelTop + rowY);
                    g.setColor(165, 142, 16);
                    // The in-game music row shows one prefix while menuToggled is true and the
                    // other while it is false, followed by the label.
                    if (i == 3 && kind == 1) {
                        if (menuToggled) {
                            g.drawString(new StringBuffer().append("关闭").append(labels[i]).toString(), 57, panelTop + rowY + 2, 0);
                        } else {
                            g.drawString(new StringBuffer().append("打开").append(labels[i]).toString(), 57, panelTop + rowY + 2, 0);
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
            // Redraws only on a frame with a game-key edge; the first pass always draws because
            // redraw starts true.
            redraw = GameCanvas.anyGameKeyPressed();
        }

        if (animate) {
            attackAnim.setFrame(4, true);
            // The slide-out replays offsets 7 down to 0 and picks each frame by index, reversing
            // the slide-in without its final rest frame.
            for (int i = 7; i >= 0; i--) {
                GameCanvas.markFrameStart();
                g.drawImage(coverImage, 0, 0, 0);
                g.setColor(1, 3, 18);
                g.fillRect(27, panelTop + 1 + actionCodes[i], 122, 143);
                attackAnim.selectFrame(i);
                attackAnim.paint(g, 26, panelTop);
                canvas.refresh();
                GameCanvas.waitFrame();
            }
            g.drawImage(coverImage, 0, 0, 0);
            canvas.refresh();
            GameCanvas.markFrameStart();
            GameCanvas.waitFrame();
        }

        // Dropped after every menu so the image is not held during play; the next animated menu
        // reloads it from the resource.
        coverImage = null;
        // The loop also ends on the left soft key, so the cursor is returned only for a confirm
        // press and -1 means back.
        if (GameCanvas.isSoftKeyOrMenuPressed()) return cursor;
        return -1;
    }

    // ---- Main loop ----

    public final void run() {
        try {
            showSplash();
            // Music defaults to on, and firstRun lets track 0 start only on the first trip to the
            // main menu.
            menuToggled = true;
            int choice = 0;
            int level = 0;
            resetIdleTicks();
            // Only the exit row (4) sets choice and leaves the loop; every other row returns to
            // the main menu.
            while (choice == 0) {
                activeIndex = -1;
                exitRequested = false;
                // Releases units left from the previous campaign before the menu is shown again.
                Unit.releaseAll();
                waitBriefly();
                if (firstRun) {
                    GameCanvas.stopMusic();
                    if (menuToggled) GameCanvas.playTrack(0);
                    firstRun = false;
                }
                if ((level = runMenu(0)) == 0) {
                    // Chapter row c becomes currentLevel 2c-1, so row 0 gives -1 and row 2 gives
                    // 3; a cancelled menu gives -3, which fails the >= -1 tests below.
                    currentLevel = runMenu(3) * 2 - 1;
                    // Difficulty row 0..2 becomes gameSpeed 1..3; a cancel returns -1, so
                    // gameSpeed becomes 0 and the campaign does not start.
                    if (currentLevel >= -1) gameSpeed = (byte) (runMenu(2) + 1);
                    if (currentLevel >= -1 && gameSpeed > 0) runCampaign(false);
                } else if (level == 1) {
                    runCampaign(true);
                } else if (level == 2) {
                    showHelp();
                } else if (level == 3) {
                    showAbout();
                } else if (level == 4) {
                    choice = 1;
                }
            }
            WarIII.instance.destroyApp(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ---- Loading / progress ----

    private void drawProgressBar(int width) {
        // Music is stopped at every step because loading screens run without sound.
        GameCanvas.stopMusic();
        GameCanvas.markFrameStart();
        GameCanvas.graphics.setColor(0, 16, 56);
        // The bar grows to the right from x=45; the lighter 2 px stripe is drawn inside the darker
        // 7 px bar.
        GameCanvas.graphics.fillRect(45, 183, width, 7);
        GameCanvas.graphics.setColor(16, 80, 96);
        GameCanvas.graphics.fillRect(45, 185, width, 2);
        canvas.refresh();
        waitBriefly();
    }

    /**
     * Every map layer is cleared before map.reset and Unit.releaseAll, so no static reference
     * keeps the old level's data alive.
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
            Image loadingImage = Image.createImage("/loading.png");
            Sprite wordsSprite = new Sprite("words");
            GameCanvas.graphics.drawImage(loadingImage, 0, 0, 0);
            wordsSprite.setFrame(currentLevel, true);
            wordsSprite.paint(GameCanvas.graphics, 134, 122);
            wordsSprite.dispose();
            canvas.refresh();
            drawProgressBar(0);

            // Sprites, the map and shared state are built only on the first load; later loads only
            // replay the progress steps.
            if (backdrop == null) {
                backdrop = new Sprite("icons");
                damageAnim = new Sprite("loading1");
                drawProgressBar(10);
                background = new Sprite("interface");
                drawProgressBar(20);
                frameIcon = new Sprite("ziyuan");
                drawProgressBar(30);
                effectImages = new Sprite("effect");
                drawProgressBar(45);
                attackAnim2 = new Sprite("effect");
                drawProgressBar(50);
                effect1Images = new Sprite("effect1");
                drawProgressBar(60);
                arrayImages = new Sprite("array");
                deathAnim = new Sprite("caiji");
                drawProgressBar(70);
                map = new GameMap(176, 208);
                gameState = Unit.getInstance(canvas);
                assetLoader = AssetLoader.create();
            }

            // Progress is reset so that map.load counts up from zero for the new level.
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
        // Sits outside the try, so it still runs after a resource error has been printed.
        map.load(currentLevel);
    }

    // ---- Number display helper ----

    public static final void drawNumber(Graphics g, int x, int y, int value) {
        int show1000 = 1;
        int show100 = 1;
        int show10 = 1;
        // Digits are split as thousands (d4), hundreds (d3), tens (d1) and ones (d2); for 205 that
        // gives d4=0, d3=2, d1=0, d2=5.
        int d4 = value / 1000;
        int d3 = (value - d4 * 1000) / 100;
        int d2 = value % 10;
        int d1 = (value % 100 - d2) / 10;

        // Leading zeros are skipped but later zeros are kept: 205 hides the thousands digit yet
        // still draws its tens 0, because d3 is non-zero.
        if (d4 == 0) show1000 = 0;
        if (d3 == 0 && d4 == 0) show100 = 0;
        if (d1 == 0 && d4 == 0 && d3 == 0) show10 = 0;

        if (show1000 != 0) { frameIcon.setFrame(d4, true); frameIcon.paint(g, x, y); }
        // Each digit slot is 6 px wide and x advances even for a hidden digit, so the ones digit
        // always lands at x+18 and numbers line up on the right.
        x += 6;
        if (show100 != 0) { frameIcon.setFrame(d3, true); frameIcon.paint(g, x, y); }
        x += 6;
        if (show10 != 0) { frameIcon.setFrame(d1, true); frameIcon.paint(g, x, y); }
        x += 6;
        frameIcon.setFrame(d2, true);
        frameIcon.paint(g, x, y);
    }

}
