/*
 * Runs the screen for one race level around a RaceTrack. init builds a fresh track and its
 * sprites, then sets state 7 (racing). paint draws the HUD, touch buttons and the CRASHED/FINISHED
 * popup. During the race, keyPressed and keyReleased turn keys into pendingAction; in the popup
 * they become menu choices. RaceTrack.step moves screenState from 7 to 9 or 10 and sets
 * menuSelection, so this class only reacts to those states. Leaving for a menu calls
 * releaseResources, then game.stopRace, then points a menu at the level's room and sets game.state
 * to 8.
 */
package velrivel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen
{

	public RaceScreen(GameMidlet gamemidlet)
	{
		game = gamemidlet;
	}

	public final void init(int levelNum)
	{
		System.out.println("init Start");
		// State 11 covers the loading below. Only state 7 lets direction keys through and lets the
		// track check for a crash or the finish.
		screenState = 11;
		currentLevel = levelNum;
		// -11111 marks that no key is pending
		pendingAction = -11111;
		// menuSelection and menuCount index the popup entries MENU (0), RETRY (1) and NEXT (2).
		// menuCount is the highest index, not a count, so paint loops with <= and the arrow keys
		// wrap at it.
		menuSelection = 0;
		// Level 40 has no next level: its result menu holds MENU and RETRY only.
		menuCount = levelNum < 40 ? 2 : 1;
		frameTick = 0;
		resultTick = 0;
		raceTime = 0;
		upPressed = backPressed = selectPressed = false;
		crashed = false;
		tallScreen = !game.touchScreen;
		clearImages();
		// Columns are centred on 150 plus half the extra width. For example, extraWidth 40 gives
		// centerX 170, leftColumnX 100 and rightColumnX 190, and puts the popup entries at x 100,
		// 170 and 240.
		centerX = 150 + game.extraWidth / 2;
		leftColumnX = centerX - 70;
		rightColumnX = centerX + 20;
		textY = 3;
		if(game.touchScreen)
		{
			roomTextX = 30;
			levelTextX = 115;
			timeTextX = 200;
		} else
		{
			roomTextX = 25;
			levelTextX = 125;
			timeTextX = 220;
		}
		// Any previous track is dropped, so every init, retries included, reloads the level file
		// and all images into a new RaceTrack.
		if(raceTrack != null)
			raceTrack = null;
		if(raceTrack == null)
		{
			raceTrack = new RaceTrack(game);
			raceTrack.loadLevel(levelNum);
			// Each image loads on its own; a failed load is swallowed and leaves that field null.
			try {
				raceTrack.background = Image.createImage("/bg2.jpg");
			} catch(Exception e){};
			try {
				raceTrack.ringSprite = Image.createImage("/ringsprite.png");
			} catch(Exception e){};
			try {
			raceTrack.bikeSprite = Image.createImage("/bikesprite01.png");
			} catch(Exception e){};
			try {
			raceTrack.flagSprite = Image.createImage("/flag.png");
			} catch(Exception e){};
			try {
				if(raceTrack.dummySprite == null)
				raceTrack.dummySprite = Image.createImage("/dummy.png");
			} catch(Exception e){};
		}
		System.gc();
		screenState = 7;
		System.out.println("init End");
	}

	/**
	 * Drops the menu images so the race runs without them; nothing in this class loads them again.
	 */
	private void clearImages() {
		frameImage = null;
		arrowImage = null;
		cursorImage = null;
		iconImage = null;
		fontImage = null;
		starImage = null;
		lockImage = null;
		keyImage = null;
		panelImage = null;
		popupImage = null;
		System.gc();
	}

	/**
	 * Drops the track, its sprites and this screen's images before leaving for a menu; raceTrack
	 * stays null until init runs again.
	 */
	private void releaseResources() {
		raceTrack.ringSprite = null;
		raceTrack.bikeSprite = null;
		raceTrack.background = null;
		raceTrack = null;
		menuImage = null;
		logoImage = null;
		hudBackground = null;
		controlsImage = null;
		clearImages();
		System.gc();
	}

	/**
	 * Turns seconds into mm:ss, with each part zero-padded below 10: 125 gives "02:05" and 600
	 * gives "10:00". Minutes above 99 print with three digits.
	 */
	public static String formatTime(int i) {
		int j = i / 60;
		int k = i % 60;
		String s1 = null;
		if ((j < 10) && (k < 10))
			s1 = "0" + j + ":" + "0" + k;
		else if (j < 10)
			s1 = "0" + j + ":" + k;
		else if (k < 10)
			s1 = j + ":" + "0" + k;
		else
			s1 = j + ":" + k;
		return s1;
	}

	public final void paint(Graphics g)
	{
		g.drawImage(hudBackground,0,0, 0);
		// Room and level-in-room come from the 1-based level number: level 23 shows ROOM 3, LEVEL
		// 3, and level 40 shows ROOM 4, LEVEL 10.
		TextRenderer.drawText(g, "ROOM: " + ((currentLevel - 1) / 10 + 1), roomTextX, textY, 20, TextRenderer.defaultStyle, 3);
		TextRenderer.drawText(g, "LEVEL: " + ((currentLevel - 1) % 10 + 1), levelTextX, textY, 20, TextRenderer.defaultStyle, 3);
		TextRenderer.drawText(g, "TIME: " + formatTime(raceTime), timeTextX, textY, 20, TextRenderer.defaultStyle, 3);
		if(game.touchScreen)
		{
			// controlsImage is a strip of three equal frames: frame 0 is drawn in the middle, the
			// frame at x j on the right and the one at 2j on the left. With screenWidth 360 and j
			// 40, i1 is 200, which puts the buttons at x 50, 220 and 270, bottom-aligned at
			// buttonY.
			int j = controlsImage.getWidth() / 3;
			int l = controlsImage.getHeight();
			int i1 = game.screenWidth / 2 + j / 2;
			leftButtonX = i1 - j * 7 / 4 - j * 2;
			middleButtonX = (i1 - j / 2) + j;
			rightButtonX = (i1 + j * 3 / 4) + j;
			buttonY = game.screenHeight - l;
			game.drawFrame(g, controlsImage, j, l, leftButtonX, buttonY, 2 * j, 0);
			game.drawFrame(g, controlsImage, j, l, middleButtonX, buttonY, 0, 0);
			game.drawFrame(g, controlsImage, j, l, rightButtonX, buttonY, j, 0);
		}
		// Result popup: CRASHED (9) or FINISHED (10), the time, and MENU / RETRY / NEXT (menuCount + 1
		// entries) with the selected entry framed.
		if(screenState == 9 || screenState == 10)
		{
			int y = game.screenHeight / 2 - 50;
			g.setColor(0x283040);
			g.fillRect(centerX - 105, y, 210, 100);
			TextRenderer.drawText(g, screenState == 9 ? "CRASHED" : "FINISHED", centerX, y + 8, 17, TextRenderer.defaultStyle, 2);
			TextRenderer.drawText(g, "TIME", leftColumnX - 20, y + 36, 20, TextRenderer.defaultStyle, 2);
			TextRenderer.drawText(g, formatTime(raceTime), rightColumnX, y + 36, 20, TextRenderer.defaultStyle, 2);
			for(int i = 0; i <= menuCount; i++)
			{
				int x = leftColumnX + i * (centerX - leftColumnX);
				g.setColor(0xffcc00);
				if(i == menuSelection)
					g.drawRect(x - 32, y + 66, 64, 24);
				TextRenderer.drawText(g, i == 0 ? "MENU" : i == 1 ? "RETRY" : "NEXT", x, y + 70, 17, TextRenderer.defaultStyle, 1);
			}
		}
	}

	/**
	 * A press only records intent; menu actions and quitting happen in keyReleased. Digit codes
	 * 50, 52, 53, 54 and 56 mirror negative codes here but have no case on release.
	 */
	public final void keyPressed(int keyCode)
	{
		switch(keyCode)
		{
		case -7:
			break;

		case -6:
		case -5:
		// In the popup, a confirm press raises one flag per entry: MENU sets upPressed, RETRY sets
		// selectPressed and NEXT sets backPressed.
		case 53:
			if(screenState == 9 || screenState == 10)
			{
				switch(menuSelection)
				{
				case 0:
					upPressed = true;
					break;
				case 1:
					selectPressed = true;
					break;
				case 2:
					backPressed = true;
					break;
				default:
					break;
				}
			}
			break;

		case -4:
		case 54:
			// During the race each direction stores its negative code, so a digit key and its
			// alias set the same pendingAction.
			if(screenState == 7)
				pendingAction = -4;
			break;

		case -3:
		case 52:
			if(screenState == 7)
				pendingAction = -3;
			break;

		case -2:
		case 56:
			if(screenState == 7)
				pendingAction = -2;
			break;

		case -1:
		case 50:
			if(screenState == 7)
				pendingAction = -1;
			break;

		default:
			break;
		}
	}

	/**
	 * Any release first clears all three flags and pendingAction, so releasing any key ends
	 * whatever was held; in state 5 nothing else happens.
	 */
	public final void keyReleased(int keyCode)
	{
		upPressed = false;
		selectPressed = false;
		backPressed = false;
		pendingAction = -11111;
		if(screenState == 5)
			return;
		switch(keyCode)
		{
		// From any state except 5, this key quits to the level menu and preselects the level's
		// slot in its room; for example, level 23 selects index 2.
		case -7:
			releaseResources();
			game.stopRace();
			game.levelMenu.reset();
			game.levelMenu.selectedIndex = (currentLevel - 1) % 10;
			game.state = 8;
			break;

		case -6:
			if(screenState == 9 || screenState == 10)
			{
				switch(menuSelection)
				{
				case 0:
					releaseResources();
					game.stopRace();
					game.roomMenu.reset();
					// State 10 selects the room of the next level (level 40 stays in the last room),
					// state 9 the room of the current one.
					if(screenState == 10)
						game.roomMenu.selectedIndex = Math.min(currentLevel, 39) / 10;
					else
						game.roomMenu.selectedIndex = (currentLevel - 1) / 10;
					game.state = 8;
					break;
				case 1:
					init(currentLevel);
					break;
				// init never receives 41 here: on level 40 menuCount is 1 and the finish selects
				// 0, so the selection cannot reach 2.
				case 2:
					init(currentLevel + 1);
					break;
				default:
					break;
				}
			}
			break;

		case -5:
			if(screenState == 9 || screenState == 10)
			{
				// This is the same MENU/RETRY/NEXT handling as above; its MENU entry resets the
				// level menu and points the room menu at the current level's room.
				switch(menuSelection)
				{
				case 0:
					releaseResources();
					game.stopRace();
					game.levelMenu.reset();
					game.roomMenu.selectedIndex = (currentLevel - 1) / 10;
					game.state = 8;
					break;
				case 1:
					init(currentLevel);
					break;
				case 2:
					init(currentLevel + 1);
					break;
				default:
					break;
				}
			}
			break;

		case -4:
			if(screenState == 9 || screenState == 10)
			{
				// Moves the popup selection with wraparound: with menuCount 2, right from NEXT
				// goes to MENU, and left from MENU goes to NEXT.
				menuSelection++;
				if(menuSelection > menuCount)
					menuSelection = 0;
			}
			break;

		case -3:
			if(screenState == 9 || screenState == 10)
			{
				menuSelection--;
				if(menuSelection < 0)
					menuSelection = menuCount;
			}
			break;

		default:
			break;
		}
	}

	GameMidlet game;
	Image menuImage;
	Image frameImage;
	Image arrowImage;
	Image cursorImage;
	Image keyImage;
	Image panelImage;
	Image iconImage;
	Image fontImage;
	Image starImage;
	Image lockImage;
	Image logoImage;
	Image hudBackground;
	Image popupImage;
	Image controlsImage;
	int currentLevel;
	/**
	 * Seconds shown by formatTime and passed to SaveData.record on finish; init sets it to zero.
	 */
	int raceTime;
	int centerX;
	int rightColumnX;
	/**
	 * Rider position, copied in by RaceTrack.paint each frame.
	 */
	int trackX;
	int trackY;
	int leftColumnX;
	int screenState;
	int menuSelection;
	int menuCount;
	int frameTick;
	int pendingAction;
	int resultTick;
	private int roomTextX = 10;
	private int textY = 3;
	private int levelTextX = 90;
	private int timeTextX = 160;
	boolean upPressed;
	boolean backPressed;
	boolean selectPressed;
	boolean tallScreen;
	boolean crashed = false;
	RaceTrack raceTrack;
	/**
	 * Touch button positions computed by paint from controlsImage; they stay zero until the first
	 * touch-screen paint.
	 */
	int leftButtonX;
	int middleButtonX;
	int rightButtonX;
	int buttonY;
	int touchX;
	int touchY;
}
