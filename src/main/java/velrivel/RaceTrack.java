/*
 * Holds one level's physics world plus the bike, draws it and decides crash or finish. loadLevel
 * merges the level and bike files, takes the level's first body as the finish flag, moves every
 * body to the start, and gives the front wheel (shape 0), rider (1) and rear wheel (2) a
 * RiderControl each. paint draws a scrolling background and, during state 7, an overview map; it
 * then centres the camera on the rider and draws the ground, flag and bodies. step runs the
 * physics and, only in RaceScreen state 7, sets state 9 on a crash or 10 at the flag.
 */
package velrivel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Body;
import unnamed.Landscape;
import unnamed.Manifold;
import unnamed.PhysicsFile;
import unnamed.Shape;
import unnamed.SineTable;
import unnamed.Vec2;
import unnamed.World;

public final class RaceTrack extends World
{

	public RaceTrack(GameMidlet gamemidlet)
	{
		game = gamemidlet;
	}

	public final void loadLevel(int l)
	{
		levelNumber = l;
		loadTrackFile("/phy/lvl" + levelNumber + ".phy");
		try
		{
			Body abody[];
			// The level file's first body only marks the finish: its position becomes flagX/flagY,
			// and it is removed before the bike is loaded, so it never collides. A failure here is
			// swallowed and leaves the flag at 0,0.
			if(countBodies() > 0)
			{
				abody = getBodies();
				flagX = abody[0].getPosition().getX();
				flagY = abody[0].getPosition().getY();
				removeBody(abody[0]);
			}
		} catch(Exception _ex) { }
		loadTrackFile("/phy/bikebody.phy");
		addStepListener(new StepListener(game.raceScreen));
		Landscape landscape = getLandscape();
		landscape.getShape().setFlags(1);
		// + binds tighter than <<, so the 30-unit offsets are applied before the shift: a start of
		// (100, 200) gives startX 130 << 12 and startY 170 << 12.
		int startX = landscape.getStart(0).getX() + 30 << 12;
		int startY = landscape.getStart(0).getY() - 30 << 12;

		// Every body in the world at this point, including the level's remaining bodies, is moved
		// to that start point.
		int i1 = countBodies();
		Body abody1[] = getBodies();
		int j = 0;
		for(Body body1; j < i1; j++)
		{
			Shape shape1;
			(shape1 = abody1[j].getShape()).setFlags(1);
			Vec2 vec2 = new Vec2();
			vec2.x = startX;
			vec2.y = startY;
			abody1[j].setPosition(vec2);
			RiderControl control;
			// Only the wheel controllers are kept in fields; the rider's RiderControl is added to
			// the world but not stored. A later body of the same shape type replaces the stored
			// one.
			if(shape1 != null)
				switch(shape1.getType())
				{
					case 0:
						control = new RiderControl(abody1[j], this);
						addController(control);
						body1 = abody1[j];
						frontWheel = body1;
						frontWheelControl = control;
						break;

					case 1:
						control = new RiderControl(abody1[j], this);
						addController(control);
						body1 = abody1[j];
						riderBody = body1;
						break;

					case 2:
						control = new RiderControl(abody1[j], this);
						addController(control);
						body1 = abody1[j];
						rearWheel = body1;
						rearWheelControl = control;
						break;

					default:
						break;
				}
		}
		frameCounter = 0;
		overviewX = 20;
		// Per-level vertical offset for the overview map; levels not listed use -10.
		switch(levelNumber)
		{
		case 16:
		case 19:
			overviewY = 0;
			break;

		case 23:
		case 29:
		case 33:
		case 34:
		case 36:
		case 37:
		case 40:
			overviewY = 10;
			break;

		case 4:
			overviewY = -20;
			break;

		default:
			overviewY = -10;
			break;
		}
		// Room index 0 to 3 for levels 1 to 40; paint uses it to pick the background quarter and
		// the line colours.
		colorIndex = (levelNumber - 1) / 10;
	}

	private void loadTrackFile(String s)
	{
		addWorld(World.readWorld(new PhysicsFile(s)));
	}

	/**
	 * cameraYAccum and xAccum are saved at the end of paint, so the background and overview use
	 * the previous frame's camera (0 on the first frame).
	 */
	public final void paint(Graphics g)
	{
		// YOffset is clamped to the range from screenHeight minus the background height up to 0,
		// so the background never leaves a gap; a 240 screen with a 320 background allows -80 to
		// 0.
		YOffset = cameraYAccum + game.screenHeight - background.getHeight();
		if(YOffset < game.screenHeight - background.getHeight())
			YOffset = game.screenHeight - background.getHeight();
		else
		if(YOffset > 0)
			YOffset = 0;
		if(background != null)
		{
			// The background scrolls at a seventh of the camera's x. Its width holds four room
			// blocks of six tiles each, so a tile is width/24 and the source x is the room block
			// plus tile%6. Example: a width of 1440 gives 60-pixel tiles; scroll -130 uses the
			// magnitude 130, starts at tile 2 drawn at x -10, and a 240-wide screen draws 6 tiles.
			int scroll = xAccum / 7;
			int tileWidth = background.getWidth() / 6 / 4;
			int tileHeight = background.getHeight();
			int tiles = game.screenWidth / tileWidth + 2;
			int whole = Math.abs(scroll) / tileWidth * tileWidth;
			int part = Math.abs(scroll) % tileWidth;
			int tile = Math.abs(scroll) / tileWidth;
			for(int end = tile + tiles; tile < end; tile++)
			{
				game.drawFrame(g, background, tileWidth, tileHeight, tile * tileWidth - whole - part, YOffset, colorIndex * background.getWidth() / 4 + tile % 6 * tileWidth, 0);
			}
		}
		if(game.raceScreen.screenState == 7)
		{
			// scaled-down overview of the track with flag and rider markers
			int left = overviewX + xAccum / 7;
			int top = overviewY + cameraYAccum;
			Landscape landscape = getLandscape();
			switch(colorIndex)
			{
			case 0:
			case 2:
			case 3:
				g.setColor(2, 2, 9);
				break;

			case 1:
				g.setColor(0xff, 200, 200);
				break;

			default:
				break;
			}
			for(int i = 0; i < landscape.getCount(); i++)
				g.drawLine(landscape.getStart(i).getX() / scaleDivisor + left, landscape.getStart(i).getY() / scaleDivisor + top, landscape.getEnd(i).getX() / scaleDivisor + left, landscape.getEnd(i).getY() / scaleDivisor + top);

			// dummySprite holds two frames side by side. The right frame marks the flag, with its
			// bottom at the flag point; the left frame marks the rider, centred and raised by two
			// thirds of its height.
			int markerWidth = dummySprite.getWidth() / 2;
			int markerHeight = dummySprite.getHeight();
			game.drawFrame(g, dummySprite, markerWidth, markerHeight, flagX / scaleDivisor + left, flagY / scaleDivisor + top - markerHeight, markerWidth, 0);
			game.drawFrame(g, dummySprite, markerWidth, markerHeight, riderBody.getPosition().getX() / scaleDivisor + left - markerWidth / 2, riderBody.getPosition().getY() / scaleDivisor - (markerHeight << 1) / 3 + top, 0, 0);
		}
		// The camera puts the rider at a quarter of the screen width and half its height.
		if(riderBody != null)
		{
			game.raceScreen.trackX = riderBody.getPosition().getX();
			game.raceScreen.trackY = riderBody.getPosition().getY();
			g.translate(-riderBody.getPosition().getX() + game.screenWidth / 4, -riderBody.getPosition().getY() + game.screenHeight / 2);
		}
		Landscape landscape = getLandscape();
		switch(colorIndex)
		{
		case 0:
			g.setColor(203, 66, 2);
			break;

		case 1:
			g.setColor(6, 117, 191);
			break;

		case 2:
			g.setColor(158, 60, 56);
			break;

		case 3:
			g.setColor(9, 72, 2);
			break;

		default:
			break;
		}
		for(int i = 0; i < landscape.getCount(); i++)
		{
			// Five lines one pixel apart give the ground a thickness of five pixels.
			for(int dy = 0; dy < 5; dy++)
				g.drawLine(landscape.getStart(i).getX(), landscape.getStart(i).getY() + dy, landscape.getEnd(i).getX(), landscape.getEnd(i).getY() + dy);
		}
		// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the flag image stands on the flag
		// point.
		g.drawImage(flagSprite, flagX, flagY, 36);
		int count = countBodies();
		Body bodies[] = getBodies();
		g.setColor(0);
		// wheels first, the rider on top
		for(int i = 0; i < count; i++)
		{
			Shape s;
			if((s = bodies[i].getShape()) != null && s.getType() != 1)
				drawWheel(g, bodies[i]);
		}
		for(int i = 0; i < count; i++)
		{
			Shape s;
			if((s = bodies[i].getShape()) != null && s.getType() == 1)
				drawWheel(g, bodies[i]);
		}
		// Stored for the next frame's background and overview; the y part is divided by 8, so that
		// layer moves more slowly vertically.
		cameraYAccum = g.getTranslateY() / 8;
		xAccum = g.getTranslateX();
	}

	private void drawWheel(Graphics g, Body body)
	{
		// Both wheel shapes use ringSprite with 9 frames per quarter turn; the rider uses
		// bikeSprite with 45.
		switch(body.getShape().getType())
		{
		case 0:
			drawRotatingSprite(g, ringSprite, body.getPosition().getX(), body.getPosition().getY(), body.getAngle(), 9);
			break;

		case 1:
			drawRotatingSprite(g, bikeSprite, body.getPosition().getX(), body.getPosition().getY(), body.getAngle(), 45);
			break;

		case 2:
			drawRotatingSprite(g, ringSprite, body.getPosition().getX(), body.getPosition().getY(), body.getAngle(), 9);
			break;

		default:
			break;
		}

	}

	// angles are fixed-point radians: 105414356 is a full turn, 26353589 a quarter turn
	private static void drawRotatingSprite(Graphics g, Image image, int x, int y, int angle, int frames)
	{
		// Frames are squares with side equal to the image height, laid in a row. Each quarter turn
		// spans `frames` of them, and the other three quarters reuse them with transform 5, 3 or 6
		// (Sprite TRANS_ROT90, TRANS_ROT180, TRANS_ROT270). Adding half a frame step first rounds
		// to the nearest frame: with 9 frames the step is 2928176 and the offset 1464088, so angle
		// 0 gives quarter 0, frame 0.
		angle += 52707178 / (frames * 4);
		// A single subtraction assumes the incoming angle is below a full turn; a result exactly
		// equal to FULL_TURN gives quarter 4, which means no transform and frame 0.
		if(angle > SineTable.FULL_TURN)
			angle -= SineTable.FULL_TURN;
		int quarter = angle / SineTable.QUARTER_TURN;
		int frame = (angle - quarter * SineTable.QUARTER_TURN) / ( 52707178 / (frames*2) );
		int transform = 0;
		switch(quarter)
		{
		case 1:
			transform = 5;
			break;
		case 2:
			transform = 3;
			break;
		case 3:
			transform = 6;
			break;
		default:
			break;
		}
		// Anchor 3 is HCENTER | VCENTER, so the frame is centred on the body.
		g.drawRegion(image, frame * image.getHeight(), 0, image.getHeight(), image.getHeight(), transform, x, y, 3);
	}

	protected final void step()
	{
		// Checks run after super.step(), so the contacts reflect this step. Once the state leaves
		// 7, later steps stop checking, so a finish is recorded once. Any exception ends the step
		// without effect.
		super.step();
		try {
			boolean hit = false;
			int count = countBodies();
			Body[] bodies = getBodies();
			if(game.raceScreen.screenState == 7)
			{
				for(int i = 0; i < count; ++i)
				{
					if(bodies[i]!=null)
					{
						Manifold[] manifolds = getManifolds(bodies[i]);
						int ip = 0;
						// The manifold array ends at its first null entry. A rider (shape 1)
						// touching a non-dynamic body counts as a crash: the rider body is removed
						// and the popup opens with RETRY selected. break leaves only this body's
						// manifolds; the outer loop continues with hit still true.
						while(manifolds[ip]!=null)
						{
							Body mfbody1 = manifolds[ip].getBody1();
							Body mfbody2 = manifolds[ip].getBody2();
							Shape s1 = mfbody1.getShape();
							Shape s2 = mfbody2.getShape();
							if(s1!=null && s1.getType()==1)
							{
								if(!mfbody2.isDynamic())
								{
									hit = true;
									removeBody(mfbody1);
									break;
								}
							}
							else
							if(s2!=null && s2.getType()==1)
								if(!mfbody1.isDynamic())
								{
									hit = true;
									removeBody(mfbody2);
									break;
								}
							ip++;
						}
						if(hit)
						{
							game.raceScreen.crashed = true;
							game.raceScreen.menuSelection = 1;
							game.raceScreen.screenState = 9;
						}
					}
				}
				// Passing the flag's x finishes the race with NEXT selected (MENU on level 40, which has
				// no next level) and records the result.
				if(!hit && riderBody.getPosition().getX() >= flagX)
				{
					game.raceScreen.menuSelection = levelNumber < 40 ? 2 : 0;
					game.raceScreen.screenState = 10;
					game.saveData.record(levelNumber, game.raceScreen.raceTime);
				}

			}
		}
		catch(Exception e)
		{
			return;
		}
	}

	public final void keyPressed(int keyCode)
	{
		// Does nothing until loadLevel has found a rider body.
		if (riderBody == null)
		{
			return;
		}
	      int angle = 0;

	      switch (keyCode)
	      {
	      case -4:
	        if (frontWheelControl != null)
	        {
				// rider angle converted to degrees
				angle = riderBody.getAngle();
				int quadNum = 0,modBase;
				// 292817 units make one degree (a quarter turn over 90), and adding half of that
				// first rounds to the nearest degree; for example, angle 0 gives 0 and a quarter
				// turn gives 90.
				angle += 146408;
				if (angle > SineTable.FULL_TURN) angle -= SineTable.FULL_TURN;
				quadNum = angle / SineTable.QUARTER_TURN;
				modBase = angle - (quadNum * SineTable.QUARTER_TURN);
				angle = 90 * quadNum + modBase/292817;
				// The degrees are mirrored to 360 minus the angle, and turnTo gets 40 less than
				// that: angle 0 sends 320 and a quarter turn sends 230.
				angle = 360 - angle;
	          frontWheelControl.turnTo(angle-40, 12);
	        }
	        if (rearWheelControl != null)
	        {
	          rearWheelControl.setMode(1);
	        }
	        break;
	      case -3:
	        if (rearWheelControl != null)
	        {
	          rearWheelControl.push(180, 4);
	        }
	        if (frontWheelControl != null)
	        {
	          frontWheelControl.setMode(1);
	        }
	        break;
	      case -2:
	        if (frontWheelControl != null)
	        {
	          frontWheelControl.setMode(4);
	        }
	        if (rearWheelControl != null)
	        {
	          rearWheelControl.setMode(4);
	        }
	        break;
	      case -1:
	        // The front wheel is lifted only when either wheel passes the contact test; the rear
	        // controller is set to mode 1 either way.
	        if ((frontWheelControl != null) &&
	          (isWheelOverEdge(frontWheel) || isWheelOverEdge(rearWheel)))
	        {
	          frontWheelControl.lift(2);
	        }
	        if (rearWheelControl != null)
	        {
	          rearWheelControl.setMode(1);
	        }
	        break;
	      default:
	        // Any other code puts both controllers in mode 1.
	        if (frontWheelControl != null)
	        {
	          frontWheelControl.setMode(1);
	        }
	        if (rearWheelControl != null)
	        {
	          rearWheelControl.setMode(1);
	        }
	        break;
	       }
	      return;
	}
	
	private boolean isWheelOverEdge(Body wheelBody)
	{
	    // Each manifold that involves the wheel overwrites the result, so the last one decides; a
	    // null wheel or no such manifold gives false. The array must end with a null entry.
	    boolean isOverEdge = false;
	    
	    if (wheelBody == null)
	    {
	      return false;
	    }
	    
	    Manifold[] manifolds = getManifolds(wheelBody);
	    for (int i = 0; manifolds[i] != null; i++)
	    {
	      if (manifolds[i].getBody1() == wheelBody) 
	      {
	        isOverEdge = manifolds[i].getContactPoint().y > 0xC000;
	        
	      }
	      else if (manifolds[i].getBody2() == wheelBody) {
	        isOverEdge = manifolds[i].getContactPoint().y + manifolds[i].getBody1().getPosition().y - wheelBody.getPosition().y > 0xC000;
	      }
	    }
	    
	    return isOverEdge;
	}

	Image background;
	Image ringSprite;
	Image bikeSprite;
	Image flagSprite;
	Image dummySprite;
	private GameMidlet game;
	/**
	 * Stays null if loadLevel found no body with that shape type.
	 */
	private Body frontWheel;
	private Body rearWheel;
	private Body riderBody;
	private RiderControl frontWheelControl;
	private RiderControl rearWheelControl;
	private int xAccum = 0;
	private int cameraYAccum = 0;
	private int levelNumber;
	private int flagX;
	private int flagY;
	private int frameCounter;
	private int overviewX;
	private int overviewY;
	private int colorIndex;
	/**
	 * The overview map shrinks track coordinates by this factor.
	 */
	private int scaleDivisor = 5;
	private int YOffset;

	private boolean crashed = false;

}
