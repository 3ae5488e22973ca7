/*
 * Full-screen canvas that forwards platform callbacks to the shared AppNHL2006 instance. It
 * records the screen size, turns key presses and releases into bit flags kept in the app's
 * heldKeys mask, delegates painting, and pauses or restarts the app when the canvas is hidden or
 * shown. Exceptions from the delegated calls are swallowed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas {

    public int			lastKey;
    
    static boolean		paused;
    public static int	hudOffsetX;
    public static int	hudOffsetY;

    public static int	screenHeight;
    public static int	screenWidth;

    
    public GameCanvas2() {
	setFullScreenMode(true);
	
	GameCanvas2.screenWidth  = getWidth();
	GameCanvas2.screenHeight = getHeight();

	AppNHL2006.instance.screenHeight = GameCanvas2.screenHeight;
	AppNHL2006.instance.screenWidth  = GameCanvas2.screenWidth;

        // Centres a 144-pixel-wide HUD: a 176-pixel screen gives (176-144)>>1 = 16, and narrower
        // screens clamp to 0.
        GameCanvas2.hudOffsetX 	  = (GameCanvas2.screenWidth - 144) >> 1;
        if(GameCanvas2.hudOffsetX < 0)
    	    GameCanvas2.hudOffsetX = 0;

	new Command("", Command.OK, 1);
    }

    /**
     * Each mapped key gets its own bit so held keys can combine in heldKeys. Unmapped keys
     * return -999.
     */
    public final int keyToAction(int keyCode) {
	int retval = -999;

	// Raw codes -1, -4 and -8 and the digit, star and pound keys are matched directly; only other
	// codes reach getGameAction.
	switch(keyCode) {
	case -1:
	    retval = 262144;
	    break;
	case -4:
	    retval = 524288;
	    break;
	case -8:
	    retval = 131072;
	    break;
	case KEY_POUND:
	    retval = 1024;
	    break;
	case KEY_STAR:
	    retval = 2048;
	    break;
	case KEY_NUM0:
	    retval = 1;
	    break;
	case KEY_NUM1:
	    retval = 2;
	    break;
	case KEY_NUM2:
	    retval = 4;
	    break;
	case KEY_NUM3:
	    retval = 8;
	    break;
	case KEY_NUM4:
	    retval = 16;
	    break;
	case KEY_NUM5:
	    retval = 32;
	    break;
	case KEY_NUM6:
	    retval = 64;
	    break;
	case KEY_NUM7:
	    retval = 128;
	    break;
	case KEY_NUM8:
	    retval = 256;
	    break;
	case KEY_NUM9:
	    retval = 512;
	    break;	    
	default:
	    int gameAction = getGameAction(keyCode);
	    // A code with no game action leaves the -999 "unmapped" result.
	    if(gameAction != 0) {
		switch(gameAction) {
		case LEFT:
	            retval = 8192;
	            break;
	        case UP:
	            retval = 32768;
	            break;
	        case DOWN:
	            retval = 65536;
	            break;
	        case RIGHT:
	            retval = 16384;
	            break;
	        case FIRE:
	            retval = 4096;
	            break;
	        }
	    }
	}
	    
	return retval;
    }

    protected final void hideNotify() {
	if(AppNHL2006.instance.running) {
	    AppNHL2006.instance.pauseApp();
	}
    }

    protected final void keyPressed(int keyCode) {
	int action;

	// Codes -1 and -4 still set their action bits but never replace lastKey.
	if(keyCode != -1 && keyCode != -4) {
	    lastKey = keyCode;
	}
			
	if(keyCode == 0 || (action = keyToAction(keyCode)) == -999) {
	    return;
	}
	
	// OR-ing keeps other held keys; keyReleased clears only this bit, so holding 2 (4) and 5 (32)
	// gives 36, and releasing 2 leaves 32.
	AppNHL2006.instance.heldKeys |= action;
	try {
	    AppNHL2006.instance.setKeyState(AppNHL2006.instance.heldKeys);
	} catch(Exception ex) {
	    /* eat exception */
	}
    }

    protected final void keyReleased(int keyCode) {
	int action;
			
	// Cleared on every release, even for unmapped keys.
	lastKey = 0;

	if(keyCode == 0 || (action = keyToAction(keyCode)) == -999) {
	    return;
	}
	
	AppNHL2006.instance.heldKeys &= ~action;
	try {
	    AppNHL2006.instance.setKeyState(AppNHL2006.instance.heldKeys);
	} catch(Exception ex) {
	    /* eat exception */
	}
    }

    public final void paint(Graphics g) {
	try {
	    AppNHL2006.instance.paint(g);
	} catch(Exception ex) {
	    return;
	}
    }

    protected final void showNotify() {
	try {
	    // Restarts only while the app's running flag is set, mirroring hideNotify.
	    if(AppNHL2006.instance.running) {
		AppNHL2006.instance.startApp();
	    }	
	} catch(Exception ex) {
	    // eat
	}
    }
}
