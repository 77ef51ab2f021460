package velrivel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Body;

/**
 * Runs the MIDlet on MicroEmulator's headless host (MIDP classes, in-memory record store); each
 * test starts from fresh save data in the level menu and steps the world itself.
 */
public class GameTest
{
	/**
	 * The emulator host starts the MIDlet once; later tests reuse it and reset only the save data
	 * and menus.
	 */
	static GameMidlet game;

	@Before
	public void start() throws Exception
	{
		if(game == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "velrivel.GameMidlet"});
			game = (GameMidlet)MIDletBridge.getCurrentMIDlet();
		}
		// Clears the stored record so every new SaveData starts empty.
		RecordStore.deleteRecordStore("FastRacing");
		game.saveData = new SaveData();
		game.state = 8;
		game.roomMenu.reset();
		game.levelMenu.reset();
	}

	private RaceScreen race()
	{
		// The race is stopped at once; the tests then step its track themselves.
		game.startRace(1);
		game.stopRace();
		return game.raceScreen;
	}

	private static void key(int keyCode)
	{
		// A press followed by a release.
		game.keyEvent(keyCode, true);
		game.keyEvent(keyCode, false);
	}

	@Test
	public void holdingRightFinishesLevelOneAndSavesTheResult() throws Exception
	{
		key(-5);
		game.stopRace();
		RaceScreen race = game.raceScreen;
		game.keyEvent(-4, true);
		synchronized(game)
		{
			// Steps at most 7200 times, stopping as soon as the screen leaves state 7.
			for(int i = 0; i < 60 * 120 && race.screenState == 7; i++)
				race.raceTrack.step();
		}
		assertEquals(10, race.screenState);
		assertEquals(2, race.menuSelection);
		game.keyEvent(-4, false);
		assertEquals(2, race.menuSelection);
		int time = race.raceTime;
		assertTrue(time > 1);
		SaveData saved = new SaveData();
		assertEquals(time, saved.bestTimes[0][0]);
		// Stars by time: up to 20 gives 3, up to 40 gives 2, above that 1.
		assertEquals(time <= 20 ? 3 : time <= 40 ? 2 : 1, saved.levelStars[0][0]);
		assertEquals(1, saved.bestTimes[0][1]);
		// a slower run keeps the better time and stars; a faster one takes over
		saved.record(1, time + 30);
		assertEquals(time, saved.bestTimes[0][0]);
		saved.record(1, 2);
		saved = new SaveData();
		assertEquals(2, saved.bestTimes[0][0]);
		assertEquals(3, saved.levelStars[0][0]);
		// Levels are kept in rows of ten: level 40 is [3][9], and time 50 is over 40, so one star.
		saved.record(40, 50);
		assertEquals(1, new SaveData().levelStars[3][9]);
	}

	@Test
	public void resultMenuOpensTheRoomOfTheNextOrCurrentLevel()
	{
		menuFrom(10, 10, -6);
		assertEquals(8, game.state);
		assertEquals(1, game.roomMenu.selectedIndex);
		menuFrom(11, 9, -6);
		assertEquals(1, game.roomMenu.selectedIndex);
		// Level 13 is in room (13 - 1) / 10 = 1, at index (13 - 1) % 10 = 2.
		race().currentLevel = 13;
		key(-7);
		assertEquals(8, game.state);
		assertEquals(1, game.roomMenu.selectedIndex);
		assertEquals(2, game.levelMenu.selectedIndex);
		// Enter-MENU opens the race's room on its first level
		menuFrom(24, 9, -5);
		assertEquals(2, game.roomMenu.selectedIndex);
		assertEquals(0, game.levelMenu.selectedIndex);
	}

	@Test
	public void levelFortyHasNoNextLevel()
	{
		game.startRace(40);
		game.stopRace();
		RaceScreen race = game.raceScreen;
		// the whole bike past the flag finishes the race with MENU selected
		moveBike(race.raceTrack, 100000 << 12, 0);
		race.raceTrack.step();
		assertEquals(10, race.screenState);
		assertEquals(0, race.menuSelection);
		key(-4);
		key(-4);
		assertEquals(0, race.menuSelection);
		// -4 has no next level to move to, but -3 moves the selection to 1, and -5 there starts
		// level 40 again.
		key(-3);
		assertEquals(1, race.menuSelection);
		key(-5);
		assertEquals(40, race.currentLevel);
		assertEquals(7, race.screenState);
	}

	@Test
	public void upLiftsOnlyWithGroundBelowAWheel()
	{
		RaceTrack track = race().raceTrack;
		for(int i = 0; i < 60; i++)
			track.step();
		Body front = body(track, 0);
		int vy = front.velocity.y;
		track.keyPressed(-1);
		assertTrue(front.velocity.y < vy);
		// up in the air with the rear wheel against the level's left wall (x 20): no lift
		moveBike(track, (20 + 13 << 12) - body(track, 2).position.x, -150 << 12);
		track.step();
		// The wheel touches the wall, yet up must not lift without ground below it.
		assertNotNull(track.getManifolds(body(track, 2))[0]);
		vy = front.velocity.y;
		track.keyPressed(-1);
		assertEquals(vy, front.velocity.y);
	}

	// the race's body of a shape type: 0 front wheel, 1 rider, 2 rear wheel
	private static Body body(RaceTrack track, int type)
	{
		int i = 0;
		while(track.getBody(i).getShape().getType() != type)
			i++;
		return track.getBody(i);
	}

	private static void moveBike(RaceTrack track, int dx, int dy)
	{
		for(int i = 0; i < track.countBodies(); i++)
		{
			track.getBody(i).position.x += dx;
			track.getBody(i).position.y += dy;
		}
	}

	// MENU on the result popup of a level, by the key
	private void menuFrom(int level, int screenState, int keyCode)
	{
		RaceScreen race = race();
		race.currentLevel = level;
		race.screenState = screenState;
		race.menuSelection = 0;
		key(keyCode);
	}

	@Test
	public void levelMenuStartsOnlyOpenLevels()
	{
		// Level 2 is still locked, so Enter keeps the level menu open; recording level 1 opens it.
		key(-4);
		key(-5);
		assertEquals(8, game.state);
		game.saveData.record(1, 30);
		key(-5);
		game.stopRace();
		assertEquals(7, game.state);
		assertEquals(2, game.raceScreen.currentLevel);
	}

	@Test
	public void touchButtonsHoldLeftUpAndRight() throws Exception
	{
		RaceScreen race = race();
		// Painting sets the button positions read below.
		race.paint(Image.createImage(320, 240).getGraphics());
		int[] x = {race.leftButtonX, race.middleButtonX, race.rightButtonX};
		int[] key = {-3, -1, -4};
		for(int i = 0; i < 3; i++)
		{
			game.pointerEvent(x[i] + 1, race.buttonY + 1, true);
			assertEquals(key[i], race.pendingAction);
			game.pointerEvent(x[i] + 1, race.buttonY + 1, false);
			// The pending action returns to -11111 once the pointer is released.
			assertEquals(-11111, race.pendingAction);
		}
	}
}
