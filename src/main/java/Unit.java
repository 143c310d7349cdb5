import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {

    public static final int[]       teamColors                   = new int[]{
        0xff00, 0xff0000
    };
    public static Image            playerHeadImage             = null;
    public static Image            enemyHeadImage              = null;
    public static int              selectedIndex               = 0;
    public static int              bonusAmount                    = 0;
    /**
     * Reference to the parent GameCanvas.
     */
    public static GameCanvas        screen                      = null;
    public static int              moveStartX           = 0;
    public static int              moveStartY             = 0;
    public static boolean           showHealthBars      = true;
    public static Unit              instance             = null;  // Singleton instance
    /**
     * All unit instances, indexed by slot id.
     */
    public static Unit[]            units                  = new Unit[35];
    /**
     * Shared sprite models, indexed by unit type.
     */
    public static Sprite[]          models                = new Sprite[17];
    public static Sprite            skullModel            = new Sprite("skull");
    public static int[]             commandSlots        = new int[10];
    public static int[]            teamArmorLevel        = new int[2];
    public static int[]            teamWeaponLevel        = new int[2];
    // Head image for this unit (loaded from resources)
    public Image           headImage           = null;
    /**
     * Current health points.
     */
    public int              health             = 0;
    /**
     * Maximum health points.
     */
    public int              maxHealth          = 0;
    /**
     * Current mana points.
     */
    public int              mana               = 0;
    /**
     * Maximum mana points.
     */
    public int              maxMana            = 0;
    /**
     * How many tiles this unit can move.
     */
    public int              moveRange          = 0;
    public int              debuffDamage        = 0;
    public int              buffDamage               = 0;
    public int              homeX          = 0;
    public int              homeY             = 0;
    /**
     * Footprint size in tiles.
     */
    public int              size                = 0;
    /**
     * Inner footprint size (size - 1).
     */
    public int              innerSize           = 0;
    /**
     * Pixel width of this unit (size * 8).
     */
    public int              pixelWidth          = 0;
    /**
     * Shadow ellipse height (size * 4).
     */
    public int              shadowHeight        = 0;
    public int              buffTurns          = 0;
    public int              debuffTurns       = 0;
    /**
     * Unit slot ID (index into units[] array).
     */
    public int              slotId              = -1;
    public int              targetSlot            = -1;
    public boolean             selected            = false;
    public boolean             showOverlay = false;
    /**
     * How an enemy picks and follows its target on its turn (1 to 6, see StoryScene.runBattle).
     */
    public int              aiMode        = 0;
    /**
     * Team: 0 = player, 1 = enemy, -1 = unused slot.
     */
    public int              team               = -1;  // 0=Friendly;1=Enemy;-1=Non
    /**
     * Current state (4 = dead).
     */
    public int              state              = 0;
    /**
     * Unit type ID (index into models[] and the type tables).
     */
    public int              typeId            = -1;
    /**
     * Current tile X position on the map.
     */
    public int              tileX             = -1;
    /**
     * Current tile Y position on the map.
     */
    public int              tileY             = -1;
    /**
     * Current animation frame index.
     */
    public short            aniIdx            = 0;
    public int              aniDelay          = 0;  // 在该帧的停留多少帧数,计数器
    public int              direction           = 0;  // 当前单元的动画朝向
    public int              animPhase        = 0;
    public boolean             animDone           = false;
    /**
     * Sort keys for depth-based rendering order.
     */
    public static int[]    drawOrderSort         = new int[35];  // 根据tile y绝对值进行排序
    /**
     * Slot ids of the units to draw, in depth order.
     */
    public static int[]    drawOrder           = new int[35];
    public static int              activeCount         = 0;  // Number of entries in drawOrder
    public static int              directionOffset     = 13;
    public static int              facing           = 13;
    /**
     * Pathfinding state: the closed list of tried tiles, the stack of the
     * current path and the number of branches pushed at each stack depth.
     */
    static int[]          closedX            = new int[200];
    static int[]          closedY            = new int[200];
    static int[]          stackX               = new int[20];
    static int[]          stackY               = new int[20];
    static int[]          stackBranches              = new int[20];
    static int    moveBudget    = 0;
    static int              closedTop         = -1;
    static int    stackDepth         = 0;
    static int              bestDistance         = 1000;
    static int              currentDistance;
    static int              bestX;
    static int              bestY;
    /**
     * Array of reachable pathfinding nodes (max 100).
     */
    public PathNode[]     walkPath         = null;
    // ===== Unit Type Static Data Arrays (indexed by typeId) =====
    /**
     * Movement range per unit type.
     */
    public static final int[]      moveRanges                   = {
        5, 5, 4, 7, 5, 8, 8, 10, 10, 14, 7, 5, 0, 5, 10, 7, 0
    };  // Distance of movement
    /**
     * Max health per unit type.
     */
    public static final int[]      maxHealths                   = {
        95, 70, 90, 180, 80, 55, 80, 60, 50, 200, 230, 180, 600, 280, 80, 330, 1
    };  // The MAX health point of the Units
    /**
     * Max mana per unit type (0 = no mana).
     */
    public static final int[]      maxManaByType         = {
        0, 0, 250, 0, 0, 0, 0, 0, 250, 0, 255, 300, 200, 250, 0, 525, 0
    };  // Initiate mana
    public static final int[]      baseDamage                   = {
        20, 28, 17, 38, 36, 30, 35, 24, 20, 50, 32, 24, 40, 47, 24, 99, 0
    };  // Base damage of an attack
    public static final int[]      damagePerUpgrade                   = {
        1, 3, 0, 8, 16, 3, 3, 1, 3, 8, 10, 10, 10, 10, 1, 12, 0
    };  // Most extra damage per weapon upgrade level
    public static final int[]      armors                     = {
        2, 0, 0, 6, 0, 1, 2, 3, 0, 3, 4, 1, 5, 1, 0, 8, 0
    };  // Defence of units
    public static final int[]      attackRanges                 = {
        1, 8, 8, 1, 10, 8, 8, 1, 8, 1, 1, 8, 0, 1, 1, 1, 0
    };  // Attack range
    /**
     * Gold paid when a unit of this type is upgraded.
     */
    public static final int[]      upgradeGoldCosts                   = {
        200, 150, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999
    };
    /**
     * Wood paid when a unit of this type is upgraded.
     */
    public static final int[]      upgradeWoodCosts                  = {0, 100, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999};
    public static final int[]      sightRanges                   = {
        5, 8, 5, 6, 10, 16, 16, 14, 16, 15, 1, 1, 0, 1, 15, 5, 0
    };  // Range of sight
    // ===== Display Names =====
    /**
     * Chinese display names for each unit type (indexed by typeId).
     */
    public static final String[]   unitLabels                  = new String[]{
        "步兵", "矮人火枪手", "牧师", "骑士", "矮人火炮", "侍僧", "地穴恶魔", "食尸鬼", "亡灵巫师", "憎恶", "阿尔萨斯", "吉安娜", "梅尔甘尼斯", "穆拉丁", "菲迪亚盗贼", "阿尔萨斯", ""
    };  // Unit names displayed in game

    private Unit(final GameCanvas gameCanvas) {
        // Shared portraits are loaded once. If the first load fails, playerHeadImage stays null
        // and the next construction tries again.
        if (playerHeadImage == null) {
            try {
                teamWeaponLevel[0] = 0;
                teamArmorLevel[0] = 0;
                teamWeaponLevel[1] = 0;
                teamArmorLevel[1] = 0;
                playerHeadImage = Image.createImage("/head_player.png");
                enemyHeadImage = Image.createImage("/head_enemy.png");
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
        screen = gameCanvas;
    }

    public static Unit getInstance(final GameCanvas gameCanvas)
    {
        if (instance == null)
        {
            instance = new Unit(gameCanvas);
        }
        return instance;
    }

    public static void releaseAll()
    {
        for (int i = 0; i < 35; i++)
        {
            if (units[i] != null)
            {
                units[i].headImage = null;
                units[i] = null;
            }
        }
        for (int j = 0; j < 17; j++)
        {
            if (models[j] != null)
            {
                models[j].release();
                models[j] = null;
            }
        }
    }

    /**
     * Initialize a unit of the given type at the specified slot.
     * Loads the sprite model if not already loaded and sets all base
     * stats from the type tables.
     */
    public final void spawnUnit(int typeId, final int team, final int slotId) {
        // Swapped before size and model are chosen, so type 15 drives everything below.
        if (typeId == 10 && StoryScene.currentLevel == 8)
        {
            typeId = 15;
        }
        // Footprint in tiles: 3 by default, 5 for type 9 and 4 for the listed types. Size 4 gives
        // innerSize 3, pixelWidth 32 and shadowHeight 16.
        int size = 3;
        if (typeId == 9)
        {
            size = 5;
        }
        else if (typeId == 16 || typeId == 3 || typeId == 6 || typeId == 4 || typeId == 15 || typeId == 10 || typeId == 11 || typeId == 12 || typeId == 13)
        {
            size = 4;
        }
        if (models[typeId] == null)
        {
            if (typeId == 0)
            {
                models[typeId] = new Sprite("footman");
            }
            else if (typeId == 1)
            {
                models[typeId] = new Sprite("rifleman");
            }
            else if (typeId == 2)
            {
                models[typeId] = new Sprite("priest");
            }
            else if (typeId == 3)
            {
                models[typeId] = new Sprite("knight");
            }
            else if (typeId == 4)
            {
                models[typeId] = new Sprite("mortar");
            }
            else if (typeId == 5)
            {
                models[typeId] = new Sprite("acolyte");
            }
            else if (typeId == 6)
            {
                models[typeId] = new Sprite("cryptfiend");
            }
            else if (typeId == 7)
            {
                models[typeId] = new Sprite("ghoul");
            }
            else if (typeId == 8)
            {
                models[typeId] = new Sprite("necromancer");
            }
            else if (typeId == 9)
            {
                models[typeId] = new Sprite("abomination");
            }
            else if (typeId == 10)
            {
                models[typeId] = new Sprite("arthers");
            }
            else if (typeId == 15)
            {
                models[typeId] = new Sprite("arthers1");
            }
            else if (typeId == 11)
            {
                models[typeId] = new Sprite("jaina");
            }
            else if (typeId == 12)
            {
                models[typeId] = new Sprite("malganis");
            }
            else if (typeId == 13)
            {
                models[typeId] = new Sprite("muradin");
            }
            else if (typeId == 14)
            {
                models[typeId] = new Sprite("footman2");
            }
            else if (typeId == 16)
            {
                models[typeId] = new Sprite("box");
            }
        }
        // The new unit copies its starting animation state from the shared model through
        // pullAnimState.
        models[typeId].setFrame(13, true);
        // An existing Unit in the slot is reused, so fields not set here, such as state, tile
        // position and headImage for types without a portrait, keep their old values. This acts on
        // units[slotId], not on this.
        if (units[slotId] == null)
        {
            units[slotId] = new Unit(screen);
        }
        units[slotId].aiMode = 0;
        units[slotId].team = team;
        units[slotId].typeId = typeId;
        units[slotId].slotId = slotId;
        units[slotId].size = size;
        units[slotId].innerSize = size - 1;
        units[slotId].pixelWidth = size * 8;
        units[slotId].shadowHeight = size * 4;
        units[slotId].pullAnimState();
        try
        {
            if (typeId == 10 || typeId == 15)
            {
                units[slotId].headImage = Image.createImage("/head_arthers.png");
            }
            else if (typeId == 11)
            {
                units[slotId].headImage = Image.createImage("/head_jaina.png");
            }
            else if (typeId == 12)
            {
                units[slotId].headImage = Image.createImage("/head_malganis.png");
            }
            else if (typeId == 13)
            {
                units[slotId].headImage = Image.createImage("/head_muradin.png");
            }
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
        units[slotId].moveRange = moveRanges[typeId];
        units[slotId].maxHealth = maxHealths[typeId];
        if (units[slotId].team == 0)
        {
            // Player units are scaled down by gameSpeed: at 10, 95 becomes 95 * 900 / 1000 = 85.
            units[slotId].maxHealth = units[slotId].maxHealth * (1000 - StoryScene.gameSpeed * 10) / 1000;
        }
        units[slotId].maxMana = maxManaByType[typeId];
        units[slotId].health = units[slotId].maxHealth;
        units[slotId].mana = units[slotId].maxMana;
        if (units[slotId].team == 0)
        {
            StoryScene.unitCount++;
            StoryScene.drawStatusBar();
        }
    }

    public final void moveLeft() {  // Move the unit one grid left
        // The walk animation restarts only when the facing changes, so repeated steps continue the
        // cycle. A blocked step still turns the unit. facing and directionOffset are static and
        // shared by all units.
        if (facing != 2)
        {
            playAnimation(2);
        }
        if (GameMap.isWalkable(tileX - 1, tileY, size, innerSize))
        {
            stepAnimation(-1, 0);
        }
        directionOffset = 14;
        facing = 2;
    }

    public final void moveRight() {  // Move the unit one grid right
        if (facing != -2)
        {
            playAnimation(-2);
        }
        if (GameMap.isWalkable(tileX + 1, tileY, size, innerSize))
        {
            stepAnimation(1, 0);
        }
        directionOffset = -14;
        facing = -2;
    }

    public final void moveUp() {  // Move the unit one grid up
        if (facing != 0)
        {
            playAnimation(0);
        }
        if (GameMap.isWalkable(tileX, tileY - 1, size, innerSize))
        {
            // Only vertical steps re-sort, since the sort key is tileY; the sort runs with the
            // tile from before the step.
            updateUnitOrder();
            stepAnimation(0, -1);
        }
        directionOffset = 12;
        facing = 0;
    }

    public final void moveDown() {  // Move the unit one grid down
        if (facing != 1)
        {
            playAnimation(1);
        }
        if (GameMap.isWalkable(tileX, tileY + 1, size, innerSize))
        {
            updateUnitOrder();
            stepAnimation(0, 1);
        }
        directionOffset = 13;
        facing = 1;
    }

    /**
     * Animate a one-tile movement step over two frames of 4 pixels each,
     * drawing all units in sorted order.
     */
    public final void stepAnimation(final int xa, final int ya) {
        int xp = StoryScene.map.tileToScreenX(tileX);
        int yp = StoryScene.map.tileToScreenY(tileY);
        // Two frames of 4 px cover one 8 px tile step. The second frame draws the unit 4 px along,
        // and the next draw shows it on its new tile. This blocks the caller for both frames.
        for (int i = 0; i < 2; i++) {
            GameCanvas.markFrameStart();
            StoryScene.map.drawMap(GameCanvas.graphics);
            for (int j = 0; j < activeCount; j++) {
                if (this != units[drawOrder[j]]) {
                    units[drawOrder[j]].draw(GameCanvas.graphics, false);
                } else {
                    units[drawOrder[j]].drawAt(GameCanvas.graphics, xp, yp);
                }
            }
            StoryScene.renderMap(GameCanvas.graphics);
            screen.refresh();
            xp += xa * 4;
            yp += ya * 4;
            GameCanvas.waitFrame();
        }
        // The tile changes only after the slide, and map occupancy is not touched here.
        tileX += xa;
        tileY += ya;
    }

    /**
     * Copy unit's animation state (facing, frame, phase, done flag)
     * into the shared models[typeId] Sprite object for rendering.
     */
    private void pushAnimState() { // assign the current animation parameters value of model with attributes of a specific unit
        // models[typeId] is shared by every unit of that type, so each unit's frame, delay and
        // flag must be pushed before drawing and pulled back afterwards.
        models[typeId].setFrame(direction, true);
        models[typeId].setFrame(aniIdx, animPhase);
        models[typeId].frameDelay = aniDelay;
        models[typeId].done = animDone;
    }

    /**
     * Copy animation state from models[typeId] back into the unit's fields.
     */
    private void pullAnimState() { // assign the current animation parameters value of a specific unit with the model attributes
        aniDelay = models[typeId].frameDelay;
        aniIdx = models[typeId].currentFrame();
        direction = models[typeId].animation;
        animPhase = models[typeId].getPhase();
        animDone = models[typeId].done;
    }

    /**
     * Trigger a new animation on this unit's Sprite and pull the updated
     * state back, inverting the direction if the sprite is flipped.
     */
    public final void playAnimation(final int aniIndex)
    {
        models[typeId].setFrame(aniIndex, true);
        pullAnimState();
        if (models[typeId].flipped) {
            // The sign of direction records mirroring: the model reports the animation index and
            // flipped separately, so the pulled value is negated here.
            direction = -direction;
        }
    }

    /**
     * Free all pathfinding nodes.
     */
    public final void clearPathNodes() {
        if (walkPath == null)
        {
            return;
        }
        for (int i = 0; i < 100; i++)
        {
            if (walkPath[i] != null)
            {
                walkPath[i].release();
                walkPath[i] = null;
            }
        }
    }

    /**
     * Draw all active units in depth-sorted order, highlighting the current one,
     * then set animDone on every drawn unit.
     */
    public static void drawAll(final Graphics g) {
        for (int i = 0; i < activeCount; i++) {
            if (StoryScene.currentIndex != units[drawOrder[i]].slotId) {
                units[drawOrder[i]].draw(g, false);
            } else {
                units[drawOrder[i]].draw(g, true);
            }
        }
        // Every drawn unit gets animDone set. For a dead unit this makes the next draw switch from
        // animation 18 to 19 instead of advancing.
        for (int i = 0; i < 35; i++) {
            boolean drawn = false;
            for (int j = 0; j < activeCount; j++) {
                if (drawOrder[j] == i) {
                    drawn = true;
                    break;
                }
            }
            if (drawn) {
                units[i].animDone = true;
            }
        }
    }

    /**
     * Sort all active units by depth (tile Y coordinate) so that
     * units lower on the map are drawn on top of units higher up.
     * Dead units sort to the front.
     */
    public static void updateUnitOrder() {
        // activeCount is used here as a running index that advances for every slot, so
        // drawOrderSort[i] belongs to slot i. It is recomputed below as the number of units to
        // draw.
        activeCount = 0;
        for (int i = 0; i < 35; i++) {
            if (units[i] == null || !StoryScene.map.isVisible(units[i].tileX, units[i].tileY) || isOffScreen(units[i].tileX, units[i].tileY)) {
                // 9999 marks a slot to skip; the sort only picks keys below 1000.
                drawOrderSort[activeCount++] = 9999;
            } else {
                drawOrderSort[activeCount] = units[i].tileY;
                if (units[i].state == 4) {
                    // Dead units get key -1 so they are drawn first and living units overlap them.
                    drawOrderSort[activeCount] = -1;
                }
                activeCount++;
            }
        }
        int min = 0;
        int count = 0;
        // Selection sort. A picked key becomes 9999, so min always points at a key no smaller than
        // any valid one and need not be reset. With equal tileY the lower slot comes first. Keys
        // 7, dead and 3 give the order: dead, 3, 7.
        for (int i = 0; i < 35; i++) {
            for (int j = 0; j < 35; j++) {
                if (drawOrderSort[j] < 1000 && drawOrderSort[min] > drawOrderSort[j]) {
                    min = j;
                }
            }
            if (drawOrderSort[min] < 1000) {
                drawOrder[count++] = min;
                drawOrderSort[min] = 9999;
            }
        }
        activeCount = count;
    }

    /**
     * Set the unit's tile position directly and mark it on the map.
     */
    public final void setPosition(final int x, final int y) {
        tileX = x;
        tileY = y;
        // Marks the new footprint only; any earlier footprint is left as it was.
        GameMap.markArea(tileX, tileY, size, innerSize, slotId);
    }

    public static boolean isOffScreen(final int x, final int y) {  // (x,y) is a screen coordinate of map
        boolean needHide = false;
        if (x < -48 || x > GameCanvas.screenWidth) {
            needHide = true;
        }
        if (y < 0 || y > GameCanvas.screenHeight + 8) {
            needHide = true;
        }
        return needHide;
    }

    /**
     * Render this unit at a specific pixel position (x, y).
     * Used during movement animation when the unit is sliding between tiles.
     * Also draws the team colour shadow ellipse and health bar if enabled.
     */
    private void drawAt(final Graphics g, final int x, final int y) {
        if (tileX == -1 || tileY == -1 || team == -1)
        {
            return;
        }
        if (isOffScreen(x, y))
        {
            return;
        }
        pushAnimState();
        // team must be 0 or 1 to index teamColors; the check above returns for -1.
        g.setColor(teamColors[team]);
        g.drawArc(x, y - shadowHeight, pixelWidth, shadowHeight, 0, 360);
        if (direction >= 0)
        {
            models[typeId].paint(g, x, y);
        }
        else
        {
            models[typeId].paint(g, x + pixelWidth, y);
        }
        models[typeId].advance();
        pullAnimState();
        if (models[typeId].flipped)
        {
            direction = -direction;
        }
        if (showHealthBars)
        {
            drawHealthBar(g, x, y - size * 8 - 8);
        }
    }

    /**
     * Draw the unit at its current grid position, advancing its animation
     * (the death animation runs once), and draw the overlay and health bar.
     *
     * @param current true = this is the current unit (draw the team-colored ring)
     */
    public final void draw(final Graphics g, final boolean current) {
        final int x = StoryScene.map.tileToScreenX(tileX);
        final int y = StoryScene.map.tileToScreenY(tileY);
        // Off-screen units are marked animDone and keep their frame.
        if (isOffScreen(x, y)) {
            animDone = true;
            return;
        }
        pushAnimState();
        if (current || selected) {
            g.setColor(teamColors[team]);
            g.drawArc(x, y - shadowHeight, pixelWidth, shadowHeight, 0, 360);
        }
        if (models[typeId].animation == 19) {
            skullModel.paint(g, x, y);
        }
        // A mirrored sprite is drawn from its right edge, one pixelWidth to the right.
        if (direction >= 0)
        {
            models[typeId].paint(g, x, y);
        }
        else
        {
            models[typeId].paint(g, x + pixelWidth, y);
        }
        // States 1 and 4 do not advance normally. A dead unit whose animDone flag is clear plays
        // animation 18 one frame without wrapping. Once the flag is set, it switches to 19, which
        // also draws the skull.
        if (state != 1 && state != 4)
        {
            models[typeId].advance();
        }
        else if (state == 4 && !animDone)
        {
            // Looping is restored at once because the model is shared with living units of the
            // same type.
            models[typeId].looping = false;
            models[typeId].advance();
            models[typeId].looping = true;
        }
        else if (models[typeId].animation == 18 && animDone)
        {
            playAnimation(19);
        }
        pullAnimState();
        if (showOverlay)
        {
            StoryScene.arrayImages.paint(g, x, y);
            StoryScene.arrayImages.advance();
        }
        if (models[typeId].flipped)
        {
            direction = -direction;
        }
        if (showHealthBars)
        {
            drawHealthBar(g, x, y - size * 8 - 8);
        }
    }

    /**
     * Draw the health bar above the unit; its colour shifts with the
     * remaining health.
     */
    private void drawHealthBar(final Graphics g, int x, int y) {
        if (state == 4)
        {
            return;
        }
        final int fullWidth = size * 8;
        g.setColor(0);
        g.fillRect(x, y, fullWidth + 1, 6);
        ++x;
        ++y;
        final int barWidth = fullWidth - 1;
        // Fixed point times 1000. With size 3 the inner bar is 23 px. For maxHealth 95 this gives
        // 23000 / 96 = 239, and health 40 then fills 239 * 40 / 1000 = 9 px.
        final int maxWidth = barWidth * 1000 / (maxHealth + 1);
        int currentWidth = maxWidth * health / 1000;
        int red = 0;
        int yellow = 0;
        int green = 130;
        int fill = 250;
        // In the lower half both terms always come out negative and clamp to 0, so the bar is
        // drawn as (130,0,0) with a (252,0,0) top line. At full health it is (0,130,0) with a
        // (122,250,0) top line.
        if (health < maxHealth / 2)
        {
            red = 260 * health / maxHealth - 130;
            yellow = 500 * health / maxHealth - 250;
            if (red < 0)
            {
                red = 0;
            }
            if (yellow < 0)
            {
                yellow = 0;
            }
            green = red;
            fill = yellow;
        }
        else
        {
            red = 130 * health / maxHealth;
            yellow = 250 * health / maxHealth;
        }
        // The +1 in the divisor would leave a full bar short: 239 * 95 / 1000 = 22 px instead of
        // 23.
        if (health == maxHealth)
        {
            currentWidth = barWidth;
        }
        g.setColor(130 - red, green, 0);
        g.fillRect(x, y, currentWidth, 4);
        g.setColor(252 - yellow, fill, 0);
        g.fillRect(x, y, currentWidth, 1);
    }

    /**
     * Upgrade a footman to a knight or a rifleman to a mortar, paying the
     * upgrade cost and playing the transform animation.
     * Returns true if this unit type cannot be upgraded, false otherwise.
     */
    public final boolean upgradeUnit()
    {
        int oldHealth = 0;
        int oldMaxHealth = 0;
        int newTypeIdx;
        if (typeId == 0)
        {
            newTypeIdx = 3;
        }
        else
        {
            if (typeId != 1)
            {
                return true;
            }
            newTypeIdx = 4;
        }
        if (models[newTypeIdx] == null)
        {
            if (newTypeIdx == 3)
            {
                models[newTypeIdx] = new Sprite("knight");
            }
            if (newTypeIdx == 4)
            {
                models[newTypeIdx] = new Sprite("mortar");
            }
        }
        StoryScene.unitEffectImages.setFrame(1, true);
        // Knight and mortar use size 4, as in spawnUnit; the derived fields are set by hand to 3,
        // 32 and 16.
        size = 4;
        innerSize = 3;
        pixelWidth = 32;
        shadowHeight = 16;
        // Charged at the old type's price: 200 gold for a footman, 150 gold and 100 wood for a
        // rifleman. Gold and wood are not checked here.
        StoryScene.gold -= upgradeGoldCosts[typeId];
        StoryScene.wood -= upgradeWoodCosts[typeId];
        oldHealth = health;
        oldMaxHealth = maxHealth;
        typeId = newTypeIdx;
        maxHealth = maxHealths[typeId];
        // Scaled down by gameSpeed, as spawnUnit does for player units.
        maxHealth = maxHealth * (1000 - StoryScene.gameSpeed * 10) / 1000;
        // Keeps the health ratio. A footman at 50 of 95 becomes a knight of 180 at 180 * 1000 / 95 *
        // 50 / 1000 = 94.
        health = maxHealth * 1000 / oldMaxHealth * oldHealth / 1000;
        moveRange = moveRanges[typeId];
        playAnimation(13);
        // The map is rendered into the buffer once and blitted on every frame of the loop.
        StoryScene.map.drawMap(GameMap.mapGraphics);
        StoryScene.resetIdleTicks();
        // The idle timeout bounds the loop if the transform animation never reports finished.
        while (!StoryScene.unitEffectImages.isDone() && !StoryScene.isIdleTimeout())
        {
            GameCanvas.markFrameStart();
            GameCanvas.graphics.drawImage(GameMap.mapImage, 0, 0, 0);
            final int drawX = StoryScene.map.tileToScreenX(tileX) + 4 * (size - 2);
            final int drawY = StoryScene.map.tileToScreenY(tileY);
            StoryScene.unitEffectImages.paint(GameCanvas.graphics, drawX, drawY);
            drawAll(GameCanvas.graphics);
            StoryScene.renderMap(GameCanvas.graphics);
            screen.refresh();
            StoryScene.unitEffectImages.advance();
            GameCanvas.waitFrame();
        }
        // Occupancy is written with the new size 4 footprint only after the animation.
        GameMap.markArea(tileX, tileY, size, innerSize, slotId);
        return false;
    }

    /**
     * Add health to this unit, capped at maxHealth.
     */
    public final void addHealth(final int heal) {
        // Only the upper bound is enforced; a negative heal can take health below zero.
        health += heal;
        if (health > maxHealth) {
            health = maxHealth;
        }
    }

    /**
     * Mark the unit as dead: set state to 4, play death animation,
     * free the tile occupation and report the death.
     */
    public final void die() {
        // State 4 is set first so draw and drawHealthBar treat the unit as dead.
        state = 4;
        playAnimation(18);
        GameMap.markArea(tileX, tileY, size, innerSize, -1);
        StoryScene.assetLoader.trigger((byte) 8, (byte) slotId, (byte) 0, (byte) 0);
        StoryScene.assetLoader.process();
        // Re-sorting moves the dead unit to the front of the draw order.
        updateUnitOrder();
    }

    /**
     * Collect every tile within move range that a path reaches, storing
     * each path as a chain of nodes in walkPath.
     */
    public final void computeReachable()
    {
        int i;
        int reachableCount;
        int startX;
        int startY;
        int targetX;
        int targetY;
        int distance;
        if (walkPath == null) {
            walkPath = new PathNode[100];
        }
        for (i = 0; i < 100; ++i) {
            if (walkPath[i] != null) {
                walkPath[i].release();
                walkPath[i] = null;
            }
        }
        reachableCount = 0;
        startX = tileX;
        startY = tileY;
        // Scans the square around the unit and keeps the diamond of Manhattan radius moveRange,
        // excluding the unit's own tile. With moveRange 5 that is 60 candidate tiles. With
        // moveRange 10 it is 220, so the 100-entry cap can cut the scan short.
        for (targetY = startY - moveRange; targetY <= startY + moveRange; ++targetY) {
            for (targetX = startX - moveRange; targetX <= startX + moveRange; ++targetX) {
                distance = GameCanvas.absValue(startX - targetX) + GameCanvas.absValue(startY - targetY);
                if (distance <= moveRange && distance != 0 && findPath(targetX, targetY)) {
                    walkPath[reachableCount] = new PathNode();
                    walkPath[reachableCount].targetX = targetX;
                    walkPath[reachableCount].targetY = targetY;
                    walkPath[reachableCount].stepX = targetX;
                    walkPath[reachableCount].stepY = targetY;
                    PathNode node1 = walkPath[reachableCount];
                    ++reachableCount;
                    // Reads the stack left by the findPath call above before the next call
                    // overwrites it. Node n gets step stackX[n+1], stackY[n+1], so the head's step
                    // is replaced by the first move and the chain ends at the target. The node
                    // created on the last pass keeps PathNode's own defaults.
                    for (int j = 1; j <= stackDepth; ++j) {
                        node1.next = new PathNode();
                        node1.targetX = targetX;
                        node1.targetY = targetY;
                        node1.stepX = stackX[j];
                        node1.stepY = stackY[j];
                        node1 = node1.next;
                    }
                    // walkPath holds 100 entries; the scan stops at the first target that fills
                    // it.
                    if (reachableCount >= 100) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Cost of moving through the tile at (x, y) for this unit's size.
     */
    private int terrainCost(final int x, final int y) {
        return GameMap.getTerrainCost(x, y, size) + 1;
    }

    /**
     * Pathfinding step: check if moving to (x, y) is valid given the
     * remaining path cost. If it is the closest to the target so far,
     * record it as the next step candidate.
     */
    private boolean canStepTo(final int x, final int y, final int targetX, final int targetY) {
        // The remaining budget is only tested here; findPath deducts the cost when it pushes the
        // step.
        final int reducedCost = moveBudget - terrainCost(x, y);
        if (reducedCost < 0) {
            return false;
        }
        if (!GameMap.isWalkable(x, y, size, innerSize) || isVisited(x, y))
        {
            return false;
        }
        currentDistance = GameCanvas.absValue(targetX - x) + GameCanvas.absValue(targetY - y);
        if (bestDistance > currentDistance) {
            bestX = x;
            bestY = y;
            bestDistance = currentDistance;
        }
        return true;
    }

    private boolean isVisited(final int x, final int y) {
        for (int i = 0; i <= stackDepth; i++) {
            if (x == stackX[i] && y == stackY[i]) {
                return true;
            }
        }
        for (int i = 0; i <= closedTop; i++) {
            if (x == closedX[i] && y == closedY[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Increase mana, capped at maxMana.
     */
    public final void addMana(final int amount) {
        mana += amount;
        if (mana > maxMana) {
            mana = maxMana;
        }
    }

    /**
     * Greedy depth-first search from the unit's tile toward (targetX, targetY)
     * within its move range. On success the path is left on the stack.
     */
    public final boolean findPath(final int targetX, final int targetY) {
        // The search keeps all its state in static buffers, so only one search can run at a time;
        // computeReachable copies the stack into PathNodes before it starts the next target.
        for (int k = 0; k < 50; k++) {
            closedY[k] = closedX[k] = 0;
            if (k < 10) {
                stackY[k] = stackX[k] = 0;
            }
        }
        stackX[0] = tileX;
        stackY[0] = tileY;
        // The move budget. Each forward step pays terrainCost, the map cost plus one, so with a
        // map cost of 0 everywhere a moveRange of 5 allows exactly 5 steps.
        moveBudget = moveRange;
        closedTop = -1;
        stackDepth = 0;
        // No neighbour is picked yet, so the loop below runs even when the last search ended on
        // this target.
        bestX = bestY = -1;
        if (targetX < 0 || targetY < 0 || targetX > GameMap.width || targetY > GameMap.height)
        {
            return false;
        }
        // Runs until the neighbour picked in an iteration is the target itself; canStepTo sets
        // bestX and bestY as a side effect.
        while (bestX != targetX || bestY != targetY) {
            // Reset on every iteration so the four canStepTo calls below pick the neighbour
            // nearest the target by Manhattan distance. On a tie the first one tested wins, in the
            // order left, right, up, down.
            bestDistance = 1000;
            bestX = -1;
            bestY = -1;
            final int testLeftX = stackX[stackDepth] - 1;
            final int testLeftY = stackY[stackDepth];
            final int testRightX = stackX[stackDepth] + 1;
            final int testRightY = stackY[stackDepth];
            final int testUpX = stackX[stackDepth];
            final int testUpY = stackY[stackDepth] - 1;
            final int testDownX = stackX[stackDepth];
            final int testDownY = stackY[stackDepth] + 1;
            final boolean canLeft = canStepTo(testLeftX, testLeftY, targetX, targetY);
            final boolean canRight = canStepTo(testRightX, testRightY, targetX, targetY);
            final boolean canUp = canStepTo(testUpX, testUpY, targetX, targetY);
            final boolean canDown = canStepTo(testDownX, testDownY, targetX, targetY);
            int branches = 0;
            if (canLeft) {
                ++branches;
            }
            if (canRight) {
                ++branches;
            }
            if (canUp) {
                ++branches;
            }
            if (canDown) {
                ++branches;
            }
            // No neighbour passed the budget, walkability and visited checks.
            if (bestX == -1) {
                // Dead end: drop this tile's neighbours, close it and step back
                closedTop -= stackBranches[stackDepth];
                ++closedTop;
                closedX[closedTop] = stackX[stackDepth];
                closedY[closedTop] = stackY[stackDepth];
                --stackDepth;
                // Leaving the tile refunds its cost, so another branch can spend it. A depth below
                // 0 means the start tile itself was closed and no path exists.
                moveBudget += terrainCost(closedX[closedTop], closedY[closedTop]);
                if (stackDepth < 0)
                {
                    return false;
                }
            }
            else {
                // All four neighbours are closed whether or not they passed, so later iterations
                // don't test them again; the chosen one also goes on the stack.
                closedX[++closedTop] = testLeftX;
                closedY[closedTop] = testLeftY;
                closedX[++closedTop] = testRightX;
                closedY[closedTop] = testRightY;
                closedX[++closedTop] = testUpX;
                closedY[closedTop] = testUpY;
                closedX[++closedTop] = testDownX;
                closedY[closedTop] = testDownY;
                stackX[++stackDepth] = bestX;
                stackY[stackDepth] = bestY;
                // Number of neighbours that passed canStepTo at this depth; the dead-end branch
                // rolls closedTop back by this count.
                stackBranches[stackDepth] = branches;
                moveBudget -= terrainCost(bestX, bestY);
                // moveRanges tops out at 14, so this cutoff returns by depth 15, within the
                // 20-entry stack arrays.
                if (stackDepth > moveRange) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walk the stored path that ends at (targetX, targetY), one tile at a time.
     */
    public final void followPath(final int targetX, final int targetY) {
        // walkPath is null until computeReachable has run. Only the first chain whose target
        // matches is walked.
        for (int k = 0; k < 100; k++) {
            if (walkPath[k] != null && walkPath[k].targetX == targetX && walkPath[k].targetY == targetY) {
                PathNode pathNode=walkPath[k];
                while(pathNode!=null){
                    // Each node makes at most one move. X is compared before Y, and a blocked step
                    // leaves tileX and tileY unchanged, so the next node is compared against the
                    // old tile.
                    if(pathNode.stepX!=-1&&pathNode.stepY!=-1)
                    {
                        if(pathNode.stepX<tileX)
                        {
                            moveLeft();
                        }
                        else if(pathNode.stepX>tileX)
                        {
                            moveRight();
                        }
                        else if(pathNode.stepY<tileY)
                        {
                            moveUp();
                        }
                        else if(pathNode.stepY>tileY)
                        {
                            moveDown();
                        }
                    }
                    pathNode=pathNode.next;
                }
                return;
            }
        }
    }
}
