/*
 * Checks which tunes the game asks for. With sound on, the intro, loading, race start and stage
 * end each add their tune in that order. With sound off none is asked for, while a race still runs
 * to its finish.
 */
package dakar;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SoundTest {

    @Test
    public void withSoundOnEachScreenStartsItsTuneAndTheRaceStartsAfterTheGoTune() throws Exception {
        Phone phone = new Phone();
        try {
            phone.waitFor("the main menu", 20, () -> phone.i("gameState") == 1);
            assertEquals(Arrays.asList("introMusic", "loadMusic"), phone.tunes);
            phone.nearFinish().race(1);
            // Waiting until frameCounter passes 5 gives the finish screen time to ask for its
            // tune.
            phone.waitFor("the finish", 15, () -> phone.i("Car.finished") == 1 && phone.i("frameCounter") > 5);
            assertEquals(Arrays.asList("introMusic", "loadMusic", "startMusic", "stageEndMusic"), phone.tunes);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void withSoundOffNoTunePlaysAndTheRaceStillStarts() throws Exception {
        Phone phone = new Phone().toMenu();
        try {
            phone.toggleSound();
            assertEquals(0, phone.i("MainClass.soundOn"));
            // Clearing drops the intro and loading tunes that were asked for before sound was
            // turned off.
            phone.tunes.clear();
            phone.nearFinish().race(1);
            phone.waitFor("the finish", 15, () -> phone.i("Car.finished") == 1 && phone.i("frameCounter") > 5);
            assertEquals(Arrays.asList(), phone.tunes);
        } finally {
            phone.stop();
        }
    }
}
