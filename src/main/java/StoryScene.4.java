import javax.microedition.lcdui.Graphics;

public final class StoryScene implements Runnable {
    public static GameCanvas canvas;
    public static BattleMenu paint;
    public static GameMap map;
    public static Sprite backdrop;
    public static Sprite attackAnim;
    public static Sprite attackAnim2;
    public static Sprite frameIcon;
    public static Sprite arrayImages;
    public static AssetLoader assetLoader;
    public static byte stateFlag;
    public static int[] levelSlots;
    public static final String[] gameMenuItems;
    public static final String[] chapterTitles;
    public static final int[] layoutOffsets;
    public static boolean firstRun;
    private boolean won = false;
    private boolean finished = false;
    public static final String[] resultLabels;
    public static final String[] turnLabels;
    public static int activeIndex;
    public static int nextIndex;
    public static int currentIndex;
    public static int checkpoint;
    public static boolean menuToggled;
    public static boolean exitRequested;
    public static int currentLevel;
    public static int gold;
    public static int wood;
    public static int ownUnitCount;
    public static int foodAmount;
    public static boolean canAttack;
    public static boolean canSave;

    public final void showBriefing() {
        GameCanvas.graphics.setColor(1, 3, 18);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.gameMode, GameCanvas.gameLevel);
        DialogBounds bounds = new DialogBounds(10, 40, 160, 150, 16777215, 0, 0, 0);
        attackAnim.setFrame(1, true);
        GameCanvas.graphics.setColor(165, 142, 16);
        attackAnim.draw(GameCanvas.graphics, 41, 6);
        GameCanvas.graphics.drawString("任务简报", 54, 8, 0);
        attackAnim.setFrame(3, true);
        attackAnim.draw(GameCanvas.graphics, 2, 30);
        canvas.refresh();
        // Each showText call shows one page. Levels with no branch show only the header.
        if (currentLevel == 0) {
            paint.showText(bounds, "简报|消灭前来进犯的R菲迪亚叛军W，只有这样才能拯救小镇。", 1);
            paint.showText(bounds, "提示|你可以通过Y单位W的移动来探索被战争迷雾笼罩的地形。|你可以命令Y步兵W去G金矿W和G伐木场W去采集黄金和木材。", 1);
            paint.showText(bounds, "# 键可以显示玩家的生命|* 键可以调出微型地图", 1);
        } else if (currentLevel == 1) {
            paint.showText(bounds, "简报|杀光所有R敌人W！", 1);
            paint.showText(bounds, "提示|新单位，Y火枪手W|你可以使用Y火枪手W，Y火枪手W是远程单位，如果有足够的资源则可以升级成为火炮手，Y火炮手W是射程很远的强力远程单位。|你可以利用采集到的资源升级单位的作战和防御能力。", 1);
        } else if (currentLevel == 2) {
            paint.showText(bounds, "简报|调查山谷，杀死阻止的R敌人W。", 1);
            paint.showText(bounds, "提示|新单位，Y吉安娜W|你可以使用新单位Y吉安娜W，Y吉安娜W可以恢复附近友军的生命值，是强力的治疗英雄。", 1);
        } else if (currentLevel == 3) {
            paint.showText(bounds, "简报|杀死R克尔苏伽德W和他的R亡灵部队G。", 1);
            paint.showText(bounds, "提示|R亡灵部队W的兵种繁多，数量也占优势，要善于使用手中的资源和合理的安排我方部队的阵形才能取胜。", 1);
        } else if (currentLevel == 4) {
            paint.showText(bounds, "简报|顶住R亡灵大军W的进攻，直到乌瑟尔的Y骑士军团W来救援。", 1);
            paint.showText(bounds, "提示|新单位 Y牧师W|你可以使用新单位Y牧师W，Y牧师W是治疗单位，没有攻击力，是部队有力的后勤援助。", 1);
        } else if (currentLevel == 5) {
            paint.showText(bounds, "简报|杀光城里一切有生命的东西。", 1);
            paint.showText(bounds, "提示|注意微型地图上的任务点。不要遗漏任何一个R敌人W。", 1);
        } else if (currentLevel == 6) {
            paint.showText(bounds, "梅尔甘尼斯的大本营在诺德森的某处，你必须发现他的老巢，并且消灭他的所有R部队W，只有这样才能协助你的盟友摆脱危机", 1);
            paint.showText(bounds, "获得新单位|Y山丘之王W，Y穆拉丁铜须W是强大的近战英雄，有B雷霆一击W的群体伤害技能。", 1);
            paint.showText(bounds, "提示|本关有G地精商店W，可把采集来的资源用于和地精交换战斗物资。", 1);
        } else if (currentLevel == 7) {
            paint.showText(bounds, "简报|消灭路上的R敌人W，取得Y霜之哀伤W。", 1);
        } else if (currentLevel == 8) {
            paint.showText(bounds, "简报|打败R恐惧魔王梅尔甘尼斯W，并消灭他的R部队W。", 1);
            paint.showText(bounds, "提示|Y阿尔萨斯W，因为Y霜之哀伤W的力量变得十分强大。属性有着很大的变化。", 1);
        }

    }

    // Draws a value of up to two digits; the tens digit is skipped when it is zero.
    public static final void drawNumber2(Graphics graphics, int x, int y, int value) {
        byte hasTens = 1;
        int ones = value % 10;
        if ((value /= 10) == 0) {
            hasTens = 0;
        }

        if (hasTens != 0) {
            frameIcon.setFrame(value, true);
            frameIcon.draw(graphics, x, y);
        }

        x += 6;
        frameIcon.setFrame(ones, true);
        frameIcon.draw(graphics, x, y);
    }

    private void runCampaign(boolean resume) {
        firstRun = true;
        resetIdleTicks();

        while(!exitRequested) {
            won = false;
            finished = false;
            checkpoint = 0;
            gold = 0;
            wood = 0;
            storeMaxValue((byte)currentLevel);
            if (currentLevel == 8) {
                // This return, and the one after promptPurchase, leave the method directly and
                // skip the releaseResources and stopMusic calls at the end.
                return;
            }

            // currentLevel is incremented before any loading, so during play it is 1-based:
            // starting from 0 loads "/sp1.bcp". The check against 8 above runs before the
            // increment, so after level 8 is played the next pass returns.
            System.out.println(new StringBuffer().append("GameLevel:").append(currentLevel).toString());
            ++currentLevel;

            int index;
            // The ten levelSlots and all selection indices are reset to -1 for each level.
            for(index = 0; index < 10; ++index) {
                levelSlots[index] = -1;
            }

            activeIndex = -1;
            currentIndex = -1;
            nextIndex = -1;

            for(index = 0; index < 7; ++index) {
                Unit.rangeBuffer[index] = -1;
            }

            Unit.releaseAll();
            if (resume) {
                loadMode();
            }

            loadAssets();
            if (resume) {
                loadGame();
            }

            // A resume that restored no unit in slot 0 is treated as a fresh start, so the start
            // script, story and briefing run. Slot 0 must be filled by this point because it is
            // used as the camera focus below.
            if (Unit.units[0] == null) {
                resume = false;
            }

            assetLoader.reset();
            assetLoader.load(new StringBuffer().append("/sp").append(currentLevel).append(".bcp").toString());
            drawProgressBar(80);
            if (resume) {
                drawProgressBar(87);
            }

            if (!resume) {
                assetLoader.trigger((byte) 1, (byte) 0, (byte) 0, (byte) 0);
                assetLoader.process();
                drawProgressBar(87);
                // The story and briefing play only if the start script left checkpoint at 0.
                if (checkpoint == 0) {
                    playStory();
                    showBriefing();
                }
            }

            if (!promptPurchase()) {
                return;
            }

            Unit.updateUnitOrder();
            resume = false;
            ownUnitCount = 0;
            foodAmount = 0;

            // ownUnitCount counts team-0 units among the 35 slots, and foodAmount counts those of
            // them that are in state 0.
            for(index = 0; index < 35; ++index) {
                if (Unit.units[index] != null && Unit.units[index].team == 0) {
                    ++ownUnitCount;
                    if (Unit.units[index].state == 0) {
                        ++foodAmount;
                    }
                }
            }

            map.centerOn(Unit.units[0].tileX, Unit.units[0].tileY);
            if (menuToggled) {
                GameCanvas.playTrack(1);
            }

            map.centerOn(Unit.units[0].tileX, Unit.units[0].tileY);
            drawStatusBar();
            map.redraw();
            Unit.updateUnitOrder();
            canvas.refresh();
            resetIdleTicks();

            // checkpoint counts turns within a level. Script events 4 and 5 wrap the player turn
            // and 6 and 7 wrap the enemy turn; each receives the turn number.
            while(!exitRequested & !won && !finished) {
                // The banner for the player turn is skipped on the first turn and shown from the
                // second turn on.
                if (checkpoint != 0) {
                    showTurnBanner(true);
                }

                assetLoader.trigger((byte) 4, (byte) checkpoint, (byte) 0, (byte) 0);
                assetLoader.process();
                playTurn2();
                assetLoader.trigger((byte) 5, (byte) checkpoint, (byte) 0, (byte) 0);
                assetLoader.process();
                // A win or loss decided during the player turn skips the enemy turn and the
                // checkpoint increment.
                if (won || finished || exitRequested) {
                    break;
                }

                showTurnBanner(false);
                assetLoader.trigger((byte) 6, (byte) checkpoint, (byte) 0, (byte) 0);
                assetLoader.process();

                // Any exception from the enemy turn is swallowed so that event 7 still fires and
                // the turn still advances.
                try {
                    runBattle();
                } catch (Exception ignored) {
                }

                assetLoader.trigger((byte) 7, (byte) checkpoint, (byte) 0, (byte) 0);
                assetLoader.process();
                ++checkpoint;

                // Every unit not in state 4 becomes ready (state 0) again for the next turn; units
                // in state 4 keep their state.
                for(index = 0; index < 35; ++index) {
                    if (Unit.units[index] != null && Unit.units[index].state != 4) {
                        Unit.units[index].state = 0;
                    }
                }
            }

            if (won) {
                showDialogue();
                drawFrame();
                GameCanvas.graphics.setColor(1, 3, 18);
                GameCanvas.graphics.fillRect(27, 51, 119, 77);
                attackAnim.setFrame(2, true);
                attackAnim.draw(GameCanvas.graphics, 42, 95);
                attackAnim.setFrame(5, true);
                attackAnim.draw(GameCanvas.graphics, 22, 46);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawString(resultLabels[0], 65, 65, 0);
                GameCanvas.graphics.setColor(165, 142, 16);
                GameCanvas.graphics.drawString(resultLabels[2], 55, 95, 0);
                canvas.refresh();
            } else if (finished) {
                drawFrame();
                GameCanvas.graphics.setColor(1, 3, 18);
                GameCanvas.graphics.fillRect(27, 51, 119, 77);
                attackAnim.setFrame(2, true);
                attackAnim.draw(GameCanvas.graphics, 42, 95);
                attackAnim.setFrame(5, true);
                attackAnim.draw(GameCanvas.graphics, 22, 46);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawString(resultLabels[1], 65, 65, 0);
                GameCanvas.graphics.setColor(165, 142, 16);
                GameCanvas.graphics.drawString(resultLabels[3], 55, 95, 0);
                canvas.refresh();
                // A loss ends the campaign after the key wait. A win loops on to the next level.
                exitRequested = true;
            }

            if (won || finished) {
                releaseResources();
                GameCanvas.updateKeyEdges();
                resetIdleTicks();

                // Busy-waits with yields until a soft key or the menu key is pressed; edge
                // detection is refreshed before the wait, so a key that is already held does not
                // count.
                while(!GameCanvas.isSoftKeyOrMenuPressed()) {
                    GameCanvas.updateKeyEdges();
                    Thread.yield();
                }
            }
        }

        releaseResources();
        GameCanvas.stopMusic();
        waitBriefly();
    }

    private void showTurnBanner(boolean playerTurn) {
        byte side = 0;
        if (playerTurn) {
            side = 0;
        } else {
            side = 1;
        }

        drawStatusBar();
        map.setMode(GameMap.defaultMode);
        if (playerTurn) {
            map.centerOn(Unit.units[0].tileX, Unit.units[0].tileY);
        }

        // The banner is held for 20 frames, redrawing the map and units underneath it each frame.
        // Side 0 selects the player label and side 1 the enemy label.
        for(int frame = 0; frame < 20; ++frame) {
            GameCanvas.markFrameStart();
            GameCanvas.graphics.drawImage(GameMap.backBuffer, 0, 0, 0);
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

    public static final void selectUnitOfSide(int side) {
        // Cycles forward from the unit after currentIndex and wraps to slot 0, picking the first
        // ready unit of the given side. If there is none, currentIndex becomes -1.
        int start = currentIndex + 1;
        activeIndex = -1;

        int index;
        for(index = start; index < 35; ++index) {
            if (Unit.units[index] != null && Unit.units[index].state == 0 && Unit.units[index].team == side) {
                selectUnit(index);
                return;
            }
        }

        // When currentIndex is 34, start is 35. The clamp keeps the wrap loop within slots 0 to
        // 34.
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

    public static final void selectPreviousUnit() {
        // Scans down through units whose selected flag is set, wrapping from slot 34. nextIndex
        // becomes -1 when no unit is marked.
        int start = nextIndex + 1;

        int index;
        for(index = start; index >= 0; --index) {
            if (Unit.units[index] != null && Unit.units[index].selected) {
                nextIndex = index;
                return;
            }
        }

        for(index = 34; index >= start; --index) {
            if (Unit.units[index] != null && Unit.units[index].selected) {
                nextIndex = index;
                return;
            }
        }

        nextIndex = -1;
    }

    public static final void selectNextUnit() {
        // Scans up through marked units and wraps to slot 0. nextIndex becomes -1 when no unit is
        // marked.
        int start = nextIndex + 1;

        int index;
        for(index = start; index < 35; ++index) {
            if (Unit.units[index] != null && Unit.units[index].selected) {
                nextIndex = index;
                return;
            }
        }

        for(index = 0; index <= start; ++index) {
            if (Unit.units[index] != null && Unit.units[index].selected) {
                nextIndex = index;
                return;
            }
        }

        nextIndex = -1;
    }

    // Selects a unit and, for a player unit, fills the action menu slots.
    private static void selectUnit(int index) {
        currentIndex = index;

        // The seven menu slots are cleared to -1 before filling, so no action from the previously
        // selected unit remains.
        for(int slotIndex = 0; slotIndex < 7; ++slotIndex) {
            Unit.rangeBuffer[slotIndex] = -1;
        }

        // For a unit of another team the menu stays all -1 apart from nothing, and currentIndex
        // still points at it.
        if (Unit.units[index].team != 0) {
            return;
        }

        byte slot = 0;
        Unit unit;
        // Action 12 is offered only to type 0 standing on a tile whose terrainCost is -12 or -13.
        if ((GameMap.terrainCost((unit = Unit.units[index]).tileX, unit.tileY) == -12 || GameMap.terrainCost(unit.tileX, unit.tileY) == -13) && unit.typeId == 0) {
            Unit.rangeBuffer[slot++] = 12;
        }

        boolean canStrike = false;
        if (hasTargetsInRange(unit) && unit.typeId != 2 && unit.typeId != 11) {
            Unit.rangeBuffer[slot++] = 2;
            canStrike = true;
        }

        // Types 2 and 11 never get action 2; they always get action 29 instead.
        if (unit.typeId == 2 || unit.typeId == 11) {
            Unit.rangeBuffer[slot++] = 29;
        }

        if (unit.typeId == 13 && unit.mana >= 75) {
            Unit.rangeBuffer[slot++] = 30;
        }

        if (unit.typeId == 10 || unit.typeId == 15) {
            if (unit.mana >= 65) {
                Unit.rangeBuffer[slot++] = 4;
            }

            if (!canStrike) {
                // The cheaper of the two costs applies; wood cost is gold cost minus 50.
                int goldCost = Unit.headCachedY[0] * 50 + 100;
                int woodCost = goldCost - 50;
                int altGoldCost = Unit.headCachedX[0] * 50 + 50;
                int altWoodCost = altGoldCost - 50;
                // Only the gold costs are compared, and on a tie the first pair is kept. For
                // example, headCachedY[0]=2 and headCachedX[0]=1 give 200/150 against 100/50, so
                // 100 gold and 50 wood are required.
                if (goldCost > altGoldCost) {
                    goldCost = altGoldCost;
                    woodCost = altWoodCost;
                }

                if (gold >= goldCost && wood >= woodCost) {
                    Unit.rangeBuffer[slot++] = 14;
                }
            }

            if (canAttack) {
                Unit.rangeBuffer[slot++] = 0;
            }

            if (canSave) {
                Unit.rangeBuffer[slot++] = 1;
            }
        }

        // Action 13 is written at the current slot without advancing it, because nothing is added
        // after it. Because currentLevel is 1-based here, type 3 gets it from the third level and
        // type 4 from the fourth.
        if (gold >= Unit.supplyCosts[unit.typeId] && wood >= Unit.supplyProvided[unit.typeId]) {
            if (unit.typeId == 4 && currentLevel >= 4) {
                Unit.rangeBuffer[slot] = 13;
            } else if (unit.typeId == 3 && currentLevel >= 3) {
                Unit.rangeBuffer[slot] = 13;
            }
        }

        // Slot 6 always holds action 3. At most four entries are added above it (for example 2, 4,
        // 0, 1 for types 10 and 15), so the added entries never reach slot 6.
        Unit.rangeBuffer[6] = 3;
    }

    /**
     * Sets the selected flag on every live unit of another side within Manhattan distance range. A
     * non-negative terrainCost is read as a unit index. Flags are only ever set here, never
     * cleared, so marks from earlier calls remain. The method returns whether any unit was marked.
     */
    private static boolean markEnemiesInRange(int x, int y, int reach, int range, int side) {
        boolean found = false;
        byte count = 0;

        for(int tx = x - reach - range + 1; tx < x + reach + range - 1; ++tx) {
            for(int ty = y - reach - range + 1; ty < y + reach + range - 1; ++ty) {
                byte unitIndex;
                if (GameCanvas.absValue(tx - x) + GameCanvas.absValue(ty - y) <= range && GameMap.terrainCost(tx, ty) >= 0 && (unitIndex = GameMap.terrainCost(tx, ty)) >= 0 && unitIndex <= 35 && Unit.units[unitIndex].team != side && Unit.units[unitIndex].state != 4) {
                    Unit.units[unitIndex].selected = true;
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Same scan as markEnemiesInRange, but it marks live units of the given side.
     */
    private static boolean markAlliesInRange(int x, int y, int reach, int range, int side) {
        boolean found = false;
        byte count = 0;

        for(int tx = x - reach - range + 1; tx < x + reach + range - 1; ++tx) {
            for(int ty = y - reach - range + 1; ty < y + reach + range - 1; ++ty) {
                byte unitIndex;
                if (GameCanvas.absValue(tx - x) + GameCanvas.absValue(ty - y) <= range && GameMap.terrainCost(tx, ty) >= 0 && (unitIndex = GameMap.terrainCost(tx, ty)) >= 0 && unitIndex <= 35 && Unit.units[unitIndex].team == side && Unit.units[unitIndex].state != 4) {
                    Unit.units[unitIndex].selected = true;
                    found = true;
                }
            }
        }

        return found;
    }

    static {
        paint = null;
        map = null;
        backdrop = null;
        attackAnim = null;
        attackAnim2 = null;
        frameIcon = null;
        arrayImages = null;
        assetLoader = null;
        stateFlag = 1;
        levelSlots = new int[10];
        gameMenuItems = new String[]{"返回游戏", "保存游戏", "任务简报", "音乐", "返回菜单"};
        chapterTitles = new String[]{"·第一章", "·第三章", "·第五章", "·第七章", "·最终章"};
        layoutOffsets = new int[]{-147, -59, 0, -7, -2, -1, 0, -2, 0};
        firstRun = true;
        resultLabels = new String[]{"胜利！", "失败！", "继续游戏", "返回菜单"};
        turnLabels = new String[]{"我方回合", "敌方回合"};
        activeIndex = -1;
        nextIndex = -1;
        currentIndex = -1;
        checkpoint = 0;
        menuToggled = false;
        exitRequested = false;
        currentLevel = 0;
        gold = 0;
        wood = 0;
        ownUnitCount = 0;
        foodAmount = 0;
        canAttack = true;
        canSave = true;
    }
}
