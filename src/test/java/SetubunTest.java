import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;

/*
 * The real sketch, started the way main() starts it, under Xvfb. After the
 * first draw() the sketch is paused and each test steps it frame by frame.
 */
public class SetubunTest {
	Setubun sketch;
	Setubun.MyGame game;

	@Before
	public void start() throws Exception {
		sketch = new Setubun();
		PApplet.runSketch(new String[] { "--full-screen", "--bgcolor=#666666",
				"--stop-color=#cccccc", "Setubun" }, sketch);
		while (sketch.frameCount < 2) {
			Thread.sleep(10);
		}
		sketch.noLoop();
		Thread.sleep(100);
		game = sketch._game;
	}

	@After
	public void stop() {
		sketch.dispose();
		sketch.frame.dispose();
		sketch._minim.stop();
	}

	void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			int count = sketch.frameCount;
			sketch.redraw();
			while (sketch.frameCount == count) {
				Thread.sleep(1);
			}
		}
	}

	void press(char key, int n) throws InterruptedException {
		sketch.key = key;
		sketch.keyPressed();
		frames(n);
		sketch.keyReleased();
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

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
		assertEquals(12, map().length);
		assertTile(game._player, 1, 1);
		assertTile(game._oni, 10, 10);
		assertEquals(Setubun.MyGame.MAX_BEANS, game.beans.length);
		assertTrue(sketch._titlePlayer.isLooping());
	}
}
