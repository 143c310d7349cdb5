import javax.microedition.rms.RecordStore;

/**
 * Holds game progress in static fields and saves or loads it in the record store "WarIII_Save_03".
 * Record 1 holds the settings, record 2 the revealed map, record 3 the units and record 4 the
 * highest level byte.
 */
public final class StoryScene implements Runnable {
    public static GameCanvas canvas;
    public static Sprite attackAnim2 = null;
    public static Unit gameState = null;
    public static byte gameSpeed = 1;
    
    public static int[] levelSlots = new int[10];
    public static int checkpoint = 0;
    public static int currentLevel = 0;
    public static int gold = 0;
    public static int wood = 0;
    public static int foodAmount = 0;
    public static boolean canAttack = true;
    public static boolean canSave = true;

    // Keeps the highest value passed in record 4 and returns it.
    public static final byte storeMaxValue(byte level) {
        byte levelMax = 0;
        byte[] data = new byte[1];
        try {
            RecordStore rS;
            // Opening with create=true makes an empty store when none exists, so this branch
            // returns 0 without adding records.
            if ((rS = RecordStore.openRecordStore("WarIII_Save_03", true)).getNumRecords() < 1) {
                System.out.println("Error: No data there.");
                return 0;
            }
            rS.getRecord(4, data, 0);
            // Signed byte comparison: a level above 127 wraps negative and never beats the stored
            // value.
            if ((levelMax = level) > data[0]) {
                data[0] = levelMax;
                rS.setRecord(4, data, 0, data.length);
            } else {
                levelMax = data[0];
            }
        } catch (Exception e) {
            System.out.println("Error!NoPassed.");
            // Reached when record 4 cannot be read or written. It seeds four records on an empty
            // store and resets record 4 to 0. If the failure was in the read, 0 is returned.
            try {
                data[0] = 0;
                RecordStore rS;
                if ((rS = RecordStore.openRecordStore("WarIII_Save_03", true)).getNumRecords() == 0) {
                    rS.addRecord(data, 0, data.length);
                    rS.addRecord(data, 0, data.length);
                    rS.addRecord(data, 0, data.length);
                    rS.addRecord(data, 0, data.length);
                }
                rS.setRecord(4, data, 0, data.length);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return levelMax;
    }

    // Record 1 holds the settings, record 2 the revealed map, record 3 the units (93 bytes each).
    public static final void saveGame() {
        System.out.println("Saving Game...");
        try {
            RecordStore rS = RecordStore.openRecordStore("WarIII_Save_03", true);
            byte[] savedSettings = new byte[56];
            if (rS.getNumRecords() == 0) {
                // On an empty store, four 1-byte records are added first so that setRecord on ids
                // 1 to 4 has something to replace. Record 4 is the one storeMaxValue keeps.
                rS.addRecord(savedSettings, 0, 1);
                rS.addRecord(savedSettings, 0, 1);
                rS.addRecord(savedSettings, 0, 1);
                rS.addRecord(savedSettings, 0, 1);
            }
            // currentLevel, checkpoint and the head cache values keep only their low byte. They
            // come back in the signed range -128 to 127.
            savedSettings[0] = (byte)currentLevel;
            // Gold and wood are stored big-endian in bytes 1-4 and 5-8. For example, gold 1000 =
            // 0x000003E8 is stored as 0, 0, 3, -24.
            savedSettings[1] = (byte)((gold >> 24) & 0xff);
            savedSettings[2] = (byte)((gold >> 16) & 0xff);
            savedSettings[3] = (byte)((gold >> 8) & 0xff);
            savedSettings[4] = (byte)((gold >> 0) & 0xff);
            savedSettings[5] = (byte)((wood >> 24) & 0xff);
            savedSettings[6] = (byte)((wood >> 16) & 0xff);
            savedSettings[7] = (byte)((wood >> 8) & 0xff);
            savedSettings[8] = (byte)((wood >> 0) & 0xff);
            // Packs the two flags into 0 to 3, with canAttack as bit 0 and canSave as bit 1.
            if ((!canAttack) && (!canSave)) {
                savedSettings[9] = 0;
            } else if ((canAttack) && (!canSave)) {
                savedSettings[9] = 1;
            } else if ((!canAttack) && (canSave)) {
                savedSettings[9] = 2;
            } else if ((canAttack) && (canSave)) {
                savedSettings[9] = 3;
            }
            savedSettings[10] = (byte)Unit.headCachedX[0];  
            savedSettings[11] = (byte)Unit.headCachedX[1];
            savedSettings[12] = (byte)Unit.headCachedY[0];  
            savedSettings[13] = (byte)Unit.headCachedY[1];
            savedSettings[14] = (byte)checkpoint;
            // Level slots take bytes 15 to 54, four bytes each, so gameSpeed lands at 15 + 40 =
            // 55, the last of the 56 bytes.
            for (int i = 0; i < 10; ++i) {
                savedSettings[4 * i + 15] = (byte)((levelSlots[i] >> 24) & 0xff);
                savedSettings[4 * i + 16] = (byte)((levelSlots[i] >> 16) & 0xff);
                savedSettings[4 * i + 17] = (byte)((levelSlots[i] >> 8) & 0xff);
                savedSettings[4 * i + 18] = (byte)((levelSlots[i] >> 0) & 0xff);
            }
            savedSettings[15 + (4 * 10)] = gameSpeed;
            // Records are written in the order 1, 2, 3. A failure part way leaves the earlier
            // records already replaced.
            rS.setRecord(1, savedSettings, 0, savedSettings.length);
            byte[] savedData = new byte[GameMap.revealed.length];
            for (int i = 0; i < GameMap.revealed.length; i++) {
                // Stored inverted: 0 means revealed and 1 means hidden. loadGame reads width *
                // height bytes back, so that product must equal revealed.length.
                if (GameMap.revealed[i]) {
                    savedData[i] = 0;
                } else {
                    savedData[i] = 1;
                }
            }
            rS.setRecord(2, savedData, 0, savedData.length);

            int sgc = 93;
            // 35 unit slots of 93 bytes each, 35 * 93 = 3255. loadGame reads the same offsets, so
            // any field added or moved here must change there too.
            byte[] savedUnits = new byte[3255];
            
            int offset = 0;
            for (int i = 0; i < 35; i++) {
                Unit u = Unit.units[i];
                // Bytes 59 to 62 hold the type id and are preset to -1 before the null check, so
                // an empty slot loads as a negative type id and is skipped. A live unit overwrites
                // them at 199, so a unit with a negative typeId is also skipped on load.
                savedUnits[offset + 59] = -1;
                savedUnits[offset + 60] = -1;
                savedUnits[offset + 61] = -1;
                savedUnits[offset + 62] = -1;
                if (u == null) {
                    offset += sgc;
                    continue;
                }
                
                savedUnits[offset + 0] = (byte)((u.health >> 24) & 0xff);
                savedUnits[offset + 1] = (byte)((u.health >> 12) & 0xff);
                savedUnits[offset + 2] = (byte)((u.health >> 8) & 0xff);
                savedUnits[offset + 3] = (byte)((u.health >> 0) & 0xff);
                
                savedUnits[offset + 4] = (byte)((u.maxHealth >> 24) & 0xff);
                savedUnits[offset + 5] = (byte)((u.maxHealth >> 12) & 0xff);
                savedUnits[offset + 6] = (byte)((u.maxHealth >> 8) & 0xff);
                savedUnits[offset + 7] = (byte)((u.maxHealth >> 0) & 0xff);
                
                savedUnits[offset + 8] = (byte)((u.mana >> 24) & 0xff);
                savedUnits[offset + 9] = (byte)((u.mana >> 12) & 0xff);
                savedUnits[offset + 10] = (byte)((u.mana >> 8) & 0xff);
                savedUnits[offset + 11] = (byte)((u.mana >> 0) & 0xff);
                
                savedUnits[offset + 12] = (byte)((u.maxMana >> 24) & 0xff);
                savedUnits[offset + 13] = (byte)((u.maxMana >> 12) & 0xff);
                savedUnits[offset + 14] = (byte)((u.maxMana >> 8) & 0xff);
                savedUnits[offset + 15] = (byte)((u.maxMana >> 0) & 0xff);
                
                savedUnits[offset + 16] = (byte)((u.moveRange >> 24) & 0xff);
                savedUnits[offset + 17] = (byte)((u.moveRange >> 12) & 0xff);
                savedUnits[offset + 18] = (byte)((u.moveRange >> 8) & 0xff);
                savedUnits[offset + 19] = (byte)((u.moveRange >> 0) & 0xff);
                
                
                savedUnits[offset + 20] = (byte)((u.spawnDelay >> 24) & 0xff);
                savedUnits[offset + 21] = (byte)((u.spawnDelay >> 12) & 0xff);
                savedUnits[offset + 22] = (byte)((u.spawnDelay >> 8) & 0xff);
                savedUnits[offset + 23] = (byte)((u.spawnDelay >> 0) & 0xff);
                
                savedUnits[offset + 24] = (byte)((u.elapsedTicks >> 24) & 0xff);
                savedUnits[offset + 25] = (byte)((u.elapsedTicks >> 12) & 0xff);
                savedUnits[offset + 26] = (byte)((u.elapsedTicks >> 8) & 0xff);
                savedUnits[offset + 27] = (byte)((u.elapsedTicks >> 0) & 0xff);
                
                // size, innerSize, attackTimer, team and state each keep only one byte. animFrame
                // keeps two.
                savedUnits[offset + 28] = (byte)(u.size & 0xff);
                savedUnits[offset + 29] = (byte)(u.innerSize & 0xff);
                savedUnits[offset + 30] = (byte)((u.pixelWidth >> 24) & 0xff);
                savedUnits[offset + 31] = (byte)((u.pixelWidth >> 12) & 0xff);
                savedUnits[offset + 32] = (byte)((u.pixelWidth >> 8) & 0xff);
                savedUnits[offset + 33] = (byte)((u.pixelWidth >> 0) & 0xff);
                savedUnits[offset + 34] = (byte)((u.shadowHeight >> 24) & 0xff);
                savedUnits[offset + 35] = (byte)((u.shadowHeight >> 12) & 0xff);
                savedUnits[offset + 36] = (byte)((u.shadowHeight >> 8) & 0xff);
                savedUnits[offset + 37] = (byte)((u.shadowHeight >> 0) & 0xff);
                savedUnits[offset + 38] = (byte)((u.lastFrame >> 24) & 0xff);
                savedUnits[offset + 39] = (byte)((u.lastFrame >> 12) & 0xff);
                savedUnits[offset + 40] = (byte)((u.lastFrame >> 8) & 0xff);
                savedUnits[offset + 41] = (byte)((u.lastFrame >> 0) & 0xff);
                savedUnits[offset + 42] = (byte)((u.attackCooldown >> 24) & 0xff);
                savedUnits[offset + 43] = (byte)((u.attackCooldown >> 12) & 0xff);
                savedUnits[offset + 44] = (byte)((u.attackCooldown >> 8) & 0xff);
                savedUnits[offset + 45] = (byte)((u.attackCooldown >> 0) & 0xff);
                savedUnits[offset + 46] = (byte)((u.slotId >> 24) & 0xff);
                savedUnits[offset + 47] = (byte)((u.slotId >> 12) & 0xff);
                savedUnits[offset + 48] = (byte)((u.slotId >> 8) & 0xff);
                savedUnits[offset + 49] = (byte)((u.slotId >> 0) & 0xff);
                savedUnits[offset + 50] = (byte)((u.targetSlot >> 24) & 0xff);
                savedUnits[offset + 51] = (byte)((u.targetSlot >> 12) & 0xff);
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
                
                savedUnits[offset + 56] = (byte)u.attackTimer;
                savedUnits[offset + 57] = (byte)u.team;
                savedUnits[offset + 58] = (byte)u.state;
                savedUnits[offset + 59] = (byte)((u.typeId >> 24) & 0xff);
                savedUnits[offset + 60] = (byte)((u.typeId >> 12) & 0xff);
                savedUnits[offset + 61] = (byte)((u.typeId >> 8) & 0xff);
                savedUnits[offset + 62] = (byte)((u.typeId >> 0) & 0xff);
                savedUnits[offset + 63] = (byte)((u.tileX >> 24) & 0xff);
                savedUnits[offset + 64] = (byte)((u.tileX >> 12) & 0xff);
                savedUnits[offset + 65] = (byte)((u.tileX >> 8) & 0xff);
                savedUnits[offset + 66] = (byte)((u.tileX >> 0) & 0xff);
                savedUnits[offset + 67] = (byte)((u.tileY >> 24) & 0xff);
                savedUnits[offset + 68] = (byte)((u.tileY >> 12) & 0xff);
                savedUnits[offset + 69] = (byte)((u.tileY >> 8) & 0xff);
                savedUnits[offset + 70] = (byte)((u.tileY >> 0) & 0xff);
                savedUnits[offset + 71] = (byte)((u.animFrame >> 8) & 0xff);
                savedUnits[offset + 72] = (byte)((u.animFrame >> 0) & 0xff);
                savedUnits[offset + 73] = (byte)((u.animTimer >> 24) & 0xff);
                savedUnits[offset + 74] = (byte)((u.animTimer >> 12) & 0xff);
                savedUnits[offset + 75] = (byte)((u.animTimer >> 8) & 0xff);
                savedUnits[offset + 76] = (byte)((u.animTimer >> 0) & 0xff);
                savedUnits[offset + 77] = (byte)((u.facing >> 24) & 0xff);
                savedUnits[offset + 78] = (byte)((u.facing >> 12) & 0xff);
                savedUnits[offset + 79] = (byte)((u.facing >> 8) & 0xff);
                savedUnits[offset + 80] = (byte)((u.facing >> 0) & 0xff);
                savedUnits[offset + 81] = (byte)((u.animPhase >> 24) & 0xff);
                savedUnits[offset + 82] = (byte)((u.animPhase >> 12) & 0xff);
                savedUnits[offset + 83] = (byte)((u.animPhase >> 8) & 0xff);
                savedUnits[offset + 84] = (byte)((u.animPhase >> 0) & 0xff);
                savedUnits[offset + 85] = (byte)((u.lastAction >> 24) & 0xff);
                savedUnits[offset + 86] = (byte)((u.lastAction >> 12) & 0xff);
                savedUnits[offset + 87] = (byte)((u.lastAction >> 8) & 0xff);
                savedUnits[offset + 88] = (byte)((u.lastAction >> 0) & 0xff);
                savedUnits[offset + 89] = (byte)((u.foodCost >> 24) & 0xff);
                savedUnits[offset + 90] = (byte)((u.foodCost >> 12) & 0xff);
                savedUnits[offset + 91] = (byte)((u.foodCost >> 8) & 0xff);
                savedUnits[offset + 92] = (byte)((u.foodCost >> 0) & 0xff);
                
                offset += sgc;
            }
                    
            rS.setRecord(3, savedUnits, 0, savedUnits.length);
            rS.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Saved.");
    }
  
    /**
     * Reads only the level byte from record 1. Everything else stays as it is.
     */
    public static final void loadMode() {
        try {
            RecordStore rS;
            if ((rS = RecordStore.openRecordStore("WarIII_Save_03", true)).getNumRecords() < 1) {
                System.out.println("Error: No data there.");
                return;
            }
            byte[] savedSettings = new byte[56];
            // Record 1 is always written as 56 bytes by saveGame. A one-byte record from a store
            // seeded by storeMaxValue makes the reads past byte 0 come back as zero.
            rS.getRecord(1, savedSettings, 0);
            currentLevel = savedSettings[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static final void loadGame() {
        try {
            RecordStore rS;
            if ((rS = RecordStore.openRecordStore("WarIII_Save_03", true)).getNumRecords() < 1) {
                System.out.println("Error: No data there.");
                return;
            }
            // Existing units are released before any record is read. If a later read fails, the
            // game is left with no units.
            Unit.releaseAll();
            
            byte[] savedSettings = new byte[56];
            rS.getRecord(1, savedSettings, 0);
            currentLevel = savedSettings[0];
            gold = bytesToInt(savedSettings[1], savedSettings[2], savedSettings[3], savedSettings[4]);
            wood = bytesToInt(savedSettings[5], savedSettings[6], savedSettings[7], savedSettings[8]);
            canAttack = false;
            canSave = false;
            // 0 leaves both flags false, and any value other than 0, 1 or 2 sets both true.
            if(savedSettings[9] == 0) {
                canAttack = false;
            } else if(savedSettings[9] == 1) {
                canAttack = true;
            } else if (savedSettings[9] == 2) {
                canSave = true;
            } else {
                canSave = true;
                canAttack = true;
            }
            Unit.headCachedX[0] = savedSettings[10];
            Unit.headCachedX[1] = savedSettings[11];
            Unit.headCachedY[0] = savedSettings[12];
            Unit.headCachedY[1] = savedSettings[13];
            checkpoint = savedSettings[14];
            for (int i = 0; i < 10; i++) {
                levelSlots[i] = bytesToInt(savedSettings[4 * i + 15], savedSettings[4 * i + 16], savedSettings[4 * i + 17], savedSettings[4 * i + 18]);
            }
            gameSpeed = savedSettings[15 + (4 * 10)];
            
            byte[] savedData;
            savedData = new byte[GameMap.width * GameMap.height];
            rS.getRecord(2, savedData, 0);
            for (int i = 0; i < GameMap.revealed.length; i++) {
                if (savedData[i] == 0) {
                    GameMap.revealed[i] = true;
                } else {
                    GameMap.revealed[i] = false;
                }
            }

            int sgc = 93;
            byte[] loadUnits;
            loadUnits = new byte[3255];
            rS.getRecord(3, loadUnits, 0);
            
            Unit slot_0 = null;
            int offset = 0;
            // The shared Unit instance is created on first load from canvas, so canvas must be set
            // before the first loadGame.
            if (gameState == null) {
                gameState = Unit.getInstance(canvas);
            }
            
            for (int i = 0; i < 35; i++) {
                int typeId;
                // A negative type id marks an empty slot.
                if ((typeId = bytesToInt(loadUnits[offset + 59], loadUnits[offset + 60], loadUnits[offset + 61], loadUnits[offset + 62])) < 0) {
                    offset += sgc;
                    continue;
                }
                System.out.println("========= LoadUnit =========");
                // After spawning into slot i, every saved field is written over the unit found in
                // Unit.units[i].
                gameState.spawnUnit(typeId, 0, i);
                slot_0 = Unit.units[i];

                slot_0.health = bytesToInt(loadUnits[offset + 0], loadUnits[offset + 1], loadUnits[offset + 2], loadUnits[offset + 3]);
                slot_0.maxHealth = bytesToInt(loadUnits[offset + 4], loadUnits[offset + 5], loadUnits[offset + 6], loadUnits[offset + 7]);
                slot_0.mana = bytesToInt(loadUnits[offset + 8], loadUnits[offset + 9], loadUnits[offset + 10], loadUnits[offset + 11]);
                slot_0.maxMana = bytesToInt(loadUnits[offset + 12], loadUnits[offset + 13], loadUnits[offset + 14], loadUnits[offset + 15]);
                slot_0.moveRange = bytesToInt(loadUnits[offset + 16], loadUnits[offset + 17], loadUnits[offset + 18], loadUnits[offset + 19]);
                slot_0.spawnDelay = bytesToInt(loadUnits[offset + 20], loadUnits[offset + 21], loadUnits[offset + 22], loadUnits[offset + 23]);

                slot_0.elapsedTicks = bytesToInt(loadUnits[offset + 24], loadUnits[offset + 25], loadUnits[offset + 26], loadUnits[offset + 27]);
                
                slot_0.size = loadUnits[offset + 28];
                slot_0.innerSize = loadUnits[offset + 29];
                slot_0.pixelWidth = bytesToInt(loadUnits[offset + 30], loadUnits[offset + 31], loadUnits[offset + 32], loadUnits[offset + 33]);
                slot_0.shadowHeight = bytesToInt(loadUnits[offset + 34], loadUnits[offset + 35], loadUnits[offset + 36], loadUnits[offset + 37]);
                slot_0.lastFrame = bytesToInt(loadUnits[offset + 38], loadUnits[offset + 39], loadUnits[offset + 40], loadUnits[offset + 41]);
                slot_0.attackCooldown = bytesToInt(loadUnits[offset + 42], loadUnits[offset + 43], loadUnits[offset + 44], loadUnits[offset + 45]);
                slot_0.slotId = bytesToInt(loadUnits[offset + 46], loadUnits[offset + 47], loadUnits[offset + 48], loadUnits[offset + 49]);

                slot_0.targetSlot = bytesToInt(loadUnits[offset + 50], loadUnits[offset + 51], loadUnits[offset + 52], loadUnits[offset + 53]);
                slot_0.selected = false;
                slot_0.showOverlay = false;
                // Only a stored value of exactly 1 counts as true.
                if (loadUnits[offset + 54] == 1) {
                    slot_0.selected = true;
                }
                if (loadUnits[offset + 55] == 1) {
                    slot_0.showOverlay = true;
                }
                
                slot_0.attackTimer = loadUnits[offset + 56];
                slot_0.team = loadUnits[offset + 57];
                slot_0.state = loadUnits[offset + 58];
                slot_0.typeId = bytesToInt(loadUnits[offset + 59], loadUnits[offset + 60], loadUnits[offset + 61], loadUnits[offset + 62]);
                slot_0.tileX = bytesToInt(loadUnits[offset + 63], loadUnits[offset + 64], loadUnits[offset + 65], loadUnits[offset + 66]);
                slot_0.tileY = bytesToInt(loadUnits[offset + 67], loadUnits[offset + 68], loadUnits[offset + 69], loadUnits[offset + 70]);
                slot_0.animFrame = (short)bytesToShort(loadUnits[offset + 71], 
                        loadUnits[offset + 72]);
                slot_0.animTimer = bytesToInt(loadUnits[offset + 73], loadUnits[offset + 74], loadUnits[offset + 75], loadUnits[offset + 76]);
                slot_0.facing = bytesToInt(loadUnits[offset + 77], loadUnits[offset + 78], loadUnits[offset + 79], loadUnits[offset + 80]);
                slot_0.animPhase = bytesToInt(loadUnits[offset + 81], loadUnits[offset + 82], loadUnits[offset + 83], loadUnits[offset + 84]);
                slot_0.lastAction = bytesToInt(loadUnits[offset + 85], loadUnits[offset + 86], loadUnits[offset + 87], loadUnits[offset + 88]);
                slot_0.foodCost = bytesToInt(loadUnits[offset + 89], loadUnits[offset + 90], loadUnits[offset + 91], loadUnits[offset + 92]);
                // foodAmount is not reset here. Each team-0 unit with a nonzero state lowers it by
                // one, starting from whatever value it already holds.
                if ((slot_0.team == 0) && (slot_0.state != 0)) {
                    foodAmount -= 1;
                }
                // Units in state 4 are not marked on the map.
                if (slot_0.state != 4) {
                    GameMap.markUnit(slot_0.tileX, slot_0.tileY, slot_0.size, slot_0.innerSize, slot_0.slotId);
                }
               offset += sgc;
            }
            rS.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
