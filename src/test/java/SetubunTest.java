/*
 * Each test launches the sketch in start(), then drives it only through frames(), which asks for
 * one redraw at a time and waits for it to finish, and through press(), which holds a key across a
 * given number of frames. Private game state such as the scene, the fade flag and the tile map is
 * read by reflection through get(). Several tests write into the live map array or move the oni to
 * build a situation before stepping frames. stop() tears the window and audio down after every
 * test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import processing.core.PApplet;
import processing.core.PImage;

/*
 * The real sketch, started the way main() starts it, under Xvfb. After the
 * first draw() the sketch is paused and each test steps it frame by frame.
 */
public class SetubunTest {
	Setubun sketch;
	Setubun.MyGame game;

	/**
	 * The busy waits in start() and frames() never give up by themselves, so this per-test limit
	 * is what fails a sketch that stops drawing.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Before
	public void start() throws Exception {
		sketch = new Setubun();
		PApplet.runSketch(new String[] { "--full-screen", "--bgcolor=#666666",
				"--stop-color=#cccccc", "Setubun" }, sketch);
		while (sketch.frameCount < 2) {
			Thread.sleep(10);
		}
		// After noLoop() the sketch draws only when redraw() asks, and frameRate(1000) keeps each
		// requested frame from waiting out the default frame interval.
		sketch.noLoop();
		sketch.frameRate(1000);
		Thread.sleep(100);
		game = sketch._game;
	}

	@After
	public void stop() {
		sketch.dispose();
		sketch.frame.dispose();
		sketch._minim.stop();
	}

	/**
	 * Each pass records frameCount, requests one draw and polls until the count moves, so
	 * frames(n) returns only after n complete draws.
	 */
	void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			int count = sketch.frameCount;
			sketch.redraw();
			while (sketch.frameCount == count) {
				Thread.sleep(1);
			}
		}
	}

	/**
	 * The key stays down for n frames and is released only after they have run, so press(' ', 2)
	 * holds Space through two draws.
	 */
	void press(char key, int n) throws InterruptedException {
		sketch.key = key;
		sketch.keyPressed();
		frames(n);
		sketch.keyReleased();
	}

	/**
	 * getDeclaredField searches only the object's own class, so a field declared in a superclass
	 * throws NoSuchFieldException here.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// the oni, standing still on tile (dx, dy)
	void placeOni(int dx, int dy) throws Exception {
		Field f = Setubun.Oni.class.getDeclaredField("moveCount");
		f.setAccessible(true);
		f.set(game._oni, 0);
		game._oni._state = Setubun.Oni.STATE_WAIT;
		game._oni.initialize(dx, dy);
	}

	// Space, then the 2.5 s of fade after which the scene changes (the title's to the game)
	void spaceAndSceneChange() throws Exception {
		press(' ', 1);
		Thread.sleep(2500);
		frames(1);
	}

	// the fade-in ends at 5 s, after which nothing covers the view
	void waitForFade() throws Exception {
		while ((Boolean) get(game, "fade")) {
			frames(1);
		}
		frames(1);
	}

	// Processing's tint(255) may darken a channel by one
	void assertColour(int expected, int actual) {
		// A tolerance of 2 per channel leaves room beyond the one-step darkening.
		assertEquals(sketch.red(expected), sketch.red(actual), 2);
		assertEquals(sketch.green(expected), sketch.green(actual), 2);
		assertEquals(sketch.blue(expected), sketch.blue(actual), 2);
	}

	/**
	 * The array is indexed [dy][dx]; in these tests 0 is a wall and 2 is floor, so map()[3][1] = 0
	 * walls off tile (1,3).
	 */
	int[][] map() throws Exception {
		return (int[][]) get(get(game, "_createMap"), "map");
	}

	void assertTile(Object character, int dx, int dy) throws Exception {
		assertEquals(dx, get(character, "_dx"));
		assertEquals(dy, get(character, "_dy"));
	}

	@Test
	public void firstFrameSetsUpTheGame() throws Exception {
		assertEquals(Setubun.MyGame.SCENE_TITLE, get(game, "scene"));
		assertTile(game._player, 1, 1);
		assertTile(game._oni, 10, 10);
		assertEquals(Setubun.MyGame.MAX_BEANS, game.beans.length);
		assertTrue(sketch._titlePlayer.isLooping());
	}

	@Test
	public void spaceOnTheTitleFadesIntoTheGame() throws Exception {
		press(' ', 1);
		assertTrue(sketch._selectPlayer.isPlaying());
		frames(5);
		assertEquals(Setubun.MyGame.SCENE_TITLE, get(game, "scene"));
		Thread.sleep(2500);
		frames(1);
		assertEquals(Setubun.MyGame.SCENE_GAME, get(game, "scene"));
	}

	@Test
	public void keysStepThePlayerOnlyOntoFloor() throws Exception {
		spaceAndSceneChange();
		press('a', 1);
		press('w', 1);
		frames(140);
		assertTile(game._player, 1, 1);
		press('d', 1);
		frames(140);
		assertTile(game._player, 2, 1);
		press('s', 1);
		frames(140);
		assertTile(game._player, 2, 2);
		waitForFade();
		// the view keeps the player at the centre of the window
		assertColour(sketch.color(65, 105, 225), sketch.get(512, 384));
	}

	@Test
	public void spaceThrowsOneBeanAtATimeTheWayThePlayerLastMoved() throws Exception {
		spaceAndSceneChange();
		press(' ', 2);
		Setubun.Beans bean = game.beans[0];
		// Before any move the bean goes down (moveWay 4), and a dead bean has moved 128 pixels,
		// one tile.
		assertEquals(4, get(bean, "moveWay"));
		assertTrue(sketch._throwPlayer.isPlaying());
		int startY = (Integer) get(bean, "_y");
		press(' ', 2);
		// The second Space comes while the first bean is still alive, so the count stays at 1.
		assertEquals(1, game._player.beansCount);
		frames(140);
		assertFalse((Boolean) get(bean, "_alive"));
		assertEquals(startY + 128, get(bean, "_y"));
		press('d', 1);
		frames(140);
		press(' ', 2);
		assertEquals(2, game._player.beansCount);
		assertEquals(2, get(game.beans[1], "moveWay"));
	}

	@Test
	public void aBeanHittingTheOniPushesItTwoTilesUnlessAWallIsInTheWay() throws Exception {
		spaceAndSceneChange();
		// on the player's tile, so the bean thrown downward hits it at once
		placeOni(1, 1);
		// The wall at (1,3) lies inside the two-tile push, so the oni is not hit.
		map()[3][1] = 0;
		press(' ', 2);
		assertTrue(sketch._hitPlayer.isPlaying());
		assertNotEquals(Setubun.Oni.STATE_HIT, game._oni._state);
		frames(140);
		placeOni(1, 1);
		map()[3][1] = 2;
		press(' ', 2);
		assertEquals(Setubun.Oni.STATE_HIT, game._oni._state);
		// The loop is capped at 200 frames so that an oni stuck in the hit state fails the tile
		// check instead of looping until the timeout.
		for (int i = 0; i < 200 && game._oni._state == Setubun.Oni.STATE_HIT; i++) {
			frames(1);
		}
		assertTile(game._oni, 1, 3);
	}

	@Test
	public void theOniDashesAtThePlayerTwoTilesAwayButNotThroughAWall() throws Exception {
		spaceAndSceneChange();
		placeOni(3, 1);
		// A wall on (2,1) sits between the oni on (3,1) and the player on (1,1).
		map()[1][2] = 0;
		frames(140);
		assertTile(game._oni, 3, 1);
		map()[1][2] = 2;
		frames(140);
		assertTile(game._oni, 1, 1);
	}

	@Test
	public void theThirtiethBeanEndsTheGameAndSpaceStartsAFreshOne() throws Exception {
		spaceAndSceneChange();
		// One bean short of the limit, so this single throw reaches MAX_BEANS.
		game._player.beansCount = Setubun.MyGame.MAX_BEANS - 1;
		press(' ', 2);
		assertEquals(Setubun.MyGame.SCENE_GAMEOVER, get(game, "scene"));
		assertTrue(sketch._gameOverPlayer.isPlaying());
		spaceAndSceneChange();
		assertEquals(Setubun.MyGame.SCENE_TITLE, get(game, "scene"));
		// A further frame proves the title does not move on without Space.
		frames(1);
		assertEquals(Setubun.MyGame.SCENE_TITLE, get(game, "scene"));
		spaceAndSceneChange();
		assertEquals(Setubun.MyGame.SCENE_GAME, get(game, "scene"));
		assertEquals(0, game._player.beansCount);
		assertTile(game._player, 1, 1);
		assertTile(game._oni, 10, 10);
	}

	@Test
	public void theOniWalkingOntoTheGateClearsTheGame() throws Exception {
		spaceAndSceneChange();
		// a fade still running would end the game-clear screen at once
		waitForFade();
		// above the gate; 1 and 0x11 are closed to the oni as walls are
		placeOni(6, 5);
		int[][] map = map();
		// With (5,5), (7,5) and (6,4) closed, the only step left leads down onto (6,6), whose
		// value is 0x10, the gate.
		map[5][5] = 1;
		map[5][7] = 0x11;
		map[4][6] = 0;
		frames(200);
		assertTile(game._oni, 6, 6);
		assertEquals(Setubun.MyGame.SCENE_GAMECLEAR, get(game, "scene"));
		spaceAndSceneChange();
		assertEquals(Setubun.MyGame.SCENE_TITLE, get(game, "scene"));
		assertTile(game._oni, 10, 10);
	}

	@Test
	public void theMapIsReadFromMapCsvAndDrawnWithTilesCutFromMapImage() throws Exception {
		int[][] map = map();
		assertEquals(12, map.length);
		assertEquals(12, map[0].length);
		assertEquals(0, map[0][5]);
		assertEquals(2, map[1][1]);
		assertEquals(0x10, map[6][6]);
		PImage[] chips = (PImage[]) get(get(game, "_createMap"), "mapChips");
		// chips[23] exists and is 128 wide, so the image is cut into at least 24 chips that match
		// the tile size.
		assertEquals(128, chips[23].width);
		spaceAndSceneChange();
		waitForFade();
		// right of the player: tile (2,1), floor; above him: tile (1,0), wall
		assertColour(chips[2].get(64, 64), sketch.get(512 + 128, 384));
		assertColour(chips[0].get(64, 64), sketch.get(512, 384 - 128));
	}
}
