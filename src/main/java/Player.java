public final class Player extends Element {

    public static final int STEP_SPEED;
    /**
     * Cap used in play while this body carries the puck, below the BASE_SPEED a free skater gets.
     */
    public static final int CHASE_SPEED;
    public static final int BASE_SPEED;
    public static final int SPRINT_SPEED;

    static {
        // The derived speeds are fractions of BASE_SPEED. CHASE is 3/4 of base (24576 + 12288 =
        // 36864), SPRINT is 1.5x (49152 + 24576 = 73728) and STEP is twice base (98304).
        // updateVelocity scales the first three by team.rating; STEP_SPEED is the raw drive
        // per axis.
        BASE_SPEED = 49152;
        CHASE_SPEED = (BASE_SPEED >> 1) + (BASE_SPEED >> 2);
        SPRINT_SPEED = BASE_SPEED + (BASE_SPEED >> 1);
        STEP_SPEED = BASE_SPEED << 1;
    }

    /**
     * kind -1 gives an inactive body. None of the fields below are set for it, so slot, state,
     * dashBudget and halfSize stay 0. halfSize 0 makes sweptCollision report no contact.
     */
    public Player(int kind) {
        super(kind, -1);
        hitbox = new int[4];
        // Up to four nearest bodies, refreshed by team.collectNearest together with the matching
        // distances in neighborDists; the direction scorers compare these against probe distances.
        neighbors = new Player[4];
        neighborDists = new int[4];
        // One score per direction index 0..7 as laid out by setProbe; chooseDirection picks the
        // largest.
        directionScores = new int[8];
        // Three entries, though setProbe writes only x and y.
        probePos = new int[3];
        // An inactive body skips the AI: handleEvent, updateState and collidesWith send it
        // straight to dispatchEvent, updatePhysics and sweptCollision.
        active = kind != -1;
        // 0x288 sets 0x200, 0x80 and 0x8; an active body drops 0x80 again below, and dispatchEvent
        // handles contact only when both sides carry 0x80.
        flags |= 0x288;
        if (active) {
            for (int i = 0; i < 4; i++) {
                // Distances start at -1 until team.collectNearest fills them.
                neighborDists[i] = -1;
            }

            // Forces a full rescore on the first AI tick.
            needsRedirect = true;
            // No team slot yet; once assigned, slot indexes team.players.
            slot = -1;
            state = 4;
            lastDashKeys = -1;
            flags &= ~0x80;
            resetDirectionScores();
            // A full dash budget; updateState refills toward this same ceiling.
            dashBudget = 12288;
            zoneType = -1;
            // Clears the hit bit 0x1000000 and, next, the pairing bit 0x4000000 that updateAI
            // toggles.
            flags &= 0xfeffffff;
            flags &= 0xfbffffff;
            halfSize = 16384;
            // reach becomes the default reachAngle that collidesWith uses when the puck lies
            // behind the body's facing.
            reach = AppNHL2006.fixedDivide(4096, 16384);
        }
    }

    /**
     * Starts a check on the puck carrier of the other team by raising the one-shot 0x20000, which
     * updateState turns into event 10004 for a non-carrier, and spends canBlock until
     * updateState's cooldown restores it. It refuses while this body is hit (0x1000000) or already
     * checking (0x2000000). Without flag the carrier must be within three halfSizes by Manhattan
     * distance; with flag it must be this body's guard while this body holds the contact bit
     * 0x200000.
     */
    public final boolean tryTackle(boolean flag) {
        GameCanvas gameCanvas = canvas;
        if (gameCanvas.puckCarrier != null && canBlock && gameCanvas.puckCarrier.team != team) {
            if ((flags & 0x1000000) != 0 || (flags & 0x2000000) != 0) {
                return false;
            }
            if (!flag) {
                // With halfSize 16384 the reach is 49152, so a carrier 30000 away in x and 20000
                // in y (50000 in all) is just out of range.
                if (AppNHL2006.abs(posX - gameCanvas.puckCarrier.posX) + AppNHL2006.abs(posY - gameCanvas.puckCarrier.posY) <= (halfSize << 1) + halfSize) {
                    flags |= 0x20000;
                    canBlock = false;
                    return true;
                }
            } else if (guard != null && gameCanvas.puckCarrier == guard && (flags & 0x200000) != 0) {
                flags |= 0x20000;
                canBlock = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Steers toward a loose puck. Returns true only when nobody carries it and, if flag is set,
     * this is the slot named by team.nearestFree (flag1) or team.nearest. A false return tells the
     * caller to run its own state logic.
     */
    public final boolean tryPursue(boolean flag, boolean flag1) {
        GameCanvas gameCanvas = canvas;
        // Which teammate slot counts as the chaser; it is compared only when flag is set.
        int i = flag1 ? team.nearestFree : team.nearest;
        if (gameCanvas.puckCarrier == null) {
            if (flag && slot != i) {
                return false;
            }
            // The puck target and scores are refreshed only when needsRedirect is due, which
            // updateVelocity sets every 1024 frameDelta units; between refreshes chooseDirection
            // reuses the old scores.
            if (needsRedirect) {
                needsRedirect = false;
                resetDirectionScores();
                target[0] = gameCanvas.puck.posX;
                target[1] = gameCanvas.puck.posY;
                // With flag set, a probe step that lands within about 8192 of the puck takes the
                // 0x8000000 arrival score.
                scoreDirections(true, false);
            }
            // Canvas flag 0x800 asks for a dash along the directions now held. startDash still
            // refuses it when the budget is empty or the motion disagrees.
            if ((gameCanvas.flags & 0x800) != 0) {
                startDash(flags & 0x7800);
            }
            chooseDirection();
            return true;
        }
        // Having picked the puck up, the body hands its next move to the formation.
        if (gameCanvas.puckCarrier == this) {
            team.updatePlayer(slot);
        }
        return false;
    }

    /**
     * Runs a queued action through its steps and returns true while one is in progress, so
     * updateAI skips the rest of its state logic that tick. 1 raises the one-shot 0x20000 and 2
     * the shot bit 0x8000, and both then move to 3. 3 clears the shot bit and ends, handing
     * control to the formation, once this body no longer carries the puck; if the shot bit is
     * already gone it ends and returns false. 4 keeps setting the shot bit until the puck leaves
     * this body.
     */
    public final boolean processPendingAction() {
        GameCanvas gameCanvas = canvas;
        if (pendingAction != 0) {
            if (pendingAction == 1) {
                flags |= 0x20000;
                pendingAction = 3;
            } else if (pendingAction == 2) {
                flags |= 0x8000;
                pendingAction = 3;
            } else if (pendingAction == 3) {
                boolean flag = (flags & 0x8000) != 0;
                if (!flag) {
                    pendingAction = 0;
                    return false;
                }
                // -32769 is ~0x8000.
                flags &= -32769;
                if (this != gameCanvas.puckCarrier) {
                    pendingAction = 0;
                    team.updatePlayer(slot);
                }
            } else if (pendingAction == 4) {
                flags |= 0x8000;
                if (this != gameCanvas.puckCarrier) {
                    pendingAction = 0;
                    team.updatePlayer(slot);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the held direction bits for the highest of the eight directionScores, after an
     * optional detour check. Unless this is a 0x8000000 body, each goal is tested in turn: if the
     * straight path from the position to target runs through that goal's area, one direction gets
     * a score above the others, so the body goes around the net. A body with 0x80000 set keeps
     * whatever bits it holds. updateVelocity reads the result and drives each held axis at
     * STEP_SPEED.
     */
    public final void chooseDirection() {
        GameCanvas gameCanvas = canvas;
        boolean frozen = (flags & 0x80000) != 0;
        if (frozen) {
            return;
        }
        int[] box = gameCanvas.boundingBox;
        int[] path = gameCanvas.scratchBox;
        boolean blocked = false;
        int best = 0;
        if ((flags & 0x8000000) == 0) {
            // The loop stops at the first blocked goal, so box still describes that goal when the
            // detour is chosen.
            for (int goal = 0; !blocked && goal < 2; goal++) {
                int[] goalBounds = gameCanvas.rink.children[goal].bounds;
                // The goal's box is widened by halfSize on both sides in x, and in y it runs from
                // the goal line to the far side of the net, each end grown by halfSize, so it
                // covers the net and the ice between it and its line.
                box[0] = goalBounds[0] - halfSize;
                box[2] = goalBounds[2] + halfSize;
                // 491520 is the centre line; a goal above it sits at the high-y end whose goal
                // line is 790528.
                if (gameCanvas.rink.children[goal].posY > 491520) {
                    if ((flags & 0x8000000) != 0) {
                        box[1] = goalBounds[1] - 8192;
                    } else {
                        box[1] = 790528 - halfSize;
                    }
                    box[3] = goalBounds[3] + halfSize;
                } else {
                    box[1] = goalBounds[1] - halfSize;
                    if ((flags & 0x8000000) != 0) {
                        box[3] = goalBounds[3];
                    } else {
                        box[3] = 192512 + halfSize;
                    }
                }
                // path is the bounding box of the segment from the position to target, grown by
                // halfSize so the body's own size counts.
                path[0] = AppNHL2006.min(posX, target[0]) - halfSize;
                path[1] = AppNHL2006.min(posY, target[1]) - halfSize;
                path[2] = AppNHL2006.max(posX, target[0]) + halfSize;
                path[3] = AppNHL2006.max(posY, target[1]) + halfSize;
                // The four extra terms drop cases where both ends lie on the same outer side of
                // the goal box on one axis; there the grown path box overlaps only through its
                // halfSize margin while the segment itself stays clear of the net.
                blocked = Element.overlaps(box, path) & (target[0] >= box[0] || posX >= box[0])
                        & (target[0] <= box[2] || posX <= box[2]) & (target[1] >= box[1] || posY >= box[1])
                        & (target[1] <= box[3] || posY <= box[3]);
            }

            // 234881024 (0xE000000) outranks both the 0x7000000 baseline from resetDirectionScores
            // and the 0x8000000 arrival score from scoreDirections, so the detour normally wins the
            // pick below.
            if (blocked) {
                int dir;
                if ((flags & 0x8000000) != 0) {
                    dir = posY < 491520 ? 4 : 0;
                } else if (posX <= box[2] && posX >= box[0] && target[0] <= box[2] && target[0] >= box[0]) {
                    // Both ends lie inside the goal's x span, so the body goes sideways: +x when
                    // right of AppNHL2006.rinkCenterX, else -x.
                    dir = posX > AppNHL2006.rinkCenterX ? 2 : 6;
                } else if (posX < target[0]) {
                    // Otherwise the detour is the diagonal toward the target: moving right it is 3
                    // (+x +y) when the target has larger y, else 1 (+x -y).
                    dir = posY < target[1] ? 3 : 1;
                } else {
                    // Moving left the same choice gives 5 (-x +y) or 7 (-x -y).
                    dir = posY < target[1] ? 5 : 7;
                }
                directionScores[dir] = 234881024;
            }
        }
        // Ties keep the lowest index because the comparison is strict, so an untouched baseline
        // set resolves to direction 0.
        for (int k = 1; k < 8; k++) {
            if (directionScores[k] > directionScores[best]) {
                best = k;
            }
        }

        // Held bits are rebuilt from nothing: 0x800 is -x, 0x1000 -y, 0x2000 +x and 0x4000 +y, as
        // updateVelocity reads them.
        flags &= ~0x7800;
        // Cases 0 and 1 break out of the switch to collect the -y bit added after it; the rest
        // return, with the fall-throughs adding the second axis of a diagonal. For example best 3
        // sets 0x4000 and then 0x2000, which is +x +y.
        switch (best) {
            case 0:
                break;
            case 1:
                flags |= 0x2000;
                break;
            case 3:
                flags |= 0x4000;
            // fall through
            case 2:
                flags |= 0x2000;
                return;
            case 5:
                flags |= 0x800;
            // fall through
            case 4:
                flags |= 0x4000;
                return;
            case 7:
                flags |= 0x1000;
            // fall through
            case 6:
                flags |= 0x800;
                return;
            default:
                return;
        }
        flags |= 0x1000;
    }

    /**
     * Adds a spread-out term. For each direction, every neighbour within 0x50000 (327680,
     * Manhattan) of the probe adds twice the change from its recorded distance, so directions that
     * open the gap score higher. All four neighbour slots are read without a null check, so they
     * must be filled. The sum is weighted by 4096 - team.rating, so a higher rating
     * weakens it.
     */
    private void avoidNeighbors() {
        for (int i = 0; i < 8; i++) {
            int j = 0;
            setProbe(i);
            for (int k = 0; k < 4; k++) {
                Player player = neighbors[k];
                int l = AppNHL2006.abs(player.posX - probePos[0]) + AppNHL2006.abs(player.posY - probePos[1]);
                if (l < 0x50000) {
                    // Shift binds looser than minus, so this adds (l - recorded) * 2: a neighbour
                    // recorded at 100000 that the probe leaves 110000 away adds 20000, and one the
                    // probe brings to 90000 subtracts 20000.
                    j += l - neighborDists[k] << 1;
                }
            }

            // With rating 2048 the sum is halved; with rating 4096 it vanishes.
            j = AppNHL2006.fixedMul(4096 - team.rating, j);
            directionScores[i] += j;
        }

    }

    /**
     * Adds steering terms to directionScores, weighted like avoidNeighbors by 4096 - team.rating.
     * For each direction, at its setProbe point rather than the current position, it sums the same
     * neighbour spreading term as avoidNeighbors with empty slots skipped, a penalty for heading
     * into a side bound of rink.viewBounds, a bonus for the forward diagonal that leads away from
     * a nearby bound, and a term tied to the shooting-end goal line.
     */
    private void applyFieldForces() {
        GameCanvas gameCanvas = canvas;
        for (int i = 0; i < 8; i++) {
            int j = 0;
            setProbe(i);
            for (int k = 0; k < 4; k++) {
                Player player = neighbors[k];
                if (player == null) {
                    continue;
                }
                int l = AppNHL2006.abs(player.posX - probePos[0]) + AppNHL2006.abs(player.posY - probePos[1]);
                if (l < 0x50000) {
                    j += l - neighborDists[k] << 1;
                }
            }

            // Directions that move toward the right bound, 2 and the forward-right diagonal (1
            // when flipped, 3 otherwise), lose four times how far inside 0x1e000 (122880) of
            // viewBounds[2] the probe is; leftward ones mirror this at viewBounds[0]. A probe
            // 100000 from the right bound loses (122880 - 100000) * 4 = 91520.
            if (i == 2 || i == ((team.flags & 0x40) != 0 ? 1 : 3)) {
                int i1 = AppNHL2006.abs(gameCanvas.rink.viewBounds[2] - probePos[0]);
                if (i1 < 0x1e000) {
                    j -= 0x1e000 - i1 << 2;
                }
            } else if (i == 6 || i == ((team.flags & 0x40) != 0 ? 7 : 5)) {
                int j1 = AppNHL2006.abs(probePos[0] - gameCanvas.rink.viewBounds[0]);
                if (j1 < 0x1e000) {
                    j -= 0x1e000 - j1 << 2;
                }
            }
            // The forward diagonal that heads away from a bound gains twice how far inside 0x46000
            // (286720) of that bound the probe is: 5 (7 when flipped) near the right bound, the
            // forward-right diagonal near the left. At 200000 from the bound the gain is (286720 -
            // 200000) * 2 = 173440.
            if (i == ((team.flags & 0x40) != 0 ? 7 : 5)) {
                int k1 = AppNHL2006.abs(gameCanvas.rink.viewBounds[2] - probePos[0]);
                if (k1 < 0x46000) {
                    j += 0x46000 - k1 << 1;
                }
            } else if (i == ((team.flags & 0x40) != 0 ? 1 : 3)) {
                int l1 = AppNHL2006.abs(probePos[0] - gameCanvas.rink.viewBounds[0]);
                if (l1 < 0x46000) {
                    j += 0x46000 - l1 << 1;
                }
            }
            // Forward directions (toward getTargetGoalLineY) gain 2 * (gap - 204800) when more than
            // 0x46000 from that line; backward ones lose twice the gap. For example, a forward probe
            // 300000 away gains 190400. Sideways moves 2 and 6 get neither term.
            if ((team.flags & 0x40) != 0 ? i != 4 && i != 3 && i != 5 : i != 0 && i != 1 && i != 7) {
                if ((team.flags & 0x40) != 0 ? i == 0 || i == 1 || i == 7 : i == 4 || i == 3 || i == 5) {
                    int i2 = AppNHL2006.abs(getTargetGoalLineY() - probePos[1]);
                    if (i2 > 0x46000) {
                        j += i2 - 204800 << 1;
                    }
                }
            } else {
                int j2 = AppNHL2006.abs(getTargetGoalLineY() - probePos[1]);
                if (j2 > 0x46000) {
                    j -= j2 << 1;
                }
            }
            // Same weighting as avoidNeighbors: a higher team.rating lets these forces count for
            // less.
            j = AppNHL2006.fixedMul(4096 - team.rating, j);
            directionScores[i] += j;
        }

    }

    /**
     * Returns true when the position is within 16384 (exclusive) of target on both axes. Unless a
     * chaseTarget is being followed, the body is also snapped onto target and the snap is stored
     * in dx and dy, so the last-step values that sweptCollision and startDash read still match the
     * move. Several updateAI states return false on arrival, which makes handleEvent call
     * setState(2).
     */
    public final boolean arriveAtTarget() {
        boolean flag = AppNHL2006.abs(posX - target[0]) < 16384;
        boolean flag1 = AppNHL2006.abs(posY - target[1]) < 16384;
        if (flag && flag1) {
            if (chaseTarget == null) {
                dx = target[0] - posX;
                dy = target[1] - posY;
                posX = target[0];
                posY = target[1];
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rewards directions whose probe point is closer to the target than the current position, in
     * squared distance, and zeroes any that are farther. With flag1 only the y gap counts, for
     * goals that are a line rather than a point. With flag, a probe whose squared distance is
     * under 16384 is set to 0x8000000, above the resetDirectionScores baseline. The reward is added
     * to the existing score, so callers reset scores first.
     */
    public final void scoreDirections(boolean flag, boolean flag1) {
        int i = 0;
        int j = AppNHL2006.abs(target[1] - posY);
        if (!flag1) {
            i = AppNHL2006.abs(target[0] - posX);
        }
        // Squared distances use fixedMul, so a gap of 65536 gives 1048576.
        int k = AppNHL2006.fixedMul(i, i) + AppNHL2006.fixedMul(j, j);
        for (int l = 0; l < 8; l++) {
            setProbe(l);
            int i1 = 0;
            int j1 = AppNHL2006.abs(target[1] - probePos[1]);
            if (!flag1) {
                i1 = AppNHL2006.abs(target[0] - probePos[0]);
            }
            int k1 = AppNHL2006.fixedMul(i1, i1) + AppNHL2006.fixedMul(j1, j1);
            int l1 = k1 - k;
            if (l1 > 0) {
                directionScores[l] = 0;
            } else {
                // l1 is zero or negative here, so this adds 48 times (196608 / 4096) the drop in
                // squared distance. Heading straight at a target 65536 away, the probe 16384
                // closer gives 589824 - 1048576 = -458752 and adds 22020096 to the 0x7000000
                // baseline.
                directionScores[l] -= AppNHL2006.fixedMul(196608, l1);
            }
            // k1 under 16384 means the probe lands within 8192 of the target, since 8192 squared
            // over 4096 is 16384.
            if (flag && AppNHL2006.abs(k1) < 16384) {
                directionScores[l] = 0x8000000;
            }
        }

    }

    /**
     * Returns the team.players index of the best receiver, or -1. The facing is reduced to 0, 2, 4
     * or 6: 3..5 count as 4, and 7, 0 and 1 count as 0. A 0x8000000 body uses the team's forward
     * direction instead. Candidates skip this slot, null entries, bodies without flag 2 or with
     * 0x400000, and team.benched.
     */
    public final int findOpenTeammate() {
        // Facing direction in 0..7; the row above it (heading >> 3) is ignored.
        int dir = heading & 7;
        int count = team.count;
        int found = -1;
        boolean flipped = (team.flags & 0x40) != 0;
        int best = flipped ? Integer.MAX_VALUE : -1;
        if ((flags & 0x8000000) != 0) {
            dir = flipped ? 0 : 4;
        } else if (dir != 2 && dir != 6) {
            if (dir >= 2 && dir <= 6) {
                if (dir > 2 || dir < 6) {
                    dir = 4;
                }
            } else {
                dir = 0;
            }
        }
        boolean inOwnZone = isInOwnZone();
        boolean inAttackZone = isInAttackZone();
        boolean neutral = !inOwnZone && !inAttackZone;
        // In the isInAttackZone area the pick is the nearest by Manhattan distance to
        // (rinkCenterX, getTargetCreaseY()). Elsewhere it is the most advanced y, which is why best
        // starts at -1 or Integer.MAX_VALUE depending on the direction of attack.
        if (inAttackZone) {
            best = -1;
        }
        for (int j = 0; j < count; j++) {
            Player player;
            if (j != slot && (player = team.players[j]) != null && (player.flags & 2) != 0
                    && (player.flags & 0x400000) == 0 && player != team.benched) {
                boolean open = false;
                switch (dir) {
                    // Facing -y: an unflipped team attacks toward +y, so only teammates with
                    // smaller y count, while a flipped team faces forward here and takes any
                    // teammate. Case 4 mirrors this.
                    case 0:
                        open = flipped || player.posY < posY;
                        break;
                    case 2:
                        // A sideways facing needs the teammate to be on that side in x.
                        open = player.posX > posX;
                        break;
                    case 4:
                        open = !flipped || player.posY > posY;
                        break;
                    case 6:
                        open = player.posX < posX;
                        break;
                    default:
                        break;
                }
                if (open) {
                    // From the own zone only teammates outside the attacking half count; from the
                    // middle only those not yet in the attack zone; from the attack zone only
                    // those inside it and in front of its goal line.
                    if (inOwnZone) {
                        open = !player.isInAttackHalf();
                    } else if (neutral) {
                        open = !player.isInAttackZone();
                    } else if (inAttackZone) {
                        open = player.isInAttackZone() && !player.isBehindTargetGoalLine();
                    }
                }
                if (open) {
                    if (inAttackZone) {
                        int distance = AppNHL2006.abs(AppNHL2006.rinkCenterX - player.posX)
                                + AppNHL2006.abs(player.getTargetCreaseY() - player.posY);
                        if (best == -1 || distance < best) {
                            found = j;
                            best = distance;
                        }
                    } else if (flipped && player.posY < best || !flipped && player.posY > best) {
                        found = j;
                        best = player.posY;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Links this body and the puck to each other and stops the puck dead, clearing puck flag 2 so
     * collidesWith stops testing it for pickups while it is carried. It leaves
     * gameCanvas.puckCarrier as it is; applyMove undoes the link and sets flag 2 again.
     */
    public final void attachPuck() {
        GameCanvas gameCanvas = canvas;
        carrier = gameCanvas.puck;
        gameCanvas.puck.carrier = this;
        gameCanvas.puck.velX = 0;
        gameCanvas.puck.velY = 0;
        gameCanvas.puck.targetVelX = 0;
        gameCanvas.puck.targetVelY = 0;
        gameCanvas.puck.flags &= -3;
    }

    /**
     * The own end is low y (crease 225280) for an unflipped team and high y (757760) when flipped.
     */
    public final int getOwnCreaseY() {
        return (team.flags & 0x40) != 0 ? 757760 : 225280;
    }

    /**
     * rink.children 0 and 1 are the two nets; shoot aims at the other index, so each team defends
     * one and attacks the other.
     */
    public final Element getOwnGoal() {
        int i = (team.flags & 0x40) != 0 ? 1 : 0;
        return canvas.rink.children[i];
    }

    /**
     * Own goal line: 192512 at the low-y end for an unflipped team, 790528 when flipped.
     */
    public final int getOwnGoalLineY() {
        return (team.flags & 0x40) != 0 ? 790528 : 192512;
    }

    /** Fills probePos with the point one step away in the given direction. */
    public final void setProbe(int dir) {
        probePos[0] = posX;
        probePos[1] = posY;
        switch (dir) {
            case 0:
                probePos[1] -= 16384;
                return;
            case 1:
                // Diagonal probes move 12288 on each axis, about 17378 overall, a little farther
                // than the 16384 straight steps.
                probePos[0] += 12288;
                probePos[1] -= 12288;
                return;
            case 2:
                probePos[0] += 16384;
                return;
            case 3:
                probePos[1] += 12288;
                probePos[0] += 12288;
                return;
            case 4:
                probePos[1] += 16384;
                return;
            case 5:
                probePos[0] -= 12288;
                probePos[1] += 12288;
                return;
            case 6:
                probePos[0] -= 16384;
                break;
            case 7:
                probePos[1] -= 12288;
                probePos[0] -= 12288;
                return;
            default:
                break;
        }
    }

    /**
     * For halfSize 16384, an unflipped team gets 606208 - 16384 = 589824. That is 16384 short of
     * where isInAttackZone starts (622592 - 16384 = 606208).
     */
    public final int getAttackLineY() {
        return (team.flags & 0x40) != 0 ? 0x5c000 + halfSize : 0x94000 - halfSize;
    }

    /**
     * getTargetCreaseY and getTargetGoalLineY mirror getOwnCreaseY and getOwnGoalLineY at the end
     * this team shoots at: the crease line sits 32768 in front of the goal line.
     */
    public final int getTargetCreaseY() {
        return (team.flags & 0x40) != 0 ? 225280 : 757760;
    }

    public final int getTargetGoalLineY() {
        return (team.flags & 0x40) != 0 ? 192512 : 790528;
    }

    /**
     * Maps a velocity (i, j) to a direction 0..7, treating a component under 4096 in size as zero.
     * If both are under 4096 the current facing is returned unchanged, so a nearly stopped body
     * keeps its heading. For example (8192, -2000) gives 2 and (8192, -8192) gives 1.
     */
    public final int getDirection(int i, int j) {
        int k = heading & 7;
        int l = i >= 0 ? i : -i;
        int i1 = j >= 0 ? j : -j;
        if (l >= 4096 || i1 >= 4096) {
            if (l < 4096) {
                k = j < 0 ? 0 : k;
                k = j > 0 ? 4 : k;
            } else if (i1 < 4096) {
                k = i < 0 ? 6 : k;
                k = i > 0 ? 2 : k;
            } else if (i > 0 && j < 0) {
                k = 1;
            } else if (i > 0 && j > 0) {
                k = 3;
            } else if (i < 0 && j > 0) {
                k = 5;
            } else if (i < 0 && j < 0) {
                k = 7;
            }
        }
        return k;
    }

    /**
     * Resolves skater contact. One side, the anchored one, keeps its position and velocity. A
     * 0x8000000 body is anchored whenever it is involved; otherwise the pick is random, weighted
     * by the team.rating difference and 50% when the ratings are equal. Nothing happens in
     * gameState 1024 or when neither hitbox is in view.
     */
    public final void handleCollision(Player other) {
        // An inactive body only gets the push-apart, with no anchoring and no hit event.
        if (!active) {
            separateFrom(other);
            return;
        }
        AppNHL2006 game = AppNHL2006.instance;
        GameCanvas gameCanvas = canvas;
        int otherKind = other.kind;
        if (GameCanvas.gameState == 1024) {
            return;
        }
        if (!gameCanvas.intersectsView(hitbox) && !gameCanvas.intersectsView(other.hitbox)) {
            return;
        }
        int[] savedVel = gameCanvas.scratch;
        int[] savedPos = gameCanvas.scratchBox;
        Player anchored;
        if ((flags & 0x8000000) == 0 && (other.flags & 0x8000000) == 0) {
            // A rating edge raises the chance of being the anchored side: a 1024 advantage gives
            // fixedMul(204800, 1024) = 51200, which >> 12 is 12, so 62 percent.
            int chance = 50 + (AppNHL2006.fixedMul(204800, team.rating - other.team.rating) >> 12);
            if (game.nextRandom() % 100 < chance) {
                anchored = this;
            } else {
                anchored = other;
            }
        } else {
            anchored = (flags & 0x8000000) != 0 ? this : other;
        }
        // the anchored player keeps its position and speed through the push-apart
        savedPos[0] = anchored.posX;
        savedPos[1] = anchored.posY;
        savedVel[0] = anchored.velX;
        savedVel[1] = anchored.velY;
        anchored.velX = 0;
        anchored.velY = 0;
        // With the anchored velocity zeroed, separateFrom pushes the other body unless both are
        // still, and the anchored side hands over no normal speed, so the pushed side keeps only
        // its tangential velocity. The restore then undoes any change made to the anchored side.
        separateFrom(other);
        anchored.posX = savedPos[0];
        anchored.posY = savedPos[1];
        anchored.velX = savedVel[0];
        anchored.velY = savedVel[1];
        // Kinds 1 and 2 can take hits. The gate needs neither side already hit, the other not
        // knocked down (65539), and this body checking: a 0x8000000 body mid-check (0x2000000), or
        // any other body in row 3 (heading >> 3 == 3) or dashing (0x100000).
        if (otherKind == 1 || otherKind == 2) {
            int roll = game.nextRandom() & 0x3ff;
            if ((flags & 0x1000000) == 0 && (other.flags & 0x1000000) == 0 && other.state != 65539
                    && ((flags & 0x8000000) != 0 && (flags & 0x2000000) != 0
                    || (flags & 0x8000000) == 0 && (heading >> 3 == 3 || (flags & 0x100000) != 0))) {
                // A dashing hitter with a low nibble of 15 and a level nibble above 8 has the roll
                // doubled before the byte is kept: 0x9F becomes 0x13E and is sent as 0x3E, so
                // strength 14 still knocks down while the level drops to 3.
                if ((flags & 0x100000) != 0 && (roll & 0xf) == 15 && (roll & 0xf0) >> 4 > 8) {
                    roll <<= 1;
                }
                other.handleEvent(other, 10005, this, roll & 0xff);
            }
        }
    }

    /**
     * Skating is being driven along a held direction (0x7800); a body that only drifts is not.
     */
    public final boolean isSkating() {
        return (flags & 0x7800) != 0;
    }

    /**
     * 360448 and 622592 sit symmetrically around 491520. isInOwnZone is true in the end zone on
     * this team's own-goal side, and isInAttackZone in the end zone it shoots at; both are
     * widened by halfSize.
     */
    public final boolean isInOwnZone() {
        return (team.flags & 0x40) != 0 ? posY > 622592 - halfSize : posY < 360448 + halfSize;
    }

    public final boolean isInAttackZone() {
        return (team.flags & 0x40) != 0 ? posY < 360448 + halfSize : posY > 622592 - halfSize;
    }

    public final boolean isInAttackHalf() {
        return (team.flags & 0x40) != 0 ? posY < 0x78000 : posY > 0x78000;
    }

    public final boolean isBehindOwnGoalLine() {
        return (team.flags & 0x40) != 0 ? posY > 790528 : posY < 192512;
    }

    /**
     * Behind the goal line at the end this team shoots at (getTargetGoalLineY).
     */
    public final boolean isBehindTargetGoalLine() {
        return (team.flags & 0x40) != 0 ? posY < 192512 : posY > 790528;
    }

    /**
     * True when this body is within half the own net's width of its x, not behind the own goal
     * line, and its edge reaches the crease band: past 0xb9000 (757760) or 0x37000 (225280), the
     * getOwnCreaseY values for each end.
     */
    public final boolean isInOwnCrease() {
        GameCanvas gameCanvas = canvas;
        if ((team.flags & 0x40) != 0) {
            int i = gameCanvas.rink.children[1].posX;
            int l = gameCanvas.rink.children[1].width >> 1;
            if (!isBehindOwnGoalLine() && posY + halfSize >= 0xb9000 && posX >= i - l && posX <= i + l) {
                return true;
            }
        } else {
            int j = gameCanvas.rink.children[0].posX;
            int i1 = gameCanvas.rink.children[0].width >> 1;
            if (!isBehindOwnGoalLine() && posY - halfSize <= 0x37000 && posX >= j - i1 && posX <= j + i1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a non-carrier inside the shooting-end zone while the puck is on the own-goal side
     * of getAttackLineY.
     */
    public final boolean shouldFallBack() {
        GameCanvas gamecanvas;
        if ((gamecanvas = canvas).puckCarrier != this && isInAttackZone()) {
            return (team.flags & 0x40) != 0 ?
                    gamecanvas.puck.posY > getAttackLineY() :
                    gamecanvas.puck.posY < getAttackLineY();
        }
        return false;
    }

    /**
     * Releases the puck at (i, j) with velocity (k, l); it does nothing when no one carries it.
     * The carrier's link is cleared before puckCarrier is nulled, because it is reached through
     * puckCarrier. lastToucher becomes this, which keeps the resting-puck pickup in
     * collidesWith off until this body's reach test misses. Setting puck flag 2 makes the puck
     * reachable again.
     */
    public final void applyMove(int i, int j, int k, int l) {
        GameCanvas gameCanvas = canvas;
        if (gameCanvas.puckCarrier == null) {
            return;
        }
        // The canvas records its current zone as both pendingZone and releaseZone before the puck
        // moves.
        gameCanvas.pendingZone = gameCanvas.getZone();
        gameCanvas.releaseZone = gameCanvas.pendingZone;
        gameCanvas.puck.setPosition(i, j, 0);
        gameCanvas.puck.velX = k;
        gameCanvas.puck.velY = l;
        gameCanvas.lastToucher = this;
        gameCanvas.puckCarrier.carrier = null;
        gameCanvas.puckCarrier = null;
        gameCanvas.puck.flags |= 2;
        // Any queued action ends with the release.
        pendingAction = 0;
    }

    /**
     * Pushes two overlapping round bodies apart and swaps their velocity components along the line
     * between centres, each keeping its tangential component, as in an equal-mass elastic hit.
     * Only the faster body is moved, by the overlap plus 4096 along that line, and a body with
     * 0x400 set is never moved nor given a new velocity. Coincident centres are left alone since
     * no direction exists. For halfSize 16384 each, centres 24576 apart along x give a push of
     * 32768 - 24576 + 4096 = 12288.
     */
    public final void separateFrom(Player player) {
        int offX = posX - player.posX;
        int offY = posY - player.posY;
        int minDist = halfSize + player.halfSize;
        int minDistSq = AppNHL2006.fixedMul(minDist, minDist);
        int distSq = AppNHL2006.fixedMul(offX, offX) + AppNHL2006.fixedMul(offY, offY);
        // Squared distances are compared first, so bodies that are clear of each other skip the
        // square root.
        if (distSq >= minDistSq) {
            return;
        }
        int dist = AppNHL2006.fixedSqrt(distSq);
        if (dist != 0 && dist < minDist) {
            int myVelX = velX;
            int myVelY = velY;
            int otherVelX = player.velX;
            int otherVelY = player.velY;
            // normX, normY is the unit vector from the other body to this one, so adding it moves
            // this body away and subtracting it moves the other away.
            int normX = AppNHL2006.fixedDivide(offX, dist);
            int normY = AppNHL2006.fixedDivide(offY, dist);
            int tangX = -normY;
            int tangY = normX;
            int myNormal = AppNHL2006.fixedMul(myVelX, normX) + AppNHL2006.fixedMul(myVelY, normY);
            int otherNormal = AppNHL2006.fixedMul(otherVelX, normX) + AppNHL2006.fixedMul(otherVelY, normY);
            int myTangent = AppNHL2006.fixedMul(myVelX, tangX) + AppNHL2006.fixedMul(myVelY, tangY);
            int otherTangent = AppNHL2006.fixedMul(otherVelX, tangX) + AppNHL2006.fixedMul(otherVelY, tangY);
            int push = minDist - dist + 4096;
            if (AppNHL2006.fixedMul(myVelX, myVelX) + AppNHL2006.fixedMul(myVelY, myVelY) >
                    AppNHL2006.fixedMul(otherVelX, otherVelX) + AppNHL2006.fixedMul(otherVelY, otherVelY)) {
                if ((flags & 0x400) == 0) {
                    // dx and dy take the push too, so the last-step values include it.
                    posX += AppNHL2006.fixedMul(normX, push);
                    posY += AppNHL2006.fixedMul(normY, push);
                    dx += AppNHL2006.fixedMul(normX, push);
                    dy += AppNHL2006.fixedMul(normY, push);
                }
            } else if ((player.flags & 0x400) == 0) {
                player.posX -= AppNHL2006.fixedMul(normX, push);
                player.posY -= AppNHL2006.fixedMul(normY, push);
                player.dx -= AppNHL2006.fixedMul(normX, push);
                player.dy -= AppNHL2006.fixedMul(normY, push);
            }
            if ((flags & 0x400) == 0) {
                velX = AppNHL2006.fixedMul(otherNormal, normX) + AppNHL2006.fixedMul(myTangent, tangX);
                velY = AppNHL2006.fixedMul(otherNormal, normY) + AppNHL2006.fixedMul(myTangent, tangY);
            }
            if ((player.flags & 0x400) == 0) {
                player.velX = AppNHL2006.fixedMul(myNormal, normX) + AppNHL2006.fixedMul(otherTangent, tangX);
                player.velY = AppNHL2006.fixedMul(myNormal, normY) + AppNHL2006.fixedMul(otherTangent, tangY);
            }
        }
    }

    /** Overlap test that sweeps the moving puck's box back along its last step. */
    public final boolean sweptCollision(Element lb) {
        GameCanvas gameCanvas = canvas;
        // lb is treated as a Player throughout.
        Player player = (Player) lb;
        int i = lb.kind;
        int j = kind;
        if (halfSize == 0) {
            return false;
        }
        // Without a kind 4 body, kinds 1 to 3 use a plain box overlap and anything else never
        // touches.
        if (i != 4 && j != 4) {
            if (i != 1 && i != 2 && i != 3) {
                return false;
            }
            return Element.overlaps(hitbox, player.hitbox);
        }
        Player moving;
        Player fixed;
        if (i == 4) {
            moving = player;
            fixed = this;
        } else {
            moving = this;
            fixed = player;
        }
        int steps;
        // The step count grows with lb's squared last-step length, giving 2, 4 or 8 sub-steps of
        // dx >> 1, >> 2 or >> 3.
        int speedSq = AppNHL2006.fixedPow(player.dx, 2) + AppNHL2006.fixedPow(player.dy, 2);
        if (speedSq < gameCanvas.speedLimitLow) {
            steps = 1;
        } else if (speedSq < gameCanvas.speedLimitMid) {
            steps = 2;
        } else if (speedSq < gameCanvas.speedLimitHigh) {
            steps = 3;
        } else {
            steps = 3;
        }
        // The loop walks the moving box backwards from where it is now toward where it started,
        // testing each sub-step against the still box.
        int stepX = moving.dx >> steps;
        int stepY = moving.dy >> steps;
        int[] box = gameCanvas.scratchBox;
        if (stepX == 0 && stepY == 0) {
            return Element.overlaps(hitbox, player.hitbox);
        }
        box[0] = moving.hitbox[0];
        box[1] = moving.hitbox[1];
        box[2] = moving.hitbox[2];
        box[3] = moving.hitbox[3];
        for (int k = 1 << steps; k > 0; k--) {
            box[0] -= stepX;
            box[2] -= stepX;
            box[1] -= stepY;
            box[3] -= stepY;
            if (Element.overlaps(box, fixed.hitbox)) {
                return true;
            }
        }
        // The low three bits of dx and dy, which the shift drops when steps is 3, are tried as one
        // more backward nudge.
        int restX = moving.dx & 7;
        int restY = moving.dy & 7;
        if (restX != 0 || restY != 0) {
            box[0] -= restX;
            box[2] -= restX;
            box[1] -= restY;
            box[3] -= restY;
            if (Element.overlaps(box, fixed.hitbox)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a message this body sends to itself that Element.handleEvent did not take, and
     * returns false for any other caller; only 101, contact with the Element in data, is acted on.
     * When this is kind 4, both sides hold 0x80 and nobody carries the puck, a kind 3 body goes to
     * handleCollision and anything else to pickUpPuck. Between two kind 1 to 3 bodies holding
     * 0x80, contact involving the carrier goes to the canvas with the non-carrying side, other
     * pairs to handleCollision, and the result is true.
     */
    public final boolean dispatchEvent(Element caller, int msgType, Object data, int param) {
        boolean result = false;
        if (caller == this && !(result = super.handleEvent(caller, msgType, data, param))) {
            switch (msgType) {
                case 101: {
                    GameCanvas gamecanvas = canvas;
                    Element lb = (Element) data;
                    int j = lb.kind;
                    int myKind;
                    if ((myKind = kind) == 4 && (flags & 0x80) != 0 && (lb.flags & 0x80) != 0) {
                        if (gamecanvas.puckCarrier == null) {
                            if (j == 4) {
                                gamecanvas.pickUpPuck(this);
                                break;
                            }
                            if (j == 3) {
                                handleCollision((Player) lb);
                                break;
                            }
                            gamecanvas.pickUpPuck((Player) lb);
                        }
                        break;
                    }
                    if (j != 1 && j != 2 && j != 3 || myKind != 1 && myKind != 2 && myKind != 3 || (flags & 0x80) == 0
                            || (lb.flags & 0x80) == 0) {
                        break;
                    }
                    if (gamecanvas.puckCarrier == lb) {
                        gamecanvas.handleContact(this);
                    } else if (gamecanvas.puckCarrier == this) {
                        gamecanvas.handleContact((Player) lb);
                    } else {
                        handleCollision((Player) lb);
                    }
                    result = true;
                    break;
                }
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Integrates one step of motion and refreshes hitbox and facing. On the ice (height <= 0),
     * kind 4 with nonzero game.friction slows against its travel by game.puckDrag or stops once
     * speed squared is 409600 or less (about 40960); other bodies brake by friction on any axis
     * without drive this tick. The velocity change comes first, then velocity times frameDelta
     * moves the position, leaving that step in dx and dy for sweptCollision, startDash and
     * arriveAtTarget. Drive targets are zeroed afterwards, so callers must set them before every
     * call.
     */
    public final void updatePhysics(int delta) {
        AppNHL2006 game = AppNHL2006.instance;
        int frame = canvas.frameDelta;
        int friction = game.friction;
        int currentHeading = heading;
        int row = currentHeading >> 3;
        boolean brakeX = false;
        boolean brakeY = false;
        if (height <= 0) {
            if (kind == 4 && friction != 0) {
                int speedSq = AppNHL2006.fixedMul(velX, velX) + AppNHL2006.fixedMul(velY, velY);
                int drag = game.puckDrag;
                if (speedSq > 409600) {
                    int speed = AppNHL2006.fixedSqrt(speedSq);
                    if (velX != 0) {
                        targetVelX = -AppNHL2006.fixedMul(AppNHL2006.fixedDivide(velX, speed), drag);
                    }
                    if (velY != 0) {
                        targetVelY = -AppNHL2006.fixedMul(AppNHL2006.fixedDivide(velY, speed), drag);
                    }
                } else {
                    velX = 0;
                    velY = 0;
                    targetVelX = 0;
                    targetVelY = 0;
                }
            } else {
                if (targetVelX == 0) {
                    if (velX > 0) {
                        targetVelX = -friction;
                    }
                    if (velX < 0) {
                        targetVelX = friction;
                    }
                    brakeX = true;
                }
                if (targetVelY == 0) {
                    if (velY > 0) {
                        targetVelY = -friction;
                    }
                    if (velY < 0) {
                        targetVelY = friction;
                    }
                    brakeY = true;
                }
            }
        }
        dx = AppNHL2006.fixedMul(targetVelX, frame);
        dy = AppNHL2006.fixedMul(targetVelY, frame);
        // A braking axis stops at zero instead of reversing: with friction 100 and frameDelta
        // 4096, velX 60 would become -40, so it is set to 0.
        if (brakeX && AppNHL2006.abs(dx) > AppNHL2006.abs(velX)) {
            velX = 0;
        } else {
            velX += dx;
        }
        if (brakeY && AppNHL2006.abs(dy) > AppNHL2006.abs(velY)) {
            velY = 0;
        } else {
            velY += dy;
        }
        dx = AppNHL2006.fixedMul(velX, frame);
        dy = AppNHL2006.fixedMul(velY, frame);
        posX += dx;
        posY += dy;
        // Negative height is clamped to the ice before the position is stored.
        if (height < 0) {
            height = 0;
        }
        targetVelX = 0;
        targetVelY = 0;
        setPosition(posX, posY, height);
        // Kind 3 takes its hitbox from Element bounds; every other kind gets a square of side 2 *
        // halfSize around the position.
        if (kind == 3) {
            hitbox[0] = bounds[0];
            hitbox[2] = bounds[2];
            hitbox[1] = bounds[1];
            hitbox[3] = bounds[3];
        } else {
            hitbox[0] = posX - halfSize;
            hitbox[1] = posY - halfSize;
            hitbox[2] = posX + halfSize;
            hitbox[3] = posY + halfSize;
        }
        if ((flags & 2) != 0) {
            int dir = getDirection(velX, velY);
            if (kind == 4) {
                // The puck picks its animation row from height, one row per 16384, capped at the
                // last row sequenceCount provides.
                row = height >> 12 >> 2;
                if (row >= sequenceCount >> 3) {
                    row = (sequenceCount >> 3) - 1;
                }
            }
            // Facing follows velocity only while 0x200 is set; 10004 clears it so a checking body
            // keeps its row.
            if ((row << 3) + dir != currentHeading && (flags & 0x200) != 0) {
                setTurn((row << 3) + dir);
            }
        }
        super.updateState(delta);
    }

    /**
     * Decides whether this body and lb touch. Two non-puck bodies use box overlap, with this box
     * stretched toward the puck carrier; against the puck a reach test runs, first for a resting
     * puck and then swept along the puck's last step. A shot or pass may pass a body on a rating
     * roll. A miss by the current lastToucher clears it, which lets resting pickups resume.
     * Nothing touches while halfSize is 0 or gameState is 8192.
     */
    public final boolean collidesWith(Element lb) {
        if (!active) {
            return sweptCollision(lb);
        }
        GameCanvas gameCanvas = canvas;
        int otherKind = lb.kind;
        int myKind = kind;
        if (halfSize != 0 && GameCanvas.gameState != 8192) {
            if (otherKind != 4 && myKind != 4) {
                if (otherKind != 1 && otherKind != 2) {
                    if (otherKind == 3) {
                        return Element.overlaps(hitbox, ((Player) lb).hitbox);
                    }
                    return false;
                }
                // A body already hit (0x1000000) cannot be touched here.
                if ((lb.flags & 0x1000000) != 0) {
                    return false;
                }
                int[] saved = gameCanvas.boundingBox;
                if (lb == gameCanvas.puckCarrier && (flags & 0x8000000) == 0) {
                    // stretch the box toward the facing direction to reach the carrier
                    int dir = heading & 7;
                    saved[0] = hitbox[0];
                    saved[1] = hitbox[1];
                    saved[2] = hitbox[2];
                    saved[3] = hitbox[3];
                    // Facings 5..7 reach 4 * halfSize to the left, 1..3 to the right, and 0 and 4
                    // reach 2 * halfSize each way; y works alike with 7, 0, 1 reaching up and 3..5
                    // down. Facing 2 with halfSize 16384 spans x from posX to posX + 65536 and y
                    // within 32768 either side.
                    if (dir >= 5) {
                        hitbox[0] = posX - (halfSize << 2);
                        hitbox[2] = posX;
                    } else if (dir > 0 && dir <= 3) {
                        hitbox[0] = posX;
                        hitbox[2] = posX + (halfSize << 2);
                    } else {
                        hitbox[0] = posX - (halfSize << 1);
                        hitbox[2] = posX + (halfSize << 1);
                    }
                    if (dir >= 7 || dir <= 1) {
                        hitbox[1] = posY - (halfSize << 2);
                        hitbox[3] = posY;
                    } else if (dir >= 3 && dir <= 5) {
                        hitbox[1] = posY;
                        hitbox[3] = posY + (halfSize << 2);
                    } else {
                        hitbox[1] = posY - (halfSize << 1);
                        hitbox[3] = posY + (halfSize << 1);
                    }
                }
                boolean hit = Element.overlaps(hitbox, ((Player) lb).hitbox);
                // The copy saved in boundingBox restores the real hitbox, so the stretch lasts
                // only for this test.
                if (lb == gameCanvas.puckCarrier && (flags & 0x8000000) == 0) {
                    hitbox[0] = saved[0];
                    hitbox[1] = saved[1];
                    hitbox[2] = saved[2];
                    hitbox[3] = saved[3];
                }
                return hit;
            }
            Player puck;
            Player player;
            if (otherKind == 4) {
                puck = (Player) lb;
                player = this;
            } else {
                puck = this;
                player = (Player) lb;
            }
            // A carried puck (flag 2 clear) is never touched here. The miss also drops
            // lastToucher if it is this body.
            if ((puck.flags & 2) == 0) {
                if (gameCanvas.lastToucher == this) {
                    gameCanvas.lastToucher = null;
                }
                return false;
            }
            // Reach starts as the body's halfSize and reach; a puck level with or ahead of the
            // facing, or any puck for a 0x8000000 body, uses radius 16384 and reachAngle 1024
            // instead.
            int reachRadius = player.halfSize;
            int reachAngle = player.reach;
            int[] offset = gameCanvas.scratch;
            offset[0] = puck.posX - player.posX;
            offset[1] = puck.posY - player.posY;
            offset[2] = puck.height - player.height;
            if ((player.flags & 0x8000000) == 0) {
                int[] facing = gameCanvas.scratchBox;
                // facing is the heading as a vector with components of 4096, both set for a
                // diagonal; its z stays 0, so height does not affect the dot product.
                facing[0] = 0;
                facing[1] = 0;
                facing[2] = 0;
                int dir = player.heading & 7;
                switch (dir) {
                    case 0:
                    case 1:
                    case 7:
                        facing[1] = -4096;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        facing[1] = 4096;
                        break;
                    default:
                        break;
                }
                switch (dir) {
                    case 1:
                    case 2:
                    case 3:
                        facing[0] = 4096;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        facing[0] = -4096;
                        break;
                    default:
                        break;
                }
                // A non-negative dot product means the puck is level with or ahead of the facing.
                if (AppNHL2006.dotFixed(offset, facing) >= 0) {
                    reachRadius = 16384;
                    reachAngle = 1024;
                }
            } else {
                reachRadius = 16384;
                reachAngle = 1024;
            }
            // A still puck with no recent toucher is taken within 1.5 times the reach radius (6144
            // / 4096) plus the puck's halfSize, measured in 3D with height; radius 16384 gives
            // 24576 plus that halfSize.
            if (puck.dx == 0 && puck.dy == 0 && gameCanvas.lastToucher == null) {
                int radius = AppNHL2006.fixedMul(reachRadius, 6144);
                boolean hit = AppNHL2006.dotFixed(offset, offset) <= AppNHL2006.fixedPow(radius + puck.halfSize, 2);
                if (!hit && gameCanvas.lastToucher == this) {
                    gameCanvas.lastToucher = null;
                }
                return hit;
            }
            // A shot (puck flag 0x1000, set by shoot) may pass a non-0x8000000 body. It goes
            // through when its squared-speed term exceeds (rating * 100 >> 12) * (145 +
            // nextRandom() % 30). With rating 2048 the first factor is 50.
            if ((puck.flags & 0x1000) != 0) {
                if ((player.flags & 0x8000000) == 0) {
                    Formation playerTeam = player.team;
                    int puckSpeed = AppNHL2006.fixedPow(puck.velX, 2) + AppNHL2006.fixedPow(puck.velY, 2) >> 12;
                    if ((playerTeam.rating * 100 >> 12) * (145 + AppNHL2006.instance.nextRandom() % 30) < puckSpeed) {
                        return false;
                    }
                }
            } else if ((puck.flags & 0x4000) != 0 && gameCanvas.possessingTeam != team && gameCanvas.possessingTeam != null
                    && (player.flags & 0x8000000) == 0 && player.state != 65556) {
                // A pass (puck flag 0x4000, set by passTo) goes past a defender whose rating
                // percent, rating * 100 >> 12, plus a variance from nextRandom() % 20 less 10,
                // falls short of the passer's. A passer at 3072 (75) against a defender at 2048
                // (50) goes through for every variance below 25.
                Formation passingTeam = gameCanvas.possessingTeam;
                Formation playerTeam = player.team;
                int last = passingTeam.selected.size() - 1;
                int variance = -10 + AppNHL2006.instance.nextRandom() % 20;
                passingTeam.selected.elementAt(last);
                int skill = passingTeam.rating * 100 >> 12;
                if ((playerTeam.rating * 100 >> 12) + variance < skill) {
                    return false;
                }
            }
            int[] step = gameCanvas.scratch;
            int[] toPlayer = gameCanvas.scratchBox;
            int[] savedStep = gameCanvas.boundingBox;
            int radiusSq = AppNHL2006.fixedPow(reachRadius, 2);
            step[0] = puck.dx;
            step[1] = puck.dy;
            toPlayer[0] = player.posX - puck.posX;
            toPlayer[1] = player.posY - puck.posY;
            toPlayer[2] = 0;
            boolean hit;
            // step is the puck's last move and toPlayer points from the puck to the body; a
            // non-negative dot means the body is ahead of the puck's current position, so a plain
            // radius test from there applies.
            if (AppNHL2006.dotFixed(step, toPlayer) >= 0) {
                hit = AppNHL2006.dotFixed(toPlayer, toPlayer) <= radiusSq;
            } else {
                savedStep[0] = puck.dx;
                savedStep[1] = puck.dy;
                step[0] = (int) (-1L * savedStep[0] >> 12);
                step[1] = (int) (-1L * savedStep[1] >> 12);
                puck.dx = savedStep[0];
                puck.dy = savedStep[1];
                // The second test measures from the puck's previous position, its position less dx
                // and dy.
                step[0] = player.posX - (puck.posX - puck.dx);
                step[1] = player.posY - (puck.posY - puck.dy);
                step[2] = 0;
                if (AppNHL2006.dotFixed(step, toPlayer) >= 0) {
                    hit = AppNHL2006.dotFixed(toPlayer, toPlayer) <= radiusSq;
                } else {
                    step[0] = puck.dx;
                    step[1] = puck.dy;
                    // Otherwise the perpendicular distance is tested: cross is |step| times that
                    // distance, so after scaling by reachAngle the test holds when it is at most
                    // 4096 * 4096 / reachAngle, which is 16384 for reachAngle 1024. A product that
                    // wrapped negative fails.
                    int cross = AppNHL2006.fixedMul(step[0], toPlayer[1]) - AppNHL2006.fixedMul(step[1], toPlayer[0]);
                    int scaled = AppNHL2006.fixedMul(cross, reachAngle);
                    int stepSq = AppNHL2006.dotFixed(step, step);
                    int scaledSq = AppNHL2006.fixedPow(scaled, 2);
                    hit = scaledSq >= 0 && scaledSq <= stepSq;
                }
            }
            // lastToucher is dropped as soon as its own reach test misses.
            if (!hit && gameCanvas.lastToucher == this) {
                gameCanvas.lastToucher = null;
            }
            return hit;
        }
        return false;
    }

    @Override
    public final boolean handleEvent(Element caller, int msgType, Object data, int param) {
        // An inactive body forwards every message to dispatchEvent.
        if (!active) {
            return dispatchEvent(caller, msgType, data, param);
        }
        boolean result = false;
        GameCanvas gameCanvas = canvas;
        int dir = heading & 7;
        switch (msgType) {
            case 102:
                // 102 is the AI tick; a false updateAI result, such as arriving at a target, sends
                // the body to state 2.
                if (!updateAI()) {
                    setState(2);
                }
                break;

            case 201: {
                // 201 passes a heading value whose row (param >> 3) picks what the body shows
                // next. A 0x8000000 body given param 0 or more just faces index 0 or 1 from frame
                // 0; with a negative param it enables facing updates (0x200) before the row
                // checks.
                int row = param >> 3;
                if ((flags & 0x8000000) != 0) {
                    if (param >= 0) {
                        flags &= ~0x40;
                        if (param >= 0) {
                            setTurn(param == 0 ? 0 : 1);
                        }
                        setAnimFrame(0);
                        break;
                    }
                    flags |= 0x200;
                } else if ((flags & 0x200) == 0) {
                    flags |= 0x200;
                }
                // Row 8 restarts at frame 0, row 4 during a knockdown (65539) holds its last
                // frame, and row 2 moves to row 1 at its last frame.
                if (row == 8) {
                    setAnimFrame(0);
                    flags &= ~0x40;
                    break;
                }
                if (row == 4 && state == 65539) {
                    flags &= ~0x40;
                    setAnimFrame(getSequenceLength() - 1);
                    break;
                }
                if (row == 2) {
                    setTurn(8 + dir);
                    setAnimFrame(getSequenceLength() - 1);
                    break;
                }
                // Row 3 holds its last frame while the 0x2000000 check runs, else moves to row 1.
                if (row == 3) {
                    if ((flags & 0x2000000) != 0) {
                        setAnimFrame(getSequenceLength() - 1);
                        break;
                    }
                    setTurn(8 + dir);
                    break;
                }
                // Other rows: a stopped body, or a row 1 body with no held direction, goes to row
                // 0 and clears 0x40; a moving one goes to row 1.
                if (row >= 1) {
                    if (velX == 0 && velY == 0 || row == 1 && (flags & 0x7800) == 0) {
                        setTurn(dir);
                        flags &= ~0x40;
                        break;
                    }
                    setTurn(8 + dir);
                }
                break;
            }

            // 10001 places the body exactly on target at rest and returns it to state 2.
            case 10001:
                velX = 0;
                velY = 0;
                setPosition(target[0], target[1], 0);
                setState(2);
                break;

            case 10002:
                // 0x800000 is set only once phaseTimer is 1000 or less; 0x40 is set every time.
                if (gameCanvas.phaseTimer <= 1000 && (flags & 0x800000) == 0) {
                    flags |= 0x800000;
                }
                flags |= 0x40;
                break;

            // 10004 starts a check unless one is running or the body is hit. The heading is copied
            // into moveFlags in the held-direction bit layout, and updateState pushes the body
            // that way by 512000 per unit of frameDelta while it stays in row 3. A non-0x8000000
            // body turns to row 3 and loses 0x200 so updatePhysics leaves its facing alone;
            // 0x2000000 then lasts 500 units of delta.
            case 10004:
                if ((flags & 0x2000000) == 0 && (flags & 0x1000000) == 0) {
                    flags |= 0x2000000;
                    if ((flags & 0x8000000) == 0) {
                        setTurn(24 + dir);
                        flags |= 0x40;
                        flags &= -513;
                    }
                    moveFlags = 0;
                    switch (dir) {
                        case 0:
                            moveFlags |= 0x1000;
                            break;
                        case 1:
                            moveFlags |= 0x2000;
                            moveFlags |= 0x1000;
                            break;
                        case 2:
                            moveFlags |= 0x2000;
                            break;
                        case 3:
                            moveFlags |= 0x4000;
                            moveFlags |= 0x2000;
                            break;
                        case 4:
                            moveFlags |= 0x4000;
                            break;
                        case 5:
                            moveFlags |= 0x4000;
                            moveFlags |= 0x800;
                            break;
                        case 6:
                            moveFlags |= 0x800;
                            break;
                        case 7:
                            moveFlags |= 0x800;
                            moveFlags |= 0x1000;
                            break;
                        default:
                            break;
                    }
                }
                break;

            // This body was hit. data is the hitter and the low nibble of param is the strength. A
            // strength of 12 or more sends 10006 to caller to knock the body down. The level
            // nibble then decides whether the canvas gets event 8192 for the hitter. It is shifted
            // >> 4 without team.penalized (0..15) or >> 2 with one (0..60), plus 3, 2 or 1 for
            // game.options[2] of 0, 1 or 2. The event is sent when the level is below 4 and the
            // hitter isn't carrying. For example, byte 0x3E with no penalized player gives level 3,
            // plus 1 for option 2 makes 4, so no event.
            case 10005: {
                AppNHL2006 game = AppNHL2006.instance;
                // The hit bit blocks tryTackle, new checks and being touched in collidesWith until
                // updateState clears it 500 units of delta later.
                flags |= 0x1000000;
                if ((flags & 0x8000000) != 0) {
                    flags |= 0x200;
                    // A 0x8000000 body turns toward the end its team attacks: direction 4
                    // unflipped, 0 flipped.
                    setTurn((team.flags & 0x40) != 0 ? 0 : 4);
                    if ((param & 0xf) >= 8 && gameCanvas.selectedPlayer == data) {
                        gameCanvas.handleEvent(caller, 8192, data, 4);
                        break;
                    }
                }
                if ((param & 0xf) >= 12) {
                    if (caller != null) {
                        // The facing of caller goes along as the param of 10006, which picks the
                        // direction of the row 4 fall.
                        caller.handleEvent(caller, 10006, data, ((Player) caller).heading & 7);
                    }
                    int strength = param & 0xf0;
                    int level;
                    if (team.penalized == null) {
                        level = strength >> 4;
                    } else {
                        level = strength >> 2;
                    }
                    switch (game.options[2]) {
                        case 0:
                            level++;
                        // fall through
                        case 1:
                            level++;
                        // fall through
                        case 2:
                            level++;
                            break;
                        default:
                            break;
                    }
                    if (level < 4 && data != gameCanvas.puckCarrier) {
                        Formation row = ((Player) data).team;
                        boolean puckAhead;
                        if ((row.flags & 0x40) != 0) {
                            puckAhead = gameCanvas.puck.posY < ((Player) data).getAttackLineY();
                        } else {
                            puckAhead = gameCanvas.puck.posY > ((Player) data).getAttackLineY();
                        }
                        // The event is skipped when the puck is past the hitter's attack line and
                        // the hitter's team has flag 0x100.
                        if (puckAhead && (row.flags & 0x100) != 0) {
                            break;
                        }
                        gameCanvas.handleEvent(caller, 8192, data, 0);
                    }
                }
                break;
            }

            case 10006:
                // 10006 knocks the body down once: state 65539 with the hit bit cleared. A
                // non-0x8000000 body falls in row 4 toward param & 7, and updateState stands it
                // back up after 1500 units of delta in that row.
                if (state != 65539) {
                    setState(65539);
                    flags &= 0xfeffffff;
                    if ((flags & 0x8000000) == 0) {
                        setTurn(32 + (param & 7));
                        flags |= 0x40;
                        break;
                    }
                    setTurn(dir);
                }
                break;

            case 10007:
                // 10007 picks a canvas corner by team: home takes top-left or top-right, the other
                // team bottom-right or bottom-left, the first of each pair only for a 0x400000
                // body while gameClock runs. State 1 then skates there.
                if ((flags & 0x400000) != 0 && gameCanvas.gameClock > 0) {
                    if (team == gameCanvas.homeTeam) {
                        target[0] = gameCanvas.cornerTopLeft[0];
                        target[1] = gameCanvas.cornerTopLeft[1];
                    } else {
                        target[0] = gameCanvas.cornerBottomRight[0];
                        target[1] = gameCanvas.cornerBottomRight[1];
                    }
                    setState(1);
                    break;
                }
                if (team == gameCanvas.homeTeam) {
                    target[0] = gameCanvas.cornerTopRight[0];
                    target[1] = gameCanvas.cornerTopRight[1];
                } else {
                    target[0] = gameCanvas.cornerBottomLeft[0];
                    target[1] = gameCanvas.cornerBottomLeft[1];
                }
                setState(1);
                break;

            case 19000:
                startDash(param);
                break;

            case 32768:
                // 32768 with another slot's number queues that number as pendingAction; naming
                // this slot stops the body and parks it in state 4.
                if (param != slot) {
                    pendingAction = param;
                } else {
                    resetMotion();
                    setState(4);
                }
                flags |= 0x40;
                break;

            default:
                result = dispatchEvent(caller, msgType, data, param);
                break;
        }
        return result;
    }

    /**
     * Per-tick update for an active body, whose step order matters. Knockdown and 65537 first
     * strip held directions and action bits, so the one-shot and shot blocks that follow see only
     * what survived. Timers for hits, checks, tackle cooldown and dashes run next, the check
     * impulse and dash set drive, and updateVelocity integrates the motion. Last, the dash budget
     * refills and, in play, a change of zone is reported to the formation.
     */
    @Override
    public final void updateState(int delta) {
        if (!active) {
            updatePhysics(delta);
            return;
        }
        GameCanvas gameCanvas = canvas;
        int heldDir = 0;
        boolean flag = (flags & 2) != 0;
        if (!flag) {
            return;
        }
        if (state == 65539) {
            // ~0x7f800 clears 0x800 through 0x40000: the held directions and the 0x8000, 0x10000,
            // 0x20000 and 0x40000 action bits.
            flags &= ~0x7f800;
            flags &= ~0x100000;
        } else if (state == 65537) {
            // A pending one-shot or shot (0x28000) becomes event 10002, and the matching canvas
            // input bits are cleared for the selected player.
            if ((flags & 0x28000) != 0) {
                handleEvent(null, 10002, null, 0);
                flags &= ~0x28000;
                if (this == gameCanvas.selectedPlayer) {
                    gameCanvas.clearInputFlag(163840);
                }
            }
            flags &= ~0x7f800;
        }
        // 0x20000 is a one-shot. The carrier passes to team.openTeammate when that is another slot,
        // else calls shoot(-1); a non-carrier starts a check via 10004. The bit is then cleared
        // (-131073 is ~0x20000) along with the matching canvas input bit.
        if ((flags & 0x20000) != 0) {
            if (this == gameCanvas.puckCarrier) {
                if (gameCanvas.puckCarrier == this) {
                    if (team.openTeammate != -1 && team.openTeammate != slot) {
                        passTo(team.players[team.openTeammate]);
                    } else {
                        shoot(-1);
                    }
                }
            } else {
                handleEvent(this, 10004, null, 0);
            }
            flags &= -131073;
            if (this == gameCanvas.selectedPlayer) {
                gameCanvas.clearInputFlag(131072);
            }
        } else if ((flags & 0x8000) != 0) {
            // A carrier acts on the shot bit. A 0x8000000 carrier, while the opposing slot 5 has
            // 0x8000000, passes to team.openTeammate or shoots with power -1; others shoot with
            // power 1200 unless in row 2, which leaves the bit set so the shot waits. Power 1200
            // gives charge 36 and speed (31 + 1130 + 36) << 8 = 306432.
            if (this == gameCanvas.puckCarrier) {
                if ((flags & 0x8000000) != 0 && team.opponent.players[5].hasFlag(134217728)) {
                    if (team.openTeammate != -1 && team.openTeammate != slot) {
                        passTo(team.players[team.openTeammate]);
                    } else {
                        shoot(-1);
                    }
                } else if (heading >> 3 != 2) {
                    flags &= -32769;
                    if (this == gameCanvas.selectedPlayer) {
                        gameCanvas.clearInputFlag(32768);
                    }
                    flags |= 0x40;
                    shoot(1200);
                    team.updatePlayer(slot);
                }
            } else {
                flags &= -32769;
                if (this == gameCanvas.selectedPlayer) {
                    gameCanvas.clearInputFlag(32768);
                }
            }
        }
        // waitTicks counts down by delta and stops at 0; state 65552 reads it.
        if (waitTicks > 0) {
            waitTicks -= delta;
            if (waitTicks < 0) {
                waitTicks = 0;
            }
        }
        // A body that moves with held directions while in row 0 switches to row 1 and re-enables
        // facing updates.
        if ((velX != 0 || velY != 0) && heading >> 3 == 0 && (flags & 0x7800) != 0) {
            setTurn(8 + (heading & 7));
            flags |= 0x40;
            flags |= 0x200;
        }
        // A hit lasts 500 units of delta, then clears along with the tackle cooldown; a check
        // (0x2000000) also lasts 500 and ends facing index 8, row 1 direction 0. Both share
        // stateTimer.
        if ((flags & 0x1000000) != 0 && (flags & 0x2000000) == 0) {
            canBlock = false;
            stateTimer += delta;
            if (stateTimer > 500) {
                stateTimer = 0;
                flags &= 0xfeffffff;
                cooldown = 0;
            }
        } else if ((flags & 0x2000000) != 0) {
            stateTimer += delta;
            if (stateTimer > 500) {
                stateTimer = 0;
                flags &= 0xfdffffff;
                setTurn(8);
            }
        }
        if (heading >> 3 == 3 && (flags & 0x40) != 0 && (flags & 0x8000000) == 0) {
            if ((moveFlags & 0x800) != 0) {
                velX += AppNHL2006.fixedMul(-512000, canvas.frameDelta);
            }
            if ((moveFlags & 0x1000) != 0) {
                velY += AppNHL2006.fixedMul(-512000, canvas.frameDelta);
            }
            if ((moveFlags & 0x2000) != 0) {
                velX += AppNHL2006.fixedMul(512000, canvas.frameDelta);
            }
            if ((moveFlags & 0x4000) != 0) {
                velY += AppNHL2006.fixedMul(512000, canvas.frameDelta);
            }
        }
        // Lost tackle permission returns after 600 units in state 65537 (through stateTimer) or
        // 1200 elsewhere (through cooldown).
        if (!canBlock) {
            if (state == 65537) {
                stateTimer += delta;
                if (stateTimer > 600) {
                    stateTimer = 0;
                    canBlock = true;
                }
            } else {
                cooldown += delta;
                if (cooldown >= 1200) {
                    canBlock = true;
                    cooldown = 0;
                }
            }
        }
        switch (state) {
            case 65537:
                // 65537 keeps the body in row 8, index 64 or 65 by team.
                if (heading >> 3 != 8) {
                    setTurn(64 + ((team.flags & 0x40) != 0 ? 0 : 1));
                }
                break;

            case 65539:
                // A knocked-down body in row 4 waits 1500 units, then a non-0x8000000 body stands
                // up facing the same way; in any other row the formation takes over.
                if (heading >> 3 == 4) {
                    idleTicks += delta;
                    if (idleTicks > 1500) {
                        idleTicks = 0;
                        if ((flags & 0x8000000) == 0) {
                            setTurn(heading & 7);
                            flags |= 0x40;
                        }
                    }
                    break;
                }
                team.updatePlayer(slot);
                break;

            default:
                break;
        }
        // Dash. While dashTimer runs, the held directions are forced to dashMask; afterwards a new
        // non-empty direction set replaces it. Each axis is driven at the raw STEP_SPEED, and the
        // budget drains by frameDelta; reaching 0 ends the dash.
        if ((flags & 0x100000) != 0 && dashBudget > 0 && (flags & 0x400000) == 0) {
            if (dashTimer > 0) {
                dashTimer -= gameCanvas.frameDelta;
                flags &= ~0x7800;
                flags |= dashMask;
            } else {
                int held = flags & 0x7800;
                if (held != 0 && held != dashMask) {
                    dashMask = held;
                    flags |= held;
                } else {
                    flags |= dashMask;
                }
            }
            int step = STEP_SPEED;
            if ((flags & 0x800) != 0) {
                targetVelX = -step;
            }
            if ((flags & 0x1000) != 0) {
                targetVelY = -step;
            }
            if ((flags & 0x2000) != 0) {
                targetVelX = step;
            }
            if ((flags & 0x4000) != 0) {
                targetVelY = step;
            }
            dashBudget -= gameCanvas.frameDelta;
            if (dashBudget < 0) {
                dashBudget = 0;
                dashMask = 0;
                flags &= ~0x100000;
            }
        }
        int heldFrame = 0;
        // The carrier's facing and, in row 2, its animation frame are kept, so a turn during row 2
        // can restore the frame after updateVelocity.
        if (this == gameCanvas.puckCarrier) {
            heldDir = heading & 7;
            if (heading >> 3 == 2) {
                heldFrame = animFrame;
            }
        } else if ((stickFlags & 8) != 0) {
            // stickFlags bit 8 lasts only while the other team or nobody has the puck and the body
            // is in its attacking half.
            if (gameCanvas.puckCarrier != null && gameCanvas.puckCarrier.team == team) {
                stickFlags &= -9;
            } else if (!isInAttackHalf()) {
                stickFlags &= -9;
            }
        }
        // The step before this tick is saved; a 0x8000000 body that ends the tick without moving
        // keeps it in dx and dy.
        int k2 = dx;
        int l2 = dy;
        updateVelocity(delta);
        if ((flags & 0x8000000) != 0 && dx == 0 && dy == 0) {
            dx = k2;
            dy = l2;
        }
        if (this == gameCanvas.puckCarrier && playTimer > 0) {
            // A carrier with playTimer above zero zeroes team.cooldown each tick.
            team.cooldown = 0;
            if (heading >> 3 == 2 && (heading & 7) != heldDir) {
                setAnimFrame(heldFrame);
                flags &= -65;
            }
        }
        // The budget refills at a quarter of frameDelta while no dash runs: from empty it takes
        // 49152 units of frameDelta to fill, while a full dash drains it in 12288.
        if ((flags & 0x100000) == 0 && dashBudget < 12288) {
            dashBudget += gameCanvas.frameDelta >> 2;
            if (dashBudget > 12288) {
                dashBudget = 12288;
            }
        }
        // Zone changes are reported to the formation with the previous zone as param: 0 is the
        // isInAttackZone area, 2 is isInOwnZone and 1 lies between. zoneType starts at -1, so
        // the first tick always reports.
        if (GameCanvas.gameState == 32 && (flags & 0x8000000) == 0 && (flags & 0x400000) == 0 && this != team.benched) {
            int zone;
            if (isInAttackZone()) {
                zone = 0;
            } else if (isInOwnZone()) {
                zone = 2;
            } else {
                zone = 1;
            }
            if (zoneType != zone) {
                Formation formation = team;
                switch (zone) {
                    case 0:
                        formation.handleEvent(null, 21000, null, zoneType);
                        if (state != 65547 && formation.order == 2) {
                            formation.updatePlayer(slot);
                        }
                        break;

                    case 1:
                        formation.handleEvent(null, 21001, null, zoneType);
                        break;

                    case 2:
                        formation.handleEvent(null, 21002, null, zoneType);
                        if (formation.order == 9) {
                            formation.updatePlayer(slot);
                        }
                        break;

                    default:
                        break;
                }
                zoneType = zone;
            }
        }
    }

    /**
     * Sets 0x100 before Element loads the sprite.
     */
    @Override
    public final int loadSprite(int i) {
        flags |= 0x100;
        return super.loadSprite(i);
    }

    /**
     * Releases the puck toward player, starting one frame of this body's own motion ahead of its
     * position. The puck velocity is the aim offset divided by a travel time l that grows with
     * squared distance relative to a third of the rink width, from about 2730 up to a cap of 6144.
     * Afterwards the passer turns to row 2 at its last frame, the human team's selection follows
     * the receiver, and the formation gets 10010 with the receiver as caller and the passer as
     * data.
     */
    public final void passTo(Player player) {
        AppNHL2006 game = AppNHL2006.instance;
        GameCanvas gameCanvas = canvas;
        int i = 0;
        int j = 0;
        if (velX != 0) {
            i = AppNHL2006.fixedMul(velX, gameCanvas.frameDelta);
        }
        if (velY != 0) {
            j = AppNHL2006.fixedMul(velY, gameCanvas.frameDelta);
        }
        int k = player.posX - (posX + i);
        int j1 = player.posY - (posY + j);
        int distSq = AppNHL2006.fixedMul(k, k) + AppNHL2006.fixedMul(j1, j1);
        int l;
        // 1365 and 2730 are a third and two thirds of 4096. A receiver exactly a third of
        // rink.width away gives a ratio of 4096 and l = 2730 + 1024 = 3754, and the velocity
        // becomes the offset over that.
        if ((l = 2730 + AppNHL2006.fixedMul(1024, AppNHL2006.fixedDivide(distSq,
                AppNHL2006.fixedPow(AppNHL2006.fixedMul(1365, gameCanvas.rink.width), 2)))) > 6144) {
            l = 6144;
        }
        // Receivers farther than 65536 get a lead. It points toward their target when that is
        // nearer than their projected run, and otherwise along their velocity. Diagonal runners
        // also get an extra allowance from game.puckDrag and l squared.
        if ((player.flags & 0x8000000) == 0 && distSq > AppNHL2006.fixedPow(65536, 2)) {
            int k1 = player.target[0] - posX;
            int l2 = player.target[1] - posY;
            int i3 = AppNHL2006.fixedPow(k1, 2) + AppNHL2006.fixedPow(l2, 2);
            int j3 = AppNHL2006.fixedMul(6553, AppNHL2006.fixedMul(l, player.velX) >> 1);
            int k3 = AppNHL2006.fixedMul(6553, AppNHL2006.fixedMul(l, player.velY) >> 1);
            if (i3 < AppNHL2006.fixedPow(j3, 2) + AppNHL2006.fixedPow(k3, 2)) {
                k += player.target[0] - posX;
                j1 += player.target[1] - posY;
            } else {
                k += j3;
                j1 += k3;
            }
            if (player.velX != 0 && player.velY != 0) {
                int l3 = AppNHL2006.fixedMul(game.puckDrag, AppNHL2006.fixedMul(l, l)) >> 1;
                if (k > 0) {
                    k += l3;
                } else {
                    k -= l3;
                }
                if (j1 > 0) {
                    j1 += l3;
                } else {
                    j1 -= l3;
                }
            }
        }
        int l1;
        // l1 only tells a zero aim from a non-zero one; a zero aim releases the puck at rest.
        if (k == 0) {
            l1 = AppNHL2006.abs(j1);
        } else if (j1 == 0) {
            l1 = AppNHL2006.abs(k);
        } else {
            l1 = AppNHL2006.fixedSqrt(AppNHL2006.fixedMul(k, k) + AppNHL2006.fixedMul(j1, j1));
        }
        if (l1 != 0) {
            applyMove(posX + i, posY + j, AppNHL2006.fixedDivide(k, l), AppNHL2006.fixedDivide(j1, l));
        } else {
            applyMove(posX + i, posY + j, 0, 0);
        }
        if (this == gameCanvas.selectedPlayer) {
            gameCanvas.clearInputFlag(126293);
        }
        // When the selected player is on this team, the selection moves to the receiver.
        if (gameCanvas.selectedPlayer != null &&
                team == gameCanvas.selectedPlayer.team) {
            gameCanvas.setSelectedPlayer(player);
        }
        // The mask clears 0x200, 0x400 and 0x1000 through 0x40000 while keeping the low byte and
        // 0x800.
        flags &= -521984 | 0xff;
        if ((flags & 0x8000000) != 0) {
            // -2049 is ~0x800 on the puck flags.
            gameCanvas.puck.flags &= -2049;
        }
        setTurn(16 + (heading & 7));
        setAnimFrame(getSequenceLength() - 1);
        // Puck flag 0x4000 marks a pass in flight for the interception roll in collidesWith.
        gameCanvas.puck.flags |= 0x4000;
        team.handleEvent(player, 10010, this, 0);
    }

    /**
     * Fills the baseline that scoreDirections adds to; directions it zeroes then fall below any
     * untouched one.
     */
    public final void resetDirectionScores() {
        for (int i = 0; i < 8; i++) {
            directionScores[i] = 0x7000000;
        }
    }

    /**
     * Changes state and runs its entry actions, returning the state held before the call, or the
     * current one when the change is refused. A knocked-down body (65539) never goes to 4 and, in
     * play, stays down while in row 4; a 0x400000 body in 65541 only leaves for 2; in play a
     * 0x400000 body is frozen while gameClock runs, and slot 5 accepts only 2, 1 and 65552. An
     * accepted call clears pendingAction, chaseTarget and a carrier link to anything but the puck.
     */
    public final int setState(int newState) {
        GameCanvas gameCanvas = canvas;
        Formation formation = team;
        if (state == 65539) {
            if (newState == 4) {
                return state;
            }
            if (GameCanvas.gameState != 32) {
                // Outside play a knocked-down body stands up before the change.
                idleTicks = 0;
                if ((flags & 0x8000000) == 0) {
                    setTurn(heading & 7);
                    flags |= 0x40;
                }
            } else if (heading >> 3 == 4) {
                return state;
            }
        }
        if (state == 65541 && (flags & 0x400000) != 0 && newState != 2) {
            return state;
        }
        if (GameCanvas.gameState == 32) {
            if ((flags & 0x400000) != 0 && gameCanvas.gameClock > 0) {
                return state;
            }
            if (slot == 5 && newState != 2 && newState != 1 && newState != 65552) {
                return state;
            }
        }
        pendingAction = 0;
        int previous = state;
        // A carrier link to a body other than the puck is dropped and that body loses its contact
        // bit 0x200000.
        if (carrier != null && carrier != gameCanvas.puck) {
            carrier.flags &= ~0x200000;
            carrier = null;
        }
        chaseTarget = null;
        if (newState != previous) {
            // state is updated before the entry actions, so the nested setState calls below
            // compare against the new value and run their own entry actions.
            state = newState;
            switch (newState) {
                case 2: {
                    // The mask keeps the low byte: Element's bits and the contact bit 0x80.
                    flags &= -521984 | 0xff;
                    stateSwitch:
                    switch (GameCanvas.gameState) {
                        case 32: {
                            // In play, leaving 65537 restarts stateTimer and spends canBlock.
                            // Leaving 65542 or 65547 sends the body on: slots other than 3 and 4
                            // go to 65560 when in contact (0x200000) or else 65559, and slots 3
                            // and 4 hand back to the formation. Leaving 65547 first passes through
                            // 65561 and tells the formation with event 1.
                            switch (previous) {
                                case 65537:
                                    stateTimer = 0;
                                    canBlock = false;
                                    break stateSwitch;
                                case 65542:
                                    break;
                                case 65547:
                                    setState(65561);
                                    formation.handleEvent(formation, 1, null, slot);
                                    break;
                                default:
                                    break stateSwitch;
                            }
                            resetMotion();
                            if (slot != 3 && slot != 4) {
                                if ((flags & 0x200000) != 0) {
                                    setState(65560);
                                    break;
                                }
                                setState(65559);
                                break;
                            }
                            formation.updatePlayer(slot);
                            break;
                        }
                        case 1024:
                            // In gameState 1024, state 2 becomes 32.
                            setState(32);
                            resetMotion();
                            break;
                        default:
                            break;
                    }

                    // 0x400000 bodies and team.benched are sent on to 65541 with flags 2 and 8
                    // cleared. The formation is told with 10000 after all nested changes.
                    if ((flags & 0x400000) != 0) {
                        setState(65541);
                        flags &= -3;
                        flags &= -9;
                        resetMotion();
                    } else if (this == formation.benched) {
                        setState(65541);
                        flags &= -3;
                        flags &= -9;
                        resetMotion();
                    }
                    formation.handleEvent(formation, 10000, null, slot);
                    break;
                }

                case 4:
                case 32:
                    flags &= -521984 | 0xff;
                    break;

                case 65542:
                    // 65542 heads straight to the attack line at the current x.
                    needsRedirect = true;
                    target[0] = posX;
                    target[1] = getAttackLineY();
                    target[2] = height;
                    break;

                case 65543:
                    pendingAction = 0;
                    break;

                case 65544:
                case 65545:
                    pendingAction = 0;
                    // The decision timer for 65544 and 65545 starts at 2048 plus a random part
                    // from nextRandom() % 4608.
                    dashTimer = AppNHL2006.instance.nextRandom() % 4608;
                    dashTimer += 2048;
                    break;

                case 65546:
                case 65551:
                case 65556:
                    needsRedirect = true;
                    // 65546, 65551 and 65556 chase the puck; chaseTarget also stops arriveAtTarget
                    // from snapping.
                    chaseTarget = gameCanvas.puck;
                    break;

                case 65547:
                    needsRedirect = true;
                    // 65547 tries a tackle first, then falls back to the attack line at the
                    // current x if shouldFallBack holds, else asks the formation.
                    if (tryTackle(false)) {
                        break;
                    }
                    if (shouldFallBack()) {
                        target[0] = posX;
                        target[1] = getAttackLineY();
                        target[2] = height;
                        break;
                    }
                    formation.updatePlayer(slot);
                    break;

                case 65553: {
                    needsRedirect = true;
                    // 65553 heads for the opposing slot 5 body.
                    Player player = formation.opponent.players[5];
                    target[0] = player.posX;
                    target[1] = player.posY;
                    target[2] = height;
                    break;
                }

                case 65557:
                    needsRedirect = true;
                    // 65557 keeps target x and aims y at an end-zone edge: 0x58000 (360448) when
                    // the opponent is flipped, else 0x98000 (622592).
                    target[1] = (formation.opponent.flags & 0x40) != 0 ? 0x58000 : 0x98000;
                    break;

                case 65558:
                    needsRedirect = true;
                    break;

                default:
                    break;
            }
        }
        return previous;
    }

    /**
     * Releases the puck as a shot. power / 33 is added to the speed and a non-negative power uses
     * base 1130 instead of -70, so speed is (31 + base + charge) << 8; a charge of exactly 30,
     * power 990 to 1022, also sets puck flag 0x2000. Inside the shooting-end zone and in front of
     * its goal line the shot aims at the net; elsewhere it follows the facing. The puck leaves
     * from its own position through applyMove.
     */
    public final void shoot(int power) {
        AppNHL2006 game = AppNHL2006.instance;
        GameCanvas gameCanvas = canvas;
        int shotX = 0;
        int shotY = 0;
        int charge = power / 33;
        int base = -70;
        if (power >= 0) {
            base = 1130;
        }
        if (charge == 30) {
            gameCanvas.puck.flags |= 0x2000;
        } else {
            gameCanvas.puck.flags &= 0xffffdfff;
        }
        int speed = 31 + base + charge << 8;
        int aimY = 0;
        Element net = gameCanvas.rink.children[(team.flags & 0x40) != 0 ? 0 : 1];
        // aimX spreads around the net's x by a remainder bounded by half the net width plus 4920
        // (13112 - 8192).
        int aimX = net.posX + game.rng.nextInt() % ((net.width >> 1) - 8192 + 13112);
        int dir;
        // A 0x8000000 body past row 0 shoots straight toward the end its team attacks.
        if ((flags & 0x8000000) != 0 && heading > 7) {
            dir = (team.flags & 0x40) != 0 ? 0 : 4;
        } else {
            dir = heading & 7;
        }
        boolean aimed = false;
        // Inside the shooting-end zone and not behind its goal line, the shot aims at a random x
        // around the net on the getTargetGoalLineY line. Elsewhere it follows the heading.
        if (isInAttackZone() && !isBehindTargetGoalLine()) {
            aimed = true;
            aimY = getTargetGoalLineY();
        }
        playTimer = 0;
        if (aimed) {
            // The aimed shot is the unit vector toward (aimX, aimY) times speed.
            int offX = aimX - posX;
            int offY = aimY - posY;
            int len = AppNHL2006.fixedSqrt(AppNHL2006.fixedMul(offX, offX) + AppNHL2006.fixedMul(offY, offY));
            shotX = AppNHL2006.fixedMul(speed, AppNHL2006.fixedDivide(offX, len));
            shotY = AppNHL2006.fixedMul(speed, AppNHL2006.fixedDivide(offY, len));
        } else {
            // Following the facing, diagonals get speed on both axes, so they travel about 1.41
            // times faster than straight shots.
            switch (dir) {
                case 0:
                    shotY = -speed;
                    break;
                case 1:
                    shotY = -speed;
                    shotX = speed;
                    break;
                case 2:
                    shotX = speed;
                    break;
                case 3:
                    shotY = speed;
                    shotX = speed;
                    break;
                case 4:
                    shotY = speed;
                    break;
                case 5:
                    shotY = speed;
                    shotX = -speed;
                    break;
                case 6:
                    shotX = -speed;
                    break;
                case 7:
                    shotY = -speed;
                    shotX = -speed;
                    break;
                default:
                    break;
            }
        }
        // A 0x8000000 shooter clears puck flag 0x800; anyone else marks the puck 0x1000, which
        // lets the shot pass bodies in collidesWith.
        if ((flags & 0x8000000) != 0) {
            gameCanvas.puck.flags &= ~0x800;
        } else {
            gameCanvas.puck.flags |= 0x1000;
        }
        applyMove(gameCanvas.puck.posX + 0, gameCanvas.puck.posY + 0, shotX, shotY);
    }

    /**
     * Starts a dash along the direction bits in i. It needs no dash already running, some budget
     * left, and at least one requested bit that agrees with the current motion sign (dx/dy). The
     * dash locks dashMask for 4608 frameDelta units.
     */
    public final void startDash(int i) {
        boolean flag = (flags & 0x100000) != 0;
        // The non-short-circuit & pairs each requested bit with the matching sign of dx or dy: i =
        // 0x2000 | 0x1000 starts a dash while dx > 0 even if dy is 0.
        if (!flag && dashBudget > 0 && (
                ((i & 0x800) != 0) & (dx < 0) || ((i & 0x2000) != 0) & (dx > 0) || ((i & 0x1000) != 0) &
                (dy < 0) || ((i & 0x4000) != 0) & (dy > 0))) {
            flags |= 0x100000;
            dashMask = i;
            dashTimer = 4608;
        }
    }

    /**
     * Stops the body and drops held directions (0xffff87ff clears 0x7800) and the dash bit, unless
     * it is the selected player under human control (canvas flag 0x200).
     */
    public final void resetMotion() {
        if (this != canvas.selectedPlayer || this == canvas.selectedPlayer && (canvas.flags & 0x200) == 0) {
            velX = 0;
            velY = 0;
            targetVelX = 0;
            targetVelY = 0;
            flags &= 0xffff87ff;
            flags &= 0xffefffff;
        }
    }

    /**
     * Sets this tick's speed cap and drive from the held bits, clamps velocity, then calls
     * updatePhysics and advances the AI timers. Each held axis drives at STEP_SPEED, and with
     * opposite bits held the later check, +x or +y, wins. Two or more held bits scale the drive by
     * 2896 (about 0.707), and two clamped axes scale velocity the same way, so diagonals match
     * straight speed; sprinting quadruples the cap.
     */
    public final void updateVelocity(int delta) {
        GameCanvas canvas = this.canvas;
        int movePressed = 0;
        // In play, the speed cap scales team.rating by the dash, carrier or base speed;
        // outside play canvas.baseSpeed is used as is.
        if (GameCanvas.gameState == 32) {
            if ((flags & 0x100000) != 0) {
                topSpeed = AppNHL2006.fixedMul(team.rating, SPRINT_SPEED);
            } else if (canvas.puckCarrier == this) {
                topSpeed = AppNHL2006.fixedMul(team.rating, CHASE_SPEED);
            } else {
                topSpeed = AppNHL2006.fixedMul(team.rating, BASE_SPEED);
            }
        } else {
            topSpeed = canvas.baseSpeed;
        }
        int stepVel = STEP_SPEED;
        if ((flags & 0x800) != 0) {
            targetVelX = -stepVel;
            movePressed++;
        }
        if ((flags & 0x1000) != 0) {
            targetVelY = -stepVel;
            movePressed++;
        }
        if ((flags & 0x2000) != 0) {
            targetVelX = stepVel;
            movePressed++;
        }
        if ((flags & 0x4000) != 0) {
            targetVelY = stepVel;
            movePressed++;
        }
        // An axis with no held bit gets no drive, so updatePhysics brakes it.
        if ((flags & 0x2800) == 0) {
            targetVelX = 0;
        }
        if ((flags & 0x5000) == 0) {
            targetVelY = 0;
        }
        if (movePressed > 1) {
            targetVelX = AppNHL2006.fixedMul(targetVelX, 2896);
            targetVelY = AppNHL2006.fixedMul(targetVelY, 2896);
        }
        int j = 0;
        // Velocity is clamped before updatePhysics adds this tick's change.
        int capVel = !sprinting ? topSpeed : topSpeed << 2;
        if (velX > capVel) {
            velX = capVel;
            j++;
        } else if (velX < -capVel) {
            velX = -capVel;
            j++;
        }
        if (velY > capVel) {
            velY = capVel;
            j++;
        } else if (velY < -capVel) {
            velY = -capVel;
            j++;
        }
        if (j > 1) {
            velX = AppNHL2006.fixedMul(velX, 2896);
            velY = AppNHL2006.fixedMul(velY, 2896);
        }
        updatePhysics(delta);
        repathTimer -= canvas.frameDelta;
        faceTimer -= canvas.frameDelta;
        // The timers keep their remainder: needsRepath comes due every 2048 units of frameDelta
        // and needsRedirect every 1024.
        if (repathTimer < 0) {
            repathTimer += 2048;
            needsRepath = true;
        }
        if (faceTimer < 0) {
            faceTimer += 1024;
            needsRedirect = true;
        }
        if (doubleTapTimer > 0) {
            doubleTapTimer -= delta;
        }
    }

    /**
     * Places target on the line from (i, j) to the point on the own goal line at the own net's x,
     * as state 65552 uses it. It starts at the midpoint; a midpoint farther out than the own
     * crease line is pulled back along the line onto the crease line. x is then kept 8192 inside
     * the own goal's bounds, moving y along the same line when clamped, and for a flipped team a y
     * within 8192 of the top of its net is set to that top.
     */
    public final void chooseTarget(int i, int j) {
        GameCanvas gameCanvas = canvas;
        Element lb = getOwnGoal();
        int ai[] = lb.bounds;
        int ai1[] = gameCanvas.scratch;
        int ai2[] = gameCanvas.scratchBox;
        ai2[0] = i;
        ai2[1] = j;
        ai2[2] = 0;
        if ((team.flags & 0x40) != 0) {
            ai1[0] = gameCanvas.rink.children[1].posX;
            ai1[1] = 790528;
            ai1[2] = 0;
        } else {
            ai1[0] = gameCanvas.rink.children[0].posX;
            ai1[1] = 192512;
            ai1[2] = 0;
        }
        target[0] = ai1[0] + ai2[0] >> 1;
        target[1] = ai1[1] + ai2[1] >> 1;
        boolean flag = true;
        if ((team.flags & 0x40) != 0) {
            if (target[1] < getOwnCreaseY()) {
                flag = false;
            }
        } else if (target[1] > getOwnCreaseY()) {
            flag = false;
        }
        if (!flag) {
            int k = AppNHL2006.fixedDivide(getOwnCreaseY() - ai2[1], ai1[1] - ai2[1]);
            target[0] = ai2[0] + AppNHL2006.fixedMul(k, ai1[0] - ai2[0]);
            target[1] = getOwnCreaseY();
        }
        int l = target[0];
        target[0] = AppNHL2006.min(target[0], ai[2] - 8192);
        target[0] = AppNHL2006.max(target[0], ai[0] + 8192);
        if (l != target[0]) {
            int i1 = AppNHL2006.fixedDivide(target[0] - ai2[0], ai1[0] - ai2[0]);
            target[1] = ai2[1] + AppNHL2006.fixedMul(i1, ai1[1] - ai2[1]);
        }
        if ((team.flags & 0x40) != 0 && target[1] > gameCanvas.rink.children[1].bounds[1] - 8192) {
            target[1] = gameCanvas.rink.children[1].bounds[1];
        }
    }

    /**
     * Runs one AI decision for the current state and returns false when the state is done, which
     * makes handleEvent call setState(2). It first pairs the body with a guard, then leaves a
     * human-controlled selected player alone, may force the fall-back state 65547, and runs the
     * state's case, which mostly sets target, rescores directions when needsRedirect is due and
     * calls chooseDirection. The last block decides on dashing: a boosting body moving toward its
     * target dashes along its held bits, while one moving away is stopped.
     */
    public final boolean updateAI() {
        AppNHL2006 game = AppNHL2006.instance;
        GameCanvas gameCanvas = canvas;
        boolean result = true;
        boolean boosting = false;
        // Pairing runs only while neither bit is set, and it sets 0x4000000 on both sides, so the
        // next call on either side just clears it. The guard is the opponent in the same slot when
        // usable, else the opposing carrier, else the nearest opponent.
        if ((flags & 0x4000000) == 0 && (flags & 0x8000000) == 0) {
            if (guard == null || guard == gameCanvas.puckCarrier) {
                if (team.opponent.players[slot] != null
                        && !team.opponent.players[slot].hasFlag(4194304)
                        && !team.opponent.players[slot].hasFlag(134217728)) {
                    guard = team.opponent.players[slot];
                    guard.guard = this;
                } else if (gameCanvas.puckCarrier != null && gameCanvas.puckCarrier.team == team.opponent) {
                    guard = gameCanvas.puckCarrier;
                } else {
                    if (needsRepath) {
                        needsRepath = false;
                        team.collectNearest(team.opponent, this, null, neighbors, neighborDists);
                    }
                    guard = neighbors[0];
                }
            }
            if (guard != null) {
                // Contact 0x200000 is set on both within three times the larger halfSize by
                // Manhattan distance, and is cleared on the guard only when this body is the
                // guard's own guard.
                int larger = AppNHL2006.max(halfSize, guard.halfSize);
                int range = (larger << 1) + larger;
                if (AppNHL2006.abs(posX - guard.posX) + AppNHL2006.abs(posY - guard.posY) <= range) {
                    flags |= 0x200000;
                    guard.flags |= 0x200000;
                } else {
                    flags &= ~0x200000;
                    if (this == guard.guard) {
                        guard.flags &= ~0x200000;
                    }
                }
                flags |= 0x4000000;
                guard.flags |= 0x4000000;
            }
        } else {
            flags &= 0xfbffffff;
            if (guard != null) {
                guard.flags &= 0xfbffffff;
            }
        }
        // A human-controlled selected player (canvas flag 0x200) gets no AI. In 65552 without the
        // puck, the selection moves to team.players[team.findClosestFree()].
        if ((gameCanvas.flags & 0x200) != 0 && gameCanvas.selectedPlayer == this) {
            if (state == 65552 && this != gameCanvas.puckCarrier) {
                gameCanvas.setSelectedPlayer(team.players[team.findClosestFree()]);
            }
            return true;
        }
        if (GameCanvas.gameState == 32 && needsRedirect && zoneType == 0 && state != 65547
                && ((team.flags & 0x40) != 0 ? target[1] <= getAttackLineY() : target[1] >= getAttackLineY())
                && shouldFallBack()) {
            setState(65547);
            return true;
        }
        switch (state) {
            // 65557 and 1 skate to target, 65557 with dashing allowed; arrival ends the state.
            case 65557:
                boosting = true;
            // fall through
            case 1:
                if (needsRedirect) {
                    needsRedirect = false;
                    resetDirectionScores();
                    scoreDirections(false, false);
                }
                if (arriveAtTarget()) {
                    result = false;
                } else {
                    chooseDirection();
                }
                break;

            // State 8 marks the guard: it chases a loose puck when this is the nearest free slot,
            // otherwise targets one 16384 step toward the guard on each axis, and tackles once in
            // contact.
            case 8:
                if (tryPursue(true, true)) {
                    break;
                }
                if (gameCanvas.puckCarrier == this) {
                    team.updatePlayer(slot);
                    return true;
                }
                if ((flags & 0x200000) == 0) {
                    // margin is halfSize in whole units, 4 for halfSize 16384.
                    int margin = halfSize >> 12;
                    if (needsRedirect) {
                        int goX = posX;
                        int goY = posY;
                        needsRedirect = false;
                        resetDirectionScores();
                        // Without a guard the state ends.
                        if (guard == null) {
                            return false;
                        }
                        if (guard.posX + margin < posX) {
                            goX -= 16384;
                        } else if (guard.posX - margin > posX) {
                            goX += 16384;
                        }
                        if (posY - margin < guard.posY) {
                            goY += 16384;
                        } else if (posY + margin > guard.posY) {
                            goY -= 16384;
                        }
                        target[0] = goX;
                        target[1] = goY;
                        scoreDirections(false, false);
                    }
                    chooseDirection();
                } else {
                    tryTackle(true);
                }
                result = true;
                break;

            case 64:
            case 65546:
            case 65551: {
                // Gaining the puck switches to 65543, which drives at the net.
                if (this == gameCanvas.puckCarrier) {
                    setState(65543);
                    break;
                }
                if (needsRedirect) {
                    needsRedirect = false;
                    resetDirectionScores();
                    chaseTarget = gameCanvas.puck;
                    // The lead is one frame of puck velocity on the axis with the larger gap, plus
                    // the other axis when its gap is nonzero; equal gaps use x only, and two zero
                    // gaps add no lead.
                    int frame = canvas.frameDelta;
                    int ai2[] = gameCanvas.scratch;
                    ai2[0] = chaseTarget.velX;
                    ai2[1] = chaseTarget.velY;
                    int i4 = AppNHL2006.abs(chaseTarget.posX - posX);
                    int i5 = AppNHL2006.abs(chaseTarget.posY - posY);
                    int leadY = 0;
                    int leadX = 0;
                    if (i4 > i5) {
                        leadX = AppNHL2006.fixedMul(ai2[0], frame);
                        if (i5 != 0) {
                            leadY = AppNHL2006.fixedMul(ai2[1], frame);
                        }
                    } else if (i4 < i5) {
                        if (i4 != 0) {
                            leadX = AppNHL2006.fixedMul(ai2[0], frame);
                        }
                        leadY = AppNHL2006.fixedMul(ai2[1], frame);
                    } else if (i4 != 0) {
                        leadX = AppNHL2006.fixedMul(ai2[0], frame);
                    }
                    target[0] = chaseTarget.posX + leadX;
                    target[1] = chaseTarget.posY + leadY;
                    scoreDirections(true, false);
                }
                if (!arriveAtTarget()) {
                    chooseDirection();
                }
                if (state == 65551) {
                    tryTackle(false);
                }
                break;
            }

            // 65537 raises the shot bit once per canBlock; updateState turns it into event 10002.
            case 65537:
                if (canBlock) {
                    flags |= 0x8000;
                    canBlock = false;
                }
                break;

            case 65559:
            case 65560:
            case 65561:
                // If the puck has crossed getAttackLineY toward the shooting end and no fall-back
                // is needed, the team takes over. Otherwise the body drops to 65547 and runs that
                // logic now.
                if (!shouldFallBack() && ((team.flags & 0x40) != 0 ?
                        gameCanvas.puck.posY <= getAttackLineY() : gameCanvas.puck.posY >= getAttackLineY())) {
                    team.updatePlayer(slot);
                    break;
                }
                setState(65547);
            // fall through
            case 65542:
            case 65547: {
                // A loose puck is chased when this is the nearest slot; on gaining it the body
                // attacks (65543) or, from 65547 in the attack zone, sets team order 2. Scoring
                // uses the y gap only, so the body heads for a line, and neighbour spreading is
                // added when an opponent is ahead and contact bit 0x80 is set.
                if (tryPursue(true, false)) {
                    break;
                }
                if (this == gameCanvas.puckCarrier) {
                    if (state == 65547 && isInAttackZone()) {
                        team.setOrder(2);
                        break;
                    }
                    setState(65543);
                    break;
                }
                if (needsRedirect) {
                    needsRedirect = false;
                    resetDirectionScores();
                    scoreDirections(false, true);
                    if (needsRepath) {
                        needsRepath = false;
                        team.collectNearest(team.opponent, this, null, neighbors, neighborDists);
                    }
                    boolean opponentAhead = false;
                    for (int k5 = 0; k5 < 4 && !opponentAhead; k5++) {
                        if (neighbors[k5] != null) {
                            if ((team.flags & 0x40) != 0) {
                                if (neighbors[k5].posY < posY) {
                                    opponentAhead = true;
                                }
                            } else if (neighbors[k5].posY > posY) {
                                opponentAhead = true;
                            }
                        }
                    }

                    if ((flags & 0x80) != 0 && opponentAhead && state != 65547) {
                        avoidNeighbors();
                    }
                    if (state == 65542) {
                        // split the ice into three lanes and spread the players over them
                        int laneWidth = AppNHL2006.fixedMul(AppNHL2006.rinkCenterX << 1, 1365);
                        int leftLane = 0;
                        int middleLane = 0;
                        int rightLane = 0;
                        int counted = 0;
                        int myLane = -1;
                        // Only non-0x8000000 bodies within |getAttackLineY() - 491520| of the
                        // centre line are counted. lane counts the edges 0, w and 2w at or left of
                        // posX, giving 1..3 for x >= 0.
                        for (int k9 = 0; k9 < team.count; k9++) {
                            if (!team.players[k9].hasFlag(134217728) &&
                                    AppNHL2006.abs(team.players[k9].posY - getAttackLineY()) <= AppNHL2006.abs(getAttackLineY() - 491520)) {
                                counted++;
                                int lane = 0;
                                int edge = 0;
                                for (int j8 = 0; j8 < 3; j8++) {
                                    if (team.players[k9].posX >= edge) {
                                        lane++;
                                    }
                                    edge += laneWidth;
                                }

                                switch (lane) {
                                    case 1:
                                        leftLane++;
                                        break;
                                    case 2:
                                        middleLane++;
                                        break;
                                    case 3:
                                        rightLane++;
                                        break;
                                    default:
                                        break;
                                }
                                if (this == team.players[k9]) {
                                    myLane = lane;
                                }
                            }
                        }

                        // A lane is crowded when it holds at least half the counted bodies more
                        // than the other two combined, one more for the middle, and its member
                        // moves to the emptier other lane. With 4 counted, 3 left and 1 middle, 3
                        // - 1 = 2 reaches 2, so a left-lane body moves to the right lane.
                        if (leftLane - (middleLane + rightLane) >= counted >> 1 && myLane == 1) {
                            if (middleLane > rightLane) {
                                myLane = 3;
                            } else {
                                myLane = 2;
                            }
                        } else if (middleLane - (leftLane + rightLane) >= (counted >> 1) + 1 && myLane == 2) {
                            if (leftLane > rightLane) {
                                myLane = 3;
                            } else {
                                myLane = 1;
                            }
                        } else if (rightLane - (leftLane + middleLane) >= counted >> 1 && myLane == 3) {
                            if (leftLane > middleLane) {
                                myLane = 2;
                            } else {
                                myLane = 1;
                            }
                        }
                        if (myLane != -1) {
                            int laneX = 0;
                            int lane = 1;
                            while (lane < myLane) {
                                lane++;
                                laneX += laneWidth;
                            }
                            // target x is the centre of the chosen lane.
                            target[0] = laneX + (laneWidth >> 1);
                        }
                        // Already near the lane centre and on the line, the body keeps its own x.
                        if (AppNHL2006.abs(target[0] - posX) <= 61440 &&
                                AppNHL2006.abs(posY - getAttackLineY()) <= 16384) {
                            target[0] = posX;
                        }
                    }
                }
                if (!arriveAtTarget()) {
                    if (state == 65542) {
                        // On the attack line, a body with nothing to change in x ends the state;
                        // otherwise it slides sideways along the line.
                        if (AppNHL2006.abs(posY - getAttackLineY()) <= 16384) {
                            if (target[0] == posX) {
                                setState(2);
                                result = false;
                                break;
                            }
                            target[1] = posY;
                            chooseDirection();
                            result = true;
                        }
                    } else if (state == 65547 && ((team.flags & 0x40) != 0 && posY > getAttackLineY()
                            || (team.flags & 0x40) == 0 && posY < getAttackLineY())) {
                        // 65547 ends once the body is back on its own side of the attack line.
                        setState(2);
                        result = false;
                        break;
                    }
                    chooseDirection();
                    int ai6[] = gameCanvas.scratch;
                    ai6[0] = target[0] - posX;
                    ai6[1] = target[1] - posY;
                    ai6[2] = height;
                    // Boost in 65547 inside the attack zone while more than 40960 from target
                    // (409600 squared in fixed point).
                    if (isInAttackZone() && state == 65547 && AppNHL2006.dotFixed(ai6, ai6) > 409600) {
                        boosting = true;
                    }
                    break;
                }
                // The formation gets 10009 when the fall-back ends with countActive() at 0.
                if (state == 65547 && team.countActive() == 0) {
                    team.handleEvent(null, 10009, null, 0);
                }
                result = false;
                break;
            }

            // The carrier drives at (rinkCenterX, getTargetCreaseY()). inRange requires being in front
            // of the shooting-end goal line, within the 17305600 squared limit, and inside the cone
            // absX < fixedMul(15360, line gap). An opponent skater ahead, or being behind that
            // goal line, switches to 65544 (team.isValidOrder) or 65545. An opposing 0x8000000 body
            // outside its crease band counts as in range. In range inside the shooting-end zone
            // queues pendingAction 2; elsewhere the body dashes.
            case 65543: {
                boolean clearAhead = true;
                if (this != gameCanvas.puckCarrier) {
                    team.updatePlayer(slot);
                }
                if (processPendingAction()) {
                    break;
                }
                int offX = posX - AppNHL2006.rinkCenterX;
                int offY = posY - getTargetCreaseY();
                int absX = offX < 0 ? -offX : offX;
                int absY = offY < 0 ? -offY : offY;
                // 17305600 is the square of 266240 in fixed point, so the crease point must be
                // within 266240.
                boolean inRange = !isBehindTargetGoalLine() && AppNHL2006.fixedMul(absX, absX) + AppNHL2006.fixedMul(absY, absY) <= 17305600;
                int lineOff = posY - getTargetGoalLineY();
                int absLine = lineOff < 0 ? -lineOff : lineOff;
                if (absX != 0) {
                    // 15360 is 3.75: at 40960 from the goal line the x offset must stay under
                    // 153600.
                    inRange &= absX < AppNHL2006.fixedMul(15360, absLine);
                }
                // Opponents are checked only on repath and while out of range.
                if (needsRepath && !inRange) {
                    needsRepath = false;
                    team.collectNearest(team.opponent, this, null, neighbors, neighborDists);
                    for (int n = 0; n < 4; n++) {
                        Player other = neighbors[n];
                        if (other == null) {
                            continue;
                        }
                        if ((other.flags & 0x8000000) == 0) {
                            if (clearAhead) {
                                if ((team.flags & 0x40) != 0) {
                                    if (other.posY < posY) {
                                        clearAhead = false;
                                    }
                                } else if (other.posY > posY) {
                                    clearAhead = false;
                                }
                            }
                            continue;
                        }
                        if (other.isInOwnCrease()) {
                            continue;
                        }
                        inRange = true;
                        break;
                    }
                    if (!clearAhead || isBehindTargetGoalLine()) {
                        if (team.isValidOrder(slot)) {
                            setState(65544);
                        } else {
                            setState(65545);
                        }
                    }
                }
                target[0] = AppNHL2006.rinkCenterX;
                target[1] = getTargetCreaseY();
                resetDirectionScores();
                scoreDirections(false, false);
                if (isInAttackZone()) {
                    if (inRange) {
                        pendingAction = 2;
                    }
                } else {
                    boosting = true;
                }
                if (arriveAtTarget()) {
                    result = false;
                    break;
                }
                chooseDirection();
                break;
            }

            case 65544:
            case 65545: {
                Player found = null;
                boolean shooting = false;
                boolean passing = false;
                boolean covered = (flags & 0x200000) != 0;
                boolean holdLine = false;
                boolean rushing = false;
                boolean feinting = false;
                // support means state 65545; dashTimer serves here as a decision timer counting
                // down by frameDelta.
                boolean support = state == 65545;
                boolean opponentAhead = false;
                if (this != gameCanvas.puckCarrier) {
                    team.updatePlayer(slot);
                }
                dashTimer -= gameCanvas.frameDelta;
                if (processPendingAction()) {
                    break;
                }
                int offX = posX - AppNHL2006.rinkCenterX;
                int offY = posY - getTargetGoalLineY();
                int absX = offX < 0 ? -offX : offX;
                int absY = offY < 0 ? -offY : offY;
                // On repath, an opposing slot 5 that is not a 0x8000000 body in its crease zeroes
                // the timer and ends the state logic without steering, so a decision is due next
                // tick.
                if (needsRepath) {
                    needsRepath = false;
                    team.collectNearest(team.opponent, this, null, neighbors, neighborDists);
                    Player goalie;
                    if ((goalie = team.opponent.players[5]) != null
                            && ((goalie.flags & 0x8000000) == 0 || (goalie.flags & 0x8000000) != 0 && !goalie.isInOwnCrease())) {
                        dashTimer = 0;
                        break;
                    }
                }
                if (!support) {
                    // A carrier in shooting range decides at once.
                    if (dashTimer > 0 && !isBehindTargetGoalLine() && AppNHL2006.fixedMul(absX, absX) + AppNHL2006.fixedMul(absY, absY) <= 17305600
                            && absX < AppNHL2006.fixedMul(15360, absY)) {
                        dashTimer = 0;
                    }
                    // A covered carrier outside the shooting-end zone passes to an uncovered
                    // teammate further forward. Failing that, it cuts across rinkCenterX away
                    // from the guard. An uncovered one feeds a 65560 rusher or the 65559 openTeammate
                    // receiver, else any open teammate.
                    if (dashTimer <= 0 || covered) {
                        if (!isInAttackZone()) {
                            int otherState = 0;
                            if (covered) {
                                int n = team.count - 1;
                                while (n >= 0) {
                                    Player other = team.players[n];
                                    // Teammates are scanned from the last slot down, skipping a
                                    // 0x8000000 body, one in contact, and one not strictly ahead
                                    // in y, so the highest eligible slot is chosen.
                                    if ((other.flags & 0x8000000) != 0 || (other.flags & 0x200000) != 0
                                            || ((team.flags & 0x40) == 0 || other.posY >= posY)
                                            && ((team.flags & 0x40) != 0 || other.posY <= posY)) {
                                        n--;
                                        continue;
                                    }
                                    target[0] = other.posX;
                                    target[1] = other.posY;
                                    passing = true;
                                    pendingAction = 1;
                                    break;
                                }
                                if (!passing) {
                                    if (guard.posX - posX > 0) {
                                        target[0] = AppNHL2006.rinkCenterX - 16384;
                                    } else {
                                        target[0] = AppNHL2006.rinkCenterX + 16384;
                                    }
                                    // With no dash budget left, the body shoots instead of
                                    // cutting.
                                    if (dashBudget <= 0 && (flags & 0x100000) == 0) {
                                        holdLine = true;
                                        pendingAction = 2;
                                    } else {
                                        boosting = true;
                                    }
                                }
                            } else {
                                // The first teammate in 65560 or 65559 is found; found stays null
                                // if there is none.
                                for (int n = 0; n < team.count; n++) {
                                    found = team.players[n];
                                    otherState = found.state;
                                    if (otherState == 65560 || otherState == 65559) {
                                        break;
                                    }
                                    found = null;
                                }
                                if (found != null && otherState == 65560) {
                                    rushing = true;
                                    target[0] = AppNHL2006.rinkCenterX;
                                    target[1] = getTargetGoalLineY();
                                    // In the attacking half and unless team.order is 1, the rush
                                    // becomes a feint: one random 16384 step sideways with
                                    // pendingAction 4.
                                    if (isInAttackHalf() && team.order != 1) {
                                        if ((game.nextRandom() & 1) != 0) {
                                            target[0] = posX - 16384;
                                        } else {
                                            target[0] = posX + 16384;
                                        }
                                        feinting = true;
                                        pendingAction = 4;
                                    }
                                }
                                if (!rushing) {
                                    if (found != null && team.openTeammate != -1 && otherState == 65559
                                            && found == team.players[team.openTeammate]) {
                                        flags |= 0x20000;
                                        passing = true;
                                        pendingAction = 1;
                                    }
                                    if (!passing && findOpenTeammate() != -1) {
                                        flags |= 0x20000;
                                        pendingAction = 3;
                                    }
                                }
                            }
                        } else if (!isBehindTargetGoalLine()) {
                            // In front of the goal line in the zone, the carrier aims at the net
                            // centre and shoots, randomly with action 2 or 4.
                            target[0] = AppNHL2006.rinkCenterX;
                            target[1] = getTargetGoalLineY();
                            if ((game.nextRandom() & 1) == 0) {
                                pendingAction = 2;
                            } else {
                                pendingAction = 4;
                            }
                            shooting = true;
                        } else {
                            // Behind the goal line, the body heads for the nearest teammate not
                            // behind it, using the own team's nearest list.
                            if (needsRepath) {
                                needsRepath = false;
                                team.collectNearest(team, this, null, neighbors, neighborDists);
                                int n;
                                for (n = 0; n < 4 && ((found = neighbors[n]) == null || found.isBehindTargetGoalLine()); n++) {
                                }
                                if (found != null && n != 4) {
                                    target[0] = found.posX;
                                    target[1] = found.posY;
                                }
                            }
                            if (covered) {
                                int passIndex;
                                Player receiver;
                                // A covered carrier here passes to openTeammate when that one is
                                // in front of the line, else heads for rinkCenterX one step along
                                // y and shoots.
                                if ((passIndex = team.openTeammate) != -1 && (receiver = team.players[passIndex]) != null
                                        && !receiver.isBehindTargetGoalLine()) {
                                    flags |= 0x20000;
                                    passing = true;
                                    pendingAction = 1;
                                }
                                if (!passing) {
                                    target[0] = AppNHL2006.rinkCenterX;
                                    if ((team.flags & 0x40) != 0) {
                                        target[1] = posY - 16384;
                                    } else {
                                        target[1] = posY + 16384;
                                    }
                                    holdLine = true;
                                    pendingAction = 2;
                                }
                            }
                        }
                    }
                } else if (dashTimer < 0) {
                    // 65545 acts when its timer runs out: a pass when openTeammate is set, else a
                    // shot from in front of the net in the zone.
                    if (team.openTeammate != -1) {
                        flags |= 0x20000;
                        passing = true;
                        pendingAction = 1;
                    }
                    if (!passing && isInAttackZone() && !isBehindTargetGoalLine()) {
                        target[0] = AppNHL2006.rinkCenterX;
                        target[1] = getTargetGoalLineY();
                        game.nextRandom();
                        pendingAction = 4;
                        shooting = true;
                    }
                }
                if (!shooting && !passing && !rushing) {
                    // With no shot, pass or rush planned, the default target is up the centre one
                    // step ahead, or midway between the attack line and the goal line inside the
                    // zone; behind the goal line the body steps back out at its own x.
                    if (!isBehindTargetGoalLine()) {
                        target[0] = AppNHL2006.rinkCenterX;
                        if (isInAttackZone()) {
                            target[1] = getAttackLineY() + getTargetGoalLineY() >> 1;
                        } else if ((team.flags & 0x40) != 0) {
                            target[1] = posY - 16384;
                        } else {
                            target[1] = posY + 16384;
                        }
                    } else {
                        target[0] = posX;
                        if ((team.flags & 0x40) != 0) {
                            target[1] = posY + 16384;
                        } else {
                            target[1] = posY - 16384;
                        }
                    }
                }
                resetDirectionScores();
                // Scoring is y-only when just skating, so any x along the line counts.
                scoreDirections(false, !shooting && !passing && !holdLine);
                if (support) {
                    for (int n = 0; n < 4 && !opponentAhead; n++) {
                        if ((team.flags & 0x40) != 0) {
                            if (neighbors[n].posY < posY) {
                                opponentAhead = true;
                            }
                        } else if (neighbors[n].posY > posY) {
                            opponentAhead = true;
                        }
                    }
                }
                // A support carrier with an opponent ahead and contact bit 0x80 gets the field
                // forces; a rush that is not a feint gets neighbour spreading.
                if ((flags & 0x80) != 0 && !shooting && !passing && !rushing && support && opponentAhead
                        && !shooting && !passing) {
                    applyFieldForces();
                } else if (rushing && !feinting) {
                    avoidNeighbors();
                }
                if (!arriveAtTarget()) {
                    chooseDirection();
                } else if (rushing) {
                    result = false;
                }
                // The timer restarts from nextRandom() % 4608, halved for 65544 and raised by 2048
                // for 65545.
                if (dashTimer < 0) {
                    dashTimer = game.nextRandom() % 4608;
                    if (!support) {
                        dashTimer >>= 1;
                        break;
                    }
                    dashTimer += 2048;
                }
                break;
            }

            case 65552: {
                // 65552 first advances a pending action: 2 aims one probe step toward the attacked
                // end when facing that way, else fires the one-shot; 3 becomes a shot or stops the
                // body depending on team.counts; values other than 1 are dropped. An action that
                // is handled ends the state logic for this tick.
                boolean planned = false;
                boolean holdPuck = false;
                boolean chase = false;
                int ai7[] = getOwnGoal().bounds;
                if (pendingAction != 0) {
                    boolean handled = false;
                    switch (pendingAction) {
                        case 1:
                            break;

                        case 2: {
                            boolean facingForward;
                            if ((team.flags & 0x40) != 0) {
                                facingForward = (heading & 7) == 4 || (heading & 7) == 3 || (heading & 7) == 5;
                            } else {
                                facingForward = (heading & 7) == 0 || (heading & 7) == 1 || (heading & 7) == 7;
                            }
                            if (facingForward) {
                                setProbe((team.flags & 0x40) != 0 ? 0 : 4);
                                target[0] = probePos[0];
                                target[1] = probePos[1];
                                break;
                            }
                            flags |= 0x20000;
                            pendingAction = 0;
                            handled = true;
                            break;
                        }

                        case 3:
                            if (this != gameCanvas.puckCarrier) {
                                pendingAction = 0;
                                break;
                            }
                            if (team.counts[2] > 0 && team.opponent.counts[0] <= 0) {
                                pendingAction = 2;
                            } else {
                                resetMotion();
                            }
                            handled = true;
                            break;

                        default:
                            pendingAction = 0;
                            handled = true;
                            break;
                    }
                    if (handled) {
                        break;
                    }
                }
                if (needsRedirect) {
                    needsRedirect = false;
                    resetDirectionScores();
                    int opponentCount = team.opponent.counts[0];
                    int ownCount = team.counts[2];
                    int plan;
                    // Plans: 0 passes or moves the puck forward, 1 holds it, 3 positions near the
                    // own net. The counts entries pick the plan, and a carrier under pressure,
                    // with any of its four nearest opponents within twice halfSize, holds.
                    if (opponentCount == 0 && ownCount == 0) {
                        if (gameCanvas.puckCarrier == this) {
                            if (team.openTeammate > -1) {
                                // A receiver outside its own zone is sent to state 1 with the puck
                                // as chaseTarget.
                                if (team.openTeammate > -1 &&
                                        !team.players[team.openTeammate].isInOwnZone()) {
                                    team.players[team.openTeammate].chaseTarget = gameCanvas.puck;
                                    team.players[team.openTeammate].setState(1);
                                }
                                plan = 0;
                            } else {
                                plan = 1;
                            }
                        } else {
                            plan = 3;
                        }
                    } else if (gameCanvas.puckCarrier == this) {
                        if (ownCount != 0 && ownCount - opponentCount > -2) {
                            boolean pressured = false;
                            int range = halfSize << 1;
                            if (needsRepath) {
                                needsRepath = false;
                                team.collectNearest(team.opponent, this, null, neighbors, neighborDists);
                            }
                            for (int n = 3; !pressured && n >= 0; n--) {
                                pressured = neighborDists[n] < range;
                            }
                            plan = pressured ? 1 : 0;
                        } else {
                            plan = 1;
                        }
                    } else {
                        plan = 3;
                    }
                    switch (plan) {
                        case 0:
                            if (pendingAction == 0) {
                                if (team.openTeammate > -1) {
                                    target[0] = team.players[team.openTeammate].posX;
                                    target[1] = team.players[team.openTeammate].posY;
                                } else {
                                    target[1] = (team.flags & 0x40) != 0 ?
                                            posY - 32768 : posY + 32768;
                                    target[0] = posX;
                                }
                                pendingAction = 1;
                                // The pass waits 1000 units of delta; once waitTicks runs out it
                                // becomes a shot (2) or a hold (3).
                                waitTicks = 1000;
                                break;
                            }
                            if (pendingAction == 1 && waitTicks <= 0) {
                                if (team.counts[2] > 0) {
                                    pendingAction = 2;
                                    break;
                                }
                                pendingAction = 3;
                                holdPuck = true;
                            }
                            break;

                        case 1:
                            pendingAction = 3;
                            holdPuck = true;
                            break;

                        case 3:
                            // With the puck behind the own goal line, the body stands at the post
                            // on the puck's side, halfSize inside the goal bounds and halfSize +
                            // 8192 in front of the line; otherwise chooseTarget places it between
                            // puck and net.
                            if ((team.flags & 0x40) != 0 && gameCanvas.puck.posY >= getOwnGoalLineY()
                                    || (team.flags & 0x40) == 0 && gameCanvas.puck.posY <= getOwnGoalLineY()) {
                                if (gameCanvas.puckCarrier != null) {
                                    target[0] = gameCanvas.puckCarrier.posX;
                                } else {
                                    target[0] = gameCanvas.puck.posX;
                                }
                                target[0] = target[0] <= AppNHL2006.rinkCenterX ?
                                        ai7[0] + halfSize :
                                        ai7[2] - halfSize;
                                if ((team.flags & 0x40) == 0) {
                                    target[1] = getOwnGoalLineY() + halfSize + 8192;
                                } else {
                                    target[1] = getOwnGoalLineY() - halfSize - 8192;
                                }
                            } else {
                                chooseTarget(gameCanvas.puck.posX, gameCanvas.puck.posY);
                            }
                            chase = true;
                            holdPuck = true;
                            break;

                        default:
                            break;
                    }
                    planned = true;
                    scoreDirections(false, false);
                }
                if (planned) {
                    // Holding sets turn index 0 or 1 by team and clears 0x40; otherwise the same
                    // turn is set only when 0x40 is clear, and 0x40 is then set.
                    if (holdPuck) {
                        setTurn((team.flags & 0x40) != 0 ? 0 : 1);
                        flags &= 0xffffffbf;
                    } else if (!holdPuck && (flags & 0x40) == 0) {
                        setTurn((team.flags & 0x40) != 0 ? 0 : 1);
                        flags |= 0x40;
                    }
                }
                if (chase) {
                    if (arriveAtTarget()) {
                        resetMotion();
                    } else {
                        // While moving, the target is kept 4096 clear of the net's near edge.
                        if ((team.flags & 0x40) != 0) {
                            int limit = gameCanvas.rink.children[1].bounds[1];
                            if (target[1] >= limit) {
                                target[1] = limit - 4096;
                            }
                        } else {
                            int limit = gameCanvas.rink.children[0].bounds[3];
                            if (target[1] <= limit) {
                                target[1] = limit + 4096;
                            }
                        }
                        chooseDirection();
                    }
                    tryTackle(false);
                }
                break;
            }

            // 65553 heads between the opposing 0x8000000 body and the puck; if another player is
            // already in 65553, this one switches to 65558. 65558 aims beside the net it shoots
            // at, on the side away from the puck. That point is blended with a puck/goalie
            // midpoint as (7 * T + M) / 8, then capped at getTargetGoalLineY. For example, T 8000 and
            // M 16000 give 9000.
            case 65553:
            case 65558: {
                if (tryPursue(true, false)) {
                    break;
                }
                boolean towardGoalie = state == 65553;
                if (this == gameCanvas.puckCarrier) {
                    setState(65543);
                    break;
                }
                if (needsRedirect) {
                    needsRedirect = false;
                    Player goalie = team.opponent.players[5];
                    boolean flipped = (team.flags & 0x40) != 0;
                    if (towardGoalie) {
                        // Only one body per team holds 65553; a second switches to 65558.
                        for (int n = 0; n < team.count; n++) {
                            if (n != slot && team.players[n] != gameCanvas.puckCarrier &&
                                    team.players[n].state == 65553) {
                                setState(65558);
                                break;
                            }
                        }

                        if (state != 65553) {
                            break;
                        }
                    } else {
                        Element net = gameCanvas.rink.children[flipped ? 0 : 1];
                        target[0] = net.posX +
                                (gameCanvas.puck.posX >= AppNHL2006.rinkCenterX ?
                                        -((net.width >> 1) + halfSize) :
                                        (net.width >> 1) + halfSize);
                        target[1] = getTargetCreaseY() + (flipped ? halfSize : -halfSize);
                    }
                    int ai3[] = gameCanvas.scratch;
                    int ai4[] = gameCanvas.scratchBox;
                    int ai5[] = gameCanvas.boundingBox;
                    ai3[0] = goalie.posX;
                    ai3[1] = goalie.posY;
                    ai3[2] = 0;
                    ai4[0] = gameCanvas.puck.posX;
                    ai4[1] = gameCanvas.puck.posY;
                    ai4[2] = 0;
                    if ((team.flags & 0x40) != 0) {
                        // The goalie and puck points are clamped to the crease line and pushed
                        // halfSize past it toward the centre, and M is their midpoint. For 65553
                        // the target is midway between the goalie and M, a quarter of the way from
                        // the goalie to the puck.
                        ai3[1] = AppNHL2006.max(ai3[1], getTargetCreaseY()) + halfSize;
                        ai4[1] = AppNHL2006.max(ai4[1], getTargetCreaseY()) + halfSize;
                    } else {
                        ai3[1] = AppNHL2006.min(ai3[1], getTargetCreaseY()) - halfSize;
                        ai4[1] = AppNHL2006.min(ai4[1], getTargetCreaseY()) - halfSize;
                    }
                    ai4[0] = ai3[0] + ai4[0] >> 1;
                    ai4[1] = ai3[1] + ai4[1] >> 1;
                    if (towardGoalie) {
                        target[0] = ai3[0] + ai4[0] >> 1;
                        target[1] = ai3[1] + ai4[1] >> 1;
                    } else {
                        // If the guard is in its own zone, M is pulled halfway to the guard.
                        if (guard != null && guard.isInOwnZone()) {
                            ai3[0] = guard.posX;
                            ai3[1] = guard.posY;
                            ai3[2] = 0;
                            ai4[0] = ai3[0] + ai4[0] >> 1;
                            ai4[1] = ai3[1] + ai4[1] >> 1;
                        }
                        target[0] *= 7;
                        target[1] *= 7;
                        target[0] = target[0] + ai4[0] >> 1;
                        target[1] = target[1] + ai4[1] >> 1;
                    }
                    if (!towardGoalie) {
                        target[0] >>= 2;
                        target[1] >>= 2;
                        if (flipped) {
                            target[1] = AppNHL2006.max(target[1], getTargetGoalLineY());
                        } else {
                            target[1] = AppNHL2006.min(target[1], getTargetGoalLineY());
                        }
                    }
                    resetDirectionScores();
                    scoreDirections(true, false);
                    ai3[0] = target[0] - posX;
                    ai3[1] = target[1] - posY;
                    ai5[0] = velX;
                    ai5[1] = velY;
                    // Boosting needs a target more than 163840 away (6553600 squared in fixed
                    // point); for 65558 the puck must also lie between the two goal lines, and for
                    // 65553 the body must already move toward the target.
                    if (!towardGoalie && AppNHL2006.dotFixed(ai3, ai3) > 6553600
                            && gameCanvas.puck.posY > 192512 && gameCanvas.puck.posY < 790528
                            || towardGoalie && AppNHL2006.dotFixed(ai3, ai3) > 6553600
                            && AppNHL2006.dotFixed(ai5, ai3) > 0) {
                        boosting = true;
                    }
                }
                if (!arriveAtTarget()) {
                    chooseDirection();
                    break;
                }
                // Arrival cancels any boost.
                boosting = false;
                break;
            }

            default:
                break;
        }
        // Without a boost the dash bit is dropped, except for 0x8000000 bodies and in gameState
        // 1024, where the check below runs anyway.
        if (!boosting && GameCanvas.gameState != 1024 && (flags & 0x8000000) == 0) {
            flags &= 0xffefffff;
        } else {
            int ai8[] = gameCanvas.scratch;
            int ai9[] = gameCanvas.scratchBox;
            ai8[0] = target[0] - posX;
            ai8[1] = target[1] - posY;
            ai8[2] = target[2] - height;
            ai9[0] = velX;
            ai9[1] = velY;
            // Velocity pointing at the target keeps going and may start a dash; moving away from
            // it stops the body.
            if (AppNHL2006.dotFixed(ai9, ai8) >= 0) {
                if (boosting) {
                    startDash(flags & 0x7800);
                }
            } else {
                resetMotion();
            }
        }
        return result;
    }

    public Player[] neighbors;
    public int[] directionScores;
    public int[] neighborDists;
    /**
     * Tackle permission: spent by tryTackle, a hit or 65537, and restored by updateState after its
     * cooldown.
     */
    private boolean canBlock;
    /**
     * The constructor sets this false only for kind -1.
     */
    public boolean active;
    /**
     * Quadruples the speed cap in updateVelocity.
     */
    public boolean sprinting;
    /**
     * Set every 2048 frameDelta units; the next AI pass that needs neighbours refreshes them and
     * clears it.
     */
    public boolean needsRepath;
    /**
     * Set every 1024 frameDelta units and by several setState entries; the next AI pass that
     * rescores directions clears it.
     */
    public boolean needsRedirect;
    private int waitTicks;
    private int cooldown;
    /**
     * Shared by the hit and check timers, the 65537 tackle timer and setState.
     */
    public int stateTimer;
    public int lastDashKeys;
    public int doubleTapTimer;
    public int faceoffOffsetX;
    public int faceoffOffsetY;
    public int idleTicks;
    /**
     * 0 for none, else the queued step processPendingAction runs, 1 to 4.
     */
    private int pendingAction;
    /**
     * Check impulse directions in the held-direction bit layout, filled by 10004.
     */
    private int moveFlags;
    /**
     * Last zone reported to the formation: 0, 1, 2, or -1 before the first report.
     */
    public int zoneType;
    /**
     * Index in team.players; slot 5 has its own setState limits.
     */
    public int slot;
    public int state;
    /**
     * Zeroed by shoot; a positive value makes updateState zero team.cooldown for the carrier.
     */
    public int playTimer;
    /**
     * Direction bits a dash is locked to.
     */
    private int dashMask;
    /**
     * Dash fuel in frameDelta units, 0 to 12288.
     */
    private int dashBudget;
    public int stickFlags;
    public int subState;
    /**
     * Body being chased; while set, arriveAtTarget does not snap onto target.
     */
    public Player chaseTarget;
    /**
     * Opponent paired by updateAI; tryTackle with flag tackles only this body.
     */
    public Player guard;
    /**
     * The puck while attachPuck has linked it; setState drops any other value.
     */
    public Player carrier;
    public int repathTimer;
    public int faceTimer;
    /**
     * Per-axis velocity cap set by updateVelocity.
     */
    protected int topSpeed;
    /**
     * Dash lock for startDash and the dash code, and the decision timer in 65544 and 65545.
     */
    public int dashTimer;
    public int reach;
    public int[] probePos;
    public Formation team;
    /**
     * x0, y0, x1, y1 box rebuilt by updatePhysics each step.
     */
    public int[] hitbox;
    /**
     * Acceleration for the next updatePhysics step, zeroed after it.
     */
    public int targetVelX;
    public int targetVelY;
    /**
     * Position change of the last updatePhysics step, adjusted by pushes and arrival snaps.
     */
    public int dx;
    public int dy;
    /**
     * Half the body's size; 0 turns off contact.
     */
    public int halfSize;
    public int velX;
    public int velY;
    /**
     * x, y and height of the point the AI steers toward.
     */
    public int[] target = new int[3];
}
