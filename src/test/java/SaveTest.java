/*
 * Leaves matches and resumes them through the main menu's continue item, text 340, which is listed
 * while a save exists and is gone after a finished match. Tests run in name order, so d runs
 * before e. Each test depends on the screen and match that the one before it left.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Saving a match when it is left, continuing it, and options kept between runs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends Emu {
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    /**
     * Picks the second item of the given menu, which leaves the match, and waits for the main
     * menu.
     */
    static void quitFrom(int menu) throws Exception {
        waitForMenu(menu);
        pick(1);
        waitForMenu(378);
    }

    static GameCanvas continueGame() throws Exception {
        assertArrayEquals(new String[] {text(384), text(340), text(149), text(150)}, items());
        pick(text(340));
        waitFor("match resumed", () -> app.loadingScreen == null && app.currentScreen != null && GameCanvas.gameState != 512);
        return app.currentScreen;
    }

    @Test
    public void a_quitFromPauseSavesAndContinueRestores() throws Exception {
        g = newMatch();
        score();
        livePlay();
        // Records which team's slot 1 was penalized, so the restored match can be checked for the
        // same offender and sit-out time.
        boolean awayPenalized = penalize().team == g.awayTeam;
        int home = g.homeTeamId, away = g.awayTeamId, homeGoals = g.homeTeam.goals, awayGoals = g.awayTeam.goals;
        key(-4, 50);
        int clock = g.gameClock;
        quitFrom(131);
        GameCanvas r = continueGame();
        assertEquals(home, r.homeTeamId);
        assertEquals(away, r.awayTeamId);
        assertEquals(homeGoals, r.homeTeam.goals);
        assertEquals(awayGoals, r.awayTeam.goals);
        assertEquals(1, r.periodNumber);
        Formation team = awayPenalized ? r.awayTeam : r.homeTeam;
        assertTrue(team.penalized == team.players[1] && team.penalized.dashTimer > 0);
        // The restored clock may lag, but by less than two seconds (2 << 12).
        assertTrue(r.gameClock <= clock && r.gameClock > clock - (2 << 12));
        g = r;
    }

    @Test
    public void b_quitAtBreakNeitherSkipsNorRepeatsAPeriod() throws Exception {
        livePlay();
        // With one second left the period ends and the match is left from the break menu; on
        // continue, period 2 must start with a full clock.
        g.gameClock = 4096;
        quitFrom(44);
        GameCanvas r = continueGame();
        assertEquals(2, r.periodNumber);
        assertEquals(app.getOption(2) * 60 << 12, r.gameClock);
        g = r;
    }

    @Test
    public void c_finishedMatchRemovesSave() throws Exception {
        livePlay();
        g.periodNumber = 3;
        // A one-goal lead at the end of period 3 ends the match, after which the main menu is back
        // to three items.
        g.homeTeam.goals = g.awayTeam.goals + 1;
        g.gameClock = 4096;
        waitFor("final screen", () -> GameCanvas.gameState == 16384);
        key(-4, 50);
        waitForMenu(378);
        assertArrayEquals(new String[] {text(384), text(149), text(150)}, items());
    }

    @Test
    public void e_closingTheMidletMidMatchSavesIt() throws Exception {
        // d_ leaves the options list current, so back reaches the main menu before a new match
        // starts.
        command((MenuList) list(), AppNHL2006.menuCommands[2]);
        g = newMatch();
        livePlay();
        // The record is cleared before destroyApp, so a save found afterwards comes from closing
        // the MIDlet.
        app.clearRecord();
        app.destroyApp(true);
        assertTrue(app.loadSave(0));
    }

    @Test
    public void d_optionsAreKept() throws Exception {
        pick(text(149));
        pick(0);
        // Changes the first two options; reloading into a fresh array must give back the same four
        // values.
        pick(1);
        byte[] chosen = app.options.clone();
        app.releaseScreen();
        app.options = new byte[4];
        app.loadOptions();
        assertArrayEquals(chosen, app.options);
    }
}
