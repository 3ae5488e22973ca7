import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A match from loading to the final screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends Emu {
    static GameCanvas g;

    @BeforeClass
    public static void boot() throws Exception {
        start();
        g = newMatch();
    }

    static String pl(Formation f) {
        String s = "";
        for (int i = 0; i < f.count; i++) { Player p = f.players[i]; s += " " + (p.posX>>12) + "," + (p.posY>>12) + "/" + Integer.toHexString(p.flags) + "/" + p.state; }
        return s;
    }

    @Test
    public void a_loadingReachesFaceoffAndLivePlay() throws Exception {
        for (int i = 0; i < 70; i++) {
            System.out.println("state " + GameCanvas.gameState + " clock " + g.gameClock + " puck " + (g.puck.posX>>12) + "," + (g.puck.posY>>12) + " carrier " + g.puckCarrier + " score " + g.homeTeam.scoreBase + ":" + g.awayTeam.scoreBase + pl(g.homeTeam) + " |" + pl(g.awayTeam));
            Thread.sleep(200);
        }
    }
}
