import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/*
 * Esc, typed into the window of the program started by its own main(), ends it.
 */
public class QuitTest {
	@Test(timeout = 60000)
	public void escQuitsTheProgram() throws Exception {
		Robot robot = new Robot();
		// the grey surround of the full-screen window, once an earlier test's window is gone
		Color grey = new Color(0x66, 0x66, 0x66);
		while (robot.getPixelColor(5, 5).equals(grey)) {
			Thread.sleep(50);
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "Setubun").start();
		while (!robot.getPixelColor(5, 5).equals(grey)) {
			Thread.sleep(50);
		}
		// a key typed before the sketch has the focus is lost: click and type again
		for (int i = 0; i < 20 && p.isAlive(); i++) {
			robot.mouseMove(640, 512);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.keyPress(KeyEvent.VK_ESCAPE);
			Thread.sleep(200);
			robot.keyRelease(KeyEvent.VK_ESCAPE);
			p.waitFor(1, TimeUnit.SECONDS);
		}
		assertFalse(p.isAlive());
		assertEquals(0, p.exitValue());
	}
}
