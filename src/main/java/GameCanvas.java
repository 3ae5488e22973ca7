/*
 * Runs one hockey match on a MIDP canvas. advanceState builds the rink, teams, nets, puck and
 * markers one step per call; after that tick drives a state machine kept in the static gameState
 * (1024 faceoff spot set, 2048 centres lined up, 32 live play, 4096 after a goal, 8192 period
 * over, 16384 final score), and drawScene paints the rink, the children and the HUD. Key presses
 * and releases come in through handleEvent and are folded into keyState and inputFlags, which tick
 * copies onto the selected player. In live play pickUpPuck and handleContact move possession;
 * checkOffside, checkTwoLinePass and checkIcing stop play; callPenalty, tickPenalty and
 * releasePlayer run the penalty box, and every restart goes through setFormation. Positions,
 * speeds and the clock are 20.12 fixed-point values (4096 per pixel or per second), and the canvas
 * position is the negative of the camera offset that updateCamera sets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Element
{
   /**
    * Colour for each marker frame in drawArrow, so only frames 0 to 3 are valid there. Frames 0
    * and 3 are red and frames 1 and 2 are blue.
    */
   public static final int[] markerColors = { 0xff0000, 0xff, 0xff, 0xff0000 };
   /**
    * Start angle for each frame of drawSelector's 80-degree wedge. The entries step down by 45
    * degrees and wrap from 5 to 320, so each of the eight frames that placeAtBoundary picks gets
    * its own wedge orientation.
    */
   public static final int[] arcAngles = { 230, 185, 140, 95, 50, 5, 320, 275 };

   /**
    * Static, so every GameCanvas shares it. The constructor sets 1 and loading ends at 512. Play
    * then cycles through 1024 (spot set), 2048 (lined up), 32 (live), 4096 (goal), 8192 (period
    * over) and 16384 (final screen, where tick returns at once).
    */
   public static int   gameState;

   public int          baseSpeed;
   /**
    * Filled again on each updateChildren pass with the children that carry flag 8. visibleCount
    * says how many leading entries are current. The 50 slots are allocated in loading step 0, and
    * more such children than that would overrun the array.
    */
   protected Element[] actors;
   public Formation    awayTeam;
   protected boolean   touchEnabled;
   public boolean      messageVisible;
   public boolean      gameOver;
   public boolean      menuShown                                    = false;
   private boolean     quitRequested;
   public Formation    homeTeam;
   public int          awayTeamId;
   /**
    * Chooses the lead offset in updateCamera. Loading sets 4, which leads the target by half its
    * velocity on both axes.
    */
   private int         cameraMode;
   /**
    * Milliseconds left in the current on or off half of a message blink. showMessage and each
    * toggle reset it to 500.
    */
   private int         messageTimer;
   /**
    * Milliseconds a slot-5 carrier has stood still in live play. It is reset when the carrier is
    * in any other slot and after the stoppage it causes.
    */
   public int          stuckTime;
   public int          homeTeamId;
   /**
    * Zone, in getZone numbering, where handleContact last knocked the puck loose. checkIcing does
    * nothing while it is below 1, and pickUpPuck uses its parity to choose the restart side.
    */
   public int          releaseZone;
   /**
    * Milliseconds of loose puck since the teams last ran findNearest. tick refreshes both teams
    * every 200 ms and resets it whenever someone carries the puck.
    */
   private int         idleTime;
   /**
    * How many more times the current message has to blink off. Zero hides the message and stops
    * the blink timer.
    */
   public int          messageRepeats;
   protected int       visibleCount;
   public int          penaltyMinutes;
   public int          periodNumber;
   /**
    * Milliseconds before a timed state moves on (1000 lined up, 4000 after a goal, 6000 after a
    * period). tick lowers it after the state switch and stops at zero, so the switch sees zero on
    * the tick after the countdown ends.
    */
   public int          phaseTimer;
   /**
    * Puck zone at the last check. fireZoneEvent and checkOffside compare it with getZone to detect
    * line crossings, and setFormation and state 1024 reset it to the faceoff spot's zone.
    */
   public int          lastZone;
   /**
    * Zone where the puck was last lost. A value of zero means no two-line check is armed.
    * checkOffside arms it by marking players, and checkTwoLinePass and setFormation clear it.
    */
   public int          pendingZone;
   /**
    * Counts 10000 events. The faceoff lines up only on every second one, and setFormation and the
    * skip key restart the count.
    */
   public int          dropTicks;
   protected Vector    children;
   /**
    * Bits 0x800 to 0x4000 are held directions. 0x8000, 0x10000, 0x20000, 0x40000 and 0x10000000
    * are action groups. While the selected player's bit 0x80000 is clear, tick merges these into
    * that player's bits 0x7f800.
    */
   protected int       inputFlags;
   /**
    * One bit per key group (0x1 to 0x80). updateInputFlags sets them and recordInput clears them.
    * recordInput rebuilds the direction bits of inputFlags from them, so releasing one key keeps a
    * direction that another held key still covers.
    */
   protected short     keyState;
   private Player      awayPlayer;
   private Player      cameraTarget;
   public Element      passIndicator;
   private Player      activePlayer;
   private Font        font                                           = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
   private Player      homePlayer;
   private Element     selectionMarker;
   private Element     targetMarker;
   public TileMap      rink;
   /**
    * Last player to touch the puck. pickUpPuck ignores a second contact from this player, and the
    * offside check lets this player alone stand past the line when nobody carries the puck.
    */
   public Player       lastToucher;
   /**
    * Team that last gained the puck. It stays set while the puck is loose after a pass, and is
    * cleared when handleContact knocks the puck free and by setFormation.
    */
   public Formation    possessingTeam;
   private String      statusText;
   public Element      targetIndicator;
   /**
    * Shared three-element vector, used for the puck velocity in pickUpPuck and for the facing
    * offsets in the 10000 handler, so these paths allocate no arrays.
    */
   public int[]        scratch                                        = new int[3];
   public int[]        scratchBox                                  = new int[6];
   /**
    * Set by setRinkPoint from tile markers 186 to 189 while the rink loads. Each holds X and Y
    * with Z zero.
    */
   public int[]        cornerTopLeft                                  = new int[3];
   public int[]        cornerBottomRight                              = new int[3];
   public int[]        cornerTopRight                                 = new int[3];
   public int[]        cornerBottomLeft                               = new int[3];
   private String      messageText;
   /**
    * Player box (left, top, right, bottom) that findClosestEdge reuses on each call.
    */
   public int[]        boundingBox                                    = new int[4];
   /**
    * Puck spot for the next faceoff. Loading sets centre ice and setFormation sets it per zone.
    * State 1024, the skip key and setupFaceoff's no-winner case place the puck here.
    */
   public int          faceoffX;
   public int          faceoffY;
   /**
    * The constructor sets 64, 256 and 1024 pixels in 20.12. Nothing in this class reads them.
    */
   public int          speedLimitLow;
   public int          speedLimitMid;
   public int          speedLimitHigh;
   /**
    * Seconds left in the period, in 20.12. tick lowers it by frameDelta while canvas flag 0x100 is
    * set and stops at 0. Live play ends the period when it reaches 0.
    */
   public int          gameClock;
   public int          fieldHeight;
   public int          fieldWidth;
   /**
    * Screen rectangle the canvas draws into, in 20.12 pixels, from setBounds. drawChildren clips
    * to it and updateCamera takes its top and size.
    */
   public int[]        viewBounds                                     = new int[4];
   /**
    * viewBounds moved into rink coordinates. drawChildren recomputes it every frame from the
    * camera offset, so intersectsView and placeAtBoundary see the view of the last frame drawn.
    */
   public int[]        worldBounds                                    = new int[4];
   public Player       puck;
   /**
    * Player holding the puck, or null while it is loose. tick copies this player's position and
    * velocity onto the puck each frame.
    */
   public Player       puckCarrier;
   /**
    * Player steered by the keys. While it is null, key presses, dashes and marker updates are
    * skipped.
    */
   public Player       selectedPlayer;
   /**
    * Player whose penalty is waiting. setOffender sets it, callPenalty reads it, and setFormation
    * clears it.
    */
   public Player       offender;
   /**
    * Length of the last tick in seconds, 20.12 (50 ms gives 50 << 12 / 1000 = 204). Work done
    * inside tick's state switch sees the value from the tick before.
    */
   public int          frameDelta;

   public GameCanvas( int homeTeamId, int awayTeamId )
   {
      AppNHL2006 nhl = AppNHL2006.instance;
      children = new Vector( 64 );
      // The screen size in pixels is shifted into 20.12, so the view starts as the whole screen
      // (240 px gives 983040). setBounds also derives fieldWidth and fieldHeight from it.
      setBounds( 0, 0, nhl.screenWidth << 12, nhl.screenHeight << 12 );
      worldBounds[0] = posX;
      worldBounds[1] = posY;
      worldBounds[2] = worldBounds[0] + fieldWidth;
      worldBounds[3] = worldBounds[1] + fieldHeight;
      width = nhl.screenWidth << 12;
      height = nhl.screenHeight << 12;
      // Canvas flag 8 makes updateChildren run checkContacts every tick.
      setFlag( 8 );
      this.awayTeamId = awayTeamId;
      this.homeTeamId = homeTeamId;
      gameState = 1;
      speedLimitLow = 262144;
      speedLimitMid = 1048576;
      speedLimitHigh = 4194304;
      keyState = 0;
      touchEnabled = true;
      // Period length in 20.12 seconds from the period-length option. Option 5 gives 300 seconds,
      // or 1228800.
      gameClock = nhl.getOption( 2 ) * 60 << 12;
      periodNumber = 1;
      // Taking fixedMul as a 20.12 product, 2730 times 12.0 gives 32760, just under 8.0.
      baseSpeed = AppNHL2006.fixedMul( 2730, 49152 );
   }

   public GameCanvas()
   {
   }

   /**
    * A child already in the list is ignored, so there are no duplicates. A new child gets this
    * canvas as parent, sets flag 0x40 so that sortChildren reorders the list next time, and is
    * announced with event 301 to this canvas itself.
    */
   public final void addChild( Element examElement )
   {
      if( children.indexOf( examElement, 0 ) == -1 )
      {
         children.addElement( examElement );
         examElement.parent = this;
         flags |= 0x40;
         handleEvent( this, 301, examElement, 0 );
      }
      return;
   }
   /**
    * Only a 5-minute call sets stickFlags bit 4, which callPenalty treats as not taking the penalized
    * slot.
    */
   public final void setOffender( Player player, int penaltyKind, int minutes )
   {
      offender = player;
      penaltyMinutes = minutes;
      if( penaltyMinutes == 5 )
      {
         offender.stickFlags |= 4;
      }
      return;
   }
   /**
    * Writes three records to the "sg" store: record 1 holds the int 1, record 2 holds both team
    * ids, and record 3 holds canvas flags, period, clock and then both teams' state. It always
    * returns 0, and any store error is dropped without saving.
    */
   protected final int saveGame()
   {
      RecordStore store = null;

      byte[] saveData = new byte[200];
      byte[] header = new byte[4];
      byte[] teamIds = new byte[8];

      AppNHL2006.writeIntLE( 1, header, 0 );
      AppNHL2006.writeIntLE( homeTeamId, teamIds, 0 );
      AppNHL2006.writeIntLE( awayTeamId, teamIds, 4 );

      // This clears bits 0x400 and 0x800 on the live canvas flags as well as in the saved copy.
      flags = flags & ~0xc00;

      AppNHL2006.writeIntLE( flags, saveData, 0 );
      AppNHL2006.writeIntLE( periodNumber, saveData, 4 );
      AppNHL2006.writeIntLE( gameClock, saveData, 8 );

      // Each writeState returns the offset after its bytes, so the away state follows the home
      // state directly.
      int length = homeTeam.writeState( saveData, 11 );
      length = awayTeam.writeState( saveData, length );

      length++;

      try
      {
         store = RecordStore.openRecordStore( "sg", true );
      }
      catch( Exception ex )
      {
      }

      if( store != null )
      {
         try
         {
            store.setRecord( 1, header, 0, 4 );
            store.setRecord( 2, teamIds, 0, 8 );
            store.setRecord( 3, saveData, 0, length );
            store.closeRecordStore();
         }
         catch( Exception ex )
         {
         }
      }

      return 0;
   }
   /**
    * Resolves any waiting penalty before the whistle. Bit 0x200 on one team means the other team
    * has an offender, so that other team is passed to callPenalty. Afterwards play restarts at
    * resetZone.
    */
   public final void callOffside( int resetZone )
   {
      if( (homeTeam.flags & 0x200) != 0 )
      {
         callPenalty( awayTeam, false );
      }
      else
      {
         if( (awayTeam.flags & 0x200) != 0 )
         {
            callPenalty( homeTeam, false );
         }
      }
      // The message starts only when none is still blinking, so an earlier call's text is not
      // replaced.
      if( messageRepeats == 0 )
      {
         showMessage( 0x1e, 3 );
      }
      // This must come after callPenalty, because setFormation clears offender, penaltyMinutes and
      // both teams' 0x200 bits.
      setFormation( resetZone, true );
      return;
   }
   /**
    * Sends formation's offender to the penalty box. Bit 0x200 on the opponent means this call was
    * pending, so the bit is cleared first, even when no offender is set.
    */
   public final void callPenalty( Formation formation, boolean restartNow )
   {
      formation.opponent.flags &= ~0x200;

      if( offender == null )
      {
         return;
      }

      AppNHL2006 g = AppNHL2006.instance;
      formation.flags |= 0x800;

      if( (offender.stickFlags & 4) == 0 )
      {
         formation.active = false;
      }

      // power is seconds in 20.12, so 2 minutes give 120 << 12. The switch falls through on purpose
      // and halves once per case passed. A period-length option of 2 divides by 8, 5 divides by 4,
      // 10 divides by 2, and any other value keeps full power. Example: 2 minutes with option 2 give
      // 15 seconds.
      int power = penaltyMinutes * 60 << 0x0c;

      switch( g.getOption( 2 ) )
      {
         case 2:
            power >>= 1;
         case 5:
            power >>= 1;
         case 10:
            power >>= 1;
            break;
         default:
            break;
      }

      // One extra second (4096) is added. tickPenalty counts dashTimer down by frameDelta and
      // calls releasePlayer when it reaches zero.
      offender.dashTimer = power + 4096;
      // Only the first offender of a formation fills its penalized slot. An offender with stickFlags
      // bit 4 never does, and leaves formation.active unchanged.
      if( (offender.stickFlags & 4) == 0 && formation.penalized == null )
      {
         formation.penalized = offender;
      }

      // Flag 0x400000 marks a player as in the box. setupFaceoff, checkOffside and the 10000
      // handler skip such players until releasePlayer clears the flag.
      offender.flags |= 0x400000;

      // Event 10007 goes to the offender itself with intParam -1.
      offender.handleEvent( offender, 10007, null, -1 );

      showMessage( 0x146, 3 );

      // restartNow restarts at the puck's current zone. false leaves positioning to the caller.
      if( restartNow )
      {
         setFormation( getZone(), true );
      }
      return;
   }
   /**
    * Runs only after a puck loss has recorded a zone in releaseZone. It sets canvas flag 0x800
    * when the owning team lacks the puck and the puck has reached Y 192512 (47 px) or 790528 (193
    * px), depending on team bit 0x40 and the loss zone. A carrier on the owning team clears the
    * flag. Nothing happens while the opponent has bit 0x400.
    */
   public final void checkIcing()
   {
      if( releaseZone < 1 )
      {
         return;
      }

      // A team gets bit 0x400 when only its opponent has a penalized player, so this skips the
      // check while the possessing team alone is short.
      if( possessingTeam != null && (possessingTeam.opponent.flags & 0x400) == 0 )
      {
         if( puckCarrier != null && puckCarrier.team == possessingTeam )
         {
            flags &= ~0x800;
            return;
         }
         // Worked case: a team with bit 0x40 loses the puck in zone 6 (lower half). The puck
         // crosses Y 192512 at the far end before any of the team touches it, so the flag is set
         // and pickUpPuck acts on the next touch.
         if( (possessingTeam.flags & 0x40) != 0 && releaseZone >= 5 && puck.posY <= 192512
            || (possessingTeam.flags & 0x40) == 0 && releaseZone <= 4 && puck.posY >= 790528 )
         {
            flags |= 0x800;
         }
      }
      return;
   }
   /**
    * Detects two things as the puck moves between zones. Entering the attacking end rows with a
    * teammate already past the line calls offside at lastZone. Crossing centre after a loss in the
    * team's own end marks forward players for checkTwoLinePass. A team with bit 0x40 attacks low
    * Y, rows 1 and 2; one without it attacks rows 7 and 8.
    */
   public final void checkOffside()
   {
      boolean zonePending = false;

      if( possessingTeam != null && lastZone >= 1 )
      {
         int currentZone = getZone();
         if( (possessingTeam.flags & 0x40) != 0 )
         {
            // Zone 2 or less means the puck is now in a top row (Y below 360448, 88 px) and was
            // not there on the previous check.
            if( lastZone > 2 && currentZone <= 2 )
            {
               for( int _p = 0; _p < 6; _p++ )
               {
                  // A player counts only when on the ice (flag 2), not in the box, and already
                  // above Y 360448 when the puck arrives.
                  if( possessingTeam.players[_p].posY < 360448 && !possessingTeam.players[_p].hasFlag( 0x400000 )
                     && possessingTeam.players[_p].hasFlag( 2 ) )
                  {
                     // With a carrier, only the carrier may already be in the zone. With no
                     // carrier, only the last toucher may be, which covers a player who shot the
                     // puck in.
                     if( puckCarrier != null )
                     {
                        if( puckCarrier.slot != _p )
                        {
                           callOffside( lastZone );
                           return;
                        }
                     }
                     else
                     {
                        if( possessingTeam.players[_p] != lastToucher )
                        {
                           callOffside( lastZone );
                           return;
                        }
                     }
                  }
               }
            }
            // Armed only when the puck was lost in the team's own rows 7 or 8 and has now crossed
            // centre ice (Y 491520) into the top half.
            if( lastZone != 0 && pendingZone != 0 && pendingZone >= 7 && lastZone > 4 && currentZone <= 4 )
            {
               for( int _p = 0; _p < 6; _p++ )
               {
                  // Every player above centre gets stickFlags bit 8, including penalized or
                  // off-ice ones. checkTwoLinePass stops play if one of them takes the puck next.
                  if( possessingTeam.players[_p].posY < 491520 )
                  {
                     Player onsidePlayer = possessingTeam.players[_p];
                     onsidePlayer.stickFlags |= 8;
                     zonePending = true;
                  }
               }
               // If nobody is beyond centre the check is dropped, so a later touch cannot trigger
               // it.
               if( !zonePending )
               {
                  pendingZone = 0;
               }
            }
         }
         else
         {
            // Mirror case for a team without bit 0x40: the puck enters rows 7 or 8 (Y at least
            // 622592, 152 px) and players already below that line are checked.
            if( lastZone < 7 && currentZone >= 7 )
            {
               for( int _p = 0; _p < 6; _p++ )
               {
                  if( possessingTeam.players[_p].posY > 622592
                     && !possessingTeam.players[_p].hasFlag( 0x400000 )
                     && possessingTeam.players[_p].hasFlag( 2 ) )
                  {
                     if( puckCarrier != null )
                     {
                        if( puckCarrier.slot != _p )
                        {
                           callOffside( lastZone );
                           return;
                        }
                     }
                     else
                     {
                        if( possessingTeam.players[_p] != lastToucher )
                        {
                           callOffside( lastZone );
                           return;
                        }
                     }
                  }
               }
            }
            if( lastZone != 0 && pendingZone != 0 && pendingZone <= 2 && lastZone <= 4 && currentZone > 4 )
            {
               for( int _p = 0; _p < 6; _p++ )
               {
                  if( possessingTeam.players[_p].posY > 491520 )
                  {
                     Player onsidePlayer = possessingTeam.players[_p];
                     onsidePlayer.stickFlags |= 8;
                     zonePending = true;
                  }
               }
               if( !zonePending )
               {
                  pendingZone = 0;
               }
            }
         }
         // Stored only after both tests, so the next call compares against this tick's zone.
         lastZone = currentZone;
      }
      else
      {
         lastZone = getZone();
      }
      return;
   }
   /**
    * Returns true when it stopped play. It stops play only for a touch by a possessing-team player
    * marked with stickFlags bit 8 while pendingZone is set. In that case a waiting penalty on the
    * opponent is resolved first and play restarts at the zone where the puck was lost. Each call
    * then clears every mark and pendingZone, so the check applies to one touch only.
    */
   public final boolean checkTwoLinePass( Player player )
   {
      Player player2 = null;
      boolean result = false;

      if( pendingZone != 0 && player.team == possessingTeam && (player.stickFlags & 8) != 0 )
      {
         if( (possessingTeam.flags & 0x200) != 0 )
         {
            callPenalty( possessingTeam.opponent, false );
         }
         showMessage( 0x27, 3 );
         setFormation( pendingZone, true );
         result = true;
      }

      // The loops use each team's count, so slots past count keep their marks.
      for( int _i = 0; _i < awayTeam.count; _i++ )
      {
         player2 = awayTeam.players[_i];
         player2.stickFlags &= ~8;
      }
      for( int _i = 0; _i < homeTeam.count; _i++ )
      {
         player2 = homeTeam.players[_i];
         player2.stickFlags &= ~8;
      }

      pendingZone = 0;

      return result;
   }
   /**
    * 522240 is 0x7f800, the same mask tick uses on player input bits. Passing it resets inputFlags
    * to zero, including the 0x10000000 bit, while any other value clears only its own bits.
    */
   public final void clearInputFlag( int inputFlag )
   {
      if( inputFlag == 522240 )
      {
         inputFlags = 0;
      }
      else
      {
         inputFlags &= ~inputFlag;
      }
      return;
   }
   /**
    * Handles a key release, the inverse of updateInputFlags. The else-if chain clears only the
    * first matching keyState bit. Then every inputFlags group the mask touches is cleared, and the
    * four direction bits are restored from whatever keyState still holds.
    */
   public final void recordInput( int inputFlag )
   {
      if( (inputFlag & 0x8004) != 0 )
      {
         keyState &= ~0x1;
      }
      else if( (inputFlag & 0x8) != 0 )
      {
         keyState &= ~0x2;
      }
      else if( (inputFlag & 0x4000) != 0 )
      {
         keyState &= ~0x4;
      }
      else if( (inputFlag & 0x200) != 0 )
      {
         keyState &= ~0x8;
      }
      else if( (inputFlag & 0x10100) != 0 )
      {
         keyState &= ~0x10;
      }
      else if( (inputFlag & 0x80) != 0 )
      {
         keyState &= ~0x20;
      }
      else if( (inputFlag & 0x2010) != 0 )
      {
         keyState &= ~0x40;
      }
      else if( (inputFlag & 0x2) != 0 )
      {
         keyState &= ~0x80;
      }

      // Worked case: releasing a key in mask 0x8 clears 0x1000 and 0x2000. If keyState still has
      // 0x80 from a key in mask 0x2, the check below sets 0x1000 again, and only 0x2000 stays off.
      if( (inputFlag & 0x800e) != 0 )
      {
         inputFlags &= ~0x1000;
      }
      if( (inputFlag & 0x2092) != 0 )
      {
         inputFlags &= ~0x800;
      }
      if( (inputFlag & 0x4208) != 0 )
      {
         inputFlags &= ~0x2000;
      }
      if( (inputFlag & 0x10380) != 0 )
      {
         inputFlags &= ~0x4000;
      }
      if( (inputFlag & 0x1020) != 0 )
      {
         inputFlags &= ~0x8000;
      }
      if( (inputFlag & 0x800) != 0 )
      {
         inputFlags &= ~0x10000;
      }
      if( (inputFlag & 0x1) != 0 )
      {
         inputFlags &= ~0x20000;
      }
      if( (inputFlag & 0x400) != 0 )
      {
         inputFlags &= ~0x40000;
      }
      if( (inputFlag & 0x80000) != 0 )
      {
         inputFlags &= ~0x10000000;
      }

      // keyState 0x2 and 0x80 each feed two directions, so one held key can keep two direction
      // bits alive.
      if( (keyState & 0x83) != 0 )
      {
         inputFlags |= 0x1000;
      }
      if( (keyState & 0xe0) != 0 )
      {
         inputFlags |= 0x800;
      }
      if( (keyState & 0xe) != 0 )
      {
         inputFlags |= 0x2000;
      }
      if( (keyState & 0x38) != 0 )
      {
         inputFlags |= 0x4000;
      }
   }
   /**
    * Runs when the lined-up pause ends. It takes the first home and away players in slots 0 to 6
    * who are neither in the box nor benched, gives the puck to one whose flag 0x800000 is set, and
    * turns on the clock (0x100). The players arrays therefore need at least seven slots.
    */
   public final void setupFaceoff()
   {
      AppNHL2006 g = AppNHL2006.instance;

      for( int _i = 0; _i <= 6; _i++ )
      {
         if( !homeTeam.players[_i].hasFlag( 0x400000 ) && homeTeam.players[_i] != homeTeam.benched )
         {
            homePlayer = homeTeam.players[_i];
            break;
         }
      }
      for( int _i = 0; _i <= 6; _i++ )
      {
         if( !awayTeam.players[_i].hasFlag( 0x400000 ) && awayTeam.players[_i] != awayTeam.benched )
         {
            awayPlayer = awayTeam.players[_i];
            break;
         }
      }
      // Flag 0x800000 marks a player ready to win the draw. Both flags are cleared at the end
      // whatever happens.
      int homePlayerTie = (homePlayer.flags & 0x800000) != 0 ? 1 : 0;
      int awayPlayerTie = (awayPlayer.flags & 0x800000) != 0 ? 1 : 0;

      // Puck flag 2 makes it drawable, and clearing 0x1000 also drops the shot bonus that
      // pickUpPuck gives for 0x1000 with 0x2000.
      puck.flags |= 0x2;

      if( (puck.flags & 0x1000) != 0 )
      {
         puck.flags &= ~0x1000;
      }

      // The draw turns to face 0 for a team with bit 0x40 and 4 without, so the two centres face
      // opposite ways.
      int homeTeamAdj = (homeTeam.flags & 0x40) != 0 ? 0 : 4;
      int awayTeamAdj = (awayTeam.flags & 0x40) != 0 ? 0 : 4;

      homePlayer.setState( 32 );
      homePlayer.setTurn( homeTeamAdj );
      awayPlayer.setState( 32 );
      awayPlayer.setTurn( awayTeamAdj );

      // both players ready: a random roll decides who takes the draw
      if( homePlayerTie != 0 && awayPlayerTie != 0 )
      {
         int homeRatio = AppNHL2006.instance.nextRandom() & 0x1f;
         int awayRatio = AppNHL2006.instance.nextRandom() & 0x1f;

         if( awayRatio < homeRatio )
         {
            homePlayerTie = 0;
         }
         else
         {
            awayPlayerTie = 0;
         }
      }

      // For a non-negative roll the push is 0 to just under 20 px sideways and 20 to 40 px along
      // Y. A team without bit 0x40 attacks high Y, so its Y is negated and the winner always sends
      // the puck back towards its own end.
      int _r = g.nextRandom();
      int x = _r % 81920;
      int y = 81920 + (_r >> 16) % 81920;

      if( homePlayerTie != 0 )
      {
         homePlayer.attachPuck();
         puckCarrier = homePlayer;
         possessingTeam = homeTeam;
         homeTeam.handleEvent( null, 10004, null, 0 );
         awayTeam.handleEvent( null, 10004, null, 0 );

         if( (homeTeam.flags & 0x40) == 0 )
         {
            y = -y;
         }

         homePlayer.applyMove( homePlayer.posX, homePlayer.posY, x, y );
         lastToucher = activePlayer = homePlayer;
      }
      else
      {
         if( awayPlayerTie != 0 )
         {
            awayPlayer.attachPuck();
            puckCarrier = awayPlayer;
            possessingTeam = awayTeam;
            homeTeam.handleEvent( null, 10004, null, 0 );
            awayTeam.handleEvent( null, 10004, null, 0 );

            if( (awayTeam.flags & 0x40) == 0 )
            {
               y = -y;
            }

            awayPlayer.applyMove( awayPlayer.posX, awayPlayer.posY, x, y );
            activePlayer = awayPlayer;
            lastToucher = awayPlayer;
         }
         else
         {
            // With no ready player the puck stays loose at the spot with zero speed, and nobody is
            // made carrier.
            puck.setPosition( faceoffX, faceoffY, 0 );
            puck.velX = 0;
            puck.velY = 0;
            puck.targetVelX = 0;
            puck.targetVelY = 0;
            homeTeam.handleEvent( null, 10004, null, 0 );
            awayTeam.handleEvent( null, 10004, null, 0 );
         }
      }
      if( activePlayer != null )
      {
         activePlayer.team.addSelected( activePlayer );
      }
      // Only when someone is already selected does control move to the home centre. Before the
      // first selection this stays off.
      if( selectedPlayer != null )
      {
         setSelectedPlayer( homePlayer );
      }
      setCameraTarget( puck, true );
      // Held keys from before the draw are dropped.
      inputFlags = 0;
      flags |= 0x100;
      homePlayer.flags &= ~0x800000;
      awayPlayer.flags &= ~0x800000;
      homeTeam.addSelected( homePlayer );
      awayTeam.addSelected( awayPlayer );
   }
   /**
    * Puts a marker on the view edge nearest an off-screen box. bbox is left, top, right, bottom.
    * Boxes above or below the view go 25 px (0x19000) inside the top or bottom edge, and boxes
    * past the right go 15 px (0xf000) inside it. Frames 7, 0, 1, 2, 3, 4, 5, 6 run from top-left
    * clockwise round to left. A box overlapping the view in both axes matches no case and the
    * marker stays where it was.
    */
   private final void placeAtBoundary( int[] bbox, Element actor )
   {
      if( bbox[3] <= worldBounds[1] && bbox[2] <= worldBounds[0] )
      {
         actor.setPosition( worldBounds[0], worldBounds[1] + 0x19000, bbox[2] );
         actor.setFrame( 7 );
      }
      else
      {
         if( bbox[3] <= worldBounds[1] && bbox[2] > worldBounds[0] && bbox[0] < worldBounds[2] )
         {
            actor.setPosition( bbox[2], worldBounds[1] + 0x19000, bbox[2] );
            actor.setFrame( 0 );
         }
         else
         {
            if( bbox[3] <= worldBounds[1] && bbox[0] >= worldBounds[2] )
            {
               actor.setPosition( worldBounds[2] - 0xf000, worldBounds[1] + 0x19000, bbox[2] );
               actor.setFrame( 1 );
            }
            else
            {
               if( bbox[1] >= worldBounds[3] && bbox[2] <= worldBounds[0] )
               {
                  actor.setPosition( worldBounds[0], worldBounds[3] - 0x19000, bbox[2] );
                  actor.setFrame( 5 );
               }
               else
               {
                  if( bbox[1] >= worldBounds[3] && bbox[2] > worldBounds[0] && bbox[0] < worldBounds[2] )
                  {
                     actor.setPosition( bbox[2], worldBounds[3] - 0x19000, bbox[2] );
                     actor.setFrame( 4 );
                  }
                  else
                  {
                     if( bbox[1] >= worldBounds[3] && bbox[0] >= worldBounds[2] )
                     {
                        actor.setPosition( worldBounds[2] - 0xf000, worldBounds[3] - 0x19000, bbox[2] );
                        actor.setFrame( 3 );
                     }
                     else
                     {
                        // Side cases need the box to overlap the view vertically, so corners are
                        // handled only by the earlier tests.
                        if( bbox[0] >= worldBounds[2] && bbox[3] > worldBounds[1] && bbox[1] < worldBounds[3] )
                        {
                           actor.setPosition( worldBounds[2] - 0xf000, bbox[3], bbox[2] );
                           actor.setFrame( 2 );
                        }
                        else
                        {
                           if( bbox[2] <= worldBounds[0] && bbox[3] > worldBounds[1] && bbox[1] < worldBounds[3] )
                           {
                              actor.setPosition( worldBounds[0], bbox[3], bbox[2] );
                              actor.setFrame( 6 );
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      return;
   }
   /**
    * Stops play at the end of a period. It turns off input (0x200) and the clock (0x100), frees
    * the puck, resolves a waiting penalty and shows the period message. After period 3 a tie
    * carries on, and any other result ends the game. The state then moves to 8192 with a 6000 ms
    * pause.
    */
   private final void endPeriod()
   {
      flags &= ~0x200;
      flags &= ~0x100;

      // The carrier loses the puck here. Its carrier link is cleared and the puck is made
      // drawable.
      if( puckCarrier != null )
      {
         puckCarrier.carrier = null;
         puck.flags |= 0x2;
      }

      puckCarrier = null;
      lastToucher = null;
      phaseTimer = 6000;

      // Period 3 tied shows the same message as a normal period end. Period 3 with a winner, or
      // any period after 3, ends the game, so overtime stops at its first end.
      if( periodNumber >= 3 )
      {
         if( homeTeam.goals == awayTeam.goals && periodNumber == 3 )
         {
            if( (homeTeam.flags & 0x200) != 0 )
            {
               callPenalty( awayTeam, false );
            }
            else
            {
               if( (awayTeam.flags & 0x200) != 0 )
               {
                  callPenalty( homeTeam, false );
               }
            }
            showMessage( 0x2c, 5 );
         }
         else
         {
            showMessage( 0x41, 5 );
            requestGameOver();
         }
      }
      else
      {
         if( (homeTeam.flags & 0x200) != 0 )
         {
            callPenalty( awayTeam, false );
         }
         else
         {
            if( (awayTeam.flags & 0x200) != 0 )
            {
               callPenalty( homeTeam, false );
            }
         }
         showMessage( 0x2c, 5 );
      }

      // The camera follows the first home player on the ice that lacks flag 0x8000000, without
      // snapping. If none qualifies the camera keeps its old target.
      for( int _i = 0; _i < homeTeam.count; _i++ )
      {
         if( homeTeam.players[_i].hasFlag( 2 ) && !homeTeam.players[_i].hasFlag( 0x8000000 ) )
         {
            setCameraTarget( homeTeam.players[_i], false );
            break;
         }
      }

      // This leaves live play, so tick's 8192 case takes over after phaseTimer runs out.
      gameState = 8192;

      homeTeam.handleEvent( null, 10012, null, 0 );
      awayTeam.handleEvent( null, 10012, null, 0 );

      return;
   }
   /**
    * Called from the menu after a period break, when periodNumber is already the new period.
    * Periods 2 and 3 restart the clock and swap attacking ends (bit 0x40). Period 4 starts a
    * five-skater overtime only if the score is level, and keeps the ends as they were.
    */
   private final void changeEnds()
   {
      AppNHL2006 g = AppNHL2006.instance;
      int gameOption = g.getOption( 2 );

      // resetPlayers ends with setFormation(0, true), so the next faceoff is at centre ice.
      if( periodNumber < 4 )
      {
         gameClock = gameOption * 60 << 0x0c;

         if( (homeTeam.flags & 0x40) != 0 )
         {
            homeTeam.flags &= ~0x40;
            awayTeam.flags |= 0x40;
         }
         else
         {
            homeTeam.flags |= 0x40;
            awayTeam.flags &= ~0x40;
         }
         resetPlayers();
      }
      else
      {
         if( periodNumber == 4 )
         {
            if( homeTeam.goals == awayTeam.goals )
            {
               gameClock = gameOption * 60 << 0x0c;
               homeTeam.skaterCount = 5;
               // A team with a penalized player is marked active. This is the same overtime rule
               // as tick's restored-game path.
               homeTeam.active = homeTeam.penalized != null;
               awayTeam.skaterCount = 5;
               awayTeam.active = awayTeam.penalized != null;
               resetPlayers();
            }
         }
      }
      // Only slot 5 of each team is moved. It goes just inside Y 790528 when its team has bit 0x40
      // and it carries flag 0x8000000. Otherwise it goes just inside Y 192512, offset by its
      // halfSize so its box stays on the line.
      for( int _i = homeTeam.count - 1; _i >= 0; _i-- )
      {
         if( (homeTeam.flags & 0x40) != 0 && homeTeam.players[_i].hasFlag( 0x8000000 ) )
         {
            if( _i == 5 )
            {
               homeTeam.players[_i].setPosition( AppNHL2006.rinkCenterX, 790528 - homeTeam.players[_i].halfSize, 0 );
            }
         }
         else
         {
            if( _i == 5 )
            {
               homeTeam.players[_i].setPosition( AppNHL2006.rinkCenterX, 192512 + homeTeam.players[_i].halfSize, 0 );
            }
         }
      }
      for( int _i = awayTeam.count - 1; _i >= 0; _i-- )
      {
         if( (awayTeam.flags & 0x40) != 0 && awayTeam.players[_i].hasFlag( 0x8000000 ) )
         {
            if( _i == 5 )
            {
               awayTeam.players[_i].setPosition( AppNHL2006.rinkCenterX, 790528 - awayTeam.players[_i].halfSize, 0 );
            }
         }
         else
         {
            if( _i == 5 )
            {
               awayTeam.players[_i].setPosition( AppNHL2006.rinkCenterX, 192512 + awayTeam.players[_i].halfSize, 0 );
            }
         }
      }
      return;
   }
   /**
    * Sets the faceoff spot for zone 0 (centre) or zones 1 to 8. These use getZone's numbering,
    * with X half of rinkCenterX left or right of rinkCenterX. Any other zone returns before any
    * state changes.
    */
   private final void setFormation( int zone, boolean putPuck )
   {
      // The local copies shadow the fields. Later lines use this.homeTeam only for clarity; both
      // refer to the same objects.
      Formation homeTeam = this.homeTeam;
      Formation awayTeam = this.awayTeam;

      setCameraTarget( puck, false );

      switch( zone )
      {
         case 0: // Center Ice
            faceoffX = AppNHL2006.rinkCenterX;
            faceoffY = 491520;
            break;

         case 1:
            faceoffX = AppNHL2006.rinkCenterX - (AppNHL2006.rinkCenterX >> 1);
            faceoffY = 262144;
            break;

         case 2:
            faceoffX = AppNHL2006.rinkCenterX + (AppNHL2006.rinkCenterX >> 1);
            faceoffY = 262144;
            break;

         case 3:
            faceoffX = AppNHL2006.rinkCenterX - (AppNHL2006.rinkCenterX >> 1);
            faceoffY = 393216;
            break;

         case 4:
            faceoffX = AppNHL2006.rinkCenterX + (AppNHL2006.rinkCenterX >> 1);
            faceoffY = 393216;
            break;

         case 5:
            faceoffX = AppNHL2006.rinkCenterX - (AppNHL2006.rinkCenterX >> 1);
            faceoffY = 589824;
            break;

         case 6:
            faceoffX = AppNHL2006.rinkCenterX + (AppNHL2006.rinkCenterX >> 1);
            faceoffY = 589824;
            break;

         case 7:
            faceoffX = AppNHL2006.rinkCenterX - (AppNHL2006.rinkCenterX >> 1);
            faceoffY = 720896;
            break;

         case 8:
            faceoffX = AppNHL2006.rinkCenterX + (AppNHL2006.rinkCenterX >> 1);
            faceoffY = 720896;
            break;

         default: // Invalid zone - abort
            return;
      }

      // The puck is taken from its carrier only in live play or after a goal. In other states a
      // carrier link is left alone.
      if( gameState == 32 || gameState == 4096 )
      {
         if( puckCarrier != null )
         {
            puckCarrier.carrier = null;
         }
         puckCarrier = null;
         puck.velX = 0;
         puck.velY = 0;
         flags &= ~0x200;
         lastToucher = null;
      }
      // Both teams' selected lists and the faceoff players are emptied. setupFaceoff and
      // pickUpPuck refill them.
      homeTeam.selected.removeAllElements();
      awayTeam.selected.removeAllElements();
      homePlayer = awayPlayer = activePlayer = null;

      // The team facing a lone penalized opponent gets bit 0x400, and otherwise both teams lose
      // it. This is the same rule updateTeamFlags applies.
      if( homeTeam.penalized != null && awayTeam.penalized == null )
      {
         awayTeam.flags |= 0x400;
         homeTeam.flags &= ~0x400;
      }
      else
      {
         if( homeTeam.penalized == null && awayTeam.penalized != null )
         {
            homeTeam.flags |= 0x400;
            awayTeam.flags &= ~0x400;
         }
         else
         {
            homeTeam.flags &= ~0x400;
            awayTeam.flags &= ~0x400;
         }
      }

      // State 1024 waits for the teams to skate to the spot. Two 10000 events, or the skip key,
      // then line them up.
      gameState = 1024;

      dropTicks = 0;
      this.homeTeam.handleEvent( this.homeTeam, 4096, null, 0 );
      this.awayTeam.handleEvent( this.awayTeam, 4096, null, 0 );

      if( putPuck )
      {
         puck.setPosition( faceoffX, faceoffY, 0 );
         puck.flags |= 0x2;
         lastZone = getZone();
      }

      // Every waiting penalty is dropped here, which is why callers resolve one with callPenalty
      // before they restart play.
      possessingTeam = null;
      offender = null;
      this.homeTeam.flags &= ~0x200;
      this.awayTeam.flags &= ~0x200;

      penaltyMinutes = pendingZone = 0;
      // The clock stops until setupFaceoff restarts it, and puck flag 0x8000 is cleared with it.
      flags &= ~0x100;
      puck.flags &= ~0x8000;

      updateTeamFlags();

      // Both nets, which loading stored in rink slots 0 and 1, are reset to state -1.
      rink.children[0].state = -1;
      rink.children[1].state = -1;

      return;
   }
   // Finds which side of the player's box the puck's path crosses nearest to the puck.
   private final int findClosestEdge( Player player )
   {
      int bestEdge = -1;
      int px = puck.posX;
      int py = puck.posY;
      int[] boundingBox = this.boundingBox;
      boundingBox[0] = player.posX - player.halfSize;
      boundingBox[1] = player.posY - player.halfSize;
      boundingBox[2] = player.posX + player.halfSize;
      boundingBox[3] = player.posY + player.halfSize;

      // Players without flag 2 get no edge and the method returns -1. It also returns -1 when the
      // path crosses no side.
      if( (player.flags & 0x2) != 0 )
      {
         int oldX = px;
         int oldY = py;
         // The path runs through the puck and the point one step ahead (puck plus dx and dy).
         // Distance is measured from one step back, where the puck came from, so the side it met
         // first wins.
         int stepX = -puck.dx;
         int stepY = -puck.dy;
         int bestDist = 0x7fffffff;

         for( int currentSide = 0; currentSide < 4; currentSide++ )
         {
            int lcx = oldX;
            int lcy = oldY;
            int lnx = oldX - stepX;
            int lny = oldY - stepY;

            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;

            if( currentSide == 0 )
            {
               x1 = x2 = boundingBox[0];
               y1 = boundingBox[1];
               y2 = boundingBox[3];
            }
            else
            {
               if( currentSide == 1 )
               {
                  y1 = y2 = boundingBox[1];
                  x1 = boundingBox[0];
                  x2 = boundingBox[2];
               }
               else
               {
                  if( currentSide == 2 )
                  {
                     x1 = x2 = boundingBox[2];
                     y1 = boundingBox[1];
                     y2 = boundingBox[3];
                  }
                  else
                  {
                     if( currentSide == 3 )
                     {
                        y1 = y2 = boundingBox[3];
                        x1 = boundingBox[0];
                        x2 = boundingBox[2];
                     }
                  }
               }
            }

            // Both lines are in the form a x + b y + c = 0, and the crossing point follows from
            // these coefficients.
            int dist_x = lny - lcy;
            int dist_y = lcx - lnx;
            int dist = AppNHL2006.fixedMul( lnx, lcy ) - AppNHL2006.fixedMul( lcx, lny );

            int p1 = y2 - y1;
            int p2 = x1 - x2;
            int p3 = AppNHL2006.fixedMul( x2, y1 ) - AppNHL2006.fixedMul( x1, y2 );

            int denom =
               AppNHL2006.fixedMul( dist_x, p2 ) - AppNHL2006.fixedMul( p1, dist_y );

            // A zero denominator means the path is parallel to this side, so there is no crossing
            // to test.
            if( denom == 0 )
            {
               continue;
            }

            int sx =
               AppNHL2006.fixedDivide(
                  AppNHL2006.fixedMul( dist_y, p3 ) - AppNHL2006.fixedMul( p2, dist ),
                  denom );
            int sy =
               AppNHL2006.fixedDivide(
                  AppNHL2006.fixedMul( p1, dist ) - AppNHL2006.fixedMul( dist_x, p3 ),
                  denom );

            // The crossing must lie on the side. Y gets 10 units of slack on each end, which lets
            // points on the horizontal sides pass after rounding.
            if( x1 <= sx && x2 >= sx && y1 <= sy + 10 && y2 >= sy - 10 )
            {
               int dx = sx - (oldX + stepX);
               int dy = sy - (oldY + stepY);
               int thisDist = AppNHL2006.fixedMul( dx, dx ) + AppNHL2006.fixedMul( dy, dy );

               if( thisDist < bestDist )
               {
                  bestDist = thisDist;
                  bestEdge = currentSide;
               }
            }
         }
      }
      return bestEdge;
   }
   /**
    * Sets canvas flag 0x4000 and gameOver. gameOver stops handleEvent's exit save, makes cleanup
    * clear the record, and ends tick's 4096 case early.
    */
   private final void requestGameOver()
   {
      if( (flags & 0x4000) == 0 )
      {
         flags |= 0x4000;
      }

      gameOver = true;

      return;
   }
   /**
    * The text is fetched once by id. Each repeat is one 500 ms visible half and one 500 ms hidden
    * half, so 3 repeats last about 3 seconds.
    */
   private final void showMessage( int messageId, int repeats )
   {
      messageText = AppNHL2006.getString( messageId );
      messageVisible = true;
      messageRepeats = repeats;
      messageTimer = 500;
      return;
   }
   /**
    * For penalty kinds 3 and 7 this returns 4 with a 1 in 8 chance (roll & 7 equal to 7).
    * Everything else gets 2. The result becomes the offender's minutes, so 5 never comes from
    * here.
    */
   public final int rollPenaltyMinutes( int penaltyKind )
   {
      int roll = AppNHL2006.instance.nextRandom();

      if( penaltyKind == 3 || penaltyKind == 7 )
      {
         if( (roll & 7) == 7 )
         {
            return 4;
         }
      }
      return 2;
   }
   /**
    * Credits formation with a goal, and a power-play goal frees the opponent's penalized player
    * early unless that player has stickFlags bit 4. Play then stops in state 4096 for 4000 ms. The
    * newest entry of formation.selected gets the credit through its slot, so that list must not be
    * empty. A goal after period 3 also ends the game.
    */
   public final void scoreGoal( Formation formation )
   {
      Formation player1 = formation.opponent;

      Vector x = formation.selected;
      int xSize = x.size();
      formation.goals += 1;
      showMessage( 0x145, 4 );

      // The early release applies only when the scorer's team has nobody in the box and the
      // opponent does.
      if( formation.penalized == null && player1.penalized != null )
      {
         if( (player1.penalized.stickFlags & 4) == 0 )
         {
            player1.penalized.dashTimer = 0;
            releasePlayer( player1.penalized );
            player1.penalized = null;
         }
      }

      // This runs after the release, so the 0x400 bits already reflect the even strength.
      updateTeamFlags();

      flags &= ~0x200;
      flags &= ~0x100;

      phaseTimer = 4000;
      GameCanvas.gameState = 4096;
      // Both teams get event 32768 with the scoring formation as actor. Only the scorers also
      // receive the scorer's slot.
      formation.handleEvent( formation, 32768, null,
         ((Player)x.elementAt( xSize - 1 )).slot );
      player1.handleEvent( formation, 32768, null, 0 );

      if( periodNumber > 3 )
      {
         requestGameOver();
      }
   }
   /**
    * Runs when a skater (kind 1 or 2) touches the loose puck in live play. The first touch
    * consumes the icing flag, and it may call icing or a two-line pass. A player with flag
    * 0x8000000 facing a hard shot from the opponent may block, deflect or catch it. A player in
    * state 0x10003 knocks it back. Any other touch makes the player carrier and updates
    * possession, selection and any waiting penalty.
    */
   public final void pickUpPuck( Player collidee )
   {
      AppNHL2006 g = AppNHL2006.instance;

      switch( collidee.kind )
      {
         case 1:
         case 2:
            // Repeated contact from the last toucher, or from a player with flag 0x1000000 (set on
            // a carrier by handleContact), is ignored.
            if( collidee != lastToucher )
            {
               if( (collidee.flags & 0x1000000) == 0 )
               {
                  if( GameCanvas.gameState == 32 )
                  {
                     Player q = collidee;
                     boolean overpowerWins = false;
                     // Canvas flag 0x800 is set by checkIcing. The first touch by any player
                     // consumes it.
                     if( (flags & 0x800) != 0 )
                     {
                        if( possessingTeam != null && (possessingTeam.flags & 0x200) != 0 )
                        {
                           callPenalty( possessingTeam.opponent, false );
                           overpowerWins = true;
                        }

                        flags &= ~0x800;

                        Formation newOwner = possessingTeam;
                        if( newOwner != null && q.team != newOwner )
                        {
                           if( (q.flags & 0x8000000) == 0 )
                           {
                              showMessage( 0x13, 3 );
                              // The restart keeps the side where the puck was lost, because
                              // releaseZone holds a zone. Zone 3 gives 2 - 1 = 1, and zone 6
                              // gives 8 - 0 = 8.
                              if( releaseZone <= 4 )
                              {
                                 setFormation( 2 - (releaseZone & 1), true );
                              }
                              else
                              {
                                 setFormation( 8 - (releaseZone & 1), true );
                              }
                              return;
                           }
                        }

                        // A delayed penalty resolved by this touch restarts where the puck now is,
                        // instead of checking the two-line pass.
                        if( overpowerWins )
                        {
                           setFormation( getZone(), true );
                           return;
                        }
                        else
                        {
                           if( checkTwoLinePass( q ) )
                           {
                              return;
                           }
                        }
                     }
                     else
                     {
                        if( checkTwoLinePass( q ) )
                        {
                           return;
                        }
                     }

                     // dotFixed of the vector with itself gives the squared puck speed, compared
                     // below against 12.0 squared.
                     scratch[0] = puck.velX;
                     scratch[1] = puck.velY;
                     scratch[2] = 0;

                     int dotProduct = AppNHL2006.dotFixed( scratch, scratch );

                     // Flag 0x8000000 players get this path only when the opponent owns the puck,
                     // the puck's 0x800 bit is clear (no earlier attempt on this shot), and it
                     // moves at 12 or more. Every other case just calls resetMotion and goes on to
                     // take the puck.
                     if( (q.flags & 0x8000000) != 0 )
                     {
                        if( possessingTeam == q.team.opponent && (puck.flags & 0x800) == 0 )
                        {
                           if( dotProduct >= AppNHL2006.fixedPow( 49152, 2 ) )
                           {
                              if( (possessingTeam.flags & 0x40) == 0 && releaseZone >= 7
                                 || (possessingTeam.flags & 0x40) != 0 && releaseZone <= 2 )
                              {
                                 // Takeaway check: a 0 to 74 roll plus overpowerWeight, handiness
                                 // and shotWeight. A total of 100 or more leaves the puck loose.
                                 // overpowerWeight is 15 at team rating 4096 and 30 at 2048.
                                 // handiness is 2, 4, 8 or 16 for opponent rank 1 to 4.
                                 int takeawayRoll = g.nextRandom() % 75;
                                 // The roll total decides whether the puck gets past the player.
                                 int overpowerWeight = 15 + (30 - (30 * q.team.rating >> 0x0c));
                                 q.setTurn( (q.team.flags & 0x40) != 0 ? 0 : 1 );
                                 if( q.animFrame > 1 )
                                 {
                                    q.setAnimFrame( 1 );
                                 }
                                 q.flags |= 0x40;
                                 int handiness = 0;
                                 // An opponent rank of 0 or less adds nothing.
                                 int skillLevel = AppNHL2006.min( 4, q.team.opponent.rank );
                                 if( skillLevel > 0 )
                                 {
                                    handiness = 1 << skillLevel;
                                 }

                                 int shotWeight = 0;

                                 if( (puck.flags & 0x1000) != 0 && (puck.flags & 0x2000) != 0 )
                                 {
                                    // Worked case: a shot at speed 20 gives 1 + 15 * 39 / 100 = 1
                                    // + 5 = 6.
                                    shotWeight = 1 + 15 * (80 + (AppNHL2006.fixedSqrt( dotProduct ) >> 0x0c) - 61) / 100;
                                 }

                                 if( takeawayRoll + overpowerWeight + handiness + shotWeight >= 100 )
                                 {
                                    lastToucher = collidee;
                                    return;
                                 }

                                 // Setting 0x800 here stops a second attempt on the same shot.
                                 // Other players' touches clear it.
                                 puck.flags |= 0x800;

                                 // Worked case: with overpowerWeight 15 and shotWeight 6 the
                                 // second roll adds 25 + 30 + 6 = 61, so a raw roll of 39 or more
                                 // deflects the puck.
                                 int currentRoll = g.nextRandom() % 100 + (25 + (overpowerWeight << 1) + shotWeight);
                                 if( currentRoll >= 100 )
                                 {
                                    lastToucher = collidee;

                                    // If no edge is found (-1), nothing matches and the player
                                    // takes the puck below.
                                    switch( findClosestEdge( q ) )
                                    {
                                       case 0:
                                       case 2:
                                          // Hitting a left or right side sends X back at 3/8 of
                                          // its speed and halves Y. For example velX 8000 becomes
                                          // 4000 - 1000 = 3000, then -3000.
                                          puck.velX = (puck.velX >> 1) - (puck.velX >> 3);
                                          puck.velX = -puck.velX;
                                          puck.velY >>= 1;
                                          return;

                                       case 1:
                                       case 3:
                                          puck.velX >>= 1;
                                          puck.velY = (puck.velY >> 1) - (puck.velY >> 3);
                                          puck.velY = -puck.velY;
                                          return;
                                    }
                                 }
                                 else
                                 {
                                    q.setTurn( (q.team.flags & 0x40) != 0 ? 0 : 1 );
                                    q.resetMotion();
                                 }
                              }
                              else
                              {
                                 q.resetMotion();
                              }
                           }
                           else
                           {
                              q.resetMotion();
                           }
                        }
                        else
                        {
                           q.resetMotion();
                        }
                     }
                     else
                     {
                        puck.flags &= ~0x800;
                        // A player in state 0x10003 knocks the puck back at a quarter of its
                        // speed on both axes instead of taking it.
                        if( q.state == 0x10003 )
                        {
                           lastToucher = collidee;
                           puck.velX >>= 2;
                           puck.velX = -puck.velX;
                           puck.velY >>= 2;
                           puck.velY = -puck.velY;
                           return;
                        }
                     }

                     // From here the touching player becomes carrier.
                     puckCarrier = q;
                     puckCarrier.attachPuck();
                     // A player not under key control loses the held keys. recordInput with mask
                     // 126293 releases them, and the player's own input bits 0x7f800 are cleared.
                     if( puckCarrier != selectedPlayer )
                     {
                        recordInput( 126293 );
                        q.flags &= ~0x7f800;
                     }
                     // Control switches to the new carrier only if the human was already steering
                     // a teammate. swapCount restarts at zero.
                     if( selectedPlayer != null && selectedPlayer.team == q.team )
                     {
                        setSelectedPlayer( q );
                        q.team.swapCount = 0;
                     }
                     q.team.addSelected( q );
                     // Event 10003 tells a team it kept the puck. A change of owner sends 10004 to
                     // the side that lost it and 10002, with the carrier, to the side that won it.
                     if( q.team == possessingTeam )
                     {
                        possessingTeam.handleEvent( q, 10003, null, 0 );
                     }
                     else
                     {
                        q.team.opponent.handleEvent( null, 10004, null, 0 );
                        q.team.handleEvent( puckCarrier, 10002, null, 0 );
                     }
                     possessingTeam = q.team;
                     // Bit 0x200 on the opponent means q's team owes a penalty. Gaining the puck
                     // calls it at once, and play restarts where the puck is.
                     if( (q.team.opponent.flags & 0x200) != 0 )
                     {
                        callPenalty( q.team, true );
                     }
                     return;
                  }
               }
            }
         break;
      }
      return;
   }
   /**
    * Resolves a hit by player on the current carrier. Only a player with flag 0x2000000, heading
    * group 3 or flag 0x8000000, hitting a carrier without flag 0x1000000, may take the puck off. A
    * carrier with flag 0x8000000 never loses it this way. In every kind 1 or 2 case the carrier
    * then runs its own collision handling. puckCarrier must be set when this is called.
    */
   public final void handleContact( Player player )
   {
      AppNHL2006 g = AppNHL2006.instance;

      switch( player.kind )
      {
         case 1:
         case 2:
            Player q = player;
            Player r = puckCarrier;

            if( (q.flags & 0x2000000) != 0 && (r.flags & 0x1000000) == 0 && (q.heading >> 3 == 3 || (q.flags & 0x8000000) != 0) )
            {
               int index = 1;
               boolean lostPuck = false;

               // Carrier flag 0x8000000 sets index to 0, which skips the roll, so lostPuck stays
               // false.
               if( (r.flags & 0x8000000) != 0 )
               {
                  index = 0;
               }

               if( index != 0 )
               {
                  int lostPuckTie = g.nextRandom() % 100;
                  int lostPuckRatio = 50;

                  int offX = q.team.rating;
                  int defX = r.team.rating;

                  // The difference of the low three heading bits. 0 means both face the same way,
                  // and 1 or 7 means neighbouring directions. A hit from behind or alongside cuts
                  // the hitter's rating to 1/8 or 1/4.
                  int direction = AppNHL2006.abs( (q.heading & 7) - (r.heading & 7) );

                  if( direction == 0 )
                  {
                     offX >>= 3;
                  }
                  else
                  {
                     if( direction == 1 || direction == 7 )
                     {
                        offX >>= 2;
                     }
                  }

                  // stickFlags bit 2 on the carrier adds 1.0 to its rating.
                  if( (r.stickFlags & 2) != 0 )
                  {
                     defX += 4096;
                  }

                  // Taking fixedMul as a 20.12 product, the difference is scaled by 15/16 and then
                  // doubled. Worked case: a hitter at 4096 from the same heading (512) against a
                  // carrier at 4096 gives -3584, then -3360, then -6720. Shifted right this is -2,
                  // so the puck is lost on rolls of 0 to 48, a 49 in 100 chance.
                  int puckDiff = AppNHL2006.fixedMul( offX - defX, 61440 );
                  puckDiff = AppNHL2006.fixedMul( puckDiff, 8192 );
                  lostPuckRatio += puckDiff >> 0x0c;

                  if( lostPuckTie <= lostPuckRatio )
                  {
                     lostPuck = true;
                  }
               }

               // The carrier gets flag 0x1000000 even when it keeps the puck, and pickUpPuck then
               // ignores its touches.
               r.flags |= 0x1000000;

               if( lostPuck )
               {
                  r.carrier = null;

                  if( (r.flags & 0x8000000) == 0 )
                  {
                     r.flags |= 0x1000000;
                     r.flags &= ~0x8000;
                  }

                  puckCarrier = null;
                  // The loose puck gets a random velocity below 27306 on each axis. releaseZone
                  // and pendingZone both record the zone where it was lost, for checkIcing
                  // and checkTwoLinePass.
                  puck.velX = g.nextRandom() % 27306;
                  puck.velY = g.nextRandom() % 27306;
                  puck.flags |= 2;
                  releaseZone = pendingZone = getZone();
                  possessingTeam = null;
               }
            }
            // This runs whether or not the puck changed hands.
            r.handleCollision( q );
            break;

         case 3:
            player.handleCollision( puckCarrier );
            break;
      }
      return;
   }
   /**
    * True only when the box and the view overlap with positive area. A box that only touches an
    * edge counts as outside. It reads worldBounds, so the answer is for the view of the last frame
    * drawn.
    */
   public final boolean intersectsView( int[] bbox )
   {
      int top = 0;
      int left = 0;
      int right = 0;
      int bottom = 0;

      left = bbox[0] > worldBounds[0] ? bbox[0] : worldBounds[0];
      right = bbox[2] < worldBounds[2] ? bbox[2] : worldBounds[2];
      if( left < right )
      {
         top = bbox[1] > worldBounds[1] ? bbox[1] : worldBounds[1];
         bottom = bbox[3] < worldBounds[3] ? bbox[3] : worldBounds[3];
         if( top < bottom )
         {
            return true;
         }
      }
      return false;
   }
   /**
    * Reads the three records saveGame writes, back into fixed 200-byte buffers, then restores team
    * ids, canvas flags, period, clock and both teams' state. It runs in loading step 48, after
    * both formations exist and are set up, because readState fills them in place. Store errors are
    * dropped without restoring anything.
    */
   private final void loadGame()
   {
      RecordStore store = null;

      byte[] saveData = new byte[200];
      byte[] header = new byte[4];
      byte[] teamIds = new byte[8];

      try
      {
         store = RecordStore.openRecordStore( "sg", false );
      }
      catch( Exception _e )
      {
      }

      try
      {
         store.getRecord( 1, header, 0 );
         store.getRecord( 2, teamIds, 0 );
         store.getRecord( 3, saveData, 0 );
         store.closeRecordStore();
      }
      catch( Exception _e )
      {
      }

      homeTeamId = AppNHL2006.readIntLE( teamIds, 0 );
      awayTeamId = AppNHL2006.readIntLE( teamIds, 4 );

      flags = AppNHL2006.readIntLE( saveData, 0 );
      periodNumber = AppNHL2006.readIntLE( saveData, 4 );
      gameClock = AppNHL2006.readIntLE( saveData, 8 );

      // The away state is read from the offset that the home state's readState returns.
      int offset = homeTeam.readState( saveData, 12 );
      awayTeam.readState( saveData, offset );
      return;
   }
   /**
    * Codes 186 to 189 set the four corners. Codes 192 to 195 each append one area 73728 (18 px)
    * long, offset 32768 (8 px) from the marker. 192 and 194 also set opposite corners of
    * rink.viewBounds. Any other code is accepted and ignored.
    */
   private final boolean setRinkPoint( int markerType, int worldX, int worldY )
   {
      switch( markerType )
      {
         case 186:
            cornerTopLeft[0] = worldX;
            cornerTopLeft[1] = worldY;
            cornerTopLeft[2] = 0;
         break;

         case 187:
            cornerTopRight[0] = worldX;
            cornerTopRight[1] = worldY;
            cornerTopRight[2] = 0;
         break;

         case 188:
            cornerBottomLeft[0] = worldX;
            cornerBottomLeft[1] = worldY;
            cornerBottomLeft[2] = 0;
         break;

         case 189:
            cornerBottomRight[0] = worldX;
            cornerBottomRight[1] = worldY;
            cornerBottomRight[2] = 0;
         break;

         case 192:
         case 193:
         case 194:
         case 195:
            int u1;
            int v1;
            int u2;
            int v2;

            if( markerType == 192 )
            {
               u1 = worldX - 32768;
               v1 = worldY - 32768;
               u2 = u1 + 73728;
               v2 = v1 + 73728;

               // Marker 192 sets the top-left corner of the rink view box, 18432 plus 8 units
               // right of the area's left edge.
               rink.viewBounds[0] = u1 + 8 + 18432;
               rink.viewBounds[1] = v1;
            }
            else
            {
               if( markerType == 193 )
               {
                  u1 = worldX + 32768;
                  v1 = worldY - 32768;
                  u2 = u1 - 73728;
                  v2 = v1 + 73728;
               }
               else
               {
                  if( markerType == 194 )
                  {
                     // Marker 194 gives an area whose two points are equal, and it sets the
                     // bottom-right corner of the view box 18432 plus 8 units left of its right
                     // edge.
                     u1 = worldX + 32768 - 73728;
                     v1 = worldY + 32768 - 73728;
                     u2 = u1;
                     v2 = v1;

                     rink.viewBounds[2] = worldX + 32768 - 8 - 18432;
                     rink.viewBounds[3] = worldY + 32768;
                  }
                  else
                  {
                     if( markerType != 195 )
                     {
                        return false;
                     }
                     u1 = worldX - 32768;
                     v1 = worldY + 32768 - 73728;
                     u2 = u1 + 73728;
                     v2 = v1;
                  }
               }
            }
            // Areas are appended at targetCount with no bounds check, so the map must not hold
            // more of these markers than rink.targetDir has rows.
            rink.targetDir[rink.targetCount][0] = u1;
            rink.targetDir[rink.targetCount][1] = v1;
            rink.targetPos[rink.targetCount][0] = u2;
            rink.targetPos[rink.targetCount][1] = v2;

            rink.targetCount += 1;
         break;

         default:
         break;
      }
      return true;
   }
   /**
    * For each slot from the away count down, it tests that away player against every home player
    * with flag 8 and sends event 101 to both sides of each overlap. Away and home players with
    * flag 8 also get event 101 with the loose puck when they overlap it, and then rink.moveActor
    * moves them. The home player read uses the away index, so both teams need the same count.
    * Same-team pairs are never tested. The puck moves last, and the result is always true.
    */
   public final boolean checkContacts( Element thisCube )
   {
      Formation away = awayTeam;
      Formation home = homeTeam;

      for( int _awayIdx = away.count - 1; _awayIdx >= 0; _awayIdx-- )
      {
         Player awaySkater = away.players[_awayIdx];
         if( (awaySkater.flags & 0x8) != 0 )
         {
            for( int _homeIdx = home.count - 1; _homeIdx >= 0; _homeIdx-- )
            {
               Player homeSkater = home.players[_homeIdx];
               if( (homeSkater.flags & 0x8) != 0 )
               {
                  if( awaySkater.collidesWith( homeSkater ) )
                  {
                     awaySkater.handleEvent( awaySkater, 101, homeSkater, 0 );
                     homeSkater.handleEvent( homeSkater, 101, awaySkater, 0 );
                  }
               }
            }
            if( puckCarrier == null && awaySkater.collidesWith( puck ) )
            {
               puck.handleEvent( puck, 101, awaySkater, 0 );
               awaySkater.handleEvent( awaySkater, 101, puck, 0 );
            }
            // Each player moves only after its contacts are sent, and the puck moves after all
            // players.
            rink.moveActor( awaySkater );
         }
         if( home.players[_awayIdx].hasFlag( 0x8 ) )
         {
            if( puckCarrier == null && home.players[_awayIdx].collidesWith( puck ) )
            {
               puck.handleEvent( puck, 101, home.players[_awayIdx], 0 );
               home.players[_awayIdx].handleEvent( home.players[_awayIdx], 101, puck, 0 );
            }
            rink.moveActor( home.players[_awayIdx] );
         }
      }
      rink.moveActor( puck );
      return true;
   }
   /**
    * Canvas event dispatcher. 1 exits and saves a game still running, 4 is a key press, 5 a key
    * release and 6 opens the menu. 8192 reports a foul, 10000 drives the faceoff line-up, 101
    * reports contact with a net and 7788976 is the menu's answer. Other ids and some branches go
    * to handleDefault, and only those return its result; every other path returns false.
    */
   public final boolean handleEvent( Element actor, int eventId, Object param, int intParam )
   {
      AppNHL2006 g = AppNHL2006.instance;
      boolean result = false;

      switch( eventId )
      {
         // The save runs only on a normal exit (intParam 0) of an unfinished game that was not
         // quit from the loading screen. The pass indicator is then dropped with event 98765432.
         case 1:
            if( !gameOver && intParam == 0 && !quitRequested )
            {
               g.loadSave( 0 );
               saveGame();
            }
            if( passIndicator != null )
            {
               passIndicator.handleEvent( passIndicator, 98765432, null, 0 );
               passIndicator = null;
            }
            messageText = null;
            g.clearCache();
            result = handleDefault( actor, eventId, param, intParam );
         break;

         case 4:
            // With this canvas as loadingScreen, this only marks the quit. On the final screen (16384)
            // it cleans up and requests a restart. Otherwise it opens the menu.
            if( intParam == 524288 )
            {
               if( this == g.loadingScreen )
               {
                  quitRequested = true;
                  break;
               }
               if( gameState == 16384 )
               {
                  cleanup();
                  g.restartRequested = true;
                  result = handleDefault( actor, eventId, param, intParam );
                  break;
               }
               showMenu( 131 );
               result = handleDefault( actor, eventId, param, intParam );
               break;
            }
            if( selectedPlayer != null )
            {
               result = handleDefault( actor, eventId, param, intParam );
               // Key mask 1 skips waits. In state 1024 it places the puck and snaps the camera,
               // after events 10013. The second state test covers a 10013 handler that changed
               // gameState. States after 2048 get their pause and message cleared.
               if( intParam == 1 )
               {
                  if( GameCanvas.gameState == 1024 )
                  {
                     messageRepeats = 0;
                     dropTicks = 0;
                     homeTeam.handleEvent( null, 10013, null, 0 );
                     awayTeam.handleEvent( null, 10013, null, 0 );
                     if( GameCanvas.gameState == 1024 )
                     {
                        puck.setPosition( faceoffX, faceoffY, 0 );
                     }
                     setCameraTarget( puck, true );
                  }
                  else
                  {
                     if( GameCanvas.gameState > 2048 )
                     {
                        homeTeam.handleEvent( null, 10013, null, 0 );
                        awayTeam.handleEvent( null, 10013, null, 0 );
                        phaseTimer = messageRepeats = 0;
                        messageVisible = false;
                     }
                  }
               }
               // When the skater moves faster than 81920 (0x14000) on either axis and the held
               // direction is opposite its heading or next to that, each axis the heading moves
               // along is set to 81920 that way, and bit 0x100000 is cleared.
               if( inputFlags != 0 && (flags & 0x200) != 0 )
               {
                  boolean matched = false;
                  int direction = -1;
                  Player skater = selectedPlayer;
                  if( (skater.velX != 0 || skater.velY != 0) && (AppNHL2006.abs( skater.velX ) > 81920 || AppNHL2006.abs( skater.velY ) > 81920) )
                  {
                     direction = skater.getDirection( skater.velX, skater.velY );
                     switch( direction )
                     {
                        case 0:
                           matched = inputFlags == 0x4000 || inputFlags == 0x4800 || inputFlags == 0x6000;
                        break;

                        case 1:
                           matched = inputFlags == 0x4000 || inputFlags == 0x800 || inputFlags == 0x4800;
                        break;

                        case 2:
                           matched = inputFlags == 0x800 || inputFlags == 0x4800 || inputFlags == 0x1800;
                        break;

                        case 3:
                           matched = inputFlags == 0x1000 || inputFlags == 0x800 || inputFlags == 0x1800;
                        break;

                        case 4:
                           matched = inputFlags == 0x1000 || inputFlags == 0x1800 || inputFlags == 0x3000;
                        break;

                        case 5:
                           matched = inputFlags == 0x2000 || inputFlags == 0x1000 || inputFlags == 0x3000;
                        break;

                        case 6:
                           matched = inputFlags == 0x2000 || inputFlags == 0x3000 || inputFlags == 0x6000;
                        break;

                        case 7:
                           matched = inputFlags == 0x4000 || inputFlags == 0x2000 || inputFlags == 0x6000;
                        break;

                        default:
                        break;
                     }
                  }
                  if( matched )
                  {
                     // Worked case: heading 4 with only 0x1000 held sets velY to 0x14000 and
                     // leaves X, since directions 0 and 4 change only Y. Directions 2 and 6 change
                     // only X, and diagonals change both.
                     if( direction != 2 && direction != 6 )
                     {
                        if( direction >= 3 && direction <= 5 )
                        {
                           skater.velY = 0x14000;
                        }
                        else
                        {
                           skater.velY = -81920;
                        }
                     }

                     if( direction != 0 && direction != 4 )
                     {
                        if( direction >= 1 && direction <= 3 )
                        {
                           skater.velX = 0x14000;
                        }
                        else
                        {
                           skater.velX = -81920;
                        }
                     }
                     skater.flags &= ~0x100000;
                  }
               }
            }
         break;

         // A release of keys 1, 1024 or 2048 is always recorded. Other keys count only while a
         // player is selected, and they also clear canvas bit 0x400.
         case 5:
            if( intParam == 1 || intParam == 1024 || intParam == 2048 )
            {
               recordInput( intParam );
            }
            else
            {
               if( selectedPlayer != null )
               {
                  recordInput( intParam );
                  flags &= ~0x400;
               }
            }
         break;

         // 0x83 is 131, the same menu the exit key opens.
         case 6:
            showMenu( 0x83 );
         break;

         // param's team gets the offender. This only runs when options[1] is non-zero and that team
         // has no penalized player yet.
         case 8192:
            Player args = (Player)param;
            Player guy = (Player)actor;
            Formation has = args.team;
            if( g.options[1] != 0 && has.penalized == null )
            {
               // intParam 4 against an actor with bit 0x8000000 uses a fixed 2 minutes. Otherwise
               // the kind is a random 0 to 7, plus 4 when intParam is 1, giving 0 to 11.
               if( intParam == 4 && (guy.flags & 0x8000000) != 0 )
               {
                  setOffender( args, intParam, 2 );
                  // If that team already carries the puck, the call runs now. Otherwise the
                  // opponent gets bit 0x200 and the call waits until the team gains the puck
                  // (pickUpPuck) or play stops.
                  if( puckCarrier != null && puckCarrier.team == args.team )
                  {
                     callPenalty( args.team, true );
                     break;
                  }
                  args.team.opponent.flags |= 0x200;
                  break;
               }
               // A param player with flag 0x8000000 gets no penalty through this path.
               if( (args.flags & 0x8000000) == 0 )
               {
                  int penaltyKind = g.nextRandom() & 0x7;
                  if( intParam == 1 )
                  {
                     penaltyKind += 4;
                  }
                  setOffender( args, penaltyKind, rollPenaltyMinutes( penaltyKind ) );
                  if( puckCarrier != null && puckCarrier.team == args.team )
                  {
                     callPenalty( args.team, true );
                     break;
                  }
                  args.team.opponent.flags |= 0x200;
               }
            }
         break;

         // Only every second event does any work. In state 1024 it lines up the draw: both centres
         // get state 65537, the human takes the home centre, teammates turn to face their centre,
         // and after 1000 ms the 2048 case starts the faceoff.
         case 10000:
            if( ++dropTicks >= 2 )
            {
               dropTicks = 0;

               switch( gameState )
               {
                  case 1024:
                     Player homeGuy = null;
                     Player awayGuy = null;
                     for( int index = 0; index <= 6; index++ )
                     {
                        if( !homeTeam.players[index].hasFlag( 0x400000 )
                           && homeTeam.players[index] != homeTeam.benched )
                        {
                           homeGuy = homeTeam.players[index];
                           break;
                        }
                     }
                     for( int index = 0; index <= 6; index++ )
                     {
                        if( !awayTeam.players[index].hasFlag( 0x400000 )
                           && awayTeam.players[index] != awayTeam.benched )
                        {
                           awayGuy = awayTeam.players[index];
                           break;
                        }
                     }
                     // Ready flags from the skating phase are cleared so setupFaceoff only sees
                     // readiness set after the line-up.
                     homeGuy.flags &= ~0x800000;
                     awayGuy.flags &= ~0x800000;
                     setSelectedPlayer( homeGuy );
                     homeGuy.flags &= ~0x80000;
                     homeGuy.setState( 65537 );
                     awayGuy.setState( 65537 );
                     // turn every teammate to face the centre player
                     for( int side = 0; side < 2; side++ )
                     {
                        Player centre;
                        if( side == 0 )
                           centre = homeGuy;
                        else
                           centre = awayGuy;
                        for( int index = 0; index < centre.team.count; index++ )
                        {
                           Player mate = centre.team.players[index];
                           if( mate != centre && (mate.flags & 2) != 0
                              && (mate.flags & 0x8000000) == 0 )
                           {
                              scratch[0] = centre.posX - mate.posX;
                              scratch[1] = centre.posY - mate.posY;
                              // Offsets under 4 px (16384) count as zero, so a teammate almost
                              // straight behind faces straight rather than diagonal.
                              if( AppNHL2006.abs( scratch[0] ) < 16384 )
                              {
                                 scratch[0] = 0;
                              }
                              if( AppNHL2006.abs( scratch[1] ) < 16384 )
                              {
                                 scratch[1] = 0;
                              }
                              // The heading keeps its bits above the low three, and the low three
                              // are replaced by the new direction 0 to 7.
                              int facing = mate.getDirection( scratch[0], scratch[1] );
                              mate.setTurn( (mate.heading >> 3 << 3) + facing );
                           }
                        }
                     }
                     homeTeam.classifyPlayers();
                     awayTeam.classifyPlayers();
                     // Canvas flag 0x200 turns on key control, and the load-time flag 0x1000 is
                     // cleared here if still set.
                     flags |= 0x200;
                     gameState = 2048;
                     phaseTimer = 1000;
                     if( (flags & 0x1000) != 0 )
                     {
                        flags &= ~0x1000;
                     }
                  break;

                  default:
                  break;
               }
            }
         break;

         // A net reports the puck inside it in live play: the team shooting at that net scores.
         case 101:
            if( gameState == 32 && param == puck && (actor == rink.children[0] || actor == rink.children[1]) )
            {
               scoreGoal( (actor == rink.children[0]) == ((homeTeam.flags & 0x40) != 0) ? homeTeam : awayTeam );
            }
         break;

         // The answer acts only for item 137 whose text is string 0x2c, the message id endPeriod
         // and the 8192 state use. That starts the next period with changeEnds.
         case 7788976:
            if( intParam == 137 && param.toString().equals( AppNHL2006.getString( 0x2c ) ) )
            {
               changeEnds();
            }
         break;

         default:
            result = handleDefault( actor, eventId, param, intParam );
         break;
      }
      return result;
   }
   /**
    * Runs one frame of milliseconds. Zone events fire first, then the current state's logic. After
    * that it updates markers, frameDelta and phaseTimer, sends team event 102, copies input to the
    * selected player and runs the clock. Then children tick and collide, the puck follows its
    * carrier, the camera moves, the indicators update and the message blinks. State 16384 returns
    * before any of this after the zone events, and the overtime end of state 4096 returns once the
    * game is over.
    */
   public final void tick( int milliseconds )
   {
      AppNHL2006 g = AppNHL2006.instance;

      // This must run before the state switch. checkOffside overwrites lastZone, and the zone
      // events compare the previous tick's zone with the current one.
      fireZoneEvent();

      switch( gameState )
      {
         case 32:
            checkOffside();
            updateTeamFlags();

            // While the puck is loose, each team looks for its nearest player every 200 ms instead
            // of every frame.
            if( puckCarrier == null )
            {
               idleTime += milliseconds;

               if( idleTime >= 200 )
               {
                  idleTime = 0;
                  homeTeam.findNearest();
                  awayTeam.findNearest();
               }
            }
            else
            {
               idleTime = 0;
               if( puckCarrier.slot != 5 )
               {
                  if( stuckTime > 0 )
                  {
                     stuckTime = 0;
                  }
               }
               else
               {
                  // Only a slot-5 carrier is watched. Moving while not skating counts at once, and
                  // standing fully still counts after more than 2000 ms (41 ticks at 50 ms).
                  boolean isStuck = false;
                  if( !puckCarrier.isSkating() && (puckCarrier.velX != 0 || puckCarrier.velY != 0) )
                  {
                     isStuck = true;
                  }
                  if( (puckCarrier.velX == 0 && puckCarrier.velY == 0 && puckCarrier.targetVelX == 0 && puckCarrier.targetVelY == 0) || isStuck )
                  {
                     stuckTime += milliseconds;
                     // A waiting penalty is resolved before the faceoff at the last zone, the same
                     // order callOffside uses.
                     if( stuckTime > 2000 || isStuck )
                     {
                        if( (homeTeam.flags & 0x200) != 0 )
                        {
                           callPenalty( awayTeam, false );
                        }
                        else
                        {
                           if( (awayTeam.flags & 0x200) != 0 )
                           {
                              callPenalty( homeTeam, false );
                           }
                        }
                        showMessage( 0x2d, 3 );
                        setFormation( lastZone, true );
                        stuckTime = 0;
                     }
                  }
               }
            }
            checkIcing();
            // This reaches endPeriod through handleDefault. endPeriod moves gameState to 8192, so it
            // fires once per period.
            if( gameClock <= 0 )
            {
               handleEvent( null, 1000, null, 0 );
            }
         break;

         // Runs once, on the first tick after loading. A restored game first ticks both penalties
         // and sets up overtime or moves to the next period as the saved clock requires. Then
         // resetPlayers goes to the centre faceoff. restored is cleared so the step cannot repeat.
         case 512:
            statusText = null;
            if( g.restored )
            {
               tickPenalty( homeTeam );
               tickPenalty( awayTeam );

               // Period 3 ended with the clock at zero goes straight to overtime with a fresh
               // clock. Any saved overtime keeps its clock and just resets to five skaters.
               if( periodNumber == 4 || (periodNumber == 3 && gameClock == 0) )
               {
                  if( periodNumber == 3 )
                  {
                     periodNumber = 4;
                     gameClock = g.getOption( 2 ) * 60 << 0x0c;
                  }
                  homeTeam.skaterCount = 5;
                  homeTeam.active = homeTeam.penalized != null;
                  awayTeam.skaterCount = 5;
                  awayTeam.active = awayTeam.penalized != null;
               }
               else
               {
                  // A zero clock in period 1 or 2 moves to the next period and swaps ends, like
                  // changeEnds.
                  if( gameClock == 0 )
                  {
                     periodNumber += 1;
                     gameClock = g.getOption( 2 ) * 60 << 0x0c;

                     if( (homeTeam.flags & 0x40) != 0 )
                     {
                        homeTeam.flags &= ~0x40;
                        awayTeam.flags |= 0x40;
                     }
                     else
                     {
                        homeTeam.flags |= 0x40;
                        awayTeam.flags &= ~0x40;
                     }
                  }
               }
            }

            resetPlayers();
            g.restored = false;
         break;

         // While teams skate to the spot, the puck is held still on the faceoff spot once
         // phaseTimer has run out, and lastZone follows it.
         case 1024:
            if( phaseTimer <= 0 )
            {
               puck.setPosition( faceoffX, faceoffY, 0 );
               puck.velX = puck.velY = 0;
               puck.targetVelX = 0;
               puck.targetVelY = 0;
               lastZone = getZone();
            }
         break;

         // After the 1000 ms line-up, setupFaceoff runs and play goes live.
         case 2048:
            if( phaseTimer <= 0 )
            {
               setupFaceoff();
               gameState = 32;
            }
         break;

         // After a goal (scoreGoal sets 4096 with 4000 ms), overtime ends the game. Otherwise
         // teams line up at centre and state 1024 places the puck.
         case 4096:
            if( phaseTimer <= 0 )
            {
               if( periodNumber > 3 )
               {
                  endPeriod();
                  if( gameOver )
                  {
                     return;
                  }
               }
               else
               {
                  setFormation( 0, false );
               }
            }
         break;

         // The next period starts only after the pause and once no on-ice player of either team is
         // inside the view, so the teams leave the screen first.
         case 8192:
            if( phaseTimer <= 0 )
            {
               boolean stillOnScreen = false;

               for( int side = 0; side < 2 && !stillOnScreen; side++ )
               {
                  Formation team;

                  if( side == 0 )
                  {
                     team = homeTeam;
                  }
                  else
                  {
                     team = awayTeam;
                  }

                  for( int index = 0; index < team.count; index++ )
                  {
                     if( team.players[index].hasFlag( 0x2 )
                        && intersectsView( team.players[index].bounds ) )
                     {
                        stillOnScreen = true;
                        break;
                     }
                  }
               }

               if( !stillOnScreen )
               {
                  periodNumber += 1;
                  // Period 5, or period 4 reached with one team ahead, shows the final screen.
                  // Finished teams and children with flag 0x1 are removed first and key control is
                  // switched off.
                  if( periodNumber > 4 || (periodNumber == 4 && homeTeam.goals != awayTeam.goals) )
                  {
                     removeDeadChildren();
                     gameState = 16384;
                     selectedPlayer = null;
                     flags &= ~0x200;
                     return;
                  }
                  showMenu( 0x2c );
               }
            }
         break;

         case 16384:
            return;

         default:
         break;
      }

      if( selectedPlayer != null )
      {
         updateMarkers();
      }

      // Integer division truncates. 50 ms gives 204 rather than 204.8.
      frameDelta = (milliseconds << 0x0c) / 1000;

      if( phaseTimer > 0 )
      {
         phaseTimer -= milliseconds;
         if( phaseTimer <= 0 )
         {
            phaseTimer = 0;
         }
      }

      // Team event 102 is sent every tick, away team first.
      awayTeam.handleEvent( awayTeam, 102, null, 0 );
      homeTeam.handleEvent( homeTeam, 102, null, 0 );

      // A selected player with flag 0x80000 keeps its own input bits.
      if( selectedPlayer != null )
      {
         if( (flags & 0x200) != 0 )
         {
            if( (selectedPlayer.flags & 0x80000) == 0 )
            {
               selectedPlayer.flags &= ~0x7f800;
               selectedPlayer.flags |= inputFlags;
            }
         }
      }

      // The clock runs only while canvas flag 0x100 is set (setupFaceoff sets it; setFormation,
      // scoreGoal and endPeriod clear it). It stops at zero.
      if( (flags & 0x100) != 0 )
      {
         gameClock -= frameDelta;
         if( gameClock < 0 )
         {
            gameClock = 0;
         }
      }

      updateChildren( milliseconds );

      // The puck copies the carrier's velocity too, so it keeps moving as the carrier did if it is
      // knocked loose next tick.
      if( puckCarrier != null )
      {
         puck.velX = puckCarrier.velX;
         puck.velY = puckCarrier.velY;
         puck.setPosition( puckCarrier.posX, puckCarrier.posY, puckCarrier.posZ );
      }

      updateCamera( frameDelta );

      // With a carrier the indicator sits on it. A loose puck moves it right by the puck height,
      // and it shows only while the puck is on the ice. Frame 2 means the human carries the puck,
      // and frame 0 covers everything else.
      if( passIndicator != null )
      {
         if( puckCarrier != null )
         {
            passIndicator.setPosition( puckCarrier.posX, puckCarrier.posY, passIndicator.posZ );
            passIndicator.flags |= 0x2;
         }
         else
         {
            passIndicator.setPosition( puck.posX + puck.posZ, puck.posY, passIndicator.posZ );

            if( puck.posZ <= 0 )
            {
               passIndicator.flags |= 0x2;
            }
            else
            {
               passIndicator.flags &= ~0x2;
            }
         }

         if( puckCarrier == selectedPlayer && puckCarrier != null )
         {
            passIndicator.setFrame( 2 );
         }
         else
         {
            passIndicator.setFrame( 0 );
         }
      }

      // The target ring follows the selected player. It is hidden while that player carries the
      // puck or key control is off.
      if( targetIndicator != null )
      {
         if( selectedPlayer != null )
         {
            targetIndicator.setPosition( selectedPlayer.posX, selectedPlayer.posY, targetIndicator.posZ );
         }

         if( selectedPlayer == puckCarrier || (flags & 0x200) == 0 )
         {
            targetIndicator.flags &= ~0x2;
         }
         else
         {
            targetIndicator.flags |= 0x2;
         }
      }

      if( puckCarrier != null )
      {
         puck.setPosition( puckCarrier.posX, puckCarrier.posY, puckCarrier.posZ );
      }

      // Each expiry toggles visibility, and a repeat is used up each time the message hides. A
      // message shown with 3 repeats flashes on three times, then stays hidden.
      if( messageRepeats != 0 )
      {
         messageTimer -= milliseconds;

         if( messageTimer < 0 )
         {
            messageTimer = 500;

            if( messageVisible )
            {
               messageVisible = false;
               messageRepeats--;
            }
            else
            {
               messageVisible = true;
            }
         }
      }
      return;
   }
   /**
    * One loading step per call: it returns the next step, 100 when done, or -1 if a rink marker is
    * refused. The order is 0, 1, 18, 23, 38, 43, 48, 49, 50, 51, 52, then 55 to 83 in steps of 2,
    * then 85, 98 and 99. Each step relies on objects built by the steps before it.
    */
   public final int advanceState( int loadState )
   {
      AppNHL2006 g = AppNHL2006.instance;
      int retval = loadState;

      switch( loadState )
      {
         case 0:
            statusText = AppNHL2006.getString( 0x179 );
            actors = new Element[50];
            lastZone = 0;
            pendingZone = 0;
            retval = 1;
         break;

         case 1:
            rink = new TileMap();
            rink.loadLevel( 0 );

            addChild( rink );

            rink.flags &= ~0x2;

            // The canvas keeps at least screen width and takes the rink width when the rink is
            // wider. Height always comes from the rink.
            if( GameCanvas2.screenWidth << 12 < rink.width )
            {
               width = rink.width;
            }

            height = rink.height;
            bounds[2] = bounds[0] + width;
            bounds[3] = bounds[1] + height;

            // tile codes in the map mark rink reference points
            byte[] tiles = rink.tileAttrs;
            int columns = rink.tileCols;
            int rows = rink.tileRows;

            for( int row = 0; row < rows; row++ )
            {
               int rowStart = row * columns;

               for( int column = 0; column < columns; column++ )
               {
                  int marker = tiles[rowStart + column] & 0xff;
                  if( marker != 0 )
                  {
                     // A marker at column 3, row 2 becomes the centre of its 16-px tile: X (48 +
                     // 8) << 12 = 229376, Y (32 + 8) << 12 = 163840. The tile is zeroed afterwards
                     // so it no longer counts as a marker.
                     if( !setRinkPoint( marker, (column << 4) + 8 << 0x0c, (row << 4) + 8 << 0x0c ) )
                     {
                        return -1;
                     }
                     tiles[rowStart + column] = 0;
                  }
               }
            }
            retval = 18;
         break;

         // The home team is built with bits 0x80 and 0x40, so it starts by attacking the net at
         // low Y. Its 0x8 bit is cleared.
         case 18:
            possessingTeam = null;
            homeTeam = new Formation( homeTeamId );
            homeTeam.flags |= 0x80;

            homeTeam.buildTemplate( 0 );

            homeTeam.flags |= 0x40;
            homeTeam.flags &= ~0x8;

            addChild( homeTeam );

            homeTeam.goals = 0;

            retval = 23;
         break;

         case 23:
            awayTeam = new Formation( awayTeamId );
            awayTeam.buildTemplate( 0 );

            awayTeam.flags &= ~0x8;

            addChild( awayTeam );
            awayTeam.goals = 0;

            retval = 38;
         break;

         // Both teams get six players with the same setup value. The last argument, 1 or 2, tells
         // them apart.
         case 38:
            if( homeTeam != null )
            {
               homeTeam.setUp( this, 6, 17674244, 1 );
            }
            retval = 43;
         break;

         case 43:
            if( awayTeam != null )
            {
               awayTeam.setUp( this, 6, 17674244, 2 );
            }
            retval = 48;
         break;

         // A saved game is restored here, after both teams are set up and before the markers are
         // made.
         case 48:
            if( g.restored )
            {
               loadGame();
            }

            selectionMarker = new Element( -1, -1 );
            selectionMarker.advanceState( 0 );

            selectionMarker.setFrame( 4 );
            selectionMarker.flags &= ~0x4a;

            retval = 49;
         break;

         case 49:
            targetMarker = new Element( -1, -1 );

            if( targetMarker != null )
            {
               targetMarker.advanceState( 0 );

               targetMarker.setFrame( 4 );
               targetMarker.flags &= ~0x4a;
            }
            retval = 50;
         break;

         // Nets sit 1 px left of rinkCenterX. Net 0 is flipped at Y 180224 (44 px) and net 1 at
         // 790528 (193 px). They must stay in rink slots 0 and 1, because handleEvent's goal test
         // and setFormation address them there.
         case 50:
            int netX = AppNHL2006.rinkCenterX - 4096;

            for( int index = 0; index < 2; index++ )
            {
               Element net = new Element( 1798147 );
               net.advanceState( 0 );

               int netY;

               if( index == 0 )
               {
                  net.flipped = true;
                  net.setFrame( 0 );

                  netY = 180224;
               }
               else
               {
                  net.flipped = false;

                  net.setFrame( 1 );

                  netY = 790528;
               }
               net.setPosition( netX, netY, 0 );

               rink.children[index] = net;
               addChild( net );
               rink.childCount += 1;
            }
            retval = 51;
         break;

         // The puck is a Player of kind 4 with a 1-px half size, so pickUpPuck ignores it, and it
         // starts on the centre spot.
         case 51:
            puck = new Player( -1 );
            if( puck != null )
            {
               puck.advanceState( 0 );

               puck.kind = 4;
               puck.flags &= ~0x200;
               puck.halfSize = 4096;
               puck.flags |= 0x100;

               addChild( puck );
               faceoffX = AppNHL2006.rinkCenterX;
               faceoffY = 491520;
               puck.setPosition( faceoffX, faceoffY, 0 );
            }
            retval = 52;
         break;

         // Both indicators start at frames 1 and 0 with bits 0x48 cleared. The pass indicator gets
         // this canvas as parent but is never added as a child, so drawScene draws it directly.
         case 52:
            targetIndicator = new Element( -1, -1 );
            targetIndicator.advanceState( 0 );

            targetIndicator.setFrame( 1 );
            targetIndicator.flags &= ~0x48;

            passIndicator = new Element( -1, -1 );
            passIndicator.advanceState( 0 );

            passIndicator.setFrame( 0 );
            passIndicator.flags &= ~0x48;
            passIndicator.parent = this;

            retval = 55;
         break;

         case 85:
            // Opponent links exist only after this state. callPenalty, the checks and the flag rules
            // dereference them.
            awayTeam.opponent = homeTeam;
            homeTeam.opponent = awayTeam;

            retval = 98;
         break;

         // This step returns directly, skipping retval.
         case 98:
            homeTeam.resetPositions();
            awayTeam.resetPositions();
            return 99;

         // The final step. It sets six skaters, snaps the camera to the puck, moves to state 512
         // and turns on key control. The difficulty option then weakens the away team: option 0
         // halves its rating (4096 to 2048), option 1 takes a quarter off (4096 to 3072), and any
         // other value leaves it.
         case 99:
            homeTeam.skaterCount = 6;
            awayTeam.skaterCount = 6;
            flags |= 0x1000;
            puckCarrier = null;
            setCameraTarget( puck, true );
            cameraMode = 4;
            gameState = 512;
            inputFlags = 0;
            flags |= 0x200;

            switch( g.options[0] )
            {
               case 0:
                  awayTeam.rating >>= 1;
               break;

               case 1:
                  awayTeam.rating -= awayTeam.rating >> 2;
               break;

               default:
               break;
            }

            g.clearCache();

            sortDrawOrder();

            return 100;

         default:
            // Steps 55, 57 and on to 83 each copy two table entries for teams with bit 0x20, so
            // entries 0 to 29 are filled. Step 85 has its own case, so this branch never sees it.
            if( loadState >= 55 && loadState <= 85 )
            {
               if( (homeTeam.flags & 0x20) != 0 )
               {
                  homeTeam.formationTable[loadState - 55] = homeTeam.data[loadState - 55] & 0xFF;
                  homeTeam.formationTable[(loadState - 55) + 1] = homeTeam.data[(loadState - 55) + 1] & 0xFF;
               }

               if( (awayTeam.flags & 0x20) != 0 )
               {
                  awayTeam.formationTable[loadState - 55] = awayTeam.data[loadState - 55] & 0xFF;
                  awayTeam.formationTable[(loadState - 55) + 1] = awayTeam.data[(loadState - 55) + 1] & 0xFF;
               }

               retval = loadState + 2;
            }
         break;
      }
      return retval;
   }
   /**
    * Paints one frame. The black background comes first, then the rink tiles and four dots, the
    * pass indicator, the puck dot, the nets and children, all offset by the HUD translation. The
    * untranslated HUD goes on top: selectors, the blinking message, a two-bar icon, the score bar
    * with clock or penalty time, and the final score box in state 16384.
    */
   public final void drawScene( Graphics gfx )
   {
      gfx.setColor( 0 );
      gfx.fillRect( 0, 0, AppNHL2006.instance.screenWidth, AppNHL2006.instance.screenHeight );
      // Everything up to the matching translate is shifted by the HUD offset. The selector and HUD
      // parts after it are not.
      gfx.translate( GameCanvas2.hudOffsetX, GameCanvas2.hudOffsetY );

      AppNHL2006 g = AppNHL2006.instance;
      gfx.setClip( 0, 0, g.screenWidth, g.screenHeight );

      gfx.setFont( font );

      int font_sel = font.getHeight() + 4;

      rink.drawTiles( gfx );
      gfx.setColor( 12933983 );
      // Each dot sits 31 px in from the rink's left or right side (126976) at Y 96 px or 144 px,
      // and moves with the camera via posX and posY.
      gfx.fillRect( 126976 + posX >> 12, 393216 + posY >> 12, 2, 2 );
      gfx.fillRect( 126976 + posX >> 12, 589824 + posY >> 12, 2, 2 );
      gfx.fillRect( (AppNHL2006.rinkCenterX << 1) - 126976 + posX >> 12, 393216 + posY >> 12, 2, 2 );
      gfx.fillRect( (AppNHL2006.rinkCenterX << 1) - 126976 + posX >> 12, 589824 + posY >> 12, 2, 2 );

      if( passIndicator != null )
      {
         // Frame 0 becomes 3 while someone carries the puck, drawing a filled red ring instead of
         // an outline. tick puts it back to 0 or 2 each frame.
         if( passIndicator.frame == 0 && puckCarrier != null )
         {
            passIndicator.setFrame( 3 );
         }
         passIndicator.setPosition( puck.posX, puck.posY, 0 );
         drawArrow( gfx, passIndicator );
      }
      if( puck != null && (puck.flags & 0x2) != 0 )
      {
         // Masking posX and posY to whole pixels, and taking off 0.75 px (3072), centres the 3x3
         // dot on the puck.
         int puckX = puck.posX + (posX & ~0xfff);
         int puckY = puck.posY + (posY & ~0xfff);
         int dotX = puckX - 3072;
         int dotY = puckY - 3072;

         dotX = (dotX & ~0xfff) >> 0x0c;
         dotY = (dotY & ~0xfff) >> 0x0c;
         gfx.setColor( 0 );
         gfx.fillRect( dotX, dotY, 3, 3 );
      }

      // Nets are drawn through rink's child slots as well as the general child pass that follows.
      for( int index = 0; index < rink.childCount; index++ )
      {
         if( rink.children[index] != null )
         {
            rink.children[index].drawScene( gfx );
         }
      }

      drawChildren( gfx );

      if( gameState != 16384 )
      {
         drawArrow( gfx, targetIndicator );
      }
      gfx.translate( -GameCanvas2.hudOffsetX, -GameCanvas2.hudOffsetY );

      if( gameState != 16384 )
      {
         drawSelector( gfx, selectionMarker );
         drawSelector( gfx, targetMarker );

         // The box is one line plus 4 px tall. Odd text widths get one extra pixel so the box and
         // text stay centred.
         if( messageRepeats != 0 && messageVisible )
         {
            int boxWidth = font.stringWidth( messageText ) + 4;
            int odd = boxWidth & 1;
            gfx.setColor( 3433115 );
            gfx.fillRect( (g.screenWidth >> 1) - (boxWidth + odd >> 1),
               g.screenHeight >> 1, boxWidth + odd, font_sel );
            gfx.setColor( 16777215 );
            gfx.drawString( messageText,
               (g.screenWidth >> 1) + 2 - odd,
               (g.screenHeight >> 1) + 2, 0x11 );
         }
         int iconX = g.screenWidth - 9;
         int iconY = (fieldHeight >> 12) - 7;
         gfx.setColor( 0 );
         gfx.fillRect( iconX, iconY - 2, 9, 9 );
         gfx.setColor( 16777215 );
         gfx.fillRect( iconX + 2, iconY, 2, 5 );
         gfx.fillRect( iconX + 5, iconY, 2, 5 );
      }

      gfx.setClip( 0, 0, g.screenWidth, font_sel );

      int displayClock = gameClock >> 12;
      int penaltyTime = 0;

      // The penalty countdown replaces the clock only when exactly one team has a player in the
      // box. With both teams short the period clock shows.
      if( homeTeam.penalized != null && awayTeam.penalized == null )
      {
         penaltyTime = homeTeam.penalized.dashTimer;
      }
      if( awayTeam.penalized != null && homeTeam.penalized == null )
      {
         penaltyTime = awayTeam.penalized.dashTimer;
      }
      if( penaltyTime > 0 )
      {
         displayClock = penaltyTime >> 0x0c;
      }

      int min = displayClock / 60;
      int sec = displayClock % 60;
      String time;
      // Worked case: 125 seconds shows as 2:05.
      if( sec < 10 )
      {
         time = new StringBuffer().append( min ).append( ":0" ).append( sec ).toString();
      }
      else
      {
         time = new StringBuffer().append( min ).append( ":" ).append( sec ).toString();
      }

      gfx.setColor( 0 );
      gfx.fillRect( 0, 0, g.screenWidth, font_sel );
      gfx.setColor( 0xffffff );
      gfx.setColor( 16777215 );
      gfx.drawString( new StringBuffer().append(
         g.awayLabel ).append(
            awayTeam.goals ).append( " " ).append(
               g.homeLabel ).append(
                  homeTeam.goals ).toString(), 0, 2, 0 );

      // Periods 1 to 3 show as P1 to P3, and any later period shows string 0x185.
      if( periodNumber < 4 )
      {
         gfx.drawString( new StringBuffer().append( "P" ).append( periodNumber ).toString(),
            (g.screenWidth >> 1) + (g.screenWidth >> 2), 2, 0x18 );
      }
      else
      {
         gfx.drawString( AppNHL2006.getString( 0x185 ),
            (g.screenWidth >> 1) + (g.screenWidth >> 2), 2, 0x18 );
      }

      if( penaltyTime > 0 )
      {
         gfx.setColor( 0xff0000 );
      }
      else
      {
         gfx.setColor( 16777215 );
      }

      gfx.drawString( time, g.screenWidth - 1, 2, 0x18 );

      // Final score box: three and a half lines tall, three quarters of the screen wide, starting
      // an eighth in. String 135 is drawn in the bottom-right corner.
      if( gameState == 16384 )
      {
         gfx.setClip( 0, 0, g.screenWidth, g.screenHeight );
         int stringSize = g.screenWidth - (g.screenWidth >> 2);
         int width = (font_sel * 3) + (font_sel >> 1);
         String aString = AppNHL2006.getString( 135 );
         int aWidth = font.stringWidth( aString );

         gfx.setColor( 0 );
         gfx.fillRect( g.screenWidth >> 3, g.screenHeight - width >> 1, stringSize, width );
         gfx.fillRect( g.screenWidth - aWidth - 1, g.screenHeight - font_sel + 1, aWidth + 2,
            font_sel );

         gfx.setColor( 16777215 );
         gfx.drawRect(
            (g.screenWidth >> 3) + 1,
            (g.screenHeight - width >> 1) + 1,
            stringSize - 3, width - 3 );

         gfx.drawString( AppNHL2006.getString( 65 ),
            (g.screenWidth >> 1) + 2,
            (g.screenHeight - width >> 1) + 3, 17 );

         gfx.drawString( g.homeLabel, (g.screenWidth >> 3) + 3,
            (g.screenHeight >> 1) + (width >> 1) - font_sel - 4, 36 );
         gfx.drawString( g.awayLabel, g.screenWidth >> 3,
            (g.screenHeight >> 1) + (width >> 1) - 4, 36 );
         gfx.drawString( Integer.toString( homeTeam.goals ),
            g.screenWidth - (g.screenWidth >> 3) - 3,
            (g.screenHeight >> 1) + (width >> 1) - font_sel - 4, 40 );
         gfx.drawString( Integer.toString( awayTeam.goals ),
            g.screenWidth - (g.screenWidth >> 3) - 3,
            (g.screenHeight >> 1) + (width >> 1) - 4, 40 );
         gfx.drawString( aString, g.screenWidth - 1,
            g.screenHeight - 1, 40 );
      }
      return;
   }
   /**
    * Fills the loading screen. The bar covers 98 percent of the width at full progress, so 50
    * percent on a 240-px screen gives 98 * 50 / 100 * 240 / 100 = 117 px. The bar is skipped when
    * progress is 99.
    */
   public final void drawLoading( Graphics gfx, int progress )
   {
      AppNHL2006 g = AppNHL2006.instance;

      gfx.setColor( 0x183e68 );
      gfx.fillRect( 0, 0, g.screenWidth, g.screenHeight );

      if( statusText != null )
      {
         gfx.setColor( 16777215 );
         gfx.drawString( statusText, g.screenWidth >> 1,
            (g.screenHeight >> 1) - (gfx.getFont().getHeight() >> 1), 0x11 );
      }

      if( progress != 99 )
      {
         int barY = g.screenHeight - 5;
         barY += 1;
         int barWidth = 98 * progress / 100 * g.screenWidth / 100;
         gfx.setColor( 0x7FFF );
         gfx.fillRect( 1, barY, barWidth, 3 );
      }
      return;
   }
   // Assigns temporary depths so the children sort into a fixed draw order, then resets them.
   private final void sortDrawOrder()
   {
      passIndicator.setPosition( passIndicator.posX, passIndicator.posY, 1 );
      targetIndicator.setPosition( targetIndicator.posX, targetIndicator.posY, 2 );

      puck.setPosition( puck.posX, puck.posY, 3 );
      rink.children[0].setPosition( rink.children[0].posX, rink.children[0].posY, 4 );
      rink.children[1].setPosition( rink.children[1].posX, rink.children[1].posY, 4 );

      for( int _i = 0; _i < homeTeam.count; _i++ )
      {
         homeTeam.players[_i].setPosition( homeTeam.players[_i].posX, homeTeam.players[_i].posY, 5 );
         awayTeam.players[_i].setPosition( awayTeam.players[_i].posX, awayTeam.players[_i].posY, 5 );
      }

      targetMarker.setPosition( targetMarker.posX, targetMarker.posY, 6 );
      selectionMarker.setPosition( selectionMarker.posX, selectionMarker.posY, 7 );

      // sortChildren acts only when addChild has set flag 0x40, so the temporary depths take
      // effect only if children were added since the last sort.
      sortChildren();

      passIndicator.setPosition( passIndicator.posX, passIndicator.posY, 0 );
      targetIndicator.setPosition( targetIndicator.posX, targetIndicator.posY, 0 );

      puck.setPosition( puck.posX, puck.posY, 0 );
      rink.children[0].setPosition( rink.children[0].posX, rink.children[0].posY, 0 );
      rink.children[1].setPosition( rink.children[1].posX, rink.children[1].posY, 0 );

      for( int _i = 0; _i < homeTeam.count; _i++ )
      {
         homeTeam.players[_i].setPosition( homeTeam.players[_i].posX, homeTeam.players[_i].posY, 0 );
         awayTeam.players[_i].setPosition( awayTeam.players[_i].posX, awayTeam.players[_i].posY, 0 );
      }

      targetMarker.setPosition( targetMarker.posX, targetMarker.posY, 0 );
      selectionMarker.setPosition( selectionMarker.posX, selectionMarker.posY, 0 );
      return;
   }
   /**
    * Opens only once per canvas (menuShown), and never while this canvas is the loadingScreen. The
    * items are screenId, 137 and 142.
    */
   public final void showMenu( int screenId )
   {
      AppNHL2006 g = AppNHL2006.instance;

      if( this == g.loadingScreen )
      {
         return;
      }

      if( !menuShown )
      {
         menuShown = true;
         int[] menuItems =
            new int[] { screenId, 137, 142 };

         Display.getDisplay( g ).setCurrent( new MenuList( menuItems ) );
      }
      return;
   }
   /**
    * Draws a 12x6 ellipse centred on the marker in screen space: an outline for frames 0 and 1,
    * filled for 2 and 3. A hidden marker (flag 2 clear) draws nothing.
    */
   private final void drawArrow( Graphics gfx, Element marker )
   {
      if( (marker.flags & 0x2) == 0 )
      {
         return;
      }

      gfx.setColor( markerColors[marker.frame] );

      if( marker.frame < 2 )
      {
         gfx.drawArc( (marker.posX >> 0x0c) + (posX >> 0x0c) - 6,
            (marker.posY >> 0x0c) + (posY >> 0x0c) - 3, 12, 6,
            0, 360 );
      }
      else
      {
         gfx.fillArc( (marker.posX >> 0x0c) + (posX >> 0x0c) - 6,
            (marker.posY >> 0x0c) + (posY >> 0x0c) - 3, 12, 6,
            0, 360 );
      }
      return;
   }
   /**
    * Draws an 80-degree wedge of a 15-px circle just below the marker. The start angle comes from
    * arcAngles by frame, and the selection marker uses its own colour.
    */
   private final void drawSelector( Graphics gfx, Element marker )
   {
      if( (marker.flags & 0x2) == 0 )
      {
         return;
      }

      gfx.setColor( 15405248 );

      if( marker == selectionMarker )
      {
         gfx.setColor( 3717173 );
      }

      gfx.fillArc( (marker.posX >> 0x0c) + (posX >> 0x0c) - 7,
         (marker.posY >> 0x0c) + (posY >> 0x0c), 15, 15,
         arcAngles[marker.frame], 80 );
      return;
   }
   /**
    * Clears the saved record once the game is over, so only an unfinished game can be resumed. It
    * then detaches both teams and clears the app's current screen.
    */
   private final void cleanup()
   {
      AppNHL2006 g = AppNHL2006.instance;

      if( gameOver )
      {
         g.clearRecord();
      }

      homeTeam.parent = null;
      awayTeam.parent = null;
      g.currentScreen = null;

      return;
   }
   /**
    * Ends a penalty. The player loses the box flag and stickFlags bit 4, becomes shown and active
    * again (flags 2 and 8) and is counted back in counts[1]. Its team is marked inactive
    * afterwards. Line order is reset for both teams only when neither side still has a penalized
    * player.
    */
   public final void releasePlayer( Player corpse )
   {
      Formation homeTeam = this.homeTeam;
      Formation awayTeam = this.awayTeam;
      corpse.dashTimer = 0;

      corpse.flags &= ~0x400000;
      corpse.stickFlags &= ~0x4;
      corpse.flags |= 0x2;
      corpse.flags |= 0x8;
      corpse.team.counts[1] += 1;
      corpse.zoneType = 1;
      corpse.team.updatePlayer( corpse.slot );
      if( corpse.team.penalized == null && corpse.team.opponent.penalized == null )
      {
         homeTeam.setOrder( homeTeam.order );
         awayTeam.setOrder( awayTeam.order );
      }
      corpse.team.active = false;
      return;
   }
   /**
    * Releases both teams, then walks the children backwards so removals keep the remaining indices
    * valid. Each child with flag 0x1 gets event 98765432, leaves the cache and is removed.
    */
   private final void removeDeadChildren()
   {
      AppNHL2006 g = AppNHL2006.instance;

      homeTeam.release();
      awayTeam.release();

      for( int _i = children.size() - 1; _i >= 0; _i-- )
      {
         Element corpse = (Element)children.elementAt( _i );
         if( (corpse.flags & 0x1) == 0 )
         {
            continue;
         }

         corpse.handleEvent( corpse, 98765432, null, 0 );
         g.removeFromCache( corpse );
         corpse.flags &= ~0x1;
         children.removeElementAt( _i );
      }
      return;
   }
   /**
    * Passing true snaps the camera at once through updateCamera(-1). False lets tick ease it
    * there.
    */
   public final void setCameraTarget( Player newTarget, boolean target2 )
   {
      cameraTarget = newTarget;
      if( target2 )
      {
         updateCamera( -1 );
      }
      return;
   }
   /**
    * Handles a key press. A direction-only press with control on starts from empty inputFlags, so
    * the new direction replaces the old one. 0x81c21 is exactly the union of the five action-key
    * masks. The else-if chain sets only the first matching keyState bit, while every matching
    * inputFlags group is set. Finally the same direction mask pressed twice within the timer sends
    * a dash (event 19000) to the selected player.
    */
   public final void updateInputFlags( int inputMask )
   {
      if( (flags & 0x200) != 0 && (inputMask & 0x81c21) == 0 )
      {
         inputFlags = 0;
      }

      if( (inputMask & 0x8004) != 0 )
      {
         keyState |= 0x1;
      }
      else if( (inputMask & 0x8) != 0 )
      {
         keyState |= 0x2;
      }
      else if( (inputMask & 0x4000) != 0 )
      {
         keyState |= 0x4;
      }
      else if( (inputMask & 0x200) != 0 )
      {
         keyState |= 0x8;
      }
      else if( (inputMask & 0x10100) != 0 )
      {
         keyState |= 0x10;
      }
      else if( (inputMask & 0x80) != 0 )
      {
         keyState |= 0x20;
      }
      else if( (inputMask & 0x2010) != 0 )
      {
         keyState |= 0x40;
      }
      else if( (inputMask & 0x2) != 0 )
      {
         keyState |= 0x80;
      }

      if( (inputMask & 0x800e) != 0 )
      {
         inputFlags |= 0x1000;
      }
      if( (inputMask & 0x2092) != 0 )
      {
         inputFlags |= 0x800;
      }
      if( (inputMask & 0x4208) != 0 )
      {
         inputFlags |= 0x2000;
      }
      if( (inputMask & 0x10380) != 0 )
      {
         inputFlags |= 0x4000;
      }
      if( (inputMask & 0x1020) != 0 )
      {
         inputFlags |= 0x8000;
      }
      if( (inputMask & 0x800) != 0 )
      {
         inputFlags |= 0x10000;
      }
      if( (inputMask & 0x1) != 0 )
      {
         inputFlags |= 0x20000;
      }
      if( (inputMask & 0x400) != 0 )
      {
         inputFlags |= 0x40000;
      }
      if( (inputMask & 0x80000) != 0 )
      {
         inputFlags |= 0x10000000;
      }

      if( !touchEnabled || selectedPlayer == null )
      {
         return;
      }

      // Action masks other than 0x80000 are dropped, so action keys never count as double taps.
      inputMask &= ~0x1c21;
      if( inputMask == 0 )
      {
         return;
      }

      // the same direction pressed twice within the window triggers a dash
      if(
         !(selectedPlayer.lastDashKeys == inputMask && selectedPlayer.doubleTapTimer > 0) )
      {
         selectedPlayer.lastDashKeys = inputMask;
         selectedPlayer.doubleTapTimer = 500;
         return;
      }
      selectedPlayer.handleEvent( selectedPlayer, 19000, null, inputFlags );
      return;
   }
   /**
    * The new player inherits its own held direction bits (0x800 to 0x4000) as inputFlags.
    * Selecting the same player again changes nothing.
    */
   public final void setSelectedPlayer( Player newPlayer )
   {
      if( newPlayer == selectedPlayer )
      {
         return;
      }

      selectedPlayer = newPlayer;

      if( selectedPlayer != null )
      {
         inputFlags = (selectedPlayer.flags & 0x7800);
      }
      return;
   }
   /**
    * All four values are 20.12 pixels. worldBounds copies the size from the current canvas
    * position until drawChildren recomputes it.
    */
   public final void setBounds( int left, int top, int right, int bottom )
   {
      viewBounds[0] = left;
      viewBounds[1] = top;
      viewBounds[2] = right;
      viewBounds[3] = bottom;
      fieldWidth = right - left;
      fieldHeight = bottom - top;
      worldBounds[0] = posX;
      worldBounds[1] = posY;
      worldBounds[2] = worldBounds[0] + fieldWidth;
      worldBounds[3] = worldBounds[1] + fieldHeight;
      return;
   }
   /**
    * Sorts only when the list has changed since the last sort (flag 0x40) and holds more than one
    * child.
    */
   public final void sortChildren()
   {
      if( children.size() > 1 && (flags & 0x40) != 0 )
      {
         quickSort( 0, children.size() - 1, children );
         flags &= ~0x40;
      }
      return;
   }
   /**
    * Orders children by posZ, lowest first, so drawChildren paints higher depths on top. The order
    * of equal depths is not kept.
    */
   protected final void quickSort( int left, int right, Vector array )
   {
      int i = left;
      int j = right;
      if( i >= j )
      {
         return;
      }

      // Two elements are swapped directly when out of order.
      if( i == j - 1 )
      {
         if( ((Element)array.elementAt( i )).posZ > ((Element)array.elementAt( j )).posZ )
         {
            Object temp = array.elementAt( i );
            array.setElementAt( array.elementAt( j ), i );
            array.setElementAt( temp, j );
         }
         return;
      }
      // The middle element is the pivot and is moved to the end. The scans stop where they meet,
      // and the pivot goes there before each side is sorted.
      int pivotIdx = i + j >> 1;
      Object pvt = array.elementAt( pivotIdx );
      array.setElementAt( array.elementAt( j ), pivotIdx );
      array.setElementAt( pvt, j );
      while( i < j )
      {
         while( ((Element)array.elementAt( i )).posZ <= ((Element)pvt).posZ && i < j )
         {
            i++;
         }
         while( ((Element)pvt).posZ <= ((Element)array.elementAt( j )).posZ && i < j )
         {
            j--;
         }
         if( i < j )
         {
            Object temp = array.elementAt( i );
            array.setElementAt( array.elementAt( j ), i );
            array.setElementAt( temp, j );
         }
      }
      array.setElementAt( array.elementAt( j ), right );
      array.setElementAt( pvt, j );
      quickSort( left, i - 1, array );
      quickSort( j + 1, right, array );
      return;
   }
   /**
    * Puts every player except a penalized or benched one back on the ice with flags 8 and 2,
    * clears the icing flag and sets up a centre faceoff with the puck on the spot.
    */
   private final void resetPlayers()
   {
      Formation player = null;

      for( int side = 0; side < 2; side++ )
      {
         if( side == 0 )
            player = homeTeam;
         else
            player = awayTeam;

         for( int _i = 0; _i < player.count; _i++ )
         {
            if( player.players[_i] == player.penalized ||
               player.players[_i] == player.benched )
            {
               continue;
            }
            player.players[_i].setFlag( 0x8 );
            player.players[_i].setFlag( 0x2 );
         }
      }

      flags &= ~0x800;

      setFormation( 0, true );
      return;
   }
   /**
    * Canvas-level handling for ids 1, 4, 5 and 1000, after which every event also reaches the
    * Element base handler, whose result is returned. Exit (1) tells the app with event 0x3e9, 4
    * records a press, 5 records a release only while key control is off, and 1000 ends the period.
    */
   private final boolean handleDefault( Element actor, int eventId, Object param, int intParam )
   {
      AppNHL2006 g = AppNHL2006.instance;

      switch( eventId )
      {
         case 1:
            g.onEvent( g, 0x3e9, null, 0 );
         break;

         case 4:
            updateInputFlags( intParam );
         break;

         case 5:
            if( (flags & 0x200) == 0 )
            {
               recordInput( intParam );
            }
         break;

         case 1000:
            endPeriod();
         break;

         default:
         break;
      }

      return super.handleEvent( actor, eventId, param, intParam );
   }
   /**
    * Ticks each child that was in the list when the loop began, so children added during a tick
    * wait until the next frame. Contacts run after all moves. Children with flag 0x1 are then
    * removed back to front, each after event 302 and a cache removal.
    */
   public final void updateChildren( int milliseconds )
   {
      AppNHL2006 g = AppNHL2006.instance;
      Element appElement = null;
      int elementCount = children.size();

      visibleCount = 0;
      for( int _i = 0; _i < elementCount; _i++ )
      {
         appElement = (Element)children.elementAt( _i );
         appElement.tick( milliseconds );
         if( (appElement.flags & 0x8) != 0 )
         {
            actors[visibleCount] = appElement;
            visibleCount++;
         }
      }

      // Canvas flag 8 comes from the constructor, so contacts are checked every tick.
      if( (flags & 0x8) != 0 )
      {
         checkContacts( null );
      }
      for( int _i = children.size() - 1; _i >= 0; _i-- )
      {
         appElement = (Element)children.elementAt( _i );
         if( !appElement.hasFlag( 0x1 ) )
         {
            continue;
         }
         handleEvent( this, 302, appElement, 0 );

         if( g.isCached( appElement ) )
         {
            g.removeFromCache( appElement );
         }
         appElement.clearFlag( 0x1 );
         children.removeElementAt( _i );
      }
      return;
   }
   /**
    * Converts viewBounds into rink coordinates by taking off the canvas position, and stores the
    * result in worldBounds for later tests. It clips to the view, then draws in list order each
    * shown child (flag 2) whose bounds overlap that rectangle with positive area.
    */
   public final void drawChildren( Graphics gfx )
   {
      Element appElement = null;
      int elementCount = children.size();
      int x = viewBounds[0] - posX;
      int y = viewBounds[1] - posY;
      int x2 = viewBounds[2] - posX;
      int y2 = viewBounds[3] - posY;

      worldBounds[0] = x;
      worldBounds[1] = y;
      worldBounds[2] = x2;
      worldBounds[3] = y2;

      gfx.setClip( viewBounds[0] >> 0x0c, viewBounds[1] >> 0x0c,
         fieldWidth >> 0x0c, fieldHeight >> 0x0c );

      for( int _i = 0; _i < elementCount; _i++ )
      {
         appElement = (Element)children.elementAt( _i );
         int[] elementBounds = appElement.bounds;

         if( (appElement.flags & 0x2) != 0 &&
            elementBounds[0] < x2 && elementBounds[2] > x &&
            elementBounds[1] < y2 && elementBounds[3] > y )
         {
            appElement.drawScene( gfx );
         }
      }
      return;
   }
   // frameDelta of -1 snaps the camera onto its target instead of easing towards it.
   public final void updateCamera( int frameDelta )
   {
      int cameraX = -posX;
      int cameraY = -posY;
      int viewTop = viewBounds[1];
      int cameraWidth = fieldWidth;
      int cameraHeight = fieldHeight;

      if( cameraTarget == null )
      {
         cameraTarget = puck;
      }

      // The offset that would centre the target in the view, given the current camera position.
      int targetX = cameraTarget.posX - (cameraWidth >> 1) - cameraX;
      int targetY = cameraTarget.posY - (cameraHeight >> 1) - cameraY;

      // The target is raised by the font height less 2 px to allow for the score bar drawn over
      // the top.
      if( font != null )
      {
         targetY -= (font.getHeight() - 2) << 0x0c;
      }

      switch( cameraMode )
      {
         case 0:
            targetX += cameraTarget.velX >> 1;
            targetY -= cameraHeight >> 2;
         break;

         case 1:
            targetX += cameraTarget.velX >> 1;
            targetY += cameraHeight >> 3;
         break;

         case 2:
            targetX += cameraWidth >> 2;
            targetY += cameraTarget.velY >> 1;
         break;

         case 3:
            targetX -= cameraWidth >> 2;
            targetY += cameraTarget.velY >> 1;
         break;

         case 4:
            targetX += cameraTarget.velX >> 1;
            targetY += cameraTarget.velY >> 1;
         break;

         default:
         break;
      }

      // Taking fixedMul as a 20.12 product, each tick closes 1.25 times frameDelta of the gap. A
      // 10-px gap at 50 ms moves about 0.62 px. Gaps under 1 px are ignored so the view does not
      // jitter.
      if( frameDelta != -1 )
      {
         if( AppNHL2006.abs( targetX ) >= 4096 )
         {
            cameraX += AppNHL2006.fixedMul( AppNHL2006.fixedMul( 5120, targetX ), frameDelta );
         }
         if( AppNHL2006.abs( targetY ) >= 4096 )
         {
            cameraY += AppNHL2006.fixedMul( AppNHL2006.fixedMul( 5120, targetY ), frameDelta );
         }
      }
      else
      {
         cameraX += targetX;
         cameraY += targetY;
      }

      // The camera stays within the canvas: X from 0 to width minus view width, Y from minus the
      // view top to height minus view height minus the view top.
      if( cameraX < 0 )
      {
         cameraX = 0;
      }
      if( cameraY < -viewTop )
      {
         cameraY = -viewTop;
      }
      if( cameraY > height - cameraHeight - viewTop )
      {
         cameraY = height - cameraHeight - viewTop;
      }
      if( cameraX > width - cameraWidth )
      {
         cameraX = width - cameraWidth;
      }

      // The canvas position is the negative camera offset, which drawScene and drawChildren add to
      // every child.
      setPosition( -cameraX, -cameraY, 0 );
      return;
   }
   /**
    * While the human carries the puck, the selection marker points at the team's open teammate: 13
    * px above it when it is on screen, or clamped to the view edge otherwise, hidden when there is
    * no such teammate. The target marker is hidden then. Otherwise only the target marker is used,
    * and it is shown on the edge when the selected player is off screen.
    */
   private final void updateMarkers()
   {
      if( selectedPlayer == puckCarrier )
      {
         int teamIndex = 0;
         if(
            (teamIndex = selectedPlayer.team.openTeammate) >= 0 )
         {
            int[] playerBounds = selectedPlayer.team.players[teamIndex].bounds;
            if( intersectsView( playerBounds ) )
            {
               selectionMarker.setPosition( playerBounds[0], playerBounds[1] - 53248, playerBounds[2] );
               selectionMarker.setFrame( 4 );
               selectionMarker.flags |= 0x2;
            }
            else
            {
               placeAtBoundary( playerBounds, selectionMarker );
               selectionMarker.flags |= 0x2;
            }
         }
         else
         {
            selectionMarker.flags &= ~0x2;
         }
         targetMarker.flags &= ~0x2;
      }
      else
      {
         if( intersectsView( selectedPlayer.bounds ) )
         {
            targetMarker.flags &= ~0x2;
         }
         else
         {
            placeAtBoundary( selectedPlayer.bounds, targetMarker );
            targetMarker.flags |= 0x2;
         }
         selectionMarker.flags &= ~0x2;
      }
      return;
   }
   /**
    * Acts only once a formation carries bit 0x800, which callPenalty sets.
    */
   public final void updateTeamFlags()
   {
      Formation pone2 = homeTeam;
      Formation ptwo2 = awayTeam;

      if( (homeTeam.flags & 0x800) != 0 || (awayTeam.flags & 0x800) != 0 )
      {
         tickPenalty( pone2 );
         tickPenalty( ptwo2 );
         // Same strength rule as setFormation: only the team facing a lone penalized opponent
         // keeps bit 0x400.
         if( pone2.penalized != null && ptwo2.penalized == null )
         {
            ptwo2.flags |= 0x400;
            pone2.flags &= ~0x400;
         }
         else
         {
            if( pone2.penalized == null && ptwo2.penalized != null )
            {
               pone2.flags |= 0x400;
               ptwo2.flags &= ~0x400;
            }
            else
            {
               pone2.flags &= ~0x400;
               ptwo2.flags &= ~0x400;
            }
         }
      }
      return;
   }
   /**
    * Counts the team's penalized player down by one frame. Taking fixedMul as a 20.12 product,
    * multiplying by 4096 leaves frameDelta as is. The method returns the time left, or 0 when no
    * one is in the box or the player was just released. A 2-minute call under period option 2 is
    * 65536, about 322 ticks at 50 ms.
    */
   public final int tickPenalty( Formation team )
   {
      Player penalized = null;
      int elapsed = 4096;
      int result = 0;

      elapsed = AppNHL2006.fixedMul( frameDelta, elapsed );
      if( team.penalized != null )
      {
         penalized = team.penalized;
         penalized.dashTimer -= elapsed;
         if( penalized.dashTimer <= 0 )
         {
            penalized.dashTimer = 0;
            releasePlayer( team.penalized );
            team.penalized = null;
            result = 0;
         }
         else
         {
            result = penalized.dashTimer;
         }
      }
      return result;
   }
   /**
    * Rows go by puck Y: below 360448 (88 px) is 1, below 491520 (120 px) is 3, below 622592 (152
    * px) is 5, else 7. One is added when the puck X is right of rinkCenterX. Odd zones lie left
    * and even zones right, matching faceoff cases 1 to 8 in setFormation. Example: Y 400000 with X
    * past rinkCenterX gives zone 4.
    */
   public final int getZone()
   {
      int y = puck.posX;
      int zone = 0;
      int x = 0;

      x = puck.posY;
      if( x < 360448 )
      {
         zone = 1;
      }
      else
      {
         if( x >= 360448 && puck.posY < 491520 )
         {
            zone = 3;
         }
         else
         {
            if( x >= 491520 && puck.posY < 622592 )
            {
               zone = 5;
            }
            else
            {
               zone = 7;
            }
         }
      }
      if( y > AppNHL2006.rinkCenterX )
      {
         zone += 1;
      }
      return zone;
   }
   /**
    * Sends both teams an event with the new zone when the puck changes end rows in live play.
    * Entering rows 1 to 2 or 7 to 8 sends 10005 with a carrier and 10007 without. Leaving them
    * sends 10006 with a carrier and 10008 without. Moves inside the middle rows send nothing.
    */
   private final void fireZoneEvent()
   {
      int evtId = -1;
      int curZone = -1;

      if( gameState == 32 && lastZone > -1 )
      {
         curZone = getZone();

         if( lastZone > 2 && curZone <= 2 )
         {
            evtId = puckCarrier != null ? 10005 : 10007;
         }
         else
         {
            if( lastZone < 7 && curZone >= 7 )
            {
               evtId = puckCarrier != null ? 10005 : 10007;
            }
            else
            {
               if( lastZone >= 7 && curZone < 7 || lastZone <= 2 && curZone > 2 )
               {
                  evtId = puckCarrier != null ? 10006 : 10008;
               }
            }
         }

         if( evtId > -1 )
         {
            homeTeam.handleEvent( null, evtId, null, curZone );
            awayTeam.handleEvent( null, evtId, null, curZone );
         }
      }
      return;
   }
}
