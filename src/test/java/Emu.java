import java.io.File;
import java.io.FileWriter;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, with the system class loader so that tests
 * reach the program's own classes, and the packaged jar's manifest as its properties.
 */
public class Emu {
    static AppNHL2006 app;
    static GameCanvas g;

    /** Starts the MIDlet once per test JVM and waits for the main menu. */
    static void start() throws Exception {
        if (app != null) {
            return;
        }
        File jar = new File(System.getProperty("midlet.jar"));
        Manifest mf = new JarFile(jar).getManifest();
        File jad = File.createTempFile("midlet", ".jad");
        FileWriter w = new FileWriter(jad);
        for (Object k : mf.getMainAttributes().keySet()) {
            w.write(k + ": " + mf.getMainAttributes().getValue(k.toString()) + "\n");
        }
        w.write("MIDlet-Jar-URL: " + jar.toURI() + "\n");
        w.close();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "AppNHL2006"});
        waitFor("main menu", () -> current() instanceof MenuList && MenuList.state == MenuList.MAIN_MENU_STATE);
        app = AppNHL2006.instance;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (AppNHL2006.instance != null && c.ok()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits for the menu list titled with text id, then for the display events queued before it:
     * the canvas's hideNotify comes after the menu is current, and it would pause a game that an
     * answer picked at once had resumed.
     */
    static void waitForMenu(int id) throws Exception {
        waitFor("menu " + id, () -> current() instanceof MenuList && list().getTitle().equals(text(id)));
        boolean[] done = {false};
        Display.getDisplay(app).callSerially(() -> done[0] = true);
        waitFor("display events", () -> done[0]);
    }

    static Displayable current() {
        return Display.getDisplay(AppNHL2006.instance).getCurrent();
    }

    static List list() {
        return (List) current();
    }

    static String[] items() {
        List l = list();
        String[] s = new String[l.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = l.getString(i);
        }
        return s;
    }

    /** Picks the item with this text (or, for a number, at this index) in the current list. */
    static void pick(Object item) throws Exception {
        List l = list();
        int index = -1;
        for (int i = 0; i < l.size(); i++) {
            if (item instanceof Integer ? i == (Integer) item : l.getString(i).equals(item)) {
                index = i;
            }
        }
        assertTrue("no item " + item, index >= 0);
        l.setSelectedIndex(index, true);
        ((CommandListener) l).commandAction(List.SELECT_COMMAND, l);
        settle(l);
    }

    static void command(CommandListener on, Command c) throws Exception {
        Displayable d = current();
        on.commandAction(c, d);
        settle(d);
    }

    /** Display.setCurrent takes effect later: waits for the screen to change, at most a second. */
    static void settle(Displayable before) throws Exception {
        for (int i = 0; i < 50 && current() == before; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
    }

    static String text(int id) {
        return AppNHL2006.getString(id);
    }

    /** Presses and releases a key on the game canvas, holding it for ms. */
    static void key(int code, int ms) throws Exception {
        app.canvas.keyPressed(code);
        Thread.sleep(ms);
        app.canvas.keyReleased(code);
        Thread.sleep(60);
    }

    /** Starts a match between the first two teams and waits for the face-off. */
    static GameCanvas newMatch() throws Exception {
        pick(text(384));
        pick(0);
        pick(0);
        waitFor("match loaded", () -> app.loadingScreen == null && app.currentScreen != null);
        return app.currentScreen;
    }

    /**
     * Calls a foul on slot 1 of the team that carries the puck, so the penalty is not deferred
     * until that team gains it (the computer team, weakened by the difficulty, may not gain it for
     * a minute or more), and on a team none of whose players sits out a foul called in play, which
     * would make the game ignore this one; then waits for it and returns the penalized player.
     */
    static Player penalize() throws Exception {
        Player[] p = new Player[1];
        waitFor("a team carrying the puck, none of it penalized", () -> {
            Player carrier = g.puckCarrier;
            p[0] = carrier != null && carrier.team.penalized == null ? carrier.team.players[1] : null;
            return p[0] != null;
        });
        g.handleEvent(p[0], 8192, p[0], 0);
        waitFor("penalty called", () -> p[0].team.penalized == p[0] && p[0].dashTimer > 0);
        return p[0];
    }

    static void livePlay() throws Exception {
        waitFor("live play", () -> GameCanvas.gameState == 32 && !g.menuShown);
    }

    /** Drops the loose puck inside the bottom net, which the team without 0x40 shoots at. */
    static Formation score() throws Exception {
        livePlay();
        waitFor("loose puck", () -> g.puckCarrier == null);
        Element net = g.rink.children[1];
        g.puck.setPosition(net.posX, (net.bounds[1] + net.bounds[3]) / 2, 0);
        waitFor("goal", () -> GameCanvas.gameState == 4096);
        return (g.homeTeam.flags & 0x40) == 0 ? g.homeTeam : g.awayTeam;
    }
}
