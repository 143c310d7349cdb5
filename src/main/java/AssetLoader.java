import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a level's script "/sp<level>.bcp". Each line is a record "event a command arguments",
 * run when event is raised with that value a:
 *   event a unit type team slot x y mode     puts a unit on the map; (x, y) is also its home tile,
 *                                            mode its AI mode (Unit.aiMode, 1 to 6)
 *   event a objective x y                    marks an objective on the minimap
 * Events raised by StoryScene: 1 level start, 4 and 5 around the player's turn, 6 and 7 around
 * the enemy's (a = the turn), 8 a unit died (a = its slot).
 */
public final class AssetLoader {
    private String[][] records = new String[0][];
    // Raised events waiting for process, as event * 256 + a
    private int[] raised = new int[16];
    private int raisedCount = 0;

    private AssetLoader() {
    }

    public static AssetLoader create() {
        return new AssetLoader();
    }

    public final void reset() {
        records = new String[0][];
        raisedCount = 0;
    }

    /** The text of a resource of the jar. */
    static String readText(String name) throws IOException {
        InputStream in = AssetLoader.class.getResourceAsStream(name);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            data.write(c);
        }
        in.close();
        return data.toString().trim();
    }

    public final void load(String name) {
        try {
            String[] lines = readText(name).split("\\s*\n");
            records = new String[lines.length][];
            for (int i = 0; i < lines.length; i++) {
                records[i] = lines[i].trim().split("\\s+");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Raises an event; its records run at the next process call. No script uses b or c. */
    public final void trigger(byte event, byte a, byte b, byte c) {
        if (raisedCount < raised.length) {
            raised[raisedCount++] = event * 256 + (a & 0xff);
        }
    }

    /** Runs, in the order raised, the records of each raised event and its value a. */
    public final void process() {
        for (int e = 0; e < raisedCount; e++) {
            for (int r = 0; r < records.length; r++) {
                String[] record = records[r];
                if (Integer.parseInt(record[0]) * 256 + (Integer.parseInt(record[1]) & 0xff) == raised[e]) {
                    run(record);
                }
            }
        }
        raisedCount = 0;
    }

    private void run(String[] record) {
        int[] v = new int[record.length];
        for (int i = 3; i < record.length; i++) {
            v[i] = Integer.parseInt(record[i]);
        }
        if (record[2].equals("unit")) {
            StoryScene.unitFactory.spawnUnit(v[3], v[4], v[5]);
            Unit unit = Unit.units[v[5]];
            unit.setPosition(v[6], v[7]);
            unit.homeX = v[6];
            unit.homeY = v[7];
            unit.aiMode = v[8];
        } else if (record[2].equals("objective")) {
            for (int i = 0; i < StoryScene.objectives.length; i++) {
                if (StoryScene.objectives[i] < 0) {
                    StoryScene.objectives[i] = v[3] * 1000 + v[4];
                    break;
                }
            }
        }
    }
}
