/*
 * Plays one match through tests that run in name order and share its state. boot starts a match
 * between the first two teams. Each test waits for live play, sets the canvas's clock, period,
 * goals or options directly and checks how the game reacts, ending at the final screen and the
 * main menu.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** One match, from loading through play, goals, breaks and overtime to the final screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends Emu {
    @BeforeClass
    public static void boot() throws Exception {
        start();
        g = newMatch();
    }

    @Test
    public void a_loadingReachesFaceoffAndLivePlay() throws Exception {
        assertEquals(0, app.loadPhase);
        assertEquals(12, g.homeTeam.count + g.awayTeam.count);
        livePlay();
        int clock = g.gameClock;
        Thread.sleep(500);
        // The clock counts down, so half a second of live play must lower it.
        assertTrue(g.gameClock < clock);
        waitFor("a skater carrying the puck", () -> g.puckCarrier != null);
        for (int i = 0; i < 5; i++) {
            assertTrue(g.homeTeam.players[i].hasFlag(0x2) && g.awayTeam.players[i].hasFlag(0x2));
        }
    }

    @Test
    public void a2_easyDifficultyHalvesTheComputerTeam() {
        assertEquals(0, app.options[0]);
        // With difficulty option 0 the away rating is the home rating shifted right once; for
        // example, 81 becomes 40.
        assertEquals(g.homeTeam.rating >> 1, g.awayTeam.rating);
    }

    /**
     * The skater starts from rest, as one moving left may still be turning after the hold; a
     * whistle, a switch to a teammate or a fall during the hold takes another try.
     */
    @Test
    public void b_keysSkateAndFireSwitchesPlayer() throws Exception {
        Player p;
        int x;
        do {
            livePlay();
            p = g.selectedPlayer;
            p.velX = p.velY = 0;
            x = p.posX;
            key(54, 700);
        } while (GameCanvas.gameState != 32 || g.selectedPlayer != p || p.state == 65539);
        assertTrue(p.posX > x);
        // The switch is tested while the home team lacks the puck, so this waits until the puck is
        // loose or with the other side.
        waitFor("live play, puck not with the user's team",
                () -> GameCanvas.gameState == 32 && (g.puckCarrier == null || g.puckCarrier.team != g.homeTeam));
        Player before = g.selectedPlayer;
        key(53, 80);
        assertTrue(g.selectedPlayer != before && g.selectedPlayer.team == g.homeTeam);
    }

    @Test
    public void c_goalCountsAndRestartsAtCentre() throws Exception {
        Formation scorer = score();
        assertEquals(1, scorer.goals);
        assertEquals(0, scorer.opponent.goals);
        waitFor("face-off", () -> GameCanvas.gameState == 1024 && g.puck.posX == g.faceoffX && g.puck.posY == g.faceoffY);
        assertEquals(AppNHL2006.rinkCenterX, g.faceoffX);
    }

    @Test
    public void c2_penaltySendsTheFoulingSkaterOffOnlyWhenPenaltiesAreOn() throws Exception {
        livePlay();
        Player p = g.awayTeam.players[1];
        // Option 1 at 0 turns penalties off, so the foul event must leave offender unset.
        app.options[1] = 0;
        // A foul in play may already have named an offender.
        g.offender = null;
        g.handleEvent(p, 8192, p, 0);
        assertEquals(null, g.offender);
        app.options[1] = 1;
        Player offender = penalize();
        waitFor("skater off the ice", () -> !offender.hasFlag(0x2));
    }

    @Test
    public void d_pauseMenuFromKeyOrHidingContinues() throws Exception {
        livePlay();
        key(-4, 50);
        waitForMenu(131);
        int clock = g.gameClock;
        Thread.sleep(300);
        assertEquals(clock, g.gameClock);
        pick(0);
        assertTrue(!g.menuShown);
        // Picking the first pause item must clear menuShown and restart the clock, and hiding the
        // canvas must bring back the same menu.
        waitFor("clock runs", () -> g.gameClock < clock);
        app.canvas.hideNotify();
        waitForMenu(131);
        pick(0);
    }

    @Test
    public void e_clockEndsPeriodAndContinueChangesEnds() throws Exception {
        livePlay();
        int ends = g.homeTeam.flags & 0x40;
        // A period of m minutes starts at m*60 << 12, so 4096 leaves one second; with 5 minutes a
        // full period is 1228800.
        g.gameClock = 4096;
        waitForMenu(44);
        assertEquals(2, g.periodNumber);
        pick(0);
        // Continuing from the break flips home flag 0x40, which decides the net each side attacks,
        // and refills the clock.
        assertNotEquals(ends, g.homeTeam.flags & 0x40);
        assertEquals(app.getOption(2) * 60 << 12, g.gameClock);
    }

    @Test
    public void f_tieAfterThirdGoesToOvertimeAndGoalEndsIt() throws Exception {
        livePlay();
        g.periodNumber = 3;
        g.homeTeam.goals = g.awayTeam.goals;
        g.gameClock = 4096;
        waitForMenu(44);
        pick(0);
        // Level after period 3, the break leads to period 4, where the next goal must end the
        // match with the scorer one goal ahead.
        assertEquals(4, g.periodNumber);
        Formation scorer = score();
        waitFor("final screen", () -> GameCanvas.gameState == 16384);
        assertTrue(g.gameOver);
        assertEquals(scorer.opponent.goals + 1, scorer.goals);
        key(-4, 50);
        waitForMenu(378);
        assertEquals(null, app.currentScreen);
    }
}
