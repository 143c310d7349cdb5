import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class StoryScene implements Runnable {
   public static GameCanvas canvas;

   // Map of the current level
   public static GameMap map = null;

   // Sprite sheets
   public static Sprite backdrop = null;

   public static Sprite background = null;

   public static Sprite attackAnim = null,
         attackAnim2 = null;

   public static Sprite frameIcon = null;

   // Objective markers, encoded as x * 1000 + y
   public static int[] levelSlots = new int[10];

   public static final int[] actionCodes = {
         -147, -59, 0, // 0 1 2
         -7, -2, -1, // 3 4 5
         0, -2, 0 // 6 7 8
   };

   // Tile the last moved unit ended on
   private static int idleCounter = 0;
   private static int frameCounter = 0;

   public static final int[] levelFiveColors = {
         9, 9, 10, 10, 9, 9, 9, 9, 11, 11, 11, 11, 10, 10, 9, 9, 10, 10, 9, 9, 9, 9, 11, 11, 11, 11, 10, 10,
   };

   // Minimap colours
   public static final int[] colorPalette = {
         0, 2855454, 11562515, 9736827, 2696223, 10378027,
         2303772, 6908486, 14938609, 6189435, 10005687, 3686982, // 0~11
   };
   public static final int[] columnX = { 3, 26, 49, 72, 95, 118, 153 };

   public static int baseY = 0;
   public static boolean exitRequested = false;

   public static Image coverImage = null;

   // Payment status, 99 once the game has been paid for
   public static byte mapSeed = (byte) 157;

   public static boolean showDefaultPortrait = true;
   public static int activeIndex = -1;
   public static boolean menuToggled = false;
   public static int currentLevel = 0;

   // Resources shown in the top bar
   public static int gold = 0;
   public static int lumber = 0;
   public static int foodCapacity = 0;
   public static int foodUsed = 0;

   /**
    * Moves the unit to the reachable tile closest to the target.
    */
   private void moveUnitTo(Unit UnitMonster, int targetX, int targetY) {
      System.out.println("Move2");
      int findX = UnitMonster.tileX;
      int findY = UnitMonster.tileY;
      int dist = 9999;
      UnitMonster.computeReachable();
      // Pick the reachable node nearest to the target
      for (int i = 0; i < 100; i++) {
         if (UnitMonster.pathNodes[i] != null) {
            if (dist > UnitMonster.pathNodes[i].distanceTo(targetX, targetY)) {
               dist = UnitMonster.pathNodes[i].distanceTo(targetX, targetY);
               findX = UnitMonster.pathNodes[i].x;
               findY = UnitMonster.pathNodes[i].y;
            }
         }
      }
      if (UnitMonster.tileX != findX || UnitMonster.tileY != findY) {
         if (map.isPassable(findX, findY)) {
            drawStatusBar();
            map.drawTo(GameMap.mapGraphics);

            UnitMonster.followPath(findX, findY);
         } else {
            UnitMonster.tileX = findX;
            UnitMonster.tileY = findY;
         }
      }
      UnitMonster.playAnimation(Unit.directionOffset);
      Unit.direction = Unit.directionOffset;
      UnitMonster.clearPathNodes();
   }

   // Index of the unit chosen by selectUnit
   public static int nextIndex = -1;

   public final void selectUnit(Unit UnitMonster, int mode) {
      nextIndex = -1;
      // Hero
      if (mode == 0) {
         System.out.println("Select Hero.");
         for (int i = 0; i < 35; i++) {
            if (Unit.units[i] != null && Unit.units[i].typeId == 10) {
               nextIndex = i;
               return;
            }
         }
      }
      // Lowest health
      else if (mode == 2) {
         System.out.println("Select Life.");
         int lifeLastValue = 0;
         for (int i = 0; i < 35; i++) {
            if (Unit.units[i] != null && Unit.units[i].team == 0) {
               nextIndex = i;
               break;
            }
         }
         for (int i = lifeLastValue; i < 35; i++) {
            if (Unit.units[i] != null && Unit.units[i].team == 0) {
               if (Unit.units[i].health < Unit.units[nextIndex].health) {
                  nextIndex = i;
               }
            }
         }
      }
      // Nearest
      else if (mode == 1) {
         System.out.println("Select Near.");
         int lifeLastValue = 0;
         int minDistance = 99;
         int UnitX = 0;
         int UnitY = 0;
         for (int i = lifeLastValue; i < 35; i++) {
            if (Unit.units[i] != null && Unit.units[i].team == 0) {
               nextIndex = i;
               UnitX = Unit.units[nextIndex].tileX;
               UnitY = Unit.units[nextIndex].tileY;
               minDistance = canvas.absValue(UnitMonster.tileX - UnitX) + canvas.absValue(UnitMonster.tileY - UnitY);
               break;
            }
         }
         for (int i = lifeLastValue; i < 35; i++) {
            if (Unit.units[i] != null) {
               UnitX = Unit.units[i].tileX;
               UnitY = Unit.units[i].tileY;
               int dis = canvas.absValue(UnitMonster.tileX - UnitX) + canvas.absValue(UnitMonster.tileY - UnitY);
               if (Unit.units[i].team == 0 && dis < minDistance) {
                  nextIndex = i;
                  minDistance = dis;
               }
            }
         }
      }
   }

   // Unit whose turn it is
   public static int currentIndex = -1;

   /**
    * Lets the player move the current unit until the turn is confirmed or cancelled.
    */
   private void playTurn() {
      activeIndex = -1;
      for (int i = 0; i < 7; i++) {
         Unit.rangeBuffer[i] = -1;
      }
      activeIndex = -1;
      Unit UnitMonster = Unit.units[currentIndex];
      map.centerOn(UnitMonster.tileX, UnitMonster.tileY);
      // Remember the start position for cancelling
      Unit.tickCounter = UnitMonster.tileX;
      Unit.lastTick = UnitMonster.tileY;
      canvas.updateKeyEdges();
      GameMap.highlightUnit(UnitMonster.tileX, UnitMonster.tileY, UnitMonster.size, UnitMonster.innerSize, -1);
      boolean myGo = false;
      moveMapToUnit(currentIndex);

      GameMap.cursorVisible = 1;
      GameMap.offsetX = map.tileToScreenX(UnitMonster.tileX) - 60;
      GameMap.offsetY = map.tileToScreenY(UnitMonster.tileY) - 45;
      int mI = UnitMonster.tileX, mJ = UnitMonster.tileY;
      drawStatusBar();
      map.update();
      Unit.updateUnitOrder();
      resetIdleTicks();
      while (!canvas.isLeftSoftPressed() && !canvas.isMenuPressed()) {
         canvas.markFrameStart();
         canvas.updateKeyEdges();
         map.drawTo(canvas.graphics);

         Unit.drawAll(canvas.graphics);
         renderMap(canvas.graphics);
         canvas.refresh();
         // Movement is limited to the unit's range around its start tile
         if (canvas.isHeld(1)
               && canvas.absValue(UnitMonster.tileX - mI) <= UnitMonster.moveRange
               && canvas.absValue((UnitMonster.tileY - 1) - mJ) <= UnitMonster.moveRange / 2 + 1) {
            UnitMonster.moveUp();
            myGo = true;
            moveMapToUnit(currentIndex);
         } else if (canvas.isHeld(16)
               && canvas.absValue(UnitMonster.tileX - mI) <= UnitMonster.moveRange
               && canvas.absValue((UnitMonster.tileY + 1) - mJ) <= UnitMonster.moveRange / 2 + 1) {
            UnitMonster.moveDown();
            myGo = true;
            moveMapToUnit(currentIndex);
         } else if (canvas.isHeld(64)
               && canvas.absValue((UnitMonster.tileX - 1) - mI) <= UnitMonster.moveRange
               && canvas.absValue(UnitMonster.tileY - mJ) <= UnitMonster.moveRange / 2 + 1) {
            myGo = true;
            UnitMonster.moveLeft();
            moveMapToUnit(currentIndex);
         } else if (canvas.isHeld(4)
               && canvas.absValue((UnitMonster.tileX + 1) - mI) <= UnitMonster.moveRange
               && canvas.absValue(UnitMonster.tileY - mJ) <= UnitMonster.moveRange / 2 + 1) {
            myGo = true;
            UnitMonster.moveRight();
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
            map.recenter();
            map.update();
            Unit.updateUnitOrder();
         }

         // Game menu
         if (canvas.wasPressed(8192)) {
            int beginning = 3;
            resetIdleTicks();
            while (beginning == 3) {
               beginning = runMenu(1);
               if (beginning == 1) {
                  saveGame();
               } else if (beginning == 2) {
                  showBriefing();
               } else if (beginning == 3) {
                  menuToggled = !menuToggled;
                  if (menuToggled) {
                     canvas.playTrack(-1);
                  } else {
                     canvas.stopMusic();
                  }
               } else if (beginning == 4) {
                  exitRequested = true;
                  return;
               }
            }

            drawStatusBar();
            map.update();
            map.drawTo(GameMap.mapGraphics);
            Unit.updateUnitOrder();
            canvas.updateKeyEdges();
         }

         if (myGo && !canvas.anyKeyHeld()) {
            UnitMonster.playAnimation(Unit.directionOffset);
            Unit.direction = Unit.directionOffset;
         }
         canvas.waitFrame();
      }

      UnitMonster.playAnimation(Unit.directionOffset);
      Unit.direction = Unit.directionOffset;
      GameMap.cursorVisible = 0;
      if (canvas.isLeftSoftPressed()) {
         // Cancelled: back to the start position
         UnitMonster.tileX = Unit.tickCounter;
         UnitMonster.tileY = Unit.lastTick;
      }
      else {
         if (canvas.absValue(UnitMonster.tileX - idleCounter) <= 1
               && canvas.absValue(UnitMonster.tileY - frameCounter) <= 1) {
            map.snapTo(UnitMonster.tileX, UnitMonster.tileY);
         } else {
            map.centerOn(UnitMonster.tileX, UnitMonster.tileY);
         }
         idleCounter = UnitMonster.tileX;
         frameCounter = UnitMonster.tileY;
         UnitMonster.state = 2;
      }

      GameMap.highlightUnit(UnitMonster.tileX, UnitMonster.tileY, UnitMonster.size, UnitMonster.innerSize,
            UnitMonster.slotId);
      return;
   }

   /**
    * Shows the whole map scaled down, with units, fog and objective markers.
    */
   public static final void showMapOverview() {
      canvas.fillScreen(0xffffff);
      int colorI = 0;
      canvas.graphics.setColor(0xffffff);
      int xO = (canvas.gameMode - GameMap.width * 2) / 2;
      int yO = (canvas.gameLevel - GameMap.height * 2) / 2;
      GameMap.mapGraphics.setColor(0);
      GameMap.mapGraphics.fillRect(0, 0, 176, 208);
      for (int i = 0; i < GameMap.width; i++) {
         for (int j = 0; j < GameMap.height; j++) {
            byte cellId = GameMap.terrain[j * GameMap.width + i];
            try {
               if (currentLevel < 5) {
                  colorI = unitLevels[cellId];
               }
               if (currentLevel == 5) {
                  colorI = levelFiveColors[cellId];
               }
               if (currentLevel > 5) {
                  colorI = unitRowIds[cellId];
               }
            } catch (Exception e) {
               colorI = 0;
            }
            GameMap.mapGraphics.setColor(colorPalette[colorI]);
            GameMap.mapGraphics.fillRect(i * 2 + xO, j * 2 + yO, 2, 2);
         }
      }
      for (int i = 0; i < GameMap.width; i++) {
         for (int j = 0; j < GameMap.height; j++) {
            byte actionE;
            if ((actionE = GameMap.overlay[j * GameMap.width + i]) == -3) {
               GameMap.mapGraphics.setColor(0xffff00);
               GameMap.mapGraphics.fillArc(i * 2 + xO, j * 2 + yO - 8, 8, 8, 1, 360);
            }
         }
      }

      Object object = null;

      // Pulsing brightness of the unit markers
      int alphaA = -10, alphaB = 240;
      int paintW = 0;
      int paintH = 0;
      int paintWT = GameMap.width * 2;
      int paintHT = GameMap.height * 2;
      canvas.updateKeyEdges();
      resetIdleTicks();
      while (!canvas.anyGameKeyPressed()
            && !canvas.isLeftSoftPressed()
            && !canvas.isSoftKeyOrMenuPressed()) {
         canvas.markFrameStart();
         canvas.updateKeyEdges();

         canvas.graphics.drawImage(GameMap.mapImage, 0, 0, 0);

         for (int i = 0; i < 35; i++) {
            int r = 0, g = 0, b = 0;
            Unit UnitMonster;
            if ((UnitMonster = Unit.units[i]) != null && UnitMonster.state != 4) {
               if (UnitMonster.team == 1) {
                  r = (int) alphaB;
               } else {
                  b = (int) alphaB;
               }

               // The current unit's group is drawn white
               if (UnitMonster.slotId == Unit.units[currentIndex].slotId) {
                  r = (int) alphaB;
                  g = (int) alphaB;
                  b = (int) alphaB;
               }

               canvas.graphics.setColor(r, g, b);
               canvas.graphics.fillRect(UnitMonster.tileX * 2 + xO, UnitMonster.tileY * 2 + yO, 2 * UnitMonster.size,
                     2 * UnitMonster.innerSize);
            }
         }
         for (int i = 0; i < GameMap.width; i++) {
            for (int j = 0; j < GameMap.height; j++) {
               if (!GameMap.fog[j * GameMap.width + i]) {
                  canvas.graphics.setColor(0x000000);
                  canvas.graphics.fillRect(i * 2 + xO, j * 2 + yO, 2, 2);
               }
            }
         }

         alphaB -= alphaA;
         if (alphaB < 150 || alphaB > 240) {
            alphaA = -alphaA;
         }

         // Objective markers with an expanding ring
         for (int i = 0; i < 10; i++) {
            if (levelSlots[i] >= 0) {
               int tx = levelSlots[i] / 1000, ty = levelSlots[i] % 1000;
               if (!GameMap.fog[ty * GameMap.width + tx]) {
                  tx *= 2;
                  ty *= 2;
                  tx += xO;
                  ty += yO;
                  canvas.graphics.setColor(0, 255, 0);
                  canvas.graphics.drawArc(tx - 1, ty - 1, 3, 3, 0, 360);

                  canvas.graphics.setClip(xO, yO, paintWT, paintHT);
                  canvas.graphics.clipRect(xO, yO, paintWT, paintHT);
                  canvas.graphics.drawArc(tx - paintH, ty - paintH, paintW, paintW, 0, 360);

                  canvas.graphics.setClip(0, 0, canvas.gameMode, canvas.gameLevel);
                  canvas.graphics.clipRect(0, 0, canvas.gameMode, canvas.gameLevel);
               }
            }
         }

         paintW += 4;
         paintH += 2;
         if (paintW > 300) {
            paintW = 0;
         }
         if (paintH > 150) {
            paintH = 0;
         }

         canvas.refresh();
         canvas.waitFrame();
      }
      canvas.updateKeyEdges();
   }

   /**
    * Redraws the resource bar and the status panel of the current unit.
    */
   public static final void drawStatusBar() {
      frameIcon.setFrame(15, true);
      frameIcon.draw(canvas.resourceGraphics, 0, 0);
      drawNumber(canvas.resourceGraphics, 26, 14, gold);
      drawNumber(canvas.resourceGraphics, 85, 14, lumber);
      drawNumber2(canvas.resourceGraphics, 159, 14, foodCapacity);
      frameIcon.setFrame(10, true);
      frameIcon.draw(canvas.resourceGraphics, 153, 14);
      drawNumber2(canvas.resourceGraphics, 141, 14, foodUsed);
      canvas.statusGraphics.setColor(0);
      canvas.statusGraphics.fillRect(0, 0, 176, 40);
      if (currentIndex >= 0) {
         if (Unit.units[currentIndex].portrait != null) {
            canvas.statusGraphics.drawImage(Unit.units[currentIndex].portrait, 6, 6, 0);
         }
         // Health and mana bars, 25 pixels at full value
         int healthWidth = 25000 / (Unit.units[currentIndex].maxHealth + 1) * Unit.units[currentIndex].health / 1000;
         canvas.statusGraphics.setColor(0, 130, 0);
         canvas.statusGraphics.drawRect(6, 31, healthWidth, 1);
         canvas.statusGraphics.setColor(0, 252, 0);
         canvas.statusGraphics.drawRect(6, 32, healthWidth, 1);
         int manaWidth = 25000 / (Unit.units[currentIndex].maxMana + 1) * Unit.units[currentIndex].mana / 1000;
         canvas.statusGraphics.setColor(0, 0, 130);
         canvas.statusGraphics.drawRect(6, 34, manaWidth, 1);
         canvas.statusGraphics.setColor(0, 0, 252);
         canvas.statusGraphics.drawRect(6, 35, manaWidth, 1);
      }
      background.draw(canvas.statusGraphics, 0, 38);
      if (currentIndex < 0 || Unit.units[currentIndex].portrait == null) {
         if (showDefaultPortrait) {
            canvas.statusGraphics.drawImage(Unit.defaultPortrait, 0, 4, 0);
         } else {
            canvas.statusGraphics.drawImage(Unit.altPortrait, 0, 4, 0);
         }
      }
      if (currentIndex >= 0) {
         canvas.statusGraphics.setColor(16777215);
         canvas.statusGraphics.drawString(Unit.typeNames[Unit.units[currentIndex].typeId], 47, 7, 0);
         // Damage range
         backdrop.setFrame(16, true);
         backdrop.draw(canvas.statusGraphics, 47, 40);
         drawNumber2(canvas.statusGraphics, 67, 37,
               Unit.baseDamage[Unit.units[currentIndex].typeId] + Unit.units[currentIndex].damageBonus);
         canvas.statusGraphics.setColor(16777215);
         canvas.statusGraphics.drawLine(80, 32, 84, 32);
         drawNumber2(canvas.statusGraphics, 87, 37, Unit.baseDamage[Unit.units[currentIndex].typeId]
               + (Unit.teamWeaponLevel[Unit.units[currentIndex].team] + 1)
                     * Unit.damagePerUpgrade[Unit.units[currentIndex].typeId]
               + Unit.units[currentIndex].damageBonus);
         // Armor
         backdrop.setFrame(17, true);
         backdrop.draw(canvas.statusGraphics, 107, 40);
         drawNumber2(canvas.statusGraphics, 126, 37, Unit.baseArmor[Unit.units[currentIndex].typeId]
               + Unit.teamArmorLevel[Unit.units[currentIndex].team] * 2 + Unit.units[currentIndex].armorBonus);
         // Status icons
         backdrop.setFrame(27, true);
         if (Unit.units[currentIndex].buffTurns > 0) {
            backdrop.draw(canvas.statusGraphics, 125, 21);
         }
         backdrop.setFrame(28, true);
         if (Unit.units[currentIndex].debuffTurns > 0) {
            backdrop.draw(canvas.statusGraphics, 140, 21);
         }
         backdrop.setFrame(26, true);
         if (Unit.units[currentIndex].team == 1 && currentLevel == 8) {
            backdrop.draw(canvas.statusGraphics, 155, 21);
         }
      }
   }

   /**
    * Draws the building overlays, the screen frame and the command icons.
    */
   public static final void renderMap(Graphics graphics) {
      baseY = canvas.gameLevel + canvas.screenOffsetY - 42;
      Image image = null;
      try {
         for (int i = 0; i < GameMap.objectCount; i++) {
            if (GameMap.fog[GameMap.objectTileY[i] * GameMap.width + GameMap.objectTileX[i]]) {
               int screenX = map.tileToScreenX(GameMap.objectTileX[i]);
               int screenY = map.tileToScreenY(GameMap.objectTileY[i]);
               if (!Unit.isHiddenAt(screenX, screenY)) {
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
                     graphics.drawImage(image, screenX, screenY - 24 - image.getHeight(), 0);
                     image = null;
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      background.draw(graphics, 0, 204);
      graphics.drawImage(canvas.topPanelImage, 0, 0, 0);
      graphics.drawImage(canvas.bottomPanelImage, 0, 166, 0);
      for (int i = 0; i < 7; i++) {
         if (Unit.rangeBuffer[i] >= 0) {
            backdrop.setFrame(Unit.rangeBuffer[i], true);
            backdrop.draw(graphics, columnX[i], baseY);
         }
      }
      if (activeIndex != -1) {
         backdrop.setFrame(15, true);
         backdrop.draw(graphics, columnX[activeIndex], baseY);
      }
   }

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

   private static int mIdleTimer = 0;
   private static int IDELT = 30; // frames until isIdleTimeout returns true

   public static final int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
      return (b1 & 0xff) << 24 | (b2 & 0xff) << 16 |
            (b3 & 0xff) << 8 | (b4 & 0xff);
   }

   public static final int bytesToShort(byte b1, byte b2) {
      return (b1 & 0xff) << 8 | (b2 & 0xff);
   }

   /**
    * Asks for the one-time payment unless it has already been made.
    *
    * @return whether the game may continue
    */
   public static final boolean promptPurchase() {
      String sms_port = ((MIDlet) WarIII.midlet).getAppProperty("Joyes-SMS-Port");
      String sms_price = ((MIDlet) WarIII.midlet).getAppProperty("Joyes-SMS-Price");
      String sms_text = ((MIDlet) WarIII.midlet).getAppProperty("Joyes-SMS-Content") + System.getProperty("microedition.platform");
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
            if (canvas.isLeftSoftPressed() || canvas.isSoftKeyOrMenuPressed()) {
               break;
            }
            canvas.updateKeyEdges();
            Thread.yield();
         }
         if (canvas.isSoftKeyOrMenuPressed()) {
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
      mIdleTimer = 0;
   }

   public static final boolean isIdleTimeout() {
      mIdleTimer++;
      if (mIdleTimer > IDELT) {
         return true;
      }
      return false;
   }

   // Pauses for 200 ms
   public static final void waitBriefly() {
      System.gc();
      long cF = System.currentTimeMillis() + 200;
      resetIdleTicks();
      while (true) {
         if (System.currentTimeMillis() >= cF) {
            break;
         }
         Thread.yield();
      }
   }

}
