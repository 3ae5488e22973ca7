/*
 * Walks the menus in name order on one running MIDlet. Each test starts and ends on the main menu,
 * and picks items or fires commands through Emu. Titles and item texts are checked by text id,
 * until the last test confirms exit and ends the MIDlet.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The splash and every menu, as a user reaches them from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Emu {
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void a_startShowsMainMenuAfterSplash() {
        assertEquals(0, app.splashTimer);
        assertEquals(text(378), list().getTitle());
        // With no saved match the main menu has just these three items.
        assertArrayEquals(new String[] {text(384), text(149), text(150)}, items());
    }

    @Test
    public void b_newGameListsTeamsAndBackKeepsFirstPick() throws Exception {
        pick(text(384));
        assertEquals(text(385), list().getTitle());
        String[] all = items();
        assertEquals(30, all.length);
        pick(7);
        assertEquals(text(386), list().getTitle());
        // The second team list leaves out the first pick, so 30 teams give 29 entries.
        assertEquals(29, items().length);
        assertFalse(java.util.Arrays.asList(items()).contains(all[7]));
        // menuCommands[2] acts as back: from the second team list it returns to the first with
        // index 7 still selected, and from there to the main menu.
        command((MenuList) list(), AppNHL2006.menuCommands[2]);
        assertEquals(text(385), list().getTitle());
        assertEquals(7, list().getSelectedIndex());
        command((MenuList) list(), AppNHL2006.menuCommands[2]);
        assertEquals(text(378), list().getTitle());
    }

    @Test
    public void c_optionsCycleValues() throws Exception {
        pick(text(149));
        assertEquals(text(387) + ": " + text(158), items()[0]);
        for (int i = 0; i < 3; i++) {
            // Three picks bring the first option back to its starting text, so it cycles through
            // three values.
            pick(0);
        }
        assertEquals(text(387) + ": " + text(158), items()[0]);
        String[] minutes = {"2", "5", "10", "20"};
        for (int i = 0; i < 4; i++) {
            // (options[2] + 4) % 4 keeps the index in 0..3 for values down to -4; with options[2]
            // at 1 the item ends in ": 5", and four picks walk every duration.
            assertTrue(items()[1], items()[1].endsWith(": " + minutes[(app.options[2] + 4) % 4]));
            pick(1);
        }
        pick(2);
        assertEquals(text(326) + ": " + text(390), items()[2]);
        // The third option alternates between texts 390 and 391 on each pick.
        pick(2);
        assertEquals(text(326) + ": " + text(391), items()[2]);
        pick(3);
        assertEquals(text(376), list().getTitle());
        // The fourth option opens a five-entry language list, and picking entry 0 returns to the
        // options list, so one back reaches the main menu.
        assertEquals(5, items().length);
        pick(0);
        command((MenuList) list(), AppNHL2006.menuCommands[2]);
        assertEquals(text(378), list().getTitle());
    }

    @Test
    public void d_helpFormsShowTextsAndGoBack() throws Exception {
        pick(text(150));
        MenuList help = (MenuList) list();
        int[][] forms = {{152, 315}, {151, 153}, {155, 154}};
        for (int i = 0; i < 3; i++) {
            pick(i);
            Form f = (Form) current();
            assertEquals(text(forms[i][0]), f.getTitle());
            String body = ((javax.microedition.lcdui.StringItem) f.get(0)).getText();
            if (forms[i][1] == 153) {
                // For the form whose body is text 153, the %ver% placeholder must have been
                // replaced by the version.
                assertTrue(body, body.contains("1.0.0") && !body.contains("%ver%"));
            }
            command(help, AppNHL2006.menuCommands[2]);
            assertEquals(text(150), list().getTitle());
        }
        command((MenuList) list(), AppNHL2006.menuCommands[2]);
        assertEquals(text(378), list().getTitle());
    }

    @Test
    public void e_exitAsksAndNoReturns() throws Exception {
        command((MenuList) list(), AppNHL2006.menuCommands[3]);
        assertEquals(text(148), list().getTitle());
        assertArrayEquals(new String[] {text(143), text(144)}, items());
        pick(text(144));
        assertEquals(text(378), list().getTitle());
    }

    @Test
    public void f_exitYesEndsTheMidlet() throws Exception {
        command((MenuList) list(), AppNHL2006.menuCommands[3]);
        List l = list();
        l.setSelectedIndex(0, true);
        ((CommandListener) l).commandAction(List.SELECT_COMMAND, l);
        assertTrue(app.quit && !app.running);
        assertEquals(null, MIDletBridge.getMIDletContext(app));
    }
}
