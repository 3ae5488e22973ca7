/*
 * Lets the player pick a card for each of up to two slots, then acts on the pick according to
 * mode. Layout objects arrive through handleEvent code 301 and are sorted by id into panels, slot
 * anchors, covers and bar cells. advanceLoad builds the card array step by step and seeds the
 * first picks. Code 4 events move the cursor between slots or step the selected card, and set one
 * of four repeat bits (0x4000 to 0x20000); tick uses these bits to rerun the action while the
 * input is held. paintBoard draws six shaded bars per slot from the chosen card's shades, then the
 * card itself.
 */
import javax.microedition.lcdui.Graphics;

public final class CardMatchScreen extends BaseScreen {
    /**
     * Two sprites (ids 101 and 102) that refreshSlots moves sideways to the cursor's slot, keeping
     * their own y.
     */
    private Sprite[] panels = new Sprite[2];

    /**
     * Anchor position of each slot, taken from the layout object whose id ends in 9; paintBoard
     * draws the chosen card there.
     */
    private int[] slotX = new int[2];
    private int[] slotY = new int[2];
    /**
     * Card index held by each slot; selected is copied from here whenever the cursor lands on a
     * slot.
     */
    private int[] chosen = new int[2];
    /**
     * Counts anchors registered through code 301; the cursor wraps within 0..slotCount-1.
     */
    private int slotCount;

    /**
     * Bar sprites per slot, filled only for parts 1 to 6, which matches the k range painted in
     * paintBoard; index 0 stays empty.
     */
    private Sprite[][] cells = new Sprite[2][7];
    /**
     * Per-slot buttons whose label applyCard sets to the chosen card's label.
     */
    private Button[] covers = new Button[2];

    /**
     * Card per tile index, filled by advanceLoad; its 32 entries put an upper bound on tileCount.
     */
    private Card[] cards = new Card[32];

    /**
     * Countdown for held-input repeat: tick subtracts dt, and every action sets it back to 400.
     */
    private int delay;
    private int cursor;
    /**
     * Working card index for the current slot; the select methods step it and applyCard commits it
     * into chosen.
     */
    private int selected;
    /**
     * Bar width passed to drawBar, taken as the integer part of a cell's fixed-point width.
     */
    private int cellSpacing;
    /**
     * Threshold used to rescale shades in paintBoard; 0 and 100 turn the rescaling off.
     */
    private int dimLevel;
    private boolean autoPlay;

    /**
     * Decides what activateItem and the code 1401 result do, and whether paintBoard draws two
     * slots (mode 0) or one.
     */
    public int mode;

    public CardMatchScreen( int stringId, int dimAmount, boolean auto ) {
        super(stringId);
        AppNHL2006 app = AppNHL2006.instance;
        this.dimLevel = dimAmount;
        this.autoPlay = auto;
        // While bit 0x40000 is set, the select methods skip no index, so both slots may hold the
        // same card.
        flags |= 0x40000;

        setTopLayout( app.getTopLayout() );
        setBottomLayout( app.getBottomLayout() );
    }

    /**
     * Wraps forward, e.g. with slotCount 2 a cursor of 1 becomes 0; with slotCount 1 or 0 the
     * cursor cannot change, so no flag is set and nothing is refreshed.
     */
    public final void moveCursorNext() {
        int old = this.cursor;
        this.cursor++;
        if ( this.cursor >= this.slotCount ) {
            this.cursor = 0;
        }
        if ( old != this.cursor ) {
            flags |= 0x20000;
            refreshSlots();
        }
    }

    /**
     * Mirror of moveCursorNext, wrapping from 0 to slotCount-1 and marking bit 0x10000 for repeat.
     */
    public final void moveCursorPrev() {
        int old = this.cursor;
        this.cursor--;
        if ( this.cursor < 0 ) {
            this.cursor = this.slotCount - 1;
        }
        if ( old != this.cursor ) {
            flags |= 0x10000;
            refreshSlots();
        }
    }

    /**
     * Moves both panels to the new slot's x; copying chosen[cursor] into selected makes the next
     * card step start from this slot's card.
     */
    public final void refreshSlots() {
        if ( this.panels != null ) {
            this.panels[0].setPosition( this.slotX[ this.cursor ], this.panels[0].y, 0 );
            this.panels[1].setPosition( this.slotX[ this.cursor ], this.panels[1].y, 0 );
        }
        this.delay = 400;
        this.selected = this.chosen[ this.cursor ];
    }

    /**
     * Steps forward through 0..tileCount-1 with wraparound, e.g. tileCount 30 and selected 29
     * gives 0. Without bit 0x40000 the other slot's card is skipped, so with other 0 that step
     * lands on 1. When a skip applies, at least two tiles are needed or the loop never exits.
     */
    public final void selectNextCard() {
        AppNHL2006 app = AppNHL2006.instance;
        int other;
        if ( ( flags & 0x40000 ) != 0 ) other = -1;
        else other = this.chosen[ ( this.cursor == 0 ) ? 1 : 0 ];
        do {
            this.selected++;
            if ( this.selected >= app.tileCount ) this.selected = 0;
        } while ( this.selected == other );
        flags |= 0x8000;
        applyCard();
    }

    /**
     * Mirror of selectNextCard walking downward and wrapping from 0 to tileCount-1.
     */
    public final void selectPrevCard() {
        AppNHL2006 app = AppNHL2006.instance;
        int other;
        if ( ( flags & 0x40000 ) != 0 ) other = -1;
        else other = this.chosen[ ( this.cursor == 0 ) ? 1 : 0 ];
        do {
            this.selected--;
            if ( this.selected < 0 ) this.selected = app.tileCount - 1;
        } while ( this.selected == other );
        flags |= 0x4000;
        applyCard();
    }

    /**
     * Commits selected into the current slot and shows the card's label on that slot's cover.
     * Restarting delay keeps a held input from firing again at once.
     */
    public final void applyCard() {
        Card c = this.cards[ this.selected ];
        this.chosen[ this.cursor ] = this.selected;
        this.covers[ this.cursor ].setLabel( c.label, false );
        this.delay = 400;
    }

    /**
     * revert stays true only when no menu was pushed; in that case the screen is redrawn at the
     * end.
     */
    public final void activateItem() {
        AppNHL2006 app = AppNHL2006.instance;
        boolean revert = true;
        switch ( this.mode ) {
        // The menu entries carry results 1 (labelled with slot 1's card), 0 (slot 0's card) and
        // -1; the chosen result returns as code 1401.
        case 0:
            OptionMenu menu = new OptionMenu( 367, null, this );
            byte[] nameBytes = AppNHL2006.formatText( 368, this.cards[ this.chosen[1] ].label, '%' );
            byte[] nameBytes1 = AppNHL2006.formatText( 369, this.cards[ this.chosen[0] ].label, '%' );
            String homeName = new String( nameBytes );
            String awayName = new String( nameBytes1 );
            menu.addItem( homeName, 1 );
            menu.addItem( awayName, 0 );
            menu.addItem( 134, -1 );

            app.pushScreen( menu );
            revert = false;
            break;
        case 1:
            // With a saved game the player first picks item 144 (result -1) or item 143 (result
            // selected); otherwise the game starts at once, after the background is loaded.
            if ( app.hasSavedGame() ) {
                OptionMenu menu_1 = new OptionMenu( 346, null, this );
                menu_1.addItem( 144, -1 );
                menu_1.addItem( 143, this.selected );
                app.pushScreen( menu_1 );
                revert = false;
            } else {
                int bgId;
                // A backgroundId of 0 or below loads no image.
                if ( ( bgId = super.backgroundId ) > 0 ) {
                    app.background = app.loadImage( bgId, 0 );
                }
                app.startCardGame(this.selected);
            }
            break;
        case 2:
            int bgId;
            if ( ( bgId = super.backgroundId ) > 0 ) {
                app.background = app.loadImage( bgId, 0 );
            }
            // Sends the card's value with command 2728019 and records the index in selectedTeam,
            // which advanceLoad reads back when autoPlay is off.
            app.sendCommand( new Command( 2728019, ( (GameObject) this.cards[ this.selected ] ).value, 0 ) );
            app.selectedTeam = this.selected;
            break;
        }
        if ( revert ) app.redraw();
    }

    /**
     * Incremental loader whose return value is the next state. With tileCount 30, states
     * 0,2,...,28 create cards, and 28 calls startBoard after creating card 29. States 30..58 reset
     * the cards, and 58 calls finishBoard. State 60 seeds the picks and jumps to 80.
     */
    public final int advanceLoad( int state ) {
        AppNHL2006 app = AppNHL2006.instance;
        if ( state == 0 ) {
            super.advanceLoad( state );
        }
        // two cards are created per step, then reset two per step
        if ( state < app.tileCount << 1 ) {
            // Stepping by two reaches tileCount << 1 exactly only when tileCount is even.
            int idx = state;
            if ( state < app.tileCount ) {
                this.cards[ idx ] = app.createCard( idx );
                app.registerCard( idx );
                idx++;
                this.cards[ idx ] = app.createCard( idx );
                app.registerCard( idx );
                if ( idx == app.tileCount - 1 )
                    app.startBoard();
            } else {
                int second = idx - app.tileCount;
                if ( this.cards[ second ] != null )
                    this.cards[ second ].setRevealed( false, false );
                if ( this.cards[ second + 1 ] != null )
                    this.cards[ second + 1 ].setRevealed( false, false );
                if ( second + 1 == app.tileCount - 1 )
                    app.finishBoard();
            }
            state += 2;
        } else if ( state == app.tileCount << 1 ) {
            // autoPlay restores slot 0 from firstPick and slot 1 from secondPick, moving the
            // cursor between them; otherwise only the current slot gets selectedTeam.
            if ( this.autoPlay ) {
                this.selected = app.firstPick;
                applyCard();
                moveCursorNext();
                this.selected = app.secondPick;
                applyCard();
            } else {
                this.selected = app.selectedTeam;
                applyCard();
            }
            state = 80;
        } else if ( state == 80 ) {
            // State 80 runs garbage collection once. States 85 to 97 then advance by two as idle
            // steps, and 99 or any unmatched state ends at 100.
            System.gc();
            state = 85;
        } else if ( state >= 85 && state < 99 ) {
            state += 2;
        } else {
            state = 100;
        }
        return state;
    }

    /**
     * While any repeat bit is set, delay counts down by dt and at zero the held action runs again;
     * that action sets delay back to 400, so with dt 50 it repeats every eight ticks.
     */
    public final void tick( int dt ) {
        if ( ( flags & 0x3c000 ) != 0 ) {
            this.delay -= dt;
            if ( this.delay <= 0 ) {
                if ( ( flags & 0x4000 ) != 0 ) {
                    selectPrevCard();
                }
                if ( ( flags & 0x8000 ) != 0 ) {
                    selectNextCard();
                }
                if ( ( flags & 0x10000 ) != 0 ) {
                    moveCursorPrev();
                }
                if ( ( flags & 0x20000 ) != 0 ) {
                    moveCursorNext();
                }
            }
        }
        super.tick( dt );
    }

    public final void paintFrame( Graphics g, int paintFlags ) {
        AppNHL2006 app;
        if ( ( app = AppNHL2006.instance ).background != null ) {
            // The background image covers the screen when loaded; otherwise the screen is filled
            // with clearColor before the layers are painted.
            g.drawImage( app.background, 0, 0, 0 );
        } else {
            g.setColor( app.clearColor );
            g.fillRect( 0, 0, app.width, app.height );
        }
        paintLayers( g, paintFlags, 32767 );
    }

    public final boolean handleEvent( GameObject sender, int code, Object param, int arg ) {
        AppNHL2006 app = AppNHL2006.instance;
        switch ( code ) {
        case 0:
        case 304:
            // -245761 is ~0x3C000, which clears the four repeat bits.
            flags &= -245761;
            refreshSlots();
            break;
        case 1:
            // Code 1 tears down the screen: each card gets event 98765432 and is dropped, the app
            // slots are reset, and the background image is released.
            for ( int s = 0; s < 32; s++ ) {
                if ( this.cards[s] == null ) continue;
                this.cards[s].handleEvent( this.cards[s], 98765432, null, 0 );
                this.cards[s] = null;
            }
            app.resetSlots(-1);
            app.startBoard();
            app.finishBoard();
            if ( app.background != null ) {
                app.releaseImage( app.background );
                app.background = null;
            }
            break;
        case 4:
            // Arg 393216 raises backPressed when this screen is the last one (current with an
            // empty stack, or at most one stacked under another current screen); otherwise it
            // restarts the board.
            if ( arg == 393216 ) {
                flags |= 0x100000;
                if ( ( app.screenStack.depth == 0 && app.currentScreen == this ) || ( app.screenStack.depth <= 1 && app.currentScreen != this ) )
                    app.backPressed = true;
                else {
                    app.startBoard();
                    app.finishBoard();
                }
            } else if ( app.currentScreen == this ) {
                // Other args act only while this screen is current, and they cancel any repeat
                // before the new action sets its own bit.
                flags &= -245761;
                switch ( arg ) {
                case 1:
                    if ( ( flags & 0x80000 ) != 0 ) {
                        // With bit 0x80000 set, arg 1 gives both slots random cards that differ,
                        // then restores the cursor and reloads selected from it.
                        int paused = this.cursor;
                        this.cursor = 0;
                        int st;
                        // Masking with 0x7FFFFFFF makes the random value non-negative, so the
                        // remainder falls in 0..tileCount-1.
                        this.selected = st = ( app.nextRandom() & 0x7FFFFFFF ) % app.tileCount;
                        applyCard();
                        this.cursor = 1;
                        do this.selected = ( app.nextRandom() & 0x7FFFFFFF ) % app.tileCount;
                        while ( st == this.selected );
                        applyCard();
                        this.cursor = paused;
                        this.selected = this.chosen[ this.cursor ];
                    }
                    break;
                case 4128:
                case 524288:
                    activateItem();
                    break;
                case 8208:
                    moveCursorPrev();
                    break;
                case 16448:
                    moveCursorNext();
                    break;
                case 32772:
                    selectPrevCard();
                    break;
                case 65792:
                    selectNextCard();
                    break;
                default:
                    break;
                }
            }
            break;
        case 5:
        case 7:
            // Codes 5 and 7 stop repeating and restart delay.
            this.delay = 400;
            flags &= -245761;
            break;
        case 301:
            GameObject o;
            int oid;
            // Ids 101 and 102 are panels; other ids below 1000 split into slot id/10 - 1 and part
            // id%10, e.g. id 23 is slot 1, part 3.
            if ( ( oid = ( o = (GameObject) param ).id ) != 0 && oid < 1000 ) {
                if ( oid == 101 ) this.panels[0] = (Sprite) o;
                else if ( oid == 102 ) this.panels[1] = (Sprite) o;
                else {
                    int slot = ( oid / 10 ) - 1;
                    int part;
                    if ( ( part = oid % 10 ) == 9 ) {
                        // Part 9 is a slot anchor: its position is stored and slotCount grows, so
                        // ids 19 and 29 give two slots.
                        this.slotX[slot] = o.x;
                        this.slotY[slot] = o.y;
                        this.slotCount++;
                        o.flags |= 1;
                    } else if ( part == 0 ) this.covers[slot] = (Button) o;
                    else if ( part >= 0 && part < 7 ) {
                        this.cells[slot][part] = (Sprite) o;
                        // Widths are fixed-point with 12 fractional bits; every cell overwrites
                        // cellSpacing, so the last one registered wins.
                        this.cellSpacing = o.width >> 12;
                    }
                }
            }
            break;
        case 1401:
            if ( this.mode == 1 ) {
                // Code 1401 carries a menu result in arg; in mode 1, results -1 and tileCount
                // start nothing, and any other value starts the card game with that index.
                if ( arg != app.tileCount && arg != -1 ) {
                    int bgId;
                    if ( ( bgId = super.backgroundId ) > 0 ) {
                        app.background = app.loadImage( bgId, 0 );
                    }
                    app.startCardGame(arg);
                }
            } else if ( this.mode == 0 && arg > -1 ) {
                // Both picks are saved to the app before startMatch, which gets slot 1's card
                // first and true when the entry labelled with slot 1's card (result 1) was chosen.
                app.firstPick = this.chosen[0];
                app.secondPick = this.chosen[1];
                app.startMatch( app.secondPick, app.firstPick, arg == 1, true );
            }
            break;
        }
        return super.handleEvent( sender, code, param, arg );
    }

    public final void paintBoard( Graphics g ) {
        AppNHL2006 app = AppNHL2006.instance;
        int teamCount = ( this.mode == 0 ) ? 2 : 1;
        super.paintBoard( g );
        // When centered, drawing is shifted by screenOffsetX and shifted back at the end.
        if ( ( (Camera) this ).centerOnScreen ) g.translate( GameCanvas.screenOffsetX, 0 );
        for ( int t = 0; t < teamCount; t++ ) {
            int tileIdx = this.chosen[t];
            Card c;
            byte[] shades = ( c = this.cards[tileIdx] ).shades;
            boolean flipped = false;
            int accent = 0;
            // Slot 0 draws red, flipped bars; slot 1 draws blue ones.
            if ( t == 0 ) {
                accent = 0xFF0000;
                flipped = true;
            } else accent = 0xFF;
            for ( int k = 1; k < 7; k++ ) {
                int bias = 0;
                // bounds and positions are fixed-point with 12 fractional bits
                int[] r = ( (GameObject) this.cells[t][k] ).bounds;
                int cx = r[0] >> 12;
                int cy = this.cells[t][k].y >> 12;
                // With dimLevel d strictly between 0 and 100, a shade s maps to
                // ((s-d)*100/(100-d))/2 + 50: for d 60, s 80 gives 75, s 60 gives 50, and s 40
                // gives 25.
                if ( this.dimLevel > 0 && this.dimLevel != 100 ) {
                    int diff;
                    int pct = ( diff = shades[ k - 1 ] - this.dimLevel ) * 100 / ( 100 - this.dimLevel );
                    bias = ( pct / 2 ) + 50;
                }
                // A result of 0 or below (e.g. s 0 with d 60 gives -25), or no rescaling at all,
                // falls back to the raw shade.
                if ( bias <= 0 ) bias = shades[ k - 1 ];
                // Clips to the cell's bounds, one pixel in from top and bottom, so a bar stays
                // within its cell.
                g.setClip( r[0] >> 12, ( r[1] >> 12 ) + 1, ( r[2] - r[0] ) >> 12, ( ( r[3] - r[1] ) >> 12 ) - 2 );
                this.drawBar( g, bias, this.cellSpacing, accent, cx, cy, flipped );
            }
            // The clip is reset to the full screen before the card is drawn at the slot anchor.
            g.setClip( 0, 0, app.width, app.height );
            app.drawCard( g, this.slotX[t], this.slotY[t], tileIdx );
        }
        if ( ( (Camera) this ).centerOnScreen ) g.translate( -GameCanvas.screenOffsetX, 0 );
    }
}
