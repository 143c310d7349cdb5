public final class StoryScene implements Runnable {
    public static GameCanvas canvas;
    public static BattleMenu dialog = null;

    public static GameMap map = null;

    public static Sprite backdrop = null;
    public static Sprite attackAnim = null;
    public static Sprite effectImages = null;
    public static Sprite attackAnim2 = null;
    public static Sprite effect1Images = null;
    public static Sprite deathAnim = null;
    public static Sprite frameIcon = null;
    public static Sprite arrayImages = null;
    public static Sprite damageAnim = null;
    public static AssetLoader assetLoader = null;
    public static byte gameSpeed = 1;
    public static final String[] gameMenuItems = {"返回游戏", "保存游戏", "任务简报", "音乐", "返回菜单"};
    public static final String[] difficultyNames = {"简单难度", "普通难度", "疯狂难度", "", ""};
    public static final String[] chapterNames = {"·第一章", "·第三章", "·第五章", "·第七章", "·最终章"};
    public static final int[] actionCodes = {-147, -59, 0, -7, -2, -1, 0, -2, 0};

    private boolean won = false;
    private boolean finished = false;
    public static final String[] resultLabels = {"胜利！", "失败！", "继续游戏", "返回菜单"};
    public static final String[] turnLabels = {"我方回合", "敌方回合"};
    public static final int[] rewardTable = {1, 1, 2, 2, 3, 3, 3, 3, 3};
    public static final int[] tierTable = {0, 0, 1, 1, 2, 2, 2, 3, 3};

    public static byte mapSeed = -99;
    private static int idleLimit = 30;
    public static boolean running = true;
    public static int activeIndex = -1;
    public static int nextIndex = -1;
    public static int currentIndex = -1;
    public static int currentLevel = 0;


    private boolean runMeleeAttack() {


        activeIndex = -1;
        Unit unit = Unit.units[currentIndex];
        Object unused = null;
        performUnitActionOnCursor(unit);
        selectNextUnit();
        map.centerOn(Unit.units[nextIndex].tileX, Unit.units[nextIndex].tileY);
        GameCanvas.updateKeyEdges();
        resetIdleTicks();
        // Soft or menu key confirms and left soft cancels. Fire moves to the next candidate and up
        // moves to the previous one. The overlay is cleared before the change and set again on the
        // new choice, so only the current candidate shows it.
        while (!GameCanvas.isSoftKeyOrMenuPressed() && !GameCanvas.isLeftSoftPressed()) {
            GameCanvas.markFrameStart();
            GameCanvas.updateKeyEdges();
            drawFrame();
            canvas.refresh();
            Unit.units[nextIndex].showOverlay = false;
            if (GameCanvas.isFirePressed()) {
                selectNextUnit();
                map.centerOn(Unit.units[nextIndex].tileX, Unit.units[nextIndex].tileY);
            } else if (GameCanvas.isUpPressed()) {
                selectPreviousUnit();
                map.centerOn(Unit.units[nextIndex].tileX, Unit.units[nextIndex].tileY);
            }
            Unit.units[nextIndex].showOverlay = true;
            GameCanvas.waitFrame();
        }
        if (GameCanvas.isLeftSoftPressed()) {
            return true;
        }
        GameCanvas.updateKeyEdges();
        Unit target;
        (target = Unit.units[nextIndex]).showOverlay = false;
        effect1Images.play(4, true);
        int step1;
        int step2;
        int step3;
        int step4;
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
        // The x offset is (size-1)*4-2, so a size-1 target gives -2 px and a size-2 target gives
        // +2 px.
        int effectX = map.screenX(target.tileX) + (target.size - 1) * 4 - 2;
        int effectY = map.screenY(target.tileY);
        unit.playAnimation(step1);

        resetIdleTicks();

        while (!effect1Images.isDone() && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            map.drawMap(GameCanvas.graphics);
            Unit.drawAll(GameCanvas.graphics);
            effect1Images.drawAt(GameCanvas.graphics, effectX, effectY);
            renderMap(GameCanvas.graphics);
            canvas.refresh();
            effect1Images.advance();
            // Each animation in the chain starts only when the previous one reports culled while
            // still current.
            if (unit.facing == step1 && unit.culled) {
                unit.playAnimation(step2);
            }
            if (unit.facing == step2 && unit.culled) {
                unit.playAnimation(step3);
            }
            if (unit.facing == step3 && unit.culled) {
                unit.playAnimation(step4);
            }
            GameCanvas.waitFrame();
        }
        // This repeats the final step in case the idle timeout ended the loop before the chain
        // reached it.
        unit.playAnimation(step4);
        unit.state = 1;
        target.addHealth(30);
        // Type 11 applies the 30 twice, for 60 in total.
        if (unit.typeId == 11) {
            target.addHealth(30);
        }
        return false;
    }


    private boolean runRangedAttack() {
        activeIndex = -1;

        Unit unit = Unit.units[currentIndex];
        Object unused = null;
        // Only living team-0 units other than type 10 become selectable, so cycling visits just
        // those.
        for (int i = 0; i < 35; ++i) {
            if (Unit.units[i] != null && Unit.units[i].typeId != 10 && Unit.units[i].team == 0 && Unit.units[i].state != 4) {
                Unit.units[i].selected = true;
            } else if (Unit.units[i] != null) {
                Unit.units[i].selected = false;
            }
        }
        selectNextUnit();
        map.centerOn(Unit.units[nextIndex].tileX, Unit.units[nextIndex].tileY);
        GameCanvas.updateKeyEdges();
        resetIdleTicks();
        while (!GameCanvas.isSoftKeyOrMenuPressed() && !GameCanvas.isLeftSoftPressed()) {
            GameCanvas.markFrameStart();
            GameCanvas.updateKeyEdges();
            drawFrame();
            canvas.refresh();
            Unit.units[nextIndex].showOverlay = false;
            if (GameCanvas.isFirePressed()) {
                selectNextUnit();
                map.centerOn(Unit.units[nextIndex].tileX, Unit.units[nextIndex].tileY);
            } else if (GameCanvas.isUpPressed()) {
                selectPreviousUnit();
                map.centerOn(Unit.units[nextIndex].tileX, Unit.units[nextIndex].tileY);
            }
            Unit.units[nextIndex].showOverlay = true;
            GameCanvas.waitFrame();
        }
        if (GameCanvas.isLeftSoftPressed()) {
            return true;
        }
        // Mana is spent only after the target is confirmed. Cancelling returns true at no cost.
        unit.mana -= 65;

        GameCanvas.updateKeyEdges();
        Unit target;
        (target = Unit.units[nextIndex]).showOverlay = false;
        effectImages.play(0, true);
        attackAnim2.play(1, true);
        effectImages.looping = false;
        attackAnim2.looping = false;
        unit.playAnimation(4);
        boolean isMageCharging = false;
        // For a size-1 target the damage sprite sits 8 px left and 16 px above the tile. Size-3
        // targets move the effect 8 px up and left again.
        int damageX = map.screenX(target.tileX) + (target.size - 3) * 4;
        int damageY = map.screenY(target.tileY) - (target.size + 1) * 8;
        int effectX = map.screenX(target.tileX) + (target.size - 1) * 4 - 2;
        int effectY = map.screenY(target.tileY) + 12;
        if (target.size == 3) {
            effectX -= 8;
            effectY -= 8;
        }
        // This animation runs a fixed 13 frames, not until the sprites finish. attackAnim2 starts
        // drawing only once the caster has left animation 4.
        for (int frame = 0; frame < 13; ++frame) {
            GameCanvas.markFrameStart();
            map.drawMap(GameCanvas.graphics);
            if (isMageCharging && !attackAnim2.started) {
                attackAnim2.drawAt(GameCanvas.graphics, effectX, effectY);
                attackAnim2.advance();
            }
            Unit.drawAll(GameCanvas.graphics);
            if (!effectImages.started) {
                effectImages.drawAt(GameCanvas.graphics, damageX, damageY);
                effectImages.advance();
            }
            renderMap(GameCanvas.graphics);
            canvas.refresh();
            if (unit.facing == 4 && unit.culled) {
                unit.playAnimation(7);
                isMageCharging = true;
            }
            if (unit.facing == 7 && unit.culled) {
                unit.playAnimation(10);
            }
            if (unit.facing == 10 && unit.culled) {
                unit.playAnimation(13);
            }
            GameCanvas.waitFrame();
        }
        unit.state = 1;
        // currentLevel indexes a 9-entry table, so it must stay within 0 to 8. Level 2 heals
        // 2*50+20 = 120.
        target.addHealth(rewardTable[currentLevel] * 50 + 20);
        return false;
    }


    private boolean runPlayerAttack() {
        System.out.println("PlayerAtk While.");
        boolean cancelled = false;
        activeIndex = -1;
        Unit unit = Unit.units[currentIndex];
        Object unused = null;
        selectNextUnit();
        map.centerOn(Unit.units[nextIndex].tileX, Unit.units[nextIndex].tileY);
        GameCanvas.updateKeyEdges();
        resetIdleTicks();
        while (!GameCanvas.isSoftKeyOrMenuPressed() && !GameCanvas.isLeftSoftPressed()) {
            GameCanvas.markFrameStart();
            GameCanvas.updateKeyEdges();
            drawFrame();
            canvas.refresh();
            Unit.units[nextIndex].showOverlay = false;
            if (GameCanvas.isFirePressed()) {
                selectNextUnit();
                map.centerOn(Unit.units[nextIndex].tileX, Unit.units[nextIndex].tileY);
            } else if (GameCanvas.isUpPressed()) {
                selectPreviousUnit();
                map.centerOn(Unit.units[nextIndex].tileX, Unit.units[nextIndex].tileY);
            }
            Unit.units[nextIndex].showOverlay = true;
            GameCanvas.waitFrame();
        }
        boolean result;
        if (GameCanvas.isLeftSoftPressed()) {
            result = true;
        } else {
            // Animation 1 of arrayImages plays until done before the strike. It is reset to 0 only
            // on the confirm path.
            arrayImages.play(1, true);
            resetIdleTicks();
            while (!arrayImages.isDone() && !isIdleTimeout()) {
                GameCanvas.markFrameStart();
                drawFrame();
                canvas.refresh();
                GameCanvas.waitFrame();
            }
            attackUnit(unit, Unit.units[nextIndex]);
            unit.state = 1;
            result = false;
            arrayImages.play(0, true);
        }
        return result;
    }


    private void attackUnit(Unit unit, Unit target) {
        target.showOverlay = false;
        if (!map.isOccupied(unit.tileX, unit.tileY)) {
            // When the attacker's tile is not occupied, a box from one column left to size+1
            // columns right, and from innerSize+1 rows up to one row down, is marked. Indexing is
            // row-major, y*width+x.
            for (int searchX = unit.tileX - 1; searchX <= unit.tileX + unit.size + 1; ++searchX) {
                for (int searchY = unit.tileY - unit.innerSize - 1; searchY <= unit.tileY + 1; ++searchY) {
                    if (searchX >= 0
                            && searchY >= 0
                            && searchX <= GameMap.width
                            && searchY <= GameMap.height) {
                        GameMap.marked[searchY * GameMap.width + searchX] = true;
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
        int strikeAnim8;
        int windupAnim;
        int swingAnim;
        int hitAnim;
        int recoverAnim;
        int targetFaceAnim;
        int targetKnockAnim;
        // Horizontal animations are used only when the column gap is strictly larger, so a tie
        // counts as vertical. push and recoil are opposite unit steps along the chosen axis.
        if (GameCanvas.absValue(unitTileX - targetTileX) > GameCanvas.absValue(unitTileY - targetTileY)) {
            if (unitTileX < targetTileX) {
                strikeAnim8 = 17;
                windupAnim = -5;
                swingAnim = -8;
                hitAnim = -11;
                recoverAnim = -14;
                targetFaceAnim = 14;
                int targetHitAnim = 0;
                targetKnockAnim = 2;
                pushX = 1;
                recoilX = -1;
            } else {
                strikeAnim8 = -17;
                windupAnim = 5;
                swingAnim = 8;
                hitAnim = 11;
                recoverAnim = 14;
                targetFaceAnim = -14;
                int targetHitAnim = 0;
                targetKnockAnim = -2;
                pushX = -1;
                recoilX = 1;
            }
        } else if (unit.tileY > target.tileY) {
            strikeAnim8 = 16;
            windupAnim = 3;
            swingAnim = 6;
            hitAnim = 9;
            recoverAnim = 12;
            targetFaceAnim = 13;
            int targetHitAnim = 0;
            targetKnockAnim = 1;
            pushY = -1;
            recoilY = 1;
        } else {
            strikeAnim8 = 15;
            windupAnim = 4;
            swingAnim = 7;
            hitAnim = 10;
            recoverAnim = 13;
            targetFaceAnim = 12;
            int targetHitAnim = 0;
            targetKnockAnim = 0;
            pushY = 1;
            recoilY = -1;
        }
        target.playAnimation(targetFaceAnim);
        unit.playAnimation(windupAnim);
        System.out.println("ATK1");
        resetIdleTicks();
        // Each phase waits until the current animation reports culled, with the idle timeout as a
        // bound so a stalled animation cannot hang the turn.
        while (!unit.culled && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        unit.playAnimation(swingAnim);
        System.out.println("ATK2");
        resetIdleTicks();
        while (!unit.culled && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        // Damage is the attacker's goldCosts entry plus a random roll up to headCachedY of its
        // team times its attackDamages entry, plus its spawnDelay and elapsedTicks, minus the
        // target's armor, plus twice headCachedX of the target's team. The result is subtracted as
        // is, and health is then floored at 0.
        int damage = Unit.goldCosts[unit.typeId]
                + GameCanvas.randomRange(0, Unit.headCachedY[unit.team] * Unit.attackDamages[unit.typeId])
                + unit.spawnDelay
                - Unit.armors[target.typeId]
                + Unit.headCachedX[target.team] * 2
                + unit.elapsedTicks;
        target.health -= damage;
        if (target.health < 0) {
            target.health = 0;
        }
        if (unit.typeId == 4) {
            // splash damage to every other living unit around the target
            Object unused = null;
            for (int i = 0; i < 35; ++i) {
                Unit other;
                if ((other = Unit.units[i]) == target) {
                    other = null;
                }
                if (other != null && other.state != 4) {
                    if (GameCanvas.absValue(other.tileX - target.tileX) <= 5 && GameCanvas.absValue(other.tileY - target.tileY) <= 3) {
                        // Splash reaches units within 5 columns and 3 rows of the target and costs
                        // 10 each. The death check below runs for every living unit, not only
                        // those in range.
                        other.health -= 10;
                    }
                    // This check sits outside the range test.
                    if (other.health <= 0) {
                        other.health = 0;
                        other.die();
                    }
                }
            }
        }
        unit.playAnimation(hitAnim);
        effect1Images.play(6, true);
        if (GameCanvas.randomRange(-1, 1) >= 0) {
            effect1Images.play(GameCanvas.randomRange(10, 11), true);
        }
        // The type-specific effect is requested last. Types 10, 11, 13 and 15 share effect 12, 5
        // and 8 share 3, and types not listed keep the earlier requests.
        if (unit.typeId != 10 && unit.typeId != 15 && unit.typeId != 11 && unit.typeId != 13) {
            if (unit.typeId == 1) {
                effect1Images.play(0, true);
            } else if (unit.typeId == 2) {
                effect1Images.play(2, true);
            } else if (unit.typeId != 5 && unit.typeId != 8) {
                if (unit.typeId == 6) {
                    effect1Images.play(5, true);
                } else if (unit.typeId == 4) {
                    effect1Images.play(8, true);
                }
            } else {
                effect1Images.play(3, true);
            }
        } else {
            effect1Images.play(12, true);
        }
        int effectX = map.screenX(target.tileX);
        int effectY = map.screenY(target.tileY);
        resetIdleTicks();
        while (!unit.culled && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            effect1Images.drawAt(GameCanvas.graphics, effectX, effectY);
            canvas.refresh();
            if (!effect1Images.isDone()) {
                effect1Images.advance();
            }
            GameCanvas.waitFrame();
        }
        unit.playAnimation(recoverAnim);
        target.playAnimation(strikeAnim8);
        boolean sideDefeated = true;
        if (target.health > 0) {
            // A survivor is shifted one tile away from the attacker. For example, an attacker to
            // the left has recoilX -1, so the target's tileX grows by 1.
            target.tileX -= recoilX;
            target.tileY -= recoilY;
            sideDefeated = false;
        } else {
            target.die();
            // The dead target's footprint is set back to -1 on the tile map.
            GameMap.markArea(target.tileX, target.tileY, target.size, target.innerSize, -1);
            // sideDefeated stays true only if no other living unit shares the dead target's team.
            for (int i = 0; i < 35; ++i) {
                if (Unit.units[i] != null && Unit.units[i].team == target.team && Unit.units[i].state != 4) {
                    sideDefeated = false;
                }
            }
        }
        // These two 5-frame passes give the hit effect 10 more frames to finish after the attacker
        // starts recovering.
        for (int frame = 0; frame < 5; ++frame) {
            GameCanvas.markFrameStart();
            drawFrame();
            if (!effect1Images.isDone()) {
                effect1Images.drawAt(GameCanvas.graphics, effectX, effectY);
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
                effect1Images.drawAt(GameCanvas.graphics, effectX, effectY);
            }
            canvas.refresh();
            if (!effect1Images.isDone()) {
                effect1Images.advance();
            }
            GameCanvas.waitFrame();
        }
        if (target.health > 0) {
            map.drawMap(GameMap.tileImage);
            target.playAnimation(targetKnockAnim);
            target.stepAnimation(-pushX, -pushY);
            target.playAnimation(targetFaceAnim);
        }
        unit.state = 1;
        // Only wiping out team 1 counts as a win. Losing the unit in slot 0 ends the battle either
        // way.
        if (sideDefeated && target.team == 1) {
            won = true;
        }
        if (Unit.units[0].state == 4) {
            finished = true;
        }
    }
    /**
     * Map, then units, then overlay, so each layer draws over the one before.
     */
    public static final void drawFrame() {
        map.drawMap(GameCanvas.graphics);
        Unit.drawAll(GameCanvas.graphics);
        renderMap(GameCanvas.graphics);
    }
    private void runBattle() {
        running = false;
        currentIndex = -1;
        selectUnitOfSide(1);
        Object unused = null;
        if (currentIndex == -1) {
            return;
        }
        if (map.isOccupied(Unit.units[currentIndex].tileX, Unit.units[currentIndex].tileY)) {
            map.centerOn(Unit.units[currentIndex].tileX, Unit.units[currentIndex].tileY);
        }
        int someFlag = -1;
        int otherFlag = -1;
        int counter = 0;
        resetIdleTicks();
        // Side-1 units act one at a time until selectUnitOfSide finds none or the battle has
        // finished.
        while (currentIndex != -1 && !finished) {

            Unit unit = Unit.units[currentIndex];
            boolean wasOccupied;
            if (wasOccupied = map.isOccupied(unit.tileX, unit.tileY)) {
                map.clearOccupied(unit.tileX, unit.tileY);
            }
            // Each aiMode maps to a pair: the first value goes to selectUnit and the second picks
            // moveUnit's behaviour (1 chases nextIndex, 0 searches sight range). An aiMode outside
            // 1 to 6 keeps the pair from the previous unit, or -1 for the first.
            if (Unit.units[currentIndex].aiMode == 1) {
                someFlag = 0;
                otherFlag = 1;
            } else if (Unit.units[currentIndex].aiMode == 2) {
                someFlag = 1;
                otherFlag = 1;
            } else if (Unit.units[currentIndex].aiMode == 3) {
                someFlag = 2;
                otherFlag = 1;
            } else if (Unit.units[currentIndex].aiMode == 4) {
                someFlag = 0;
                otherFlag = 0;
            } else if (Unit.units[currentIndex].aiMode == 5) {
                someFlag = 1;
                otherFlag = 0;
            } else if (Unit.units[currentIndex].aiMode == 6) {
                someFlag = 2;
                otherFlag = 0;
            }
            // The indicator is drawn only when the acting unit's tile was not occupied.
            if (!wasOccupied) {
                map.clearSelection();
                drawFrame();
                damageAnim.drawAt(GameCanvas.graphics, 80, 88);
                canvas.refresh();
                damageAnim.advance();
            }
            selectUnit(unit, someFlag);
            moveUnit(unit, otherFlag);
            performUnitAction(unit);
            unit.state = 1;
            // Type 12 gets this extra action after its normal one.
            if (unit.typeId == 12) {
                runSpecialAttack(unit);
            }
            selectUnitOfSide(1);
        }
    }
    private void runSpecialAttack(Unit unit) {
        boolean nearby = false;
        int counter = 0;
        for (int x = 54; x < 82; ++x) {
            for (int y = 0; y < 19; ++y) {
                byte unitIndex;
                // The break ends only the inner loop. nearby stays true, so the outcome is
                // unchanged.
                if ((unitIndex = GameMap.getTile(x, y)) >= 0 && unitIndex <= 8 && Unit.units[unitIndex].state != 4) {
                    nearby = true;
                    break;
                }
            }
        }
        if (!nearby) {
            return;
        }
        // A fixed block of columns 60 to 69 and rows 0 to 8 is marked before the windup.
        for (int x = 60; x < 70; ++x) {
            for (int y = 0; y < 9; ++y) {
                GameMap.marked[y * GameMap.width + x] = true;
            }
        }
        unit.playAnimation(4);
        resetIdleTicks();
        while (!unit.culled && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        unit.playAnimation(7);
        resetIdleTicks();
        while (!unit.culled && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        unit.playAnimation(10);
        resetIdleTicks();
        while (!unit.culled && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            canvas.refresh();
            GameCanvas.waitFrame();
        }
        unit.playAnimation(13);
        for (int x = 54; x < 82; ++x) {
            for (int y = 0; y < 19; ++y) {
                byte unitIndex;
                // The test runs once per tile, so a unit whose footprint covers several tiles in
                // the region loses 2 for each of them.
                if ((unitIndex = GameMap.getTile(x, y)) >= 0 && unitIndex <= 8 && Unit.units[unitIndex].state != 4) {
                    Unit.units[unitIndex].health -= 2;
                }
            }
        }
        // Slots 0 to 8 must all be non-null here, because they are read without a check. Any of
        // them at 0 or below dies, whether or not it was in the region.
        for (int i = 0; i < 9; ++i) {
            if (Unit.units[i].health <= 0) {
                Unit.units[i].health = 0;
                Unit.units[i].die();
            }
        }
        // Losing slot 0 ends the battle.
        if (Unit.units[0].state == 4) {
            finished = true;
        }
    }
    public final void performUnitAction(Unit unit) {
        int nearbyEnemy = -1;
        markTargetsInRange(unit);

        // The earlier target is kept only while it is still selected after markTargetsInRange.
        // Otherwise the first selected unit of type 10 wins at once, and failing that the last
        // selected unit in slot order.
        if (nextIndex == -1 || !Unit.units[nextIndex].selected) {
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
            nearbyEnemy = nextIndex;
        }
        if (nearbyEnemy != -1) {
            int choice = 0;
            // Type 8 picks at random between a plain attack and approachAndStrike. Every other
            // type always attacks.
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
        // This method waits on the type's shared model rather than on the unit's culled flag.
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
        effect1Images.play(7, true);
        int effectX = map.screenX(target.tileX) + (target.size - 1) * 4 - 2;
        int effectY = map.screenY(target.tileY) - (target.size + 1) * 8;
        resetIdleTicks();
        while (!Unit.models[unit.typeId].isDone() && !isIdleTimeout()) {
            GameCanvas.markFrameStart();
            drawFrame();
            effect1Images.drawAt(GameCanvas.graphics, effectX, effectY);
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
            effect1Images.drawAt(GameCanvas.graphics, effectX, effectY);
            canvas.refresh();
            effect1Images.advance();
            GameCanvas.waitFrame();
        }
        // Only a hit on a target whose attackCooldown has run out lowers its spawnDelay, by a
        // third of its goldCosts entry with integer division (a cost of 10 gives 3). Hits during
        // the cooldown only reset the counter to 3, so they never stack.
        if (target.attackCooldown <= 0) {
            target.attackCooldown = 3;
            Unit.hudState = Unit.goldCosts[target.typeId] / 3;
            target.spawnDelay -= Unit.hudState;
            return;
        }
        target.attackCooldown = 3;
    }
    public final void moveUnit(Unit unit, int flag) {
        // With no target index, nothing is cleared or rewritten, so the footprint stays unchanged.
        if (nextIndex < 0) {
            return;
        }
        // The unit's footprint is cleared before moving so that it cannot block its own path. It
        // is written back with slotId at the new position afterwards.
        GameMap.markArea(unit.tileX, unit.tileY, unit.size, unit.innerSize, -1);
        if (flag == 1) {
            moveUnitTo(unit, Unit.units[nextIndex].tileX, Unit.units[nextIndex].tileY);
        } else if (flag == 0) {
            boolean found = false;
            int range = Unit.sightRanges[unit.typeId];
            for (int nx = unit.tileX - range; nx < unit.tileX + range + unit.size; ++nx) {
                for (int ny = unit.tileY - range - unit.innerSize; ny < unit.tileY + range; ++ny) {
                    // Tile value 0 does not match this test, so slot 0 is never chosen here. The
                    // break leaves only the inner loop, so a match in a later column overwrites
                    // nextIndex, and the last column holding a team-0 unit wins.
                    if (GameMap.getTile(nx, ny) > 0 && Unit.units[GameMap.getTile(nx, ny)] != null && Unit.units[GameMap.getTile(nx, ny)].team == 0) {
                        found = true;
                        nextIndex = GameMap.getTile(nx, ny);
                        break;
                    }
                }
            }
            if (found) {
                moveUnitTo(unit, Unit.units[nextIndex].tileX, Unit.units[nextIndex].tileY);
            } else if (unit.tileX != unit.lastAction || unit.tileY != unit.foodCost) {
                moveUnitTo(unit, unit.lastAction, unit.foodCost);
            }
        }
        GameMap.markArea(unit.tileX, unit.tileY, unit.size, unit.innerSize, unit.slotId);
    }
}
