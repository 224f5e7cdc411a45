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
		Thread.sleep(1000);
		robot.mouseMove(640, 512);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.keyPress(KeyEvent.VK_ESCAPE);
		Thread.sleep(200);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}
}
