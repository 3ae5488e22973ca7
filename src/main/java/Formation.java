/*
 * Runs one team's players through a match: setUp creates and places the Player objects, and
 * release detaches them again. The order field holds a tactic number from 0 to 9. handleEvent
 * moves it between values on game events, and setOrder pushes it to every player through
 * updatePlayer, which maps order and slot to a player state. Faceoff events lay players out from
 * byte chunks, and doneCount gathers per-player reports until the canvas is notified. findNearest,
 * classifyPlayers and collectNearest build distance and zone summaries, buildTemplate builds the
 * team palette, and readState/writeState save and restore five ints.
 */
import java.util.Vector;

public final class Formation extends Element {
	/**
	 * Indices into counts and values for Player.zoneType. Index 0 is given to players whose
	 * isInAttackZone is true, so go by classifyPlayers rather than the names.
	 */
	private static final int LINE_DEFENSIVE_ZONE = 0, LINE_NEUTRAL_ZONE = 1,
		LINE_OFFENSIVE_ZONE = 2, LINE_GOALIE = 3;
	/**
	 * Means "no player" in nearest, nearestFree, the result of findClosestFree, the limit slots of
	 * collectNearest and the penalized slot that writeState writes.
	 */
	private static final int NO_INDEX = -1;
	/**
	 * Four-entry scratch array; only entry 0 is used, to hold the player that updateState hands
	 * control to.
	 */
	private Player[] topSpeed;
	/**
	 * Becomes true once cooldown drops below zero while this team has the puck; the next
	 * updateState clears it and refreshes openTeammate.
	 */
	public boolean cooling;
	public boolean active;
	/**
	 * formationIndex is the formationTable entry picked for the last faceoff layout; rank
	 * round-trips through readState and writeState.
	 */
	public int formationIndex, rank;
	/**
	 * Raised by addSelected and zeroed by the opponent's addSelected.
	 */
	public int swapCount;
	public int openTeammate;
	public int cooldown;
	/**
	 * Counts players that have reported event 10000; event 4096 presets it and 10012/10013 zero
	 * it.
	 */
	public int doneCount;
	/**
	 * Player totals per zone index 0 to 3, rebuilt by classifyPlayers and moved one at a time by
	 * events 21000 to 21002.
	 */
	public int[] counts;
	public int skaterCount;
	/**
	 * Thirty layout ids, -1 meaning none; event 4096 reads entries 0, 1, 4 and 5.
	 */
	public int[] formationTable;
	/**
	 * nearest and nearestFree are player indices from findNearest; order is the tactic number that
	 * the handleEvent and updatePlayer switches read.
	 */
	public int nearestFree, nearest, goals, order;
	/**
	 * Holds up to three recently selected players, oldest first, as kept by addSelected.
	 */
	public Vector selected;
	public Player penalized;
	public Formation opponent;
	public Player benched;
	public int count;
	public Player[] players;
	public byte[] teamName = new byte[4];
	/**
	 * template is the 60-byte palette built by buildTemplate; setUp hands the same reference to
	 * each player, so buildTemplate must run before setUp for players to receive it.
	 */
	public byte[] template, data = new byte[30];
	public byte[] // team shirt/sock/trim/number
		shirtColor, sockColor, trimColor, numberColor, altShirt = new byte[3], altSock = new byte[3], altTrim = new byte[3], altNumber = new byte[3];
	public int rating;
	/**
	 * kind selects this team's record in buildTemplate and the palette base in setUp. Every
	 * formationTable entry starts at -1, and both nearest indices start at NO_INDEX until
	 * findNearest runs.
	 */
	public Formation(int kind) {
		shirtColor = new byte[3]; sockColor = new byte[3]; trimColor = new byte[3]; numberColor = new byte[3];
		topSpeed = new Player[4];
		formationTable = new int[30];
		counts = new int[4];
		this.kind = kind;
		count = 0; players = null;
		rating = 0x1000;
		for(int i = 0; i < 30; i++)
			formationTable[i] = -1;
		for(int i = 0; i < 4; i++)
			counts[i] = 0;
		nearest = NO_INDEX; nearestFree = NO_INDEX;
		flags &= ~2;
	}
	/**
	 * Recounts every non-null player whose flag 2 is set. Slot 5 is tested first and always counts
	 * as index 3, so it never enters a zone count. A player both in the attack zone and behind the
	 * goal line counts under index 0, because that test comes first.
	 */
	public final void classifyPlayers() {
		for(int i = 0; i < 4; i++)
			counts[i] = 0;
		Player player; for(int i = 0; i < count; i++)
			if((player = players[i]) != null && (player.flags & 2) != 0) {
				if(player.slot == 5) {
					counts[3]++;
					player.zoneType = LINE_GOALIE;
				} else if(player.isInAttackZone()) {
					counts[LINE_DEFENSIVE_ZONE]++;
					player.zoneType = LINE_DEFENSIVE_ZONE;
				} else if(player.isBehindTargetGoalLine()) {
					counts[LINE_OFFENSIVE_ZONE]++;
					player.zoneType = LINE_OFFENSIVE_ZONE;
				} else {
					counts[LINE_NEUTRAL_ZONE]++;
					player.zoneType = LINE_NEUTRAL_ZONE;
				}
			}
	}
	/**
	 * Finds the players closest to the puck by squared distance in x and y only; posZ is copied
	 * into scratch but never read. nearest takes any player with flag 2, and nearestFree also
	 * skips players flagged 134217728. With no candidate, both end up NO_INDEX.
	 */
	public final void findNearest() {
		GameCanvas canvas = this.canvas;
		int minDist = 2147479552;
		int minIdx = NO_INDEX, minFreeIdx = NO_INDEX, minFreeDist = 2147479552;
		// Uses the canvas's shared scratch array, so anything else kept there is overwritten.
		int[] pos; (pos = canvas.scratch)[0] = canvas.puck.posX;
		pos[1] = canvas.puck.posY; pos[2] = canvas.puck.posZ;
		for(int i = 0; i < count; i++) {
			if(!players[i].hasFlag(2))
				continue;
			int dist;
			// squared distance; an overflow counts as far away
			if((dist = AppNHL2006.fixedPow(pos[0] - players[i].posX, 2) + AppNHL2006.fixedPow(pos[1] - players[i].posY, 2)) < 0)
				dist = 2147479552;
			// A strict comparison: on a tie the lower index wins. An overflowed distance is capped
			// at the start value, so it is never less and that player is never picked.
			if(dist < minDist) {
				minIdx = i;
				minDist = dist;
			}
			if(dist < minFreeDist && !players[i].hasFlag(134217728)) {
				minFreeIdx = i;
				minFreeDist = dist;
			}
		}
		nearest = minIdx;
		nearestFree = minFreeIdx;
	}
	/**
	 * Reads five 4-byte fields: flags, a score delta, rank, the penalized player's slot (-1 for
	 * none) and its dashTimer. Returns the offset just past them.
	 */
	public final int readState(byte buf[], int i) {
		int j = AppNHL2006.readIntLE(buf, i);
		// Replaces flags entirely with the stored value rather than merging bits.
		flags &= 0;
		flags |= j;
		i += 4;
		j = AppNHL2006.readIntLE(buf, i);
		// The stored value is added to goals, so each read accumulates.
		goals += j;
		i += 4;
		rank = AppNHL2006.readIntLE(buf, i);
		i += 4;
		j = AppNHL2006.readIntLE(buf, i);
		i += 4;
		int k = AppNHL2006.readIntLE(buf, i);
		i += 4;
		// -1 means no penalized player; any other value must be a valid index into players.
		if(j != -1) {
			penalized = players[j];
			penalized.dashTimer = k;
			penalized.flags |= 0x400000;
		}
		// In period 2 with time left, or period 1 with the clock at zero, slot 5 is moved to its
		// end of the ice: the away team near y 790528 less twice halfSize, and the other team at
		// 0x2f000 plus twice halfSize.
		if(canvas.periodNumber == 2 && canvas.gameClock > 0 || canvas.periodNumber == 1 && canvas.gameClock == 0)
			if(this == canvas.awayTeam)
				players[5].setPosition(AppNHL2006.rinkCenterX, 790528 - (players[5].halfSize << 1), 0);
			else
				players[5].setPosition(AppNHL2006.rinkCenterX, 0x2f000 + (players[5].halfSize << 1), 0);
		return i;
	}
	/**
	 * Writes the same five fields in the same order. The penalized slot is written as NO_INDEX when
	 * there is no penalized player.
	 */
	public final int writeState(byte buf[], int i) {
		AppNHL2006.writeIntLE(flags, buf, i + 1);
		i += 4;
		AppNHL2006.writeIntLE(goals, buf, i + 1);
		i += 4;
		AppNHL2006.writeIntLE(rank, buf, i + 1);
		i += 4;
		// With no penalized player, the slot field is NO_INDEX and the timer field is 0, which
		// readState reads back as "none".
		int k = NO_INDEX, j = 0;
		if(penalized != null) {
			k = penalized.slot; j = penalized.dashTimer;
		}
		AppNHL2006.writeIntLE(k, buf, i + 1);
		i += 4;
		AppNHL2006.writeIntLE(j, buf, i + 1);
		i += 4;
		return i;
	}
	/**
	 * Builds n players. Index 5 is always made with 2039810 and the others with n2, and every
	 * player gets n3 as kind. Flag 0x80 picks the side: palette base kind and cornerTopRight with
	 * slot 5 near high y, or palette base kind + 32 and cornerTopLeft with slot 5 near low y.
	 */
	public final void setUp(GameCanvas gamecanvas, int n, int n2, int n3) {
		count = n;
		players = new Player[count];
		canvas = gamecanvas;
		benched = null;
		penalized = null;
		active = false;
		selected = new Vector(3);
		GameCanvas board = canvas;
		for(int i = 0; i < count; i++) {
			if(i == 5)
				players[i] = new Player(2039810);
			else
				players[i] = new Player(n2);
			players[i].appearance = template;
			if((flags & 0x80) != 0)
				players[i].paletteBase = kind;
			else
				players[i].paletteBase = kind + 32;
			players[i].kind = n3;
			players[i].slot = i;
			players[i].team = this;
			players[i].loadSprite(0);
			players[i].setFlag(128);
			gamecanvas.addChild(players[i]);
			// Staggers the two timers by slot so each player starts with a different value; slot 2
			// gets 170.
			players[i].faceTimer = players[i].repathTimer = i * 0x55;
			if((flags & 0x80) != 0) {
				if(i == 5) {
					players[i].setFlag(134217728);
					players[i].setPosition(AppNHL2006.rinkCenterX, 790528 - (players[i].halfSize << 1), 0);
					players[i].flags &= ~0x200;
				} else
					players[i].setPosition(board.cornerTopRight[0], board.cornerTopRight[1], board.cornerTopRight[2]);
			} else if(i == 5) {
				players[i].setFlag(134217728);
				players[i].setPosition(AppNHL2006.rinkCenterX, 0x2f000 + (players[i].halfSize << 1), 0);
				players[i].flags &= ~0x200;
			} else
				players[i].setPosition(board.cornerTopLeft[0], board.cornerTopLeft[1], board.cornerTopLeft[2]);
		}
	}
	/**
	 * Detaches each player by clearing flag 2, setting flag 1 and dropping its team and canvas
	 * links. players is null afterwards, so any later call that reads players needs setUp first.
	 */
	public final void release() {
		for(int i = 0; i < count; i++) {
			players[i].clearFlag(2);
			players[i].setFlag(1);
			players[i].team = null;
			players[i].canvas = null;
			players[i] = null;
		}

		players = null;
	}
	/**
	 * Like nearestFree, but it also skips the selected player and returns the index instead of
	 * storing it.
	 */
	public final int findClosestFree() {
		GameCanvas canvas = this.canvas;
		int minDist = 2147479552, minIdx = NO_INDEX;
		int px = canvas.puck.posX, py = canvas.puck.posY;
		for(int i = 0; i < count; i++) {
			// The canvas's selected player is skipped even when it is the closest one.
			if(players[i] == canvas.selectedPlayer || !players[i].hasFlag(2))
				continue;
			int dist;
			if((dist = AppNHL2006.fixedPow(px - players[i].posX, 2) + AppNHL2006.fixedPow(py - players[i].posY, 2)) < 0)
				dist = 2147479552;
			if(dist < minDist && !players[i].hasFlag(134217728)) {
				minIdx = i;
				minDist = dist;
			}
		}

		return minIdx;
	}
	// keeps the four players closest to focus, sorted by Manhattan distance
	public final void collectNearest(Formation formation, Player focus, Player exclude, Player[] tracker, int[] limit) {
		for(int i = 0; i < 4; i++)
			limit[i] = NO_INDEX;
		for(int i = 0; i < formation.count; i++) {
			Player player;
			if((player = formation.players[i]) == exclude || (player.flags & 2) == 0)
				continue;
			int dist = AppNHL2006.abs(player.posX - focus.posX) + AppNHL2006.abs(player.posY - focus.posY);
			for(int j = 0; j < 4; j++) {
				if(tracker[j] == null || limit[j] == NO_INDEX || dist < limit[j]) {
					for(int k = 3; k > j; k--) {
						tracker[k] = tracker[k - 1];
						limit[k] = limit[k - 1];
					}

					tracker[j] = player;
					limit[j] = dist;
					break;
				}
			}
		}
	}
	/**
	 * Returns byte 4 of chunk i in table 1 as 0 to 255; an id of -1 passes through unchanged.
	 */
	public static final int readFlag(int i) {
		AppNHL2006 appnhl2006 = AppNHL2006.instance;
		if(i == -1)
			return -1;
		byte chunk[] = appnhl2006.getChunk(1, i);
		int j = chunk[4] & 0xff;
		return j;
	}
	/**
	 * Counts every player whose shouldFallBack is true; event 10009 compares this with zero.
	 */
	public final int countActive() {
		int count = 0;
		for(int x = this.count - 1; x >= 0; x--)
			if(players[x].shouldFallBack())
				count++;
		return count;
	}
	/**
	 * Layout X bytes start at chunk offset 4, and the Y bytes from readOffsetByte start at 15, so
	 * index pos reads chunk[4+pos] and chunk[15+pos].
	 */
	public static final byte readPosByte(int i, int i1) {
		AppNHL2006 appnhl2006 = AppNHL2006.instance;
		byte chunk[] = appnhl2006.getChunk(0, i);
		return chunk[4 + i1];
	}
	public static final byte readOffsetByte(int i, int i1) {
		AppNHL2006 appnhl2006 = AppNHL2006.instance;
		byte chunk[] = appnhl2006.getChunk(0, i);
		return chunk[15 + i1];
	}
	/**
	 * Only slots 0 to 2 count; updatePlayer gives those slots the order-specific states and sends
	 * the rest to the fallback cases.
	 */
	public final boolean isValidOrder(int slot) { return (slot == 0 || slot == 1 || slot == 2); }

	/**
	 * Returns true only for event 98765432 and for unlisted events, which are forwarded to every
	 * player, last to first. Several cases cast source or arg to Player, so callers must pass
	 * players there.
	 */
	public final boolean handleEvent(Element source, int event, Object arg, int param) {
		boolean handled = false;
		GameCanvas canvas = this.canvas;
		switch(event) {
		// Picks the layout slot for a faceoff. With six skaters it is 1 when a player is
		// penalized, else 0. Otherwise both teams active gives 1, and no penalty gives 4 and picks
		// a benched player. With a penalty, slot 5 is used only if the opponent is penalized too,
		// else it stays 0; in both penalty cases a benched player is picked as well.
		case 4096: {
			int slot = 0;
			if(skaterCount == 6) {
				if(penalized != null)
					slot = 1;
				else
					slot = 0;
			} else {
				Formation other = opponent;
				boolean pickMover = false;
				if(active && other.active) {
					slot = 1;
					pickMover = false;
				} else if(penalized == null) {
					slot = 4;
					pickMover = true;
				} else {
					if(penalized != null && other.penalized != null)
						slot = 5;
					if(penalized != null)
						pickMover = true;
				}
				if(pickMover) {
					// Picks the first of the first skaterCount-1 players not flagged 0x400000. If every
					// one is flagged, benched stays on the last one checked. If skaterCount is 1 or less,
					// benched keeps its earlier value.
					for(int i = 0; i < skaterCount - 1; i++) {
						benched = players[i];
						if((benched.flags & 0x400000) == 0)
							break;
					}
					if(benched != null)
						benched.handleEvent(null, 10007, null, -1);
				}
			}
			formationIndex = formationTable[slot];
			int chunkId = readFlag(formationIndex);
			// The penalized and the benched players do not use a layout entry, so players after them
			// shift down. With the penalized player in slot 1 and the benched one in slot 3, slot 4
			// reads entry 2.
			for(int i = 0; i < count; i++) {
				int skip = 0;
				int index = i;
				// Players flagged 0x400000 keep their earlier offsets; they are sent to a corner
				// below instead.
				if((players[i].flags & 0x400000) == 0) {
					if(penalized != null && i > penalized.slot)
						skip = 1;
					if(benched != null && i > benched.slot)
						index--;
					int pos = index - skip;
					players[i].faceoffOffsetX = readPosByte(chunkId, pos);
					players[i].faceoffOffsetY = readOffsetByte(chunkId, pos);
				}
			}
			// doneCount starts one ahead for a penalized player without flag 2 and one behind for each
			// 0x400000 player with stickFlags 4 and flag 2. Event 10000 then counts up to count.
			doneCount = 0;
			if(penalized != null && (penalized.flags & 2) == 0)
				doneCount++;
			// Players in state 65541 are left alone and do not change doneCount.
			for(int i = count - 1; i >= 0; i--) {
				if(players[i].state == 65541)
					continue;
				Player player = players[i];
				player.flags |= 8;
				player.stickFlags &= ~8;
				player.subState = 0;
				// Flagged players go to a corner by team: the home team to cornerTopLeft, the
				// other to cornerBottomRight.
				if((player.flags & 0x400000) != 0) {
					if(player.team == canvas.homeTeam) {
						player.target[0] = canvas.cornerTopLeft[0];
						player.target[1] = canvas.cornerTopLeft[1];
					} else {
						player.target[0] = canvas.cornerBottomRight[0];
						player.target[1] = canvas.cornerBottomRight[1];
					}
					player.target[2] = 0;
					player.setState(1);
					if((player.stickFlags & 4) != 0 && (player.flags & 2) != 0)
						doneCount--;
				} else {
					// For the player setUp flagged 0x8000000 (slot 5): if the puck is past the
					// threshold on its side, it moves toward the faceoff spot. Otherwise it stands
					// one unit more than halfSize outside its own goal bounds.
					if((player.flags & 0x8000000) != 0) {
						player.target[0] = AppNHL2006.rinkCenterX;
						if((flags & 0x40) != 0 && canvas.puck.posY > 622592 || (flags & 0x40) == 0 && canvas.puck.posY < 360448)
							player.chooseTarget(canvas.faceoffX, canvas.faceoffY);
						else {
							int[] bounds = player.getOwnGoal().bounds;
							if((flags & 0x40) != 0)
								player.target[1] = bounds[1] - (player.halfSize + 1);
							else
								player.target[1] = bounds[3] + (player.halfSize + 1);
							player.flags |= 0x200;
						}
					} else if(player != benched) {
						// Layout bytes are scaled into position units: faceoffOffsetY 3 gives 15 << 12 =
						// 61440. The sign flips with flag 0x40 so both teams mirror about the
						// faceoff.
						int dy = player.faceoffOffsetY * 5 << 12;
						if((flags & 0x40) == 0)
							dy = -dy;
						// X uses a factor of 6 where Y uses 5: faceoffOffsetX 2 gives 12 << 12 =
						// 49152 to the side of faceoffX.
						player.target[0] = canvas.faceoffX + (player.faceoffOffsetX * 6 << 12);
						player.target[1] = canvas.faceoffY + dy;
					}
					player.target[2] = 0;
					player.setState(1);
				}
			}
			if(benched != null)
				benched.handleEvent(null, 10007, null, -1);
			// Resets order to 0, so the next 10002 or 10004 takes the puck-position branch.
			order = 0;
			break;
		}
		// param is the slot of the reporting player. In game state 32 with order 9, all players
		// are re-updated before the reporter.
		case 10000: {
			Player player = players[param];
			if(GameCanvas.gameState == 32) {
				if(order == 9)
					for(int i = count - 1; i >= 0; i--)
						updatePlayer(i);
				updatePlayer(param);
			} else {
				if(GameCanvas.gameState == 1024) {
					Player anchor = player.team.players[0];
					// Reads players 0 to 6, so this assumes at least seven players. Anchor is the
					// first one not flagged 4194304 that is not the benched player.
					for(int i = 0; i <= 6; i++)
						if(!players[i].hasFlag(4194304) && players[i] != benched) {
							anchor = players[i];
							break;
						}
					int facing;
					if(player != anchor) {
						int[] delta;
						(delta = canvas.scratch)[0] = anchor.target[0] - player.posX;
						delta[1] = anchor.target[1] - player.posY;
						// A dead zone of 20480 per axis. With delta (15000, -40000), x is zeroed
						// and the player faces along y only.
						if(AppNHL2006.abs(delta[0]) < 20480)
							delta[0] = 0;
						if(AppNHL2006.abs(delta[1]) < 20480)
							delta[1] = 0;
						facing = player.getDirection(delta[0], delta[1]);
					} else if((player.team.flags & 0x40) != 0)
						facing = 0;
					else
						facing = 4;
					if((player.flags & 0x8000000) == 0)
						player.setTurn((player.heading >> 3 << 3) + facing);
				}
				if(player == benched)
					player.flags &= ~2;
				if(GameCanvas.gameState == 8192 || canvas.gameOver) {
					player.flags &= ~2;
					player.flags &= ~8;
				}
			}
			// Each report that brings doneCount to count or past it notifies the canvas.
			if(++doneCount >= count)
				canvas.handleEvent(this, 10000, null, 0);
			break;
		}
		// Sets flag 0x100. From order 0, the puck past 360448 or 622592 toward one side gives 2,
		// toward the other side gives 5, and anything else gives 3. Orders 1, 2 and 5 stay
		// unchanged.
		case 10002:
			flags |= 0x100;
			switch(order) {
			case 0:
				if((flags & 0x40) != 0 ? canvas.puck.posY < 360448 : canvas.puck.posY > 622592) {
					setOrder(2);
					break;
				}
				if((flags & 0x40) == 0 ? canvas.puck.posY < 360448 : canvas.puck.posY > 622592) {
					setOrder(5);
					break;
				}
				// falls through
			case 3:
				setOrder(3);
				break;
			case 4:
				setOrder(2);
				break;
			case 6:
				setOrder(2);
				break;
			case 7:
				setOrder(3);
				break;
			case 8:
				setOrder(5);
				break;
			case 9:
				setOrder(5);
				break;
			default:
				break;
			}
			// In order 2 with flag 0x400, the source is re-run through updatePlayer instead of
			// being forced to state 65543.
			if(order == 2 && (flags & 0x400) != 0) {
				updatePlayer(((Player)source).slot);
				break;
			}
			if((source.flags & 0x8000000) == 0)
				((Player)source).setState(65543);
			break;
		// Reapplies the current order to all players first, then moves both this team and the
		// opponent for orders 4, 7 and 8.
		case 10003:
			flags |= 0x100;
			setOrder(order);
			if(order == 4) {
				if(((Player)source).isInAttackZone()) {
					setOrder(2);
					opponent.setOrder(9);
				}
			} else if(order == 8) {
				setOrder(5);
				opponent.setOrder(6);
			} else if(order == 7) {
				setOrder(3);
				opponent.setOrder(7);
			}
			if(order == 2 && (flags & 0x400) != 0) {
				updatePlayer(((Player)source).slot);
				break;
			}
			((Player)source).setState(65543);
			break;
		// Clears flag 0x100. From order 0 the result depends on whether anyone carries the puck:
		// free puck gives 4, 8 or 3 by puck y, and a carried puck gives 6, 9 or 7.
		case 10004:
			flags &= ~0x100;
			switch(order) {
			case 0:
				if(canvas.puckCarrier == null) {
					if((flags & 0x40) != 0 ? canvas.puck.posY < 360448 : canvas.puck.posY > 622592) {
						setOrder(4);
						break;
					}
					if((flags & 0x40) == 0 ? canvas.puck.posY < 360448 : canvas.puck.posY > 622592) {
						setOrder(8);
						break;
					}
					setOrder(3);
					break;
				}
				if((flags & 0x40) != 0 ? canvas.puck.posY < 360448 : canvas.puck.posY > 622592) {
					setOrder(6);
					break;
				}
				if((flags & 0x40) == 0 ? canvas.puck.posY < 360448 : canvas.puck.posY > 622592) {
					setOrder(9);
					break;
				}
				setOrder(7);
				break;
			case 1:
			case 3:
				setOrder(7);
				break;
			case 2:
			case 4:
				setOrder(6);
				break;
			case 5:
			case 8:
				setOrder(9);
				break;
			default:
				break;
			}
			break;
		// param is compared with 2 and 7, mirrored by flag 0x40. In order 3 with flag 0x40, param
		// 2 gives order 2; without the flag, param 7 or more does.
		case 10005:
			switch(order) {
			case 1:
				if(canvas.puckCarrier != null && canvas.puckCarrier.team == this) {
					setOrder(2);
					break;
				}
				setOrder(7);
				break;
			case 3:
				if((flags & 0x40) != 0 ? param <= 2 : param >= 7) {
					setOrder(2);
					break;
				}
				setOrder(5);
				break;
			case 7:
				if((flags & 0x40) == 0 ? param <= 2 : param >= 7) {
					setOrder(9);
					break;
				}
				setOrder(6);
				break;
			default:
				break;
			}
			break;
		case 10006:
			switch(order) {
			case 1:
				if(canvas.puckCarrier != null && canvas.puckCarrier.team == this) {
					setOrder(3);
					break;
				}
				setOrder(7);
				break;
			case 2:
				setOrder(1);
				break;
			case 5:
				setOrder(3);
				break;
			case 6:
				setOrder(7);
				break;
			case 9:
				setOrder(7);
				break;
			default:
				break;
			}
			// The last player, at index count-1, is never sent to state 65547 here.
			if(order != 1)
				for(int i = 0; i < count - 1; i++)
					if(players[i].shouldFallBack())
						players[i].setState(65547);
			break;
		// Like 10005, but it moves to 4 or 8 and sets or clears flag 0x100 in the order 3 and 7
		// branches.
		case 10007:
			switch(order) {
			case 1:
				if((flags & 0x40) != 0 ? canvas.puck.posY < 360448 : canvas.puck.posY > 622592) {
					setOrder(4);
					break;
				}
				setOrder(8);
				break;
			case 3:
				if((flags & 0x40) != 0 ? param <= 2 : param >= 7) {
					setOrder(4);
					break;
				}
				setOrder(8);
				flags &= ~0x100;
				break;
			case 7:
				if((flags & 0x40) == 0 ? param <= 2 : param >= 7) {
					setOrder(8);
					break;
				}
				setOrder(4);
				flags |= 0x100;
				break;
			default:
				break;
			}
			break;
		case 10008:
			switch(order) {
			case 2:
				setOrder(1);
				break;
			case 4:
			case 5:
				setOrder(3);
				break;
			case 6:
			case 8:
				setOrder(7);
				break;
			case 9:
				setOrder(7);
				break;
			default:
				break;
			}
			if(order != 1)
				for(int i = 0; i < count - 1; i++)
					if(players[i].shouldFallBack())
						players[i].setState(65547);
			break;
		// Free puck strictly between 360448 and 622592 gives order 3 with flag 0x100. Free puck at
		// or past the threshold on this team's side gives 8, and other free positions leave the
		// order unchanged. Own carrier gives 3 only when countActive is 0, and a rival carrier
		// gives 7.
		case 10009:
			if(canvas.puckCarrier == null) {
				if(canvas.puck.posY < 622592 && canvas.puck.posY > 360448) {
					flags |= 0x100;
					setOrder(3);
					break;
				}
				if((flags & 0x40) == 0 ? canvas.puck.posY <= 360448 : canvas.puck.posY >= 622592) {
					flags &= ~0x100;
					setOrder(8);
				}
				break;
			}
			if(canvas.puckCarrier.team == this) {
				if(countActive() == 0)
					setOrder(3);
				break;
			}
			flags &= ~0x100;
			setOrder(7);
			break;
		case 10010: {
			Player player = (Player)source;
			Player target = (Player)arg;
			player.setState(65556);
			updatePlayer(target.slot);
			break;
		}
		// Zeroes doneCount and sends every player 10007. Slot 5 also gets flag 512 and a turn of 0
		// or 4 by flag 0x40.
		case 10012:
			doneCount = 0;
			for(int i = 0; i < count; i++) {
				players[i].handleEvent(null, 10007, null, 0);
				if(players[i].slot == 5) {
					players[i].setFlag(512);
					players[i].setTurn((flags & 0x40) != 0 ? 0 : 4);
				}
			}
			break;
		// Runs only while order is 0 or the game state is 8192; otherwise the event is dropped.
		case 10013:
			if(order != 0 && GameCanvas.gameState != 8192)
				break;
			doneCount = 0;
			for(int i = 0; i < count; i++) {
				if(i == 5)
					players[i].chooseTarget(canvas.faceoffX, canvas.faceoffY);
				players[i].handleEvent(players[i], 10001, null, 0);
				players[i].clearFlag(30720);
			}
			break;
		// Moves one player from zone param to zone 0, and the next two cases move one to zone 1 or
		// 2; param must be 0 to 3. Example: 21001 with param 2 lowers counts[2] and raises
		// counts[1].
		case 21000:
			counts[param]--;
			counts[0]++;
			break;
		case 21001:
			counts[param]--;
			counts[1]++;
			break;
		case 21002:
			counts[param]--;
			counts[2]++;
			break;
		// Sent by this team, the event is forwarded to each active player without flag 134217728.
		// From elsewhere, those not in zone 1 line up at y 425984 or 557056 by flag 0x40, and
		// slots 3 and 4 stand four halfSizes further back; with halfSize 4096 that is 16384.
		// Players flagged 134217728 go just outside their own goal bounds.
		case 32768:
			for(int i = 0; i < count; i++) {
				if(!players[i].hasFlag(2))
					continue;
				if(!players[i].hasFlag(134217728)) {
					if(source == this)
						players[i].handleEvent(null, event, null, param);
					else if(players[i].zoneType != 1) {
						players[i].target[0] = players[i].posX;
						if((flags & 0x40) == 0) {
							players[i].target[1] = 425984;
							if(players[i].slot == 3 || players[i].slot == 4)
								players[i].target[1] -= players[i].halfSize << 2;
						} else {
							players[i].target[1] = 557056;
							if(players[i].slot == 3 || players[i].slot == 4)
								players[i].target[1] += players[i].halfSize << 2;
						}
						players[i].setState(1);
					} else
						players[i].setState(4);
				} else {
					int[] bounds = players[i].getOwnGoal().bounds;
					players[i].target[0] = AppNHL2006.rinkCenterX;
					if((flags & 0x40) != 0) {
						players[i].target[1] = bounds[1] - (players[i].halfSize + 1);
						players[i].setTurn(0);
					} else {
						players[i].target[1] = bounds[3] + (players[i].halfSize + 1);
						players[i].setTurn(4);
					}
					players[i].setFlag(512);
					players[i].setState(1);
				}
			}
			break;
		case 98765432:
			handled = true;
			break;
		default:
			for(int i = count - 1; i >= 0; i--)
				players[i].handleEvent(players[i], event, arg, param);
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Runs once per tick with elapsed time dt; only the team owning the selected player handles
	 * the switch input.
	 */
	public final void updateState(int dt) {
		GameCanvas canvas = this.canvas;
		if(canvas.selectedPlayer != null && this == canvas.selectedPlayer.team) {
			switch(GameCanvas.gameState) {
				case 32:
					// Switches control to the nearest free teammate, unless flag 0x100 is set and
					// the selected player has the puck. The old player is updated before the
					// selection moves so it takes its order state.
					if((canvas.inputFlags & 0x8000) != 0 && ((flags & 0x100) == 0 || canvas.puckCarrier != canvas.selectedPlayer)) {
						topSpeed[0] = players[findClosestFree()];
						updatePlayer(canvas.selectedPlayer.slot);
						canvas.setSelectedPlayer(topSpeed[0]);
						canvas.clearInputFlag(130421);
						if((canvas.selectedPlayer.flags & 0x8000000) != 0) {
							canvas.selectedPlayer.flags |= 0x200;
							canvas.selectedPlayer.setTurn((flags & 0x40) != 0 ? 0 : 4);
							canvas.selectedPlayer.flags |= 0x40;
							canvas.clearInputFlag(0x20000);
						}
					}
					break;
				default:
					break;
			}
		}
		// Refreshes openTeammate whenever cooldown runs out. With dt 50, the value after a refresh
		// is 200, and it goes to 150, 100, 50, 0 and then -50, setting cooling. The refresh
		// happens on the next tick.
		if(canvas.puckCarrier != null && canvas.puckCarrier.team == this) {
			if(cooling) {
				cooling = false;
				cooldown = 200;
				openTeammate = canvas.puckCarrier.findOpenTeammate();
			}
			cooldown -= dt;
			if(cooldown < 0)
				cooling = true;
		}
	}
	/**
	 * Reads team kind's record from the loaded bundle at tableOffsets[2][kind], fills the name and
	 * colour fields and builds template. It sets flag 0x20 and always returns 100; the argument i
	 * is not read.
	 */
	public final int buildTemplate(int i) {
		AppNHL2006 appnhl2006 = AppNHL2006.instance;
		appnhl2006.loadBundle();
		int j = appnhl2006.tableOffsets[2][kind];
		int k = 0;
		int l = j;
		// The record starts with a length-prefixed field that is skipped. Next comes a
		// length-prefixed team name, copied into the 4-byte teamName array, so that length must
		// not exceed 4.
		int i1 = l + (appnhl2006.bundle[l] + 1);
		System.arraycopy(appnhl2006.bundle, i1 + 1, teamName, 0, appnhl2006.bundle[i1]);
		// After the team name come eight 3-byte colours (alternate shirt, sock, trim, number, then
		// main shirt, sock, trim, number), followed by 30 data bytes.
		int offset = i1 + (appnhl2006.bundle[i1] + 1);
		int j1 = offset;
		System.arraycopy(appnhl2006.bundle, j1, altShirt, 0, 3);
		offset += 3;
		j1 = offset;
		System.arraycopy(appnhl2006.bundle, j1, altSock, 0, 3);
		offset += 3;
		j1 = offset;
		System.arraycopy(appnhl2006.bundle, j1, altTrim, 0, 3);
		offset += 3;
		j1 = offset;
		System.arraycopy(appnhl2006.bundle, j1, altNumber, 0, 3);
		offset += 3;
		j1 = offset;
		System.arraycopy(appnhl2006.bundle, j1, shirtColor, 0, 3);
		offset += 3;
		j1 = offset;
		System.arraycopy(appnhl2006.bundle, j1, sockColor, 0, 3);
		offset += 3;
		j1 = offset;
		System.arraycopy(appnhl2006.bundle, j1, trimColor, 0, 3);
		offset += 3;
		j1 = offset;
		System.arraycopy(appnhl2006.bundle, j1, numberColor, 0, 3);
		offset += 3;
		j1 = offset;
		System.arraycopy(appnhl2006.bundle, j1, data, 0, 30);
		// Copies the 60-byte base palette, then writes the alternate or the main colours by flag
		// 0x80, the same flag setUp uses to pick a side. Derived shades are written too: trim/2 at
		// 32, sock*3/4 at 38, sock/2 at 41, shirt/2 at 47 and number/2 at 50. A sock channel of
		// 200 gives 150 and 100.
		byte palette[] = new byte[60];
		byte shade[] = new byte[3];
		System.arraycopy(appnhl2006.basePalette, 0, palette, 0, 60);
		if((flags & 0x80) != 0) {
			System.arraycopy(altShirt, 0, palette, 29, 3);
			System.arraycopy(altSock, 0, palette, 17, 3);
			System.arraycopy(altTrim, 0, palette, 20, 3);
			System.arraycopy(altNumber, 0, palette, 44, 3);
			shade[0] = (byte)((altTrim[0] & 0xff) >> 1);
			shade[1] = (byte)((altTrim[1] & 0xff) >> 1);
			shade[2] = (byte)((altTrim[2] & 0xff) >> 1);
			System.arraycopy(shade, 0, palette, 32, 3);
			shade[0] = (byte)((altSock[0] & 0xff) * 3 >> 2);
			shade[1] = (byte)((altSock[1] & 0xff) * 3 >> 2);
			shade[2] = (byte)((altSock[2] & 0xff) * 3 >> 2);
			System.arraycopy(shade, 0, palette, 38, 3);
			shade[0] = (byte)((altSock[0] & 0xff) >> 1);
			shade[1] = (byte)((altSock[1] & 0xff) >> 1);
			shade[2] = (byte)((altSock[2] & 0xff) >> 1);
			System.arraycopy(shade, 0, palette, 41, 3);
			shade[0] = (byte)((altShirt[0] & 0xff) >> 1);
			shade[1] = (byte)((altShirt[1] & 0xff) >> 1);
			shade[2] = (byte)((altShirt[2] & 0xff) >> 1);
			System.arraycopy(shade, 0, palette, 47, 3);
			shade[0] = (byte)((altNumber[0] & 0xff) >> 1);
			shade[1] = (byte)((altNumber[1] & 0xff) >> 1);
			shade[2] = (byte)((altNumber[2] & 0xff) >> 1);
			System.arraycopy(shade, 0, palette, 50, 3);
		} else {
			System.arraycopy(shirtColor, 0, palette, 29, 3);
			System.arraycopy(sockColor, 0, palette, 17, 3);
			System.arraycopy(trimColor, 0, palette, 20, 3);
			System.arraycopy(numberColor, 0, palette, 44, 3);
			shade[0] = (byte)((trimColor[0] & 0xff) >> 1);
			shade[1] = (byte)((trimColor[1] & 0xff) >> 1);
			shade[2] = (byte)((trimColor[2] & 0xff) >> 1);
			System.arraycopy(shade, 0, palette, 32, 3);
			shade[0] = (byte)((sockColor[0] & 0xff) * 3 >> 2);
			shade[1] = (byte)((sockColor[1] & 0xff) * 3 >> 2);
			shade[2] = (byte)((sockColor[2] & 0xff) * 3 >> 2);
			System.arraycopy(shade, 0, palette, 38, 3);
			shade[0] = (byte)((sockColor[0] & 0xff) >> 1);
			shade[1] = (byte)((sockColor[1] & 0xff) >> 1);
			shade[2] = (byte)((sockColor[2] & 0xff) >> 1);
			System.arraycopy(shade, 0, palette, 41, 3);
			shade[0] = (byte)((shirtColor[0] & 0xff) >> 1);
			shade[1] = (byte)((shirtColor[1] & 0xff) >> 1);
			shade[2] = (byte)((shirtColor[2] & 0xff) >> 1);
			System.arraycopy(shade, 0, palette, 47, 3);
			shade[0] = (byte)((numberColor[0] & 0xff) >> 1);
			shade[1] = (byte)((numberColor[1] & 0xff) >> 1);
			shade[2] = (byte)((numberColor[2] & 0xff) >> 1);
			System.arraycopy(shade, 0, palette, 50, 3);
		}
		template = palette;
		// template and palette are the same array, so the checksum written into bytes 56 to 59,
		// high byte first, also appears in template.
		int k1 = AppNHL2006.crc32(template, 4, 52);
		palette[56] = (byte)(k1 >> 24);
		palette[57] = (byte)(k1 >> 16);
		palette[58] = (byte)(k1 >> 8);
		palette[59] = (byte)k1;
		flags |= 0x20;
		return 100;
	}
	/**
	 * Puts every player except slot 5 back on the same corner that setUp chose for that side.
	 */
	public final void resetPositions() {
		GameCanvas gamecanvas = canvas;
		for(int i = 0; i < count; i++) {
			Player player = players[i];
			if((flags & 0x80) != 0) {
				if(i != 5)
					player.setPosition(gamecanvas.cornerTopRight[0], gamecanvas.cornerTopRight[1], gamecanvas.cornerTopRight[2]);
			} else if(i != 5)
				player.setPosition(gamecanvas.cornerTopLeft[0], gamecanvas.cornerTopLeft[1], gamecanvas.cornerTopLeft[2]);
		}
	}
	/**
	 * Gives the player in slot a state for the current order and returns whether it differs from
	 * the value held in state. Slot 5 with flag 134217728 only ever gets 0x10010. Orders 2 to 4
	 * fall through: slots 0 to 2 take their order's state, and later slots reach case 6 and get
	 * state 8. Order 4 gives nearest state 65546, and order 8 does the same for nearestFree.
	 */
	public final boolean updatePlayer(int slot) {
		AppNHL2006 appnhl2006 = AppNHL2006.instance;
		GameCanvas gamecanvas = canvas;
		int state = players[slot].state;
		if(slot == 5 && players[slot].hasFlag(134217728)) {
			if((state = players[slot].setState(0x10010)) != players[slot].state)
				return true;
			else
				return false;
		}
		if(GameCanvas.gameState == 8192) {
			players[slot].handleEvent(null, 10007, null, 0);
			return false;
		}
		switch(order) {
		case 1:
			if(players[slot].isInAttackZone()) {
				players[slot].setState(65547);
				break;
			}
			if(gamecanvas.puckCarrier != null && gamecanvas.puckCarrier.team == this) {
				if(isValidOrder(slot)) {
					state = players[slot].setState(65542);
					break;
				}
				if(slot != 3 && slot != 4)
					break;
				state = players[slot].setState(8);
				break;
			}
			state = players[slot].setState(8);
			break;

		case 4:
			if(slot == nearest) {
				state = players[slot].setState(65546);
				break;
			}
			// falls through

		case 2:
			if(isValidOrder(slot)) {
				state = players[slot].setState(0x10011);
				break;
			}
			// falls through

		case 3:
			if(isValidOrder(slot)) {
				state = players[slot].setState(65542);
				break;
			}
			// falls through

		case 6:
		case 7:
			if(slot == 0)
				state = players[slot].setState(65551);
			else
				state = players[slot].setState(8);
			break;

		case 8:
			if(slot == nearestFree) {
				state = players[slot].setState(65546);
				break;
			}
			// falls through

		case 5:
		case 9:
			state = players[slot].setState(8);
			break;

		default:
			break;
		}
		// The puck carrier always ends in state 65543, whatever the order picked.
		if(gamecanvas.puckCarrier == players[slot])
			players[slot].setState(65543);
		if(state != players[slot].state)
			return true;
		else
			return false;
	}
	/**
	 * Stores the order and reapplies it to every player. A puck carrier without flag 134217728 is
	 * set straight to 65543 instead of going through updatePlayer.
	 */
	public final void setOrder(int i) {
		GameCanvas gamecanvas = canvas;
		order = i;
		for(int j = 0; j < count; j++)
			if(gamecanvas.puckCarrier == players[j] && !players[j].hasFlag(134217728))
				players[j].setState(65543);
			else
				updatePlayer(j);

	}
	/**
	 * Moves player to the newest place, dropping the oldest entry when three are already held.
	 * swapCount rises when another player was already held and this one isInOwnZone. The
	 * opponent's swapCount resets and its list is cut to its newest entry, so opponent must be
	 * set.
	 */
	public final void addSelected(Player player) {
		for(int i = 0; i < selected.size(); i++) {
			Player player1 = (Player)selected.elementAt(i);
			if(player == player1) {
				selected.removeElementAt(i);
				break;
			}
		}
		if(selected.size() == 3)
			selected.removeElementAt(0);
		selected.addElement(player);
		if(selected.size() > 1 && player.isInOwnZone())
			swapCount++;
		opponent.swapCount = 0;
		Vector vector;
		if((vector = opponent.selected) != null)
			while(vector.size() > 1)
				vector.removeElementAt(0);
	}
}
