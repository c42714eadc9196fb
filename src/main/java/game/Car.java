/*
 * Simulates one race car per instance in fixed-point world units and angles in degrees shifted
 * left by 10 (184320 is 180°). update runs once per frame and dispatches on kind: 0 runs
 * updateState, which reads RaceEngine.keyState and steerAngle, 1 runs updateAi, which follows
 * routeData waypoints, and 2 runs followPath, which replays the x, y, heading triples in path. For
 * kinds 0 and 1 it then handles wall and car contact and rebuilds transform to look along heading,
 * and render copies that transform into the model. Cars share state through RaceEngine statics,
 * the track's per-team wall bits, TrackMap.pointData and the CameraController targets.
 */
package game;

import javax.microedition.lcdui.Graphics;

import zm.GameMIDlet;

public final class Car {
	
    /**
     * Chooses the per-frame routine in update (0 updateState, 1 updateAi, 2 followPath) and, with
     * state, whether render draws the car.
     */
    public int kind;
    /**
     * Indexes RaceEngine.wheelPostures and the track wall bits; team 0 also gets the RaceScreen
     * tune bonuses and the car-contact check in update.
     */
    public int team;
    public int baseSpeed;
    public int extraSpeed;
    /**
     * 0 idle, 1 moving, 2 path finished (kind 2 is then hidden), 5 crash animation, 6 frozen in
     * updateState.
     */
    public int state;
    public int elevation;
    public Transform transform;
    public ModelInstance instance;
    public int turnRate;
    public int headingCopy;
    public int angleStep;
    /**
     * Crash rotation in degrees << 10; zero means no crash is in progress, and render adds a third
     * of it to the model yaw.
     */
    public int crashSpin;
    /**
     * Index into speedSteps and steerRates, so it must stay within 0 to 5.
     */
    public int speedLevel;
    public int speed;
    public int x;
    public boolean flashing = false;
    /**
     * Millisecond countdown, reduced by 20 per update; while positive, both speed routines brake
     * instead of steering toward a limit.
     */
    public int invulnerableTime = -1;
    public int crashCount = 0;
    public boolean hitFlag = false;
    
    public int dx = 0;
    public int dy = 0;
    public float steerHeading = 0;
    public float steerAngle = 0;
    private Vector2 position = new Vector2();
    private Vector2 velocity = new Vector2();
    // steering parameters
    public double steerForce;
    public double steerDamping;
    public double unusedForce;
    private float steerLimit = 2.5F;
    private float gripFactor = 1.2F;
    
    // time registers
    public long lastTickTime = 0;
    public long turnProgress = 0;
    /**
     * Replaced in the constructor by team * 1500; while turnProgress is below it, steerByStep adds
     * extraSpeed, and updateAi skips car avoidance.
     */
    public int turnDuration = 4000;

    public int angle;
    public boolean headingInit = false;
    public boolean blocked = false;
    public boolean slowedDown = false;
    public int tileIndex;
    public int prevTile;
    public int attempts = 0;
    public int bearing;
    public int targetCarIndex = 0;
    /**
     * Set only for kind 1: index 0 is the current tile id, 2 the lane, 4 and 5 the next waypoint;
     * moveAlongTrack advances it in place.
     */
    public int[] routeData;
    /**
     * Flat triples of x / 10, y / 10 and heading / 100, read by followPath.
     */
    public short[] path;
    public int timer;



    /**
     * Speed limit for each speedLevel; steerRates below gives the matching acceleration per 100 ms
     * tick.
     */
    public static final long[] speedSteps = new long[] {150, 225, 337, 450, 562,
		    750};
    public static int[] steerRates = new int[] {37, 45, 52,30,7,7};

    public long lastCollisionTime = 0;
    
	public static final byte[] colorCodes = { 75, 80, 83 };
	public static final byte[] paletteIndices = { 4, 3, 1 };
		

    public Car(ModelInstance model, ModelInstance secondary,
	    int kind, short[] path, float[] tsize, int team, int desiredSpeed) {
		this.transform = new Transform();
	
	this.instance = model;
	this.kind = kind;
	this.team = team;
	this.path = path;
	if (kind == 1) {
	    // The route starts at the track cursor that setSegmentPosition(0, 0, 0) leaves in
	    // TrackMap.cursorX and cursorY.
	    RaceEngine.track.setSegmentPosition(0, 0, 0);
	    routeData = new int[]{0, 1, 1, 0, TrackMap.cursorX, TrackMap.cursorY};
	}
	reset();
	 
	baseSpeed = desiredSpeed;
	// Example: team 2 gives extraSpeed 360 and turnDuration 3000; team 0 gives turnDuration 0, so
	// the extra speed never applies.
	extraSpeed = (team < 4 ? 4 : team) * 90;
	turnDuration = team * 1500;
    }
    
    
    

    /**
     * Places the car on the first tile id of the track, one tile being 33100 units, with the
     * camera point 5000 units behind and heading 180°.
     */
    public final void reset() {
        if (RaceEngine.track != null) {
                short index = RaceEngine.track.tileIds[0];
		x = (index % RaceEngine.track.width) * 33100;
		elevation = 0;
	    this.y = (index / RaceEngine.track.width) * 33100;
	} else {
		this.y = 0;
		elevation = 0;
	    x = 0;
	}
		// Without a track the car sits at the origin.
		this.cX = this.x;
		this.cY = elevation;
		this.cZ = this.y - 5000;
		
	    
	    // position keeps the coordinates divided by 1024.
	    position.x = x / 1024;
	    position.y = y / 1024;
	    velocity.reset();

	    pathIndex = 0;
	    stepCountdown = 0;


	    
	    this.setHeading(184320);
	    dist = 0;
    }

    /**
     * Skips finished path cars and kind 1 cars in subMode 2.
     */
    public final void render(Graphics g) {
	if (state == 2 && kind == 2) {
	    return;
	}
	if (RaceEngine.subMode == 2 && kind == 1) {
	    return;
	}
    
	instance.posture.copyFrom(transform);
	

	// Each team's wheel posture is created once, from the first transform seen, and is reused
	// afterwards.
	if (RaceEngine.wheelPostures[team] == null) {
	    RaceEngine.wheelPostures[team] = new Transform();
	    RaceEngine.wheelPostures[team].copyFrom(transform);
	}
	GameCanvas.wheelMesh.posture.copyFrom(RaceEngine.wheelPostures[team]);
	int m = angleStep / 3;

	// Converts degrees << 10 to a 4096-per-turn yaw using a third of the angle; crashSpin 92160
	// (90°) gives 30720 * 4096 / 368640 = 341, about 30°.
	int yaw = m * 4096 / 368640;
	m = crashSpin / 3;

	    yaw += m * 4096 / 368640;

	Renderer.flush();
	if (kind != 1) {
	    	    // The same rotation is applied before and after update, so the posture is rotated
	    	    // twice by yaw when kind is not 1.
	    	    instance.posture.rotate(0, 4096, 0, yaw);

	}
	instance.update();
	

	if (kind != 1) {
	    	    instance.posture.rotate(0, 4096, 0, yaw);

	}
	
    }

  
    public int y;
    private int lastX;
    private int lastY;
    public int cX;
    public int cY;
    public int cZ;
    public int dist = 0;
    
    /**
     * lastX and lastY keep the pre-move point, so the collision tests check the segment the car
     * moved along this frame.
     */
    public final void update(long elapsed) {
    	
    	lastX = x;
    	lastY = y;
	switch (kind) {
	case 0:
	    updateState();
	break;
	case 1:
	    updateAi(elapsed);
	break;
	case 2:
	    followPath(elapsed);
	break;
	}
	

	if (kind != 2) {
	    if (kind == 0) {
			if (RaceEngine.track.collidesEdges(lastX, lastY, x, y)) {
				// An edge hit toggles flashing, drops speedLevel to 0 and starts a 2000 ms
				// invulnerability window unless one is already running, which then lasts 100
				// updates.
				flashing = !flashing;
				speedLevel = 0;
				if (invulnerableTime <= 0) {
					invulnerableTime = 2000;
				}
			}
			if (invulnerableTime >= 0) {
				invulnerableTime -= 20;
			}
			if (RaceEngine.track.collides(lastX, lastY, x, y, true)) {
				// A wall hit while already in a crash only snaps the car back to the hit point; a
				// new crash starts only when crashSpin is zero.
				if (crashSpin == 0) {
					crashCount++;
					// A wall crash makes the crash animation creep backward, while a car-contact
					// crash below creeps forward.
					reversing = true;
					x = RaceEngine.hitX;
					y = RaceEngine.hitY;
					position.x = x / 1024.0F;
					position.y = y / 1024.0F;
					state = 5;
					crashSpin = 92160;
					if (GameMIDlet.soundEnabled) {
						SoundManager.getInstance().play(
								GameMIDlet.colExtSoundId, false);
					}
					if (GameMIDlet.active) {
						GameMIDlet.display.vibrate(500);
					}
				} else {
					x = RaceEngine.hitX;
					y = RaceEngine.hitY;
					position.x = x / 1024.0F;
					position.y = y / 1024.0F;
				}
			}
		}
		// Contact at or above this speed turns into a crash; team 0 adds RaceScreen.nitroTune.
		int crashSpeed = 150;
		if (team == 0) {
			crashSpeed += RaceScreen.nitroTune;
		}
		if (RaceEngine.subMode != 1) {
			if (team == 0) {
				for (int a = 0; a < RaceEngine.vehicles.length; a++) {
					Car other = RaceEngine.vehicles[a];
					// Coordinates are shifted right by 5 before squaring, so 500 means a real
					// distance under about sqrt(500) * 32, roughly 715 units, on the same tile.
					if (other != this && (other.tileIndex == tileIndex)
							&& (RaceEngine.distanceSquared(x >> 5,
									y >> 5, other.x >> 5, other.y >> 5) < 500L)) {
						if ((speed >= crashSpeed) && (kind == 0)) {
							reversing = false;
							state = 5;
							crashSpin = 92160;
							if (GameMIDlet.soundEnabled) {
								SoundManager.getInstance().play(
										GameMIDlet.colSoundId, false);
							}
							if (GameMIDlet.active) {
								GameMIDlet.display.vibrate(500);
							}
						} else {
							lastCollisionTime = RaceEngine.nowTime;
							hitFlag = true;
							if (kind == 0) {
								// Moves this car to that 715-unit distance from the other car
								// along the direction from it to this car's previous point, stops
								// this car and sets the other to 190.
								float mag = (float) Math.sqrt(500.0D) * 32.0F;

								Vector2 push = new Vector2(lastX - other.x, lastY - other.y);

								push.scale(mag);

								x = other.x + (int) push.x;
								y = other.y + (int) push.y;

								speed = 0;
								other.speed = 190;
								if (other.kind == 0 || kind == 0) {
									if (GameMIDlet.active) {
										GameMIDlet.display.vibrate(500);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	transform.setIdentity();
	transform.translate(x, elevation - 100, y);

	// The look-at point is 5000 units ahead along heading; cosine and sine are scaled by 1024, so
	// the product is shifted right by 10.
	cX = (int) (RaceEngine.cosine(heading) * 5000L >> 10) + x;
	cZ = (int) (RaceEngine.sine(heading) * 5000L >> 10) + y;
	cY = 0;
	
	transform.lookAt(x, elevation, y, cX, cY, cZ, 0, 4096, 0);
	transform.scale(7000, 7000, 7000);
		

	if (RaceEngine.wheelPostures[team] == null) {
	    RaceEngine.wheelPostures[team] = new Transform();
	    RaceEngine.wheelPostures[team].copyFrom(transform);
	}
	transform.getElement(3);
	transform.getElement(11);
    }
   /**
    * Sets speed toward a limit read from TrackMap pointData for the tile given by slot; index slot*2
    * is the speed share and slot*2+1 the acceleration.
    */
   private void steerByStep(int slot){
		if(invulnerableTime > 0) 
		{
			
	    	// While invulnerable the car brakes in steps: 400 at speed 375 or more, 120 from 170
	    	// to 374, nothing below.
	    	if((RaceEngine.nowTime - lastTickTime)>100)
	    	{
	    		lastTickTime = RaceEngine.nowTime;
			    if (speed >= 375 ) {
				   speed -= 400;
			       }
			    else if(speed >= 170){
			      speed -= 120;
			       }
	    	}
			return;
		}
		 int turnFactor = baseSpeed;
	    if(turnProgress < turnDuration){
	    	turnFactor += extraSpeed;
	    	turnProgress += 20;
	    }
		int speedLim=0;
		int acc = Math.abs(TrackMap.pointData[(slot << 1) + 1]);
	    speedLim = turnFactor * TrackMap.pointData[(slot << 1)] / 100;
	    if(team == 0){ 
	    acc += RaceScreen.engineTune + RaceScreen.brakeTune;
	    speedLim += RaceScreen.gearTune;
	    }
	    if((RaceEngine.nowTime - lastTickTime)>100)
		{
		lastTickTime = RaceEngine.nowTime;
		if (speed < speedLim)
		    speed += acc;
		else if( speed > speedLim)
		    speed -= acc;
		}
		   
    }

    

	
    /**
     * Same stepping as steerByStep but the limit and acceleration come from the speedLevel tables,
     * e.g. level 2 gives limit 337 and step 52, with team 0 tune bonuses added.
     */
    private void updateSpeed() {
    	if(invulnerableTime > 0)
		{  
    		
	    	if((RaceEngine.nowTime - lastTickTime)>100)
	    	{
		    	lastTickTime = RaceEngine.nowTime;
			    if (speed >= 375 ) {
				   speed -= 400;
			       }
			    else if(speed >= 170){
			      speed -= 120;
			       }
	    	}
			return;
		}
    	int acc = steerRates[speedLevel];
    	int speedLim = (int) speedSteps[speedLevel];
    	if(team == 0){
    	acc += RaceScreen.engineTune + RaceScreen.brakeTune;
    	speedLim += RaceScreen.gearTune;
    	}
    	if((RaceEngine.nowTime - lastTickTime)>100)
    	{
    	    lastTickTime = RaceEngine.nowTime;
        if (speed < speedLim)
    	speed += acc;
    	else if( speed > speedLim)
    	speed -= acc;
    	}	
    }


    
   

    /**
     * Maps a tile type to a hint frame in groups of three: types 3 to 5 give 0, 6 to 8 give 1,
     * anything below 3 gives 0.
     */
    private static int scaleIndex(int type) {
	int idx;
	idx = type - 3;
	if (idx >= 0) {
	    return idx / 3;
	}
	return 0;
    }

  


    public boolean reversing = false;
    
    private void updateState() {
    	switch (state) {
    	case 0:
    		return;
    	case 1: // racing
    		 // hitFlag clears 1500 ms after the last car contact.
    		 if ((RaceEngine.nowTime - lastCollisionTime) >= 1500L) {
	     	        hitFlag = false;
	     	    }
    		
    		    // Steering force and damping shrink with speed: at speed 0 they are 0.04 and
    		    // 0.007, and at 750 both reach 0.
    		    steerForce = (375 - speed / 2) * 0.020F * 2 / 375f ;
    	        steerDamping = (375 - speed / 2) * 0.007F / 375f;
    	     // reset last wall occupied
    	        if (tileIndex != -1)
    	            RaceEngine.track.clearWallBit(team, tileIndex);
    	        // dist counts movement within the current tile and restarts when the tile changes.
    	        if (tileIndex != prevTile) {
    	            dist = 0;
    	        }
    	        // The camera zoom and height move by 10 per update toward their targets and only
    	        // take a new target once within 250 or 17, e.g. speed 375 sets zoomTarget 1250 and
    	        // heightTarget 87.
    	        if(Math.abs(CameraController.iZoomOffset -CameraController.zoomTarget)>= 250)
    	        {
    	        	CameraController.zoomValue = CameraController.moveToward(CameraController.iZoomOffset, CameraController.zoomTarget, 10);
    	        	CameraController.iZoomOffset = CameraController.zoomValue;
    	        }
    	        else
    	        {
    	        	CameraController.iZoomOffset = CameraController.zoomValue;
    	            CameraController.zoomTarget = (speed * 100 / 750) * 2500 / 100;
    	        }
    	        if(Math.abs(CameraController.iYawOffset - CameraController.heightTarget)>= 17)
    	        {    	        	
    	        	CameraController.heightValue = CameraController.moveToward(CameraController.iYawOffset, CameraController.heightTarget, 10);
    	        	CameraController.iYawOffset = CameraController.heightValue;
    	        }
    	        else
    	        {
    	        	CameraController.iYawOffset = CameraController.heightValue;
    	            CameraController.heightTarget = (speed * 100 / 750) * 175 / 100;
    	        }
    	        // update current tile
    	        prevTile = tileIndex;
    	        tileIndex = RaceEngine.track.tileIndexAt(x, y);
    	          
    	         tileIndex = RaceEngine.track.indexOfTileId(tileIndex);
    	         // current tile type
    	        if (tileIndex != -1) {
    	            GameCanvas.turnHintFrame = scaleIndex(TrackMap.typeOf(RaceEngine.track.tiles[RaceEngine.track.tileIds[tileIndex]]));
    	            // The car's team bit moves from the old tile to the new one, so the track
    	            // knows which tiles each team occupies.
    	            RaceEngine.track.addWallBit(team, tileIndex);
    	        }    	       
    	        if (RaceEngine.steerLocked && tileIndex != -1){
    	        	 steerByStep(tileIndex);
    		        // speedLevel becomes the highest step whose speed the car has reached.
    		        for (int a = 0; a < speedSteps.length; a++) {
    			    if (speed >= speedSteps[a]) {
    				speedLevel = a;
    			    }
    			}
    	        }
    	        else
    	        	updateSpeed();
    	        	
    	          if(RaceEngine.keyState ==0){
	        	    steerAngle= (float) RaceEngine.approach(steerAngle, 0.0F, steerDamping);
    	          } 
    	          else{
    	        	  
    	        	  steerAngle= (float) RaceEngine.approach(steerAngle, 0.0F, steerForce/(1-RaceScreen.tireTune));
    	          }
      	        // The move uses dx and dy from the previous update, so a new heading or speed
      	        // takes effect one frame later.
      	        x += dx;
    	        y += dy;
    	       dist += Math.abs(dx)+Math.abs(dy);
    	        // steerHeading is offset by π and scaled by 1024, then normalised by toFixedAngle.
    	        heading = (int) ((steerHeading + 3.141592653589793D) * 1024.0D);
    
    	        angleStep = (int) (steerAngle * 1024.0F);
 
    	        heading = RaceEngine.toFixedAngle(heading);
    	        angleStep = RaceEngine.toFixedAngle(angleStep);
    	        dx = (int) (RaceEngine.cosine(heading) * speed >> 10);
    	        dy = (int) (RaceEngine.sine(heading) * speed >> 10);
    	        		 
    		break;
    	// Crash: the car creeps 100 units per update, backward after a wall hit, until crashSpin
    	// reaches 0x10E000.
    	case 5: // crash
    		// Starting from 92160 (90°) in 20° steps, the crash lasts 50 updates before crashSpin
    		// reaches 1080°.
    		crashSpin += 20480;
    		dx = (int) (RaceEngine.cosine(heading) * 100L >> 10);
    	    dy = (int) (RaceEngine.sine(heading) * 100L >> 10);
        	if(!reversing){
        		x += dx;
        		y += dy;
        		}
        		else{
        		x -= dx;
        		y -= dy;
        }    			
    		if (crashSpin >= 0x10E000) {
	    	crashSpin = 0;
	    	// A car still invulnerable restarts at 170 instead of from rest.
	    	speed = invulnerableTime > 0 ? 170 : 0;
	    	crashCount = 0;
	    	speedLevel = 0;
	    	state = 1;
	    	return;
	        }
    	break;
    	case 6:
    		return;
    	default:
    	break;
    	}
    }

    
    /**
     * Also resets lastX and lastY so the next collision segment does not start from the old spot.
     */
    public final void setPosition(int px, int py) {	// <<10
	this.x = px;
	this.y = py;
	lastX = px;
	lastY = py;
	position.x = px / 1024.0F;
	position.y = py / 1024.0F;
    }

    
    public int heading;
    public int moveHeading;
    public final void setHeading(int h) {  // <<10
	heading = h;
	headingCopy = h;
    }
    
    /**
     * Looks for another car whose bearing, in whole degrees, lies within spread of face and whose
     * squared distance, after dividing coordinates by 32, is at most maxDistSq.
     */
    private boolean hasNearbyCar(float face, int spread, int maxDistSq) {

	int faceDeg = (int) face;
	// Assumes RaceEngine.vehicles holds at least 7 cars.
	for (int i = 0; i < 7; i++) {
	    Car other;
	    other = RaceEngine.vehicles[i];
	    long dist = RaceEngine.distanceSquared(x >> 5,
		    y >> 5, other.x >> 5,
		    other.y >> 5);
	    if (other != this) {
	    	int fixedBearing = RaceEngine.toFixedAngle(RaceEngine.atan2Deg(other.y - y, other.x - x));
		int bearingDeg = fixedBearing/1024; 
		// The difference is wrapped into -180 to 179; e.g. face 350 and bearing 10 give 20, inside
		// a spread of 55.
		if (Math.abs(RaceEngine.positiveMod(bearingDeg - faceDeg + 180, 360) - 180) <= spread
			&& dist <= maxDistSq) {
		    // The second assignment wins, so targetCarIndex ends up holding the other car's team,
		    // which updateAi uses to index RaceEngine.vehicles.
		    targetCarIndex = other.speed;
		    targetCarIndex = other.team;
		    return true;
		}
	    }
	}
	return false;
    }

   
    

    
    
    
    private void updateAi(long elapsed) {
	if (state == 0)
	    return;
	if (state == 2) {
	    return;
	}
	// Avoidance waits until the turn boost has ended, then looks for a car within 55° ahead and
	// within a squared distance that grows with speed: 375 gives 150000 * 50 / 100 = 75000.
	timer -= elapsed;
	int target = bearing/1024;
		if (turnProgress >= turnDuration) {

		    if (hasNearbyCar(target, 55,150000
			    * (speed *100/750)/100)) {
		    	// Avoidance only happens within one tile index of vehicles[0].
		    	int tileGap = tileIndex - RaceEngine.vehicles[0].tileIndex;
				if (tileGap>=-1&& tileGap <=1) {
		    	// avoid other cars		    
		    int lane = routeData[2];
		    // On the pass a = -1 only a move to lane - 1 is tried; on a = 1 it tries lane + 1
		    // (lanes 0 and 1), then lane - 1, then slows to 70% of the target car's speed; blocked
		    // and slowedDown stop repeats.
		    for(int a=-1;a<2;a+=2)
				{
			    if(a == 1 && ((lane +1)< 2) && !hasNearbyCar(target + 90, 90, 4500) && !blocked){
			    	blocked = true;
			    	routeData[2]=lane+1;
			    	attempts = 0;
			    }
			    else  if( ((lane-1)>= 0) && !hasNearbyCar(target - 90, 90, 4500) && !blocked){
			    	blocked = true;
			    	routeData[2] = lane-1;
			    	attempts = 0;
			    }
			    else  if( a == 1 && routeData[2] == lane && !slowedDown){
			    	attempts = 0;
			    	slowedDown = true;
			    	speed =70 * RaceEngine.vehicles[targetCarIndex].speed/100 ;
			    }
				}   		    
		}
		    } else { blocked = false; slowedDown = false; }
		}

			// advance route waypoints
		    while (RaceEngine.distanceSquared(x, y, routeData[4], routeData[5]) < 1000000L) {
		    	// Each waypoint within 1000 units (squared 1000000) advances the route; after two
		    	// advances the avoidance flags clear.
		    	RaceEngine.track.moveAlongTrack(routeData);
		        if(attempts >=2){
		        	blocked = false;
		        	slowedDown = false;
		        }
		        else
		        	attempts++;
		    }
		    if (tileIndex != prevTile) {
	            dist = 0;
	        }
		    // track occupied cell
		    prevTile = tileIndex;	
		    RaceEngine.track.clearWallBit(team, tileIndex);
		    tileIndex = RaceEngine.track.indexOfTileId(routeData[0]);		 
		    RaceEngine.track.addWallBit(team, tileIndex);
		    // A blocked car faster than its target brakes by the tile's acceleration instead of
		    // steering toward the tile speed.
		    if(blocked && speed > RaceEngine.vehicles[targetCarIndex].speed)
		    	speed -=Math.abs(TrackMap.pointData[(tileIndex << 1)+ 1]);
		    else if(!slowedDown)
		    	this.steerByStep(tileIndex);
		    
		// bearing to next waypoint
	    bearing = RaceEngine.toFixedAngle(RaceEngine.atan2Deg(routeData[5]-y,routeData[4]-x)) ;    	
    	
	  float pressure = 0.0F;
	  this.steerHeading = bearing;
	  this.steerHeading /= 1024; 
	  // Converts the waypoint bearing to degrees.
    	
    	
	    this.x += this.dx;
	    this.y += this.dy;
	    this.dist += Math.abs(this.dx)+Math.abs(this.dy);
	    this.moveHeading = (int) (this.steerHeading * 1024.0F);
	    this.angleStep = (int) (this.steerAngle * 1024.0F);
	    this.dx = (int) (RaceEngine.cosine(this.moveHeading) * speed >> 10);
	    this.dy = (int) (RaceEngine.sine(this.moveHeading) * speed >> 10);
	    // The motion direction plus 270° becomes the target angle, and a negative angle is wrapped
	    // up by 360°.
	    this.angle = RaceEngine.toFixedAngle(RaceEngine.atan2Deg(this.dy, this.dx)) + 276480;
	if (!(this.angle >> 10 >= 0)) {
	    this.angle = (this.angle >> 10) + 360 << 10;
	}
	    // The first update snaps heading to the target; later ones ease toward it with lerpAngle
	    // by 108.
	    if (!this.headingInit) {
	    	this.heading = this.angle;
	    	this.headingInit = true;
	    	return;
	    }
	    if (this.angle != this.heading) {
	    	this.heading = RaceEngine.lerpAngle(this.heading,
		    (this.angle), 108);
		}
	}

    private int pathIndex;
    private int stepCountdown;

    private void followPath(long dt) {
	if (path == null) {
	    return;
	}
	if (state == 0) {
		x = path[pathIndex] * 10;
	    y = path[pathIndex + 1] * 10;
	    headingCopy = path[pathIndex + 2] * 100;
	    
	} else if (state == 1) {
	    // One path triple lasts 100 updates; the countdown runs first, so on entering state 1
	    // pathIndex is already 3 before pathIndex - 3 is read.
	    stepCountdown -= 1;
	    if (stepCountdown <= 0) {
		stepCountdown = 100;
		pathIndex += 3;
		// Past the last full triple the car becomes state 2, which render hides.
		if (pathIndex + 2 > path.length) {
		    state = 2;
		    return;
		}
	    }
	    try {
		// The ratio falls from 1024 to 10 across the 100 updates of a segment.
		int lerpRatio = stepCountdown * 1024 / 100;
		int prevX = x;
		int prevY = y;
		x = RaceEngine.lerp(path[pathIndex] * 10, path[pathIndex - 3] * 10,
			lerpRatio);
		y = RaceEngine.lerp(path[pathIndex + 1] * 10, path[pathIndex - 2] * 10,
			lerpRatio);
		headingCopy = RaceEngine.lerpAngle(path[pathIndex + 2] * 100,
			path[pathIndex - 1] * 100, lerpRatio);
		velocity.x = (x - prevX) / dt;
		velocity.y = (y - prevY) / dt;
		Math.sqrt(velocity.x * velocity.x
			+ velocity.y * velocity.y);
	    } catch (ArrayIndexOutOfBoundsException e) {
		e.printStackTrace();
		state = 2;
	    }
	}
	angle = headingCopy;
	if (!(angle >> 10 >= 0)) {
	    angle = (angle >> 10) + 360 << 10;
	}
	if (!headingInit) {
			heading = angle;
	    headingInit = true;
	    return;
	}
	if (angle != this.heading) {
		heading = RaceEngine.lerpAngle(heading,
		(angle), 108);

	}
    }

}
