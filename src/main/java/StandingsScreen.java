/**
 * Shows a standings table for one division at a time, using a mode of 1 or 2 to choose which
 * divisions are visited. Layout buttons are collected through handleEvent code 301. Code 0
 * re-sorts the teams and rebuilds the table. Code 4 pages through divisions or switches mode,
 * setting a repeat bit that tick uses to repeat the step while held. scrollToPage moves pageIndex,
 * wrapping, to the nearest division whose divisionOf equals mode, then fills one row per team of
 * that division in sorted order.
 */
public final class StandingsScreen extends BaseScreen {
    private Button headerLabel;
    private Button footerLabel;
    /**
     * Five rows of six columns: name, won, lost, ties, overtime losses, points. A division must
     * fit in five rows.
     */
    private Button[][] rowButtons = new Button[5][6];

    private int holdTimer;
    private int pageIndex;
    private int mode;

    public StandingsScreen( int page ) {
        super(3317840);
        this.pageIndex = page;
    }

    /**
     * Wraps mode into 1..2 (3 becomes 1, 0 becomes 2) and shows footer text 110 for mode 1 or 109
     * for mode 2. Setting pageIndex to -1 makes scrollToPage(0) search forward from page 0.
     */
    public final void setMode( int newMode ) {
        this.mode = newMode;
        if ( this.mode > 2 ) this.mode = 1;
        if ( this.mode < 1 ) this.mode = 2;
        if ( this.footerLabel != null ) this.footerLabel.setTextId( 109 + 2 - this.mode );
        this.pageIndex = -1;
        scrollToPage( 0 );
    }

    /**
     * A higher page searches forward from newPage and a lower one searches backward, both wrapping
     * at divisionCount; an equal page only refreshes the table. At least one division must match
     * mode, or the search never ends.
     */
    public final void scrollToPage( int newPage ) {
        AppNHL2006 app = AppNHL2006.instance;
        TeamData td = app.teams;
        int row = 0;
        if ( newPage > this.pageIndex ) {
            this.pageIndex = newPage;
            if ( this.pageIndex >= app.divisionCount ) this.pageIndex = 0;
            while ( td.divisionOf[ this.pageIndex ] != this.mode ) {
                this.pageIndex++;
                if ( this.pageIndex >= app.divisionCount ) this.pageIndex = 0;
            }
        } else if ( newPage < this.pageIndex ) {
            this.pageIndex = newPage;
            if ( this.pageIndex < 0 ) this.pageIndex = app.divisionCount - 1;
            while ( td.divisionOf[ this.pageIndex ] != this.mode ) {
                this.pageIndex--;
                if ( this.pageIndex < 0 ) this.pageIndex = app.divisionCount - 1;
            }
        }

        if ( this.headerLabel != null ) {
            this.headerLabel.setTextId( 102 + this.pageIndex );
        }

        // standings[i][0] lists teams in sorted order, so rows come out ranked, and row counts
        // only this division's teams.
        for ( int i = 0; i < app.tileCount; i++ ) {
            int teamIdx = td.standings[i][0];
            if ( td.records[teamIdx].division != this.pageIndex ) continue;
            this.rowButtons[row][0].setLabel( td.records[teamIdx].name, false );
            this.rowButtons[row][1].setValue( td.won[teamIdx] );
            this.rowButtons[row][2].setValue( td.lost[teamIdx] );
            this.rowButtons[row][3].setValue( td.ties[teamIdx] );
            this.rowButtons[row][4].setValue( td.otLosses[teamIdx] );
            // points: two per win plus the ties and overtime losses columns
            this.rowButtons[row][5].setValue( ( td.won[teamIdx] << 1 ) + td.ties[teamIdx] + td.otLosses[teamIdx] );
            row++;
        }
    }

    public final boolean handleEvent( GameObject sender, int code, Object param, int arg ) {
        AppNHL2006 app = AppNHL2006.instance;
        switch ( code ) {
        case 0: {
            // setMode jumps to the mode's first page; scrollToPage(prev) then searches forward
            // from prev, which already matches, so the earlier page is kept after sorting.
            int prev = this.pageIndex;
            TeamData td;
            ( td = app.teams ).sortTeams();
            setMode( td.divisionOf[ this.pageIndex ] );
            scrollToPage( prev );
            break;
        }
        case 4:
            // Each press cancels earlier repeats and restarts holdTimer. With only two modes,
            // stepping up or down both toggle mode.
            flags &= -245761;
            this.holdTimer = 0;
            if ( arg == 32772 ) {
                flags |= 0x4000;
                scrollToPage( this.pageIndex - 1 );
            } else if ( arg == 65792 ) {
                flags |= 0x8000;
                scrollToPage( this.pageIndex + 1 );
            } else if ( arg == 8208 ) {
                flags |= 0x10000;
                setMode( this.mode + 1 );
            } else if ( arg == 16448 ) {
                flags |= 0x20000;
                setMode( this.mode - 1 );
            }
            break;
        case 5:
        case 7:
            flags &= -245761;
            break;
        case 301:
            GameObject obj;
            int oid;
            if ( ( oid = ( obj = (GameObject) param ).id ) == 1 ) {
                this.headerLabel = (Button) param;
            } else if ( oid == 2 ) {
                this.footerLabel = (Button) param;
            } else if ( oid >= 10 && oid < 60 ) {
                // Maps ids to row id/10 - 1 and column id%10, e.g. id 34 is row index 2, column 4.
                int r = oid / 10;
                int c = oid % 10;
                this.rowButtons[r - 1][c] = (Button) param;
            }
            break;
        }
        return super.handleEvent( sender, code, param, arg );
    }

    public final void tick( int dt ) {
        if ( ( flags & 0x3c000 ) != 0 ) {
            this.holdTimer += dt;
            // Only one held action runs per repeat, chosen in this bit order.
            if ( this.holdTimer >= 400 ) {
                this.holdTimer = 0;
                if ( ( flags & 0x4000 ) != 0 ) {
                    scrollToPage( this.pageIndex - 1 );
                } else if ( ( flags & 0x8000 ) != 0 ) {
                    scrollToPage( this.pageIndex + 1 );
                } else if ( ( flags & 0x10000 ) != 0 ) {
                    setMode( this.mode - 1 );
                } else if ( ( flags & 0x20000 ) != 0 ) {
                    setMode( this.mode + 1 );
                }
            }
        }
    }
}
