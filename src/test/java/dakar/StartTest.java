/*
 * Follows startup from the intro, through the loading bar, to the main menu. It checks what the
 * intro draws and which load steps appear.
 */
package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class StartTest {

    @Test
    public void introRunsUntilItsTuneEndsThenLoadsInFiveStepsToTheMainMenu() throws Exception {
        Phone phone = new Phone();
        try {
            phone.waitFor("the intro", 10, () -> phone.i("gameState") == 7);
            // presents.png, white, drawn at (41, 90) over the noise; the title, red, at (0, 49).
            phone.waitFor("the presents line", 4, () -> phone.pixel(64, 97) == 0xf0f0f0);
            phone.waitFor("the title", 4, () -> phone.pixel(64, 60) == 0xdc3c1e);
            Set<Integer> steps = new TreeSet<>();
            phone.waitFor("the loading bar", 20, () -> phone.i("gameState") == 2);
            // Steps are sampled on each poll, so the set proves only that each of 1 to 5 was seen,
            // not their order. The TreeSet keeps the failure message sorted.
            phone.waitFor("the main menu", 20, () -> {
                if (phone.i("gameState") == 2) {
                    steps.add(phone.i("loadStep"));
                }
                return phone.i("gameState") == 1;
            });
            assertTrue("loading steps " + steps, steps.containsAll(Arrays.asList(1, 2, 3, 4, 5)));
            assertEquals(1, phone.i("menuState"));
            // The menu opens with its first item selected.
            assertEquals("start>", phone.menuItem());
        } finally {
            phone.stop();
        }
    }
}
