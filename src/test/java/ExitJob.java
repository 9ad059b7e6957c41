import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Exit ends the MIDlet. It runs last: no game is left to drive after it. */
public class ExitJob {

	@Test
	public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
		GameScreen canvas = Phone.start();
		Phone.toMainMenu();
		Thread loop = GameScreen.loaderThread;
		Phone.choose(canvas.mainList.items.indexOf(canvas.exitItem));
		Phone.waitUntil("the end of the game", () -> GameScreen.phase == -1, 3000);
		loop.join(3000);
		assertFalse("the game's loop ended", loop.isAlive());
		// the phone took the MIDlet off its display
		Phone.waitUntil("another display", () -> Phone.display().getCurrent() != canvas, 3000);
		assertNotSame(canvas, Phone.display().getCurrent());
		assertEquals(-1, GMIDlet.currentSound);
	}
}
