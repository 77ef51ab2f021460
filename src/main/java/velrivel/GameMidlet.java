package velrivel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: one full-screen canvas that shows the level menu (state 8) or a race (state 7), and
 * the race loop that steps the world once per time step. Paint, keys and steps hold the MIDlet's
 * lock, so they never touch the world at the same time.
 */
public final class GameMidlet extends MIDlet implements Runnable
{

	public GameMidlet()
	{
		canvas = new Canvas() {
			protected void paint(Graphics g)
			{
				paintScreen(g);
			}

			protected void sizeChanged(int w, int h)
			{
				setSize(w, h);
			}

			protected void keyPressed(int keyCode)
			{
				keyEvent(keyCode, true);
			}

			protected void keyReleased(int keyCode)
			{
				keyEvent(keyCode, false);
			}

			protected void pointerPressed(int x, int y)
			{
				pointerEvent(x, y, true);
			}

			protected void pointerReleased(int x, int y)
			{
				pointerEvent(x, y, false);
			}
		};
		canvas.setFullScreenMode(true);
		touchScreen = canvas.hasPointerEvents();
		setSize(canvas.getWidth(), canvas.getHeight());
		saveData = new SaveData();
		raceScreen = new RaceScreen(this);
		roomMenu = new Menu();
		levelMenu = new Menu();
		state = 8;
	}

	protected void startApp()
	{
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		stopRace();
	}

	private void setSize(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
		// extraWidth is how much wider than 320 px the screen is, and is negative on a narrower
		// screen.
		extraWidth = w - 320;
	}

	/**
	 * Draws the w x h region of img at srcX,srcY to x,y.
	 */
	final void drawFrame(Graphics g, Image img, int w, int h, int x, int y, int srcX, int srcY)
	{
		g.drawRegion(img, srcX, srcY, w, h, 0, x, y, 20);
	}

	final synchronized void startRace(int level)
	{
		try {
			// If an image fails to load, the race still starts. While controlsImage is null,
			// pointerEvent ignores the touch buttons.
			raceScreen.hudBackground = Image.createImage("/hud.png");
			if(touchScreen)
				raceScreen.controlsImage = Image.createImage("/controls.png");
		} catch(Exception e) {}
		raceScreen.init(level);
		state = 7;
		// raceLoop is set before start(), so the new thread's first loop check finds itself as the
		// current loop.
		raceLoop = new Thread(this);
		raceLoop.start();
	}

	/**
	 * Ends the race loop; the menu opens on the race's room and level.
	 */
	final synchronized void stopRace()
	{
		// Clearing raceLoop ends the loop at its next check; nothing waits for the thread. Levels
		// are 1-based: level 23 opens room 2, level index 2.
		raceLoop = null;
		roomMenu.selectedIndex = (raceScreen.currentLevel - 1) / 10;
		levelMenu.selectedIndex = (raceScreen.currentLevel - 1) % 10;
	}

	public void run()
	{
		Thread self = Thread.currentThread();
		while(raceLoop == self)
		{
			long start = System.currentTimeMillis();
			int period;
			synchronized(this)
			{
				RaceTrack track = raceScreen.raceTrack;
				// Checked again under the lock, because stopRace or a new race may have replaced
				// raceLoop after the unlocked check.
				if(raceLoop != self || track == null)
					break;
				track.step();
				// The time step has 12 fraction bits in seconds. For example, a step of 68 (about
				// 1/60 s) gives 68 * 1000 / 4096 = 16 ms.
				period = track.getTimeStep() * 1000 / 4096;
			}
			// repaint only queues a paint. paintScreen takes the lock itself, so this call stays
			// outside the block.
			canvas.repaint();
			try {
				// Sleeps for the rest of the period, but at least 1 ms, so a step that overran
				// still yields.
				Thread.sleep(Math.max(1, start + period - System.currentTimeMillis()));
			} catch(InterruptedException e) {}
		}
	}

	private synchronized void paintScreen(Graphics g)
	{
		if(state == 8)
			paintMenu(g);
		else if(raceScreen.raceTrack != null)
		{
			raceScreen.raceTrack.paint(g);
			// Resets to the screen origin and the full clip before the HUD, whatever the track's
			// paint left behind.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, screenWidth, screenHeight);
			raceScreen.paint(g);
		}
	}

	/**
	 * Level menu: the room's ten levels, each locked, or open with its best time and stars.
	 */
	private void paintMenu(Graphics g)
	{
		int room = roomMenu.selectedIndex;
		g.setColor(0x203048);
		g.fillRect(0, 0, screenWidth, screenHeight);
		TextRenderer.drawText(g, "< ROOM " + (room + 1) + " >", screenWidth / 2, 8, 17, TextRenderer.defaultStyle, 2);
		for(int i = 0; i < 10; i++)
		{
			// Five 60 px cells make a 300 px row centred on the screen; the second row is 84 px
			// lower.
			int x = screenWidth / 2 - 150 + i % 5 * 60;
			int y = 40 + i / 5 * 84;
			int time = saveData.bestTimes[room][i];
			if(i == levelMenu.selectedIndex)
			{
				g.setColor(0xffcc00);
				g.fillRect(x, y - 3, 60, 80);
			}
			g.setColor(time == 0 ? 0x404850 : 0x3870b0);
			g.fillRect(x + 3, y, 54, 74);
			TextRenderer.drawText(g, "" + (room * 10 + i + 1), x + 30, y + 4, 17, TextRenderer.defaultStyle, 1);
			// A best time of 0 marks a locked level, and 1 an open level with no finished time.
			TextRenderer.drawText(g, time == 0 ? "LOCKED" : time == 1 ? "--:--" : RaceScreen.formatTime(time), x + 30, y + 30, 17, smallStyle, 1);
			for(int s = 0; time != 0 && s < 3; s++)
			{
				g.setColor(s < saveData.levelStars[room][i] ? 0xffe000 : 0x202838);
				g.fillArc(x + 11 + s * 13, y + 54, 11, 11, 0, 360);
			}
		}
		TextRenderer.drawText(g, "ARROWS: CHOOSE   ENTER: START", screenWidth / 2, screenHeight - 4, 33, smallStyle, 1);
	}

	final synchronized void keyEvent(int keyCode, boolean pressed)
	{
		if(state != 8)
		{
			if(pressed)
			{
				// Records the screen state at press time, so the release can tell whether the
				// screen changed meanwhile.
				pressState = raceScreen.screenState;
				raceScreen.keyPressed(keyCode);
			} else
				// a key held over the end of the race frees the rider but leaves the result menu
				raceScreen.keyReleased(pressState == raceScreen.screenState ? keyCode : 0);
		} else if(pressed)
		{
			int level = levelMenu.selectedIndex;
			int room = roomMenu.selectedIndex;
			switch(keyCode)
			{
			// Negative codes are the device's direction and select keys; 50, 56, 52, 54 and 53 are
			// the keypad codes of 2, 8, 4, 6 and 5.
			case -1:
			case 50:
				// Adding 3 steps back one room with wrap-around: room 0 goes to 3.
				roomMenu.selectedIndex = (room + 3) % 4;
				break;
			case -2:
			case 56:
				roomMenu.selectedIndex = (room + 1) % 4;
				break;
			case -3:
			case 52:
				// Adding 9 steps back one level with wrap-around: level 0 goes to 9.
				levelMenu.selectedIndex = (level + 9) % 10;
				break;
			case -4:
			case 54:
				levelMenu.selectedIndex = (level + 1) % 10;
				break;
			case -5:
			case 53:
				// a zero best time marks a locked level
				if(saveData.bestTimes[room][level] != 0)
					startRace(room * 10 + level + 1);
				break;
			default:
				break;
			}
		}
		canvas.repaint();
	}

	/**
	 * During a race the three touch buttons act as LEFT, UP and RIGHT while held.
	 */
	final synchronized void pointerEvent(int x, int y, boolean pressed)
	{
		raceScreen.touchX = x;
		raceScreen.touchY = y;
		if(!pressed)
		{
			// A release sends the release of the button that was pressed, wherever the finger
			// lifts.
			if(pointerKey != 0)
				keyEvent(pointerKey, false);
			pointerKey = 0;
		} else if(state != 8 && raceScreen.controlsImage != null && y >= raceScreen.buttonY)
		{
			int w = raceScreen.controlsImage.getWidth() / 3;
			if(x >= raceScreen.leftButtonX && x < raceScreen.leftButtonX + w)
				pointerKey = -3;
			else if(x >= raceScreen.middleButtonX && x < raceScreen.middleButtonX + w)
				pointerKey = -1;
			else if(x >= raceScreen.rightButtonX && x < raceScreen.rightButtonX + w)
				pointerKey = -4;
			if(pointerKey != 0)
				keyEvent(pointerKey, true);
		}
	}

	boolean touchScreen;
	int screenWidth;
	int screenHeight;
	int extraWidth;
	int state;
	RaceScreen raceScreen;
	Menu roomMenu;
	Menu levelMenu;
	SaveData saveData;
	private final Canvas canvas;
	private Thread raceLoop;
	private int pointerKey;
	private int pressState;
	private static final Font smallStyle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
