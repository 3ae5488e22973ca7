import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds up to 2 bumpable children and 4 targets; childCount and targetCount must stay within those
 * array sizes. Positions are 12-bit fixed point, so 4096 is one pixel.
 */
public final class TileMap extends Element {

    public int		targetCount;
    public int		childCount;
    
    protected int	tileRows;
    protected int	tileCols;
    protected int 	maxTileType;
    protected byte[] 	tileAttrs;
    protected byte[]	tileExtra;
    public Element[] 	children; 		/* objects that can be bumped */
    protected byte[]  	tileMap;		/* tile indices */
    protected Image	tileImage;		/* tile pieces */
    public int[][] 	targetPos;		/* known locations of targets */
    public int[][]	targetDir;		/* reference point picking each target's facing side */
    public int[] 	viewBounds = new int[4];/* bounds actors are kept within */
    protected int	resId;			/* key of the map resource */


    public TileMap() {
	children	= new Element[2];
	targetPos	= new int[4][2];
	targetDir	= new int[4][2];

	kind = 5;
	flags |= 0xa;
	resId = 1818633;
    }


    /**
     * Pushes an actor back inside the bounds when it strays outside of them.
     * The puck is bounced back off the boundary.
     * @param actor the receiving actor
     * @return true if the actor was outside of the bounds
     */
    public final boolean keepInBounds(Element actor) {
	GameCanvas canvas;

	int startX;
	int startY;
	int[] actorBounds;

	canvas	= this.canvas;
	
	startX = ((Player)actor).posX;
	startY = ((Player)actor).posY;
	actorBounds = ((Player)actor).bounds;
	
	// An actor whose bounds lie wholly inside viewBounds is left untouched.
	if(viewBounds[0] <= actorBounds[0] && actorBounds[2] <= viewBounds[2]  && viewBounds[1] <= actorBounds[1]  &&  actorBounds[3] <= viewBounds[3]) {
	    return false;
	}
	
	if((Player)actor == canvas.puck) {
	    int adjustX = 0;
	    int adjustY = 0;
	    
	    // Horizontal bounce: velX is scaled by 1280/4096 (0.3125) and reversed. The puck is pushed
	    // back by 4736/4096 (about 1.16) times its overshoot plus one pixel.
	    if(viewBounds[0] > actorBounds[0] || actorBounds[2] > viewBounds[2]) {
        	((Player)actor).velX = AppNHL2006.fixedMul(((Player)actor).velX, 1280);
        	((Player)actor).velX = -((Player)actor).velX;
		if(viewBounds[0] > actorBounds[0])
		    adjustX = AppNHL2006.fixedMul(4736, actorBounds[0] - viewBounds[0]) - 4096;
		else
		    adjustX = AppNHL2006.fixedMul(4736, actorBounds[2] - viewBounds[2]) + 4096;
		
		// Only when dx exceeds 100 pixels is the y push made proportional to dy/dx, so the puck
		// slides back along its path.
		if(AppNHL2006.abs(((Player)actor).dx) > 409600)
		    adjustY = AppNHL2006.fixedDivide(AppNHL2006.fixedMul(adjustX, ((Player)actor).dy), ((Player)actor).dx);
		else
		    adjustY = 0;
	    }
	    
	    // When both axes are out, this branch replaces both adjustments computed above.
	    if(viewBounds[1] > actorBounds[1] || actorBounds[3] > viewBounds[3]) {
        	((Player)actor).velY = AppNHL2006.fixedMul(((Player)actor).velY, 1280);
        	((Player)actor).velY = -((Player)actor).velY;
		if(viewBounds[1] > actorBounds[1])
		    adjustY = AppNHL2006.fixedMul(4736, startY - viewBounds[1] - (((Player)actor).height >> 1)) - 4096;
		else
		    adjustY = AppNHL2006.fixedMul(4736, startY - viewBounds[3] + (((Player)actor).height >> 1)) + 4096;

		if(AppNHL2006.abs(((Player)actor).dy) > 409600)
		    adjustX = AppNHL2006.fixedDivide(AppNHL2006.fixedMul(adjustY, ((Player)actor).dx), ((Player)actor).dy);
		else
		    adjustX = 0;
	    }
	    
	    ((Player)actor).setPosition(((Player)actor).posX - adjustX, ((Player)actor).posY - adjustY, ((Player)actor).posZ);
	    
	    if((((Player)actor).flags & 0x1000) != 0)
		((Player)actor).flags &= ~0x1000;
	    return true;
	}

	int resX = 0;
	int resY = 0;
		    
        // Non-puck actors are clamped so their halfSize square fits inside the bounds. Velocity is
        // left as it was.
        if(viewBounds[0] > startX - ((Player)actor).halfSize)
    	    resX = viewBounds[0] - (startX - ((Player)actor).halfSize);
        else if(viewBounds[2] < startX + ((Player)actor).halfSize)
    	    resX = viewBounds[2] - (startX + ((Player)actor).halfSize);
        if(viewBounds[1] > startY - ((Player)actor).halfSize)
    	    resY = viewBounds[1] - (startY - ((Player)actor).halfSize);
        else if(viewBounds[3] < startY + ((Player)actor).halfSize)
    	    resY = viewBounds[3] - (startY + ((Player)actor).halfSize);

        ((Player)actor).setPosition(startX + resX, startY + resY, ((Player)actor).posZ);
	return true;
    }
    /**
     * Determine whether or not an actor has hit any of the targets and
     * resolves the collision.
     * @param actor the actor to test for collisions
     * @return true if the actor hit a target
     */
    public final boolean hitsTarget(Element actor) {
	int	offset;

	Element event = null;
	Element barrier = null;
	int	targetX = 0;
	int	targetY = 0;

	// Stops at the first target that steers the actor, so at most one target is resolved per call.
	for(offset = 0; offset < targetCount; offset++) {
	    
	    if(!isOutsideTarget(offset, actor)) continue;	    
	    if(steerTarget(offset, ((Player)actor))) return true;
	}

	return false;
    }

    /**
     * Updates movement for the given actor.
     * This method must be called if the actor changes their position to ensure
     * that the TileMap can handle any collisions accordingly.
     * @param actor the moving actor
     * @return true if the actor hit a child object or went out of bounds
     */
    public final boolean moveActor(Element actor) {
	GameCanvas canvas;

	boolean	collided;
	int	type;

	canvas = this.canvas;

	type = actor.kind;
	collided = false;
	// Only the puck carrier, or actors with both flags 0x100 and 0x2, are processed.
	if(actor != canvas.puckCarrier && (((actor.flags & 0x100) == 0) || ((actor.flags & 2) == 0))) {
	    return false;
	}

	int i;

	// A child collision takes priority and skips target and bounds handling for this move.
	for(i = 0;(i < childCount) && !collided; i++) {
	    if(!children[i].checkContacts(actor))
		continue;
	    children[i].handleEvent(children[i], 101, actor, 0);
	    collided = true;
	}

	if(collided) {
	    return true;
	}

	switch(type) {
	case 4:
	    int multiplier;
	    multiplier = 0;

	    int speed;
	    int step;
	    int moveX;
	    int moveY;
	    int stepX;
	    int stepY;

	    // Squared speed picks the sub-step count. Below 16.0 (4 px/frame) it is 1, below 64.0 it
	    // is 2, below 256.0 it is 4, otherwise 8.
	    speed = AppNHL2006.fixedPow(((Player)actor).dx, 2) + AppNHL2006.fixedPow(((Player)actor).dy, 2);
	    if(speed < 65536)
		step = 0;
	    else if(speed < 262144)
		step = 1;
	    else if(speed < 1048576)
		step = 2;
	    else
		step = 3;

	    moveX = ((Player)actor).dx;
	    moveY = ((Player)actor).dy;
	    
	    stepX = moveX >> step;
	    stepY = moveY >> step;
	    
	    // With a single sub-step the end position is tested before stepping back.
	    if(step == 0) {
		collided = hitsTarget(((Player)actor));
	    }

	    /* step back to the start and advance in sub-steps */
	    ((Player)actor).setPosition(((Player)actor).posX - moveX, ((Player)actor).posY - moveY, ((Player)actor).posZ);
	    int iteration = 1 << step;

	    while(true) {
		if(iteration <= 0) {
		    if(!collided) {
			int sx = moveX & (1 << step) - 1;
			int sy = moveY & (1 << step) - 1;

			if(sx == 0 && sy == 0)
			    break;

			/* Still haven't collided, but having some movement remaining... */
			((Player)actor).setPosition(((Player)actor).posX + sx, ((Player)actor).posY + sy, ((Player)actor).posZ);
		        hitsTarget(actor);
	            }
	            break;
		}
			
		((Player)actor).setPosition(((Player)actor).posX + stepX, ((Player)actor).posY + stepY, ((Player)actor).posZ);
		((Player)actor).dx = stepX;
		((Player)actor).dy = stepY;

		// After a hit the actor's state is advanced and the remaining sub-steps use the new
		// velocity. The steerTarget placement is kept, and the new dx,dy is subtracted so that the
		// next iteration adds the first new sub-step back.
		if(collided = hitsTarget(actor)) {
		    ((Player)actor).updateState(canvas.frameDelta * 1000 >> 12);
	            moveX	= ((Player)actor).dx;
	            moveY	= ((Player)actor).dy;
		    stepX	= moveX >> step;
		    stepY	= moveY >> step;
		    ((Player)actor).setPosition(((Player)actor).posX - ((Player)actor).dx, ((Player)actor).posY - ((Player)actor).dy, ((Player)actor).posZ);
		}
		iteration--;
	    }
	    break;

	default:
	    hitsTarget(actor);
	}

	// Bounds are enforced only when no target was hit. A target hit returns false.
	if(!collided)
	    return keepInBounds(actor);

	return false;
    }
    
    /**
     * Tests to see if an actor has stepped outside of a target.
     * @param idx the target index
     * @param actor the actor for proximity testing
     * @return true if the actor is outside of the target
     */
    public final boolean isOutsideTarget(int idx, Element actor) {
	boolean b = false;

	// The actor counts as outside only when it lies on the side of the target facing targetDir on
	// both axes. The split points are rinkCenterX for x and 491520 (120 px) for y.
	if(targetDir[idx][0] < AppNHL2006.rinkCenterX)
	    b = actor.posX < targetPos[idx][0];
	else
	    b = actor.posX > targetPos[idx][0];

	if(b) {
	    if(targetDir[idx][1] < 491520)
		b = actor.posY < targetPos[idx][1];
	    else
		b = actor.posY > targetPos[idx][1];
	}


	if(b) {
	    int diffX;
	    int diffY;
	    
	    diffX = actor.posX - targetPos[idx][0];
	    diffY = actor.posY - targetPos[idx][1];
	    
	    // The distance must also exceed 18 pixels: 1327104 is 18 squared in fixed point.
	    if(AppNHL2006.fixedMul(diffX, diffX) + AppNHL2006.fixedMul(diffY, diffY) - 1327104 > 0)
		    return true;
	    return false;
	}

	return b;
    }

    public final boolean handleEvent(Element actor, int eventId, Object sender, int amount) {
	AppNHL2006 app;

	app = AppNHL2006.instance;
	
	switch(eventId) {
	case 98765432:
	    // The tile image is released only by a map that is its own parent and in state 1. The
	    // event is always passed on to Element.
	    if(this.parent == this && this.state == 1) {
	        if(tileImage != null) {
		    app.releaseImage(tileImage);
		    tileImage = null;
		}
	    }
	    super.handleEvent(actor, eventId, sender, amount);
	    break;
	default:
	    break;
	}
	
	return false;
    }


    /**
     * Redirects an actor that crossed the boundary of a target.
     */
    public final boolean steerTarget(int idx, Player actor) {
	int x;
	int y;
	int time;
	int collisionX;
	int collisionY;
	int directionX;
	int directionY;
	
	directionX = actor.dx;
	directionY = actor.dy;
	
	int a = 0;
	int b = 0;
	int c = 0;
	
	int t;

	/* solves c*time^2 + b*time + a = 0: time = (-b + sqrt(b^2 - 4*c*a)) / (2*c) */
	
	c =      AppNHL2006.fixedMul(directionX, directionX) + AppNHL2006.fixedMul(directionY, directionY);
	// A tiny nonzero direction can square to zero in fixed point. Scaling it by 25 keeps the same
	// line of travel but moves the start point back 25 times as far.
	if(c == 0) {
	    if(directionX != 0 || directionY != 0) {
		directionX *= 25;
		directionY *= 25;
		c = AppNHL2006.fixedMul(directionX, directionX) + AppNHL2006.fixedMul(directionY, directionY);
	    }
	    
	    if(c == 0)
	        return false;
	}

	// The start is the position before this step, so time runs from there along the direction, and
	// the larger root is where the path crosses the 18-pixel circle.
	x = actor.posX - directionX;
	y = actor.posY - directionY;
	
	collisionX = x - targetPos[idx][0];
	collisionY = y - targetPos[idx][1];
	
	b =     (AppNHL2006.fixedMul(directionX, collisionX) + AppNHL2006.fixedMul(directionY, collisionY)) << 1;
	a =      AppNHL2006.fixedMul(collisionX, collisionX) + AppNHL2006.fixedMul(collisionY, collisionY)  - 1327104;
	t =      AppNHL2006.fixedMul(b, b)   - (AppNHL2006.fixedMul(c, a) << 2);
	if(t >= 0) {
	   time =   AppNHL2006.fixedDivide( -b + AppNHL2006.fixedSqrt(t), (c << 1));
	   
	   x = AppNHL2006.fixedMul(time, directionX) + x;
	   y = AppNHL2006.fixedMul(time, directionY) + y;
	        
	   // The contact point is nudged one pixel toward the midlines.
	   if(x < AppNHL2006.rinkCenterX)
	           x += 4096;
	   else
	           x -= 4096;

	   if(y < 491520)
	           y += 4096;
	   else
	           y -= 4096;

	   // The actor is moved here even when the player branch below returns false.
	   actor.setPosition(x, y, actor.posZ);

	   int part_a, part_b;

	   if(actor == canvas.puck) {
	           /* (b² - a², -2ab) = (c, d)   */
	           /* (-2ab, a² - b²) = (d, -c)  */
	           
	           part_a = targetPos[idx][0] - x;
	           part_b = targetPos[idx][1] - y;

	           // With (a,b) pointing from contact to the target center, the matrix (c,d;d,-c)/m
	           // reverses the velocity component along (a,b) and keeps the tangential one.
	           c = -(AppNHL2006.fixedMul(part_a, part_a) - AppNHL2006.fixedMul(part_b, part_b));
	           
	           int d = -(AppNHL2006.fixedMul(part_a, part_b) << 1);
	           
	           /* m = a² + b²        */
	           int m;
	           m = AppNHL2006.fixedMul(part_a, part_a) + AppNHL2006.fixedMul(part_b, part_b);
	           
	           int v_a;
	           int v_b;
	           /* v = ((c * v_a + d * v_b), (d * v_a - c * v_b)) / m */
	           v_a = AppNHL2006.fixedMul(actor.velX, c) + AppNHL2006.fixedMul(actor.velY, d);
	           v_b = AppNHL2006.fixedMul(actor.velX, d) + AppNHL2006.fixedMul(actor.velY, -c);
	           
	           v_a = AppNHL2006.fixedDivide(v_a, m);
	           v_b = AppNHL2006.fixedDivide(v_b, m);

	           /* n = (a/sqrt(a² + b²), b/sqrt(a² + b²))                    */
	           /* t = v - |v| * restitution * n                             */

                   int n_a;
                   int n_b;

	           n_a = AppNHL2006.fixedPow(part_a, 2) + AppNHL2006.fixedPow(part_b, 2);

		   c = AppNHL2006.fixedSqrt(n_a);
	           n_a = AppNHL2006.fixedDivide(part_a, c);
                   n_b = AppNHL2006.fixedDivide(part_b, c);

		   m = AppNHL2006.fixedPow(actor.velX, 2) + AppNHL2006.fixedPow(actor.velY, 2);
		   
		   m = AppNHL2006.fixedSqrt(m);
		   // The reflected velocity is then pushed away from the target center by 0.6875 of the
		   // puck's speed.
		   m = AppNHL2006.fixedMul(m, 2816) /*0.6875*/;
		   n_a = AppNHL2006.fixedMul(n_a, m);
		   n_b = AppNHL2006.fixedMul(n_b, m);
		   
		   actor.velX = v_a - n_a;
		   actor.velY = v_b - n_b;
		   
		   if((actor.flags & 0x1000) != 0)
		       actor.flags &= ~0x1000;
	           
	           return true;
	   }

	   /*  colliding with a player */
	   int gx = targetPos[idx][0] - x;
	   int gy = targetPos[idx][1] - y;

	   // Players whose contact is more than 18 pixels from the center on either axis are not
	   // steered.
	   if(AppNHL2006.abs(gx) > 73728 || AppNHL2006.abs(gy) > 73728)
	        return false;

	   gx = AppNHL2006.fixedDivide(gx, 73728);
	   gy = AppNHL2006.fixedDivide(gy, 73728);

	   actor.velX = 0;
	   actor.velY = 0;

	   // velX and velY are zeroed and targetVelX/Y gain STEP_SPEED times the per-axis offset
	   // toward the target center.
	   gx = AppNHL2006.fixedMul(actor.STEP_SPEED, gx);
	   gy = AppNHL2006.fixedMul(actor.STEP_SPEED, gy);
	   
	   actor.targetVelX += gx;
	   actor.targetVelY += gy;

	   return true;
	}

       return false;
   }

    /**
     * Loads in tile map data.
     */
    public final int loadLevel(int version) {
	AppNHL2006 app;

	int size;
	int offset = 0;
	int width = 0;

	app = AppNHL2006.instance;

	InputStream is = AppNHL2006.openResource(resId);
	byte[] data = null;
		
	try {
	    // The resource starts with a little-endian 32-bit total size that counts these 4 bytes.
	    size = (is.read() & 0xFF);
	    size |= (is.read() & 0xFF) << 8;
	    size |= (is.read() & 0xFF) << 16;
	    size |= (is.read() & 0xFF) << 24;
	    size = size - 4;

	    data = new byte[size];
	    AppNHL2006.readFully(is, data, size);
	    is.close();
	    
	    offset = 0;
	    // maxTileType is a little-endian 16-bit value at bytes 8-9. The zero-terminated name
	    // starts at byte 20.
	    maxTileType = ( data[8] &0xFF)         + ((data[9]&0xFF)  <<  8);
	    /* skip zero-terminated string */
	    while(data[20 + offset++] != 0) { /* nothing */ }
	    offset++;
	    
	    /* Round up to nearest int */
	    offset += ((offset + 3) & (~3)) - offset;
	    offset += 20;
	    
	    offset += 2;
	    offset += 2;
	    tileCols = (data[offset] &0xFF)  + ((data[offset + 1]&0xFF)  <<  8);
	    offset += 2;
	    tileRows = (data[offset] &0xFF)  + ((data[offset + 1]&0xFF)  <<  8);
	    offset += 2;
	    offset += 12;
	    
	    int mapSize = tileCols * tileRows;
	    tileMap = new byte[mapSize];
	    System.arraycopy(data, offset, tileMap, 0, mapSize);
	    
	    offset += mapSize;
	    offset += ((offset + 3) & (~3)) - offset;
	    
	    mapSize = tileCols * tileRows;
	    tileAttrs = new byte[mapSize];
	    System.arraycopy(data, offset, tileAttrs, 0, mapSize);
	    offset += mapSize;

	    // offset was aligned before the attribute block, so padding by mapSize keeps it aligned.
	    offset += ( mapSize + 3 & ( ~( 3 ) ) ) - mapSize;
	    mapSize = ( tileCols * tileRows );
	    tileExtra = new byte[mapSize];
	    System.arraycopy(data, offset, tileExtra, 0, mapSize);

            super.setPosition(0, 0, 0);
            // Tiles are 16 pixels. For example, 30 columns give 480 px, which is 1966080 in fixed
            // point.
            width = tileCols * 16;
            width <<= 12;
            super.width = width;
            width = tileRows * 16;
            width <<= 12;
            super.height = width;
            super.bounds[2] = super.bounds[0] + super.width;
            super.bounds[3] = super.bounds[1] + super.height;

	    tileImage = app.loadImage(22499336, 0);
	} catch(Exception e) {
	    /* ignore load errors */
	}
	return super.advanceState(version);
    }

    public final void drawTiles(Graphics g) {
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int width = g.getClipWidth();
	int height = g.getClipHeight();

	int offX;
	int offY;
	int startX;
	int startY;
	int endX;
	int endY;
	int pixelX;
	int pixel;

	int tileRow;
	int tileCol;
	
	int tileY;
	int tileX;
		
	offX = canvas.posX + posX;
	offX >>= 12;
	offY = canvas.posY + posY;
	offY >>= 12;

 	// The arithmetic shift floors, so partly visible tiles at a negative offset are included. The
 	// extra 2 tiles cover partial tiles at both clip edges.
 	startX = -offX + clipX >> 4;
 	endX = startX + (width >> 4) + 2;
 	startY = -offY + clipY >> 4;
 	endY = startY + (height >> 4) + 2;
	
	offX = -offX - (startX << 4);
	// offY becomes the screen y of row startY. When startY is clamped to 0 below, offY is moved
	// down by the skipped rows.
	offY = -(-offY - (startY << 4));
	
	if(startY < 0) {
	    offY -= startY << 4;
	    startY = 0;
	}
	
	if(startX < 0) {
	    offX += startX << 4;
	    startX = 0;
	}
	if(endY > tileRows) endY = tileRows;
	if(endX > tileCols) endX = tileCols;
	
	for(tileY = startY; tileY < endY; tileY++) {
	    tileRow = tileY * tileCols;
	    for(tileX = startX; tileX < endX; tileX++) {
	        pixelX = (tileX - startX << 4) - offX;
	        pixel = tileRow + tileX;
	        // Tile 0 is empty, as are values above maxTileType. Tile n is the 16-pixel column at x
	        // = (n-1)*16 in tileImage.
	        if((pixel = tileMap[pixel] & 0xFF) == 0 || pixel > maxTileType)
	            continue;
	        pixel--;
	        tileCol = pixel << 4;
	        g.setClip(pixelX, offY, 16, 16);
	        g.drawImage(tileImage, pixelX - tileCol, offY, 0);
	    }

	    offY += 16;
	}
	// Restores the caller's clip, which the per-tile setClip calls replaced.
	g.setClip(clipX, clipY, width, height);
    }
}
