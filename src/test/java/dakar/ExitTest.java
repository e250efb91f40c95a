/*
 * Checks that choosing exit>, two steps right of start>, clears MainClass.instance and halts the
 * game loop.
 */
package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = new Phone().toMenu();
        try {
            phone.gameKey(Canvas.RIGHT);
            phone.gameKey(Canvas.RIGHT);
            assertEquals("exit>", phone.menuItem());
            phone.gameKey(Canvas.FIRE);
            assertNull(phone.get("MainClass.instance"));
            // A running loop would advance frameCounter during the 500 ms sleep, so an unchanged
            // value shows it stopped.
            int frame = phone.i("frameCounter");
            Thread.sleep(500);
            assertEquals(frame, phone.i("frameCounter"));
        } finally {
            phone.stop();
        }
    }
}
