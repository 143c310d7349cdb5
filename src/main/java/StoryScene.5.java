import javax.microedition.lcdui.Graphics;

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
	public static Sprite arrayImages = null;
	public static AssetLoader assetLoader = null;
	public static byte gameSpeed = 1;
	public static final String[] difficultyNames = { "简单难度", "普通难度", "疯狂难度", "", "" };
	public static final String[] chapterNames = { "·第一章", "·第三章", "·第五章", "·第七章", "·最终章" };
	public static final int[] actionCodes = { -147, -59, 0, -7, -2, -1, 0, -2, 0 };
	private boolean won = false;
	private boolean finished = false;
	public static final String[] resultLabels = { "胜利！", "失败！", "继续游戏", "返回菜单" };
	public static final String[] turnLabels = { "我方回合", "敌方回合" };
	/**
	 * Both tier tables are indexed by currentLevel, so the level must stay in the range 0 to 8.
	 */
	public static final int[] tierTable = { 0, 0, 1, 1, 2, 2, 2, 3, 3 };
	public static final int[] tierLimits = { 0, 0, 0, 0, 0, 0, 1, 1, 1 };
	public static int baseY = 0;
	private static int idleLimit = 30;
	/**
	 * These are the x positions of the seven command slots. The last one sits further right.
	 */
	public static final int[] columnX = { 3, 26, 49, 72, 95, 118, 153 };
	public static boolean running = true;
	public static int activeIndex = -1;
	public static int currentIndex = -1;
	public static boolean exitRequested = false;
	public static int currentLevel = 0;
	public static int gold = 0;
	public static int wood = 0;
	public static int unitCount = 0;
	public static int foodAmount = 0;
	public static boolean canAttack = true;
	public static boolean canSave = true;

	private static boolean hasTargetsInRange(Unit unit) {
		// Selections left from an earlier query are cleared first, so only the units found now
		// stay marked.
		for (int i = 0; i < 35; ++i) {
			if (Unit.units[i] != null) {
				Unit.units[i].selected = false;
			}
		}

		boolean found = false;
		int size = unit.size;
		int startRow = unit.tileX;
		// The footprint covers rows tileX to tileX+size-1 and columns tileY-size+1 to tileY. For
		// size 2 at (5, 7) that is rows 5 and 6, columns 6 and 7.
		int startCol = unit.tileY - size + 1;

		for (int row = startRow; row < startRow + size; ++row) {
			for (int col = startCol; col < startCol + size; ++col) {
				// There is no early exit, so every enemy reachable from any footprint cell gets
				// marked.
				if (markEnemiesInRange(row, col, size, Unit.attackRanges[unit.typeId], unit.team)) {
					found = true;
				}
			}
		}

		return found;
	}

	private static boolean hasAreaTargets(Unit unit) {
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
				// This uses the same footprint as the enemy check, with a fixed reach of 2, and it
				// marks allies instead.
				if (markAlliesInRange(row, col, size, 2, unit.team)) {
					found = true;
				}
			}
		}

		return found;
	}

	private void playTurn2() {
		running = true;
		selectUnitOfSide(0);
		map.setCursor(Unit.units[currentIndex].tileX, Unit.units[currentIndex].tileY);
		// The action budget starts at unitCount minus the friendly units already out of state 0,
		// and each player action spends one.
		foodAmount = unitCount;

		int i;
		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].team == 0 && Unit.units[i].state != 0) {
				--foodAmount;
			}
		}

		resetIdleTicks();

		// The turn runs until no friendly unit can be selected, or the battle is won or finished.
		while (currentIndex != -1 && !won && !finished) {
			playTurn();
			// Returning here skips the bonus countdown below, so exiting does not use up a turn of
			// any bonus.
			if (exitRequested) {
				return;
			}

			if (canvas.isSoftKeyOrMenuPressed()) {
				playerTurn();
				--foodAmount;
			}

			selectUnitOfSide(0);
		}

		// Count down temporary bonuses and revert them when they expire.
		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null) {
				if (Unit.units[i].lastFrame > 0) {
					--Unit.units[i].lastFrame;
					if (Unit.units[i].lastFrame == 0) {
						Unit.units[i].elapsedTicks -= Unit.hudState;
					}
				}

				if (Unit.units[i].attackCooldown > 0) {
					--Unit.units[i].attackCooldown;
					if (Unit.units[i].attackCooldown == 0) {
						Unit.units[i].spawnDelay += Unit.spawnDelayBonus;
					}
				}
			}
		}

	}

	/**
	 * This draws a 35 by 20 gold frame with a shadow and a black inside. The text is drawn 2
	 * pixels in.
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

	private void playerTurn() {
		System.out.println("PlayerAction");
		Unit.updateUnitOrder();
		map.resetHighlight();
		map.clearMarks();
		map.drawMap(GameMap.viewport);
		int step = 0;
		boolean active = true;
		// If slot 0 is empty the cursor starts on slot 6, and navigation stays disabled.
		activeIndex = 0;
		if (Unit.rangeBuffer[0] == -1) {
			activeIndex = 6;
		}

		long hintUntil = System.currentTimeMillis() + 2000L;
		resetIdleTicks();

		while (active) {
			canvas.updateKeyEdges();

			int action;
			for (action = 0; action < 35; ++action) {
				if (Unit.units[action] != null) {
					Unit.units[action].showOverlay = false;
				}
			}

			resetIdleTicks();

			while (!canvas.isSoftKeyOrMenuPressed() && !canvas.isLeftSoftPressed()) {
				GameCanvas.markFrameStart();
				canvas.updateKeyEdges();
				drawFrame();
				if (activeIndex == -1) {
					activeIndex = 0;
				}

				// Show the label of the highlighted command after two idle seconds.
				if (hintUntil < System.currentTimeMillis()) {
					drawLabel(GameCanvas.graphics, columnX[activeIndex] - 3, baseY - 40, Unit.rangeBuffer[activeIndex]);
				}

				canvas.refresh();
				if (GameCanvas.anyGameKeyPressed()) {
					hintUntil = System.currentTimeMillis() + 2000L;
				}

				// Fire moves right and Up moves left, wrapping over the seven slots 0 to 6.
				if (Unit.rangeBuffer[0] != -1) {
					step = 0;
					if (GameCanvas.isFirePressed()) {
						step = 1;
					}

					if (GameCanvas.isUpPressed()) {
						step = -1;
					}

					activeIndex += step;
					if (activeIndex < 0) {
						activeIndex = 6;
					}

					if (activeIndex > 6) {
						activeIndex = 0;
					}
				}

				resetIdleTicks();

				// Skip empty command slots.
				while (Unit.rangeBuffer[activeIndex] == -1) {
					activeIndex += step;
				}

				GameCanvas.waitFrame();
			}

			if (canvas.isSoftKeyOrMenuPressed()) {
				if ((action = Unit.rangeBuffer[activeIndex]) == 3) {
					Unit.units[currentIndex].state = 1;
					active = false;
				} else if (action == 2) {
					active = runPlayerAttack();
				} else if (action == 0) {
					// At full health the press does nothing and the command menu stays open.
					if (Unit.units[currentIndex].health < Unit.units[currentIndex].maxHealth) {
						active = false;
						Unit.units[currentIndex].addHealth(150);
						canAttack = false;
					}
				} else if (action == 1) {
					// At full mana the press does nothing and the command menu stays open.
					if (Unit.units[currentIndex].mana < Unit.units[currentIndex].maxMana) {
						active = false;
						Unit.units[currentIndex].addMana(200);
						canSave = false;
					}
				} else if (action == 12) {
					Unit.units[currentIndex].state = 1;
					active = false;
					// A tile owned by -12 yields gold and any other tile yields wood. Both stocks
					// are capped at 999 below.
					if (map.ownerAt(Unit.units[currentIndex].tileX, Unit.units[currentIndex].tileY) == -12) {
						gold += 50;
						deathAnim.setFrame(0, true);
					} else {
						wood += 50;
						deathAnim.setFrame(1, true);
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

					// Gathering shows six frames of the yield icon above the unit.
					for (int i = 0; i < 6; ++i) {
						GameCanvas.markFrameStart();
						drawFrame();
						deathAnim.paint(GameCanvas.graphics, x, y);
						canvas.refresh();
						deathAnim.advance();
						GameCanvas.waitFrame();
					}

					Unit.units[currentIndex].playAnimation(12);
				} else if (action == 4) {
					active = runActionMenu();
				} else if (action == 13) {
					active = Unit.units[currentIndex].mountUnit();
				} else if (action == 14) {
					active = runUpgradeMenu();
				} else if (action == 29) {
					active = runMeleeAttack();
				}

				// This is checked apart from the chain above, so action 30 always ends the turn
				// with the area skill.
				if (action == 30) {
					active = false;
					playBattleEnding();
				}
			}
		}

	}

	private void playBattleEnding() {
		Unit unit = Unit.units[currentIndex];
		int shake = 3;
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
				// Index 0 is never marked because only a result above zero counts. State 4 is the
				// fallen state, which repair later revives.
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
		// culls cannot stall the turn.
		while (!unit.culled && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			drawFrame();
			canvas.refresh();
			GameCanvas.waitFrame();
		}

		unit.playAnimation(7);
		effectImages.setFrame(4, true);

		// Damage lands before the animations, but deaths are resolved only after they finish.
		int i;
		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].selected) {
				Unit.units[i].health -= 100;
			}
		}

		int tick = 0;
		map.drawMap(GameMap.viewport);
		resetIdleTicks();

		while (!unit.culled && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			++tick;
			map.drawMap(GameCanvas.graphics);
			GameCanvas.graphics.drawImage(GameMap.mapImage, 0, 0, 0);
			if (!effectImages.isDone()) {
				effectImages.paint(GameCanvas.graphics, startX, startY);
				effectImages.advance();
			}

			Unit.drawAll(GameCanvas.graphics);
			draw(GameCanvas.graphics);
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

		while (!unit.culled && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			map.drawMap(GameCanvas.graphics);
			if (!effectImages.isDone()) {
				effectImages.paint(GameCanvas.graphics, startX, startY);
				effectImages.advance();
			}

			Unit.drawAll(GameCanvas.graphics);
			draw(GameCanvas.graphics);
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

			draw(GameCanvas.graphics);
			canvas.refresh();
			GameCanvas.waitFrame();
		}

		int anyLeft = 1;

		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].selected) {
				Unit.units[i].selected = false;
				Unit.units[i].playAnimation(13);
				if (Unit.units[i].health <= 0) {
					Unit.units[i].state = 4;
					Unit.units[i].playAnimation(18);
					GameMap.clearArea(Unit.units[i].tileX, Unit.units[i].tileY, Unit.units[i].size,
							Unit.units[i].innerSize, -1);
				}
			}
		}

		unit.mana -= 75;

		// The battle is won only when no enemy of team 1 is left outside state 4.
		for (i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].team == 1 && Unit.units[i].state != 4) {
				anyLeft = 0;
			}
		}

		if (anyLeft != 0) {
			won = true;
		}

	}

	private boolean runUpgradeMenu() {
		boolean result = true;
		canvas.updateKeyEdges();
		int selected = 0;
		int rowY = baseY - 25;
		long hintUntil = System.currentTimeMillis() + 2000L;
		// Each upgrade costs gold, and 50 less wood than gold.
		int costA;
		// Upgrade A costs headCachedY[0] * 50 + 100 gold and 50 less wood; at level 2 that is 200
		// gold and 150 wood.
		int goldA = (costA = Unit.headCachedY[0] * 50 + 100) - 50;
		int costB;
		// Upgrade B costs headCachedX[0] * 50 + 50 gold and headCachedX[0] * 50 wood, so the first
		// purchase needs 50 gold and no wood.
		int woodB = (costB = Unit.headCachedX[0] * 50 + 50) - 50;
		// Affordability is worked out once per visit. That is enough because a confirm press also
		// ends the loop, so at most one purchase happens per menu visit.
		int canA = 0;
		int canB = 0;
		if (gold >= costA && wood >= goldA) {
			canA = 1;
		}

		if (gold >= costB && wood >= woodB) {
			canB = 1;
		}

		resetIdleTicks();

		while (!canvas.isSoftKeyOrMenuPressed() && !canvas.isLeftSoftPressed()) {
			GameCanvas.markFrameStart();
			canvas.updateKeyEdges();
			drawFrame();
			backdrop.setFrame(18, true);
			backdrop.paint(GameCanvas.graphics, columnX[0], rowY);
			if (canA == 0) {
				GameCanvas.graphics.setColor(255, 0, 0);
				GameCanvas.graphics.drawLine(columnX[0] + 2, rowY - 18, columnX[0] + 17, rowY - 3);
				GameCanvas.graphics.drawLine(columnX[0] + 3, rowY - 18, columnX[0] + 18, rowY - 3);
			}

			backdrop.setFrame(19, true);
			backdrop.paint(GameCanvas.graphics, columnX[1], rowY);
			if (canB == 0) {
				GameCanvas.graphics.setColor(255, 0, 0);
				GameCanvas.graphics.drawLine(columnX[1] + 2, rowY - 18, columnX[1] + 17, rowY - 3);
				GameCanvas.graphics.drawLine(columnX[1] + 3, rowY - 18, columnX[1] + 18, rowY - 3);
			}

			backdrop.setFrame(15, true);
			backdrop.paint(GameCanvas.graphics, columnX[selected], rowY);
			if (hintUntil < System.currentTimeMillis()) {
				drawLabel(GameCanvas.graphics, columnX[selected] - 3, rowY - 40, 18 + selected);
			}

			canvas.refresh();
			if (GameCanvas.anyGameKeyPressed()) {
				hintUntil = System.currentTimeMillis() + 2000L;
			}

			// If the selected upgrade is unaffordable, key edges are refreshed instead of buying.
			if (canvas.isSoftKeyOrMenuPressed()) {
				if (selected == 0 && canA != 0) {
					Unit.headCachedY[0]++;
					gold -= costA;
					wood -= goldA;
				} else if (selected == 1 && canB != 0) {
					Unit.headCachedX[0]++;
					gold -= costB;
					wood -= woodB;
				} else {
					canvas.updateKeyEdges();
				}
			}

			if (GameCanvas.isUpPressed()) {
				--selected;
			}

			if (GameCanvas.isFirePressed()) {
				++selected;
			}

			// The selection is clamped to 0 or 1 and does not wrap.
			if (selected < 0) {
				selected = 0;
			}

			if (selected > 1) {
				selected = 1;
			}

			GameCanvas.waitFrame();
		}

		// Confirming ends the unit's turn. Backing out with the left soft key returns true and
		// keeps the command menu open.
		if (canvas.isSoftKeyOrMenuPressed()) {
			result = false;
			attackAnim2.setFrame(1, true);
			resetIdleTicks();

			while (!attackAnim2.isDone() && !isIdleTimeout()) {
				GameCanvas.markFrameStart();
				map.drawMap(GameCanvas.graphics);

				for (int i = 0; i < 35; ++i) {
					if (Unit.units[i] != null && !Unit.isOffScreen(Unit.units[i].tileX, Unit.units[i].tileY)) {
						int hintX = map.tileToScreenX(Unit.units[i].tileX) + 4 * (Unit.units[i].size - 2);
						int hintY = map.tileToScreenY(Unit.units[i].tileY);
						attackAnim2.paint(GameCanvas.graphics, hintX, hintY);
					}
				}

				Unit.drawAll(GameCanvas.graphics);
				draw(GameCanvas.graphics);
				canvas.refresh();
				attackAnim2.advance();
				GameCanvas.waitFrame();
			}
		}

		return result;
	}

	private boolean runActionMenu() {
		boolean result = true;
		canvas.updateKeyEdges();
		int selected = 0;
		int rowY = baseY - 25;
		long hintUntil = System.currentTimeMillis() + 2000L;
		int[] icons = new int[] { 7, 9, 8 };
		resetIdleTicks();

		while (!canvas.isSoftKeyOrMenuPressed() && !canvas.isLeftSoftPressed()) {
			GameCanvas.markFrameStart();
			canvas.updateKeyEdges();
			drawFrame();
			int count = 0;
			backdrop.setFrame(7, true);
			backdrop.paint(GameCanvas.graphics, columnX[0], rowY);
			// Further skills appear only with enough mana and a high enough level.
			if (Unit.units[currentIndex].mana >= 100 && tierTable[currentLevel] > 0) {
				backdrop.setFrame(9, true);
				backdrop.paint(GameCanvas.graphics, columnX[1], rowY);
				++count;
			}

			if (Unit.units[currentIndex].mana >= 200 && tierLimits[currentLevel] > 0) {
				backdrop.setFrame(8, true);
				backdrop.paint(GameCanvas.graphics, columnX[2], rowY);
				++count;
			}

			backdrop.setFrame(15, true);
			backdrop.paint(GameCanvas.graphics, columnX[selected], rowY);
			if (hintUntil < System.currentTimeMillis()) {
				drawLabel(GameCanvas.graphics, columnX[selected] - 3, rowY - 40, icons[selected]);
			}

			canvas.refresh();
			if (GameCanvas.anyGameKeyPressed()) {
				hintUntil = System.currentTimeMillis() + 2000L;
			}

			if (GameCanvas.isUpPressed()) {
				--selected;
			}

			if (GameCanvas.isFirePressed()) {
				++selected;
			}

			if (selected < 0) {
				selected = 0;
			}

			// The selection cannot move past the last skill shown.
			if (selected > count) {
				selected = count;
			}

			GameCanvas.waitFrame();
		}

		if (canvas.isSoftKeyOrMenuPressed()) {
			result = false;
			if (selected == 0) {
				// Only the targeted skill can return the player to the command menu. When it does,
				// the cursor goes back to unit 0.
				if (result = runTargetedSkill()) {
					map.setCursor(Unit.units[0].tileX, Unit.units[0].tileY);
				}
			} else if (selected == 1) {
				runDeployment();
			} else if (selected == 2) {
				runRepair();
			}
		}

		return result;
	}

	private void runDeployment() {
		activeIndex = -1;
		Unit unit = Unit.units[currentIndex];
		// The skill costs 100 mana, taken before the animation plays.
		unit.mana -= 100;

		int startX = map.tileToScreenX(unit.tileX) - 16;
		int startY = map.tileToScreenY(unit.tileY) + 16;

		effectImages.setFrame(2, true);
		resetIdleTicks();

		while (!effectImages.ended && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			map.drawMap(GameCanvas.graphics);
			effectImages.paint(GameCanvas.graphics, startX, startY);
			Unit.drawAll(GameCanvas.graphics);
			draw(GameCanvas.graphics);
			canvas.refresh();
			effectImages.advance();
			GameCanvas.waitFrame();
		}

		effect1Images.setFrame(1, true);
		resetIdleTicks();

		while (!effect1Images.ended && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			map.drawMap(GameCanvas.graphics);
			Unit.drawAll(GameCanvas.graphics);

			for (int i = 0; i < 35; ++i) {
				if (Unit.units[i] != null) {
					int cellX = map.tileToScreenX(Unit.units[i].tileX) + 4 * (Unit.units[i].size - 1);
					int cellY = map.tileToScreenY(Unit.units[i].tileY) - Unit.units[i].size * 8 - 4;
					if (!Unit.isOffScreen(cellX, cellY) && Unit.units[i].team == 0 && Unit.units[i].state != 4) {
						effect1Images.paint(GameCanvas.graphics, cellX, cellY);
					}
				}
			}

			draw(GameCanvas.graphics);
			canvas.refresh();
			effect1Images.advance();
			GameCanvas.waitFrame();
		}

		// Grant every friendly unit a bonus lasting three turns.
		Unit.hudState = tierTable[currentLevel];

		for (int i = 0; i < 35; ++i) {
			if (Unit.units[i] != null && Unit.units[i].team == 0) {
				Unit.units[i].elapsedTicks += Unit.hudState;
				Unit.units[i].lastFrame = 3;
			}
		}

	}

	private void runRepair() {
		activeIndex = -1;
		Unit unit = Unit.units[currentIndex];
		int cellX = map.tileToScreenX(unit.tileX);
		int cellY = map.tileToScreenY(unit.tileY) + 8;
		effectImages.setFrame(3, true);
		attackAnim2.setFrame(1, true);
		// The skill costs 200 mana. For the first ten frames only the caster effect plays.
		unit.mana -= 200;

		int i;
		for (i = 0; i < 10; ++i) {
			GameCanvas.markFrameStart();
			map.drawMap(GameCanvas.graphics);
			effectImages.paint(GameCanvas.graphics, cellX, cellY);
			Unit.drawAll(GameCanvas.graphics);
			draw(GameCanvas.graphics);
			canvas.refresh();
			effectImages.advance();
			GameCanvas.waitFrame();
		}

		resetIdleTicks();

		while ((!effectImages.isDone() || !attackAnim2.isDone()) && !isIdleTimeout()) {
			GameCanvas.markFrameStart();
			map.drawMap(GameCanvas.graphics);
			effectImages.paint(GameCanvas.graphics, cellX, cellY);

			for (i = 0; i < 35; ++i) {
				if (Unit.units[i] != null && Unit.units[i].state == 4 && Unit.units[i].team == 0) {
					int hintX = map.tileToScreenX(Unit.units[i].tileX) + 4 * (Unit.units[i].size - 2);
					int hintY = map.tileToScreenY(Unit.units[i].tileY);
					if (!Unit.isOffScreen(hintX, hintY)) {
						attackAnim2.paint(GameCanvas.graphics, hintX, hintY);
						Unit.units[i].playAnimation(13);
					}
				}
			}

			Unit.drawAll(GameCanvas.graphics);
			draw(GameCanvas.graphics);
			canvas.refresh();
			if (!effectImages.isDone()) {
				effectImages.advance();
			}

			if (!attackAnim2.isDone()) {
				attackAnim2.advance();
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
}
