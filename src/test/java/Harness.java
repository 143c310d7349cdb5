import java.util.regex.Pattern;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator headless, in this JVM, and drives it through the keys
 * that GameCanvas reads. Where the game thread is waiting is read from its stack.
 */
final class Harness {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20;
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;
    private static boolean started = false;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--device", "org/microemu/device/default/motorola.xml",
                    "--appclassloader", "system", "WarIII"});
            awaitMenu();
        }
    }

    static Thread game() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("StoryScene") && thread.isAlive()) {
                return thread;
            }
        }
        return null;
    }

    /** The game's own methods on the game thread's stack, innermost first, each followed by '<'. */
    static String where() {
        Thread thread = game();
        StringBuilder methods = new StringBuilder();
        if (thread != null) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (!frame.getClassName().contains(".")) {
                    methods.append(frame.getMethodName()).append('<');
                }
            }
        }
        return methods.toString();
    }

    static boolean in(String methods) {
        return Pattern.compile("(^|<)" + methods + "<").matcher(where()).find();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            check(end, what);
            Thread.sleep(20);
        }
    }

    private static void check(long end, String what) {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("waited for " + what + "; the game is in " + where());
        }
    }

    static void awaitIn(final String methods) throws Exception {
        await(methods, () -> in(methods));
    }

    /**
     * Waits for an animated menu to read its keys: after the cover's pause and the slide-in, whose
     * frames wait in waitFrame, the menu spins on its keys.
     */
    static void awaitMenu() throws Exception {
        awaitIn("waitMillis<runMenu");
        long end = System.currentTimeMillis() + 60000;
        for (int still = 0; still < 15; Thread.sleep(20)) {
            check(end, "the menu's rows");
            still = in("runMenu") && !in("waitFrame") && !in("waitMillis") ? still + 1 : 0;
        }
    }

    /** Presses and releases a key, held long enough for a frame to see it. */
    static void key(int code) throws Exception {
        StoryScene.canvas.keyPressed(code);
        Thread.sleep(200);
        StoryScene.canvas.keyReleased(code);
        Thread.sleep(400);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Answers every text page with a key until the game reaches methods; returns the pages. */
    static int pagesUntil(final String methods) throws Exception {
        return pagesUntil(methods, () -> in(methods));
    }

    /** Answers every text page with a key while the game is in methods; returns the pages. */
    static int pagesWhile(final String methods) throws Exception {
        awaitIn(methods);
        return pagesUntil("the end of " + methods, () -> !in(methods));
    }

    static int pagesUntil(String what, Condition done) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        int pages = 0;
        while (!done.holds()) {
            check(end, what);
            if (in("waitForKey")) {
                pages++;
                key(SELECT);
            } else {
                Thread.sleep(20);
            }
        }
        return pages;
    }

    /** Waits for the player to move a unit, and cancels moves until it is the unit in slot. */
    static Unit turnOf(int slot) throws Exception {
        awaitIn("moveCurrentUnit");
        long end = System.currentTimeMillis() + 60000;
        while (StoryScene.currentIndex != slot) {
            check(end, "the turn of slot " + slot);
            final int current = StoryScene.currentIndex;
            key(SOFT_LEFT);
            await("the next unit", () -> in("moveCurrentUnit") && StoryScene.currentIndex != current);
        }
        return Unit.units[slot];
    }

    /** Confirms the unit's move where it stands, then runs a command of the command bar. */
    static void command(int action) throws Exception {
        key(SELECT);
        awaitIn("runCommandBar");
        int index = 0;
        while (Unit.commandSlots[index] != action) {
            if (++index == 7) {
                throw new AssertionError("no command " + action + " for unit " + StoryScene.currentIndex);
            }
        }
        for (int presses = 0; StoryScene.commandIndex != index; presses++) {
            check(presses < 7 ? Long.MAX_VALUE : 0, "command " + action);
            key(RIGHT);
        }
        key(SELECT);
    }

    /** Moves a unit onto the first free ground found around (x, y), outward. */
    static void place(Unit unit, int x, int y) {
        GameMap.markArea(unit.tileX, unit.tileY, unit.size, unit.innerSize, -1);
        for (int r = 0; r < 20; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    if (GameMap.isWalkable(x + dx, y + dy, unit.size, unit.innerSize)) {
                        unit.setPosition(x + dx, y + dy);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no free ground near " + x + "," + y);
    }
}
