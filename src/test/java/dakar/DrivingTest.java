package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class DrivingTest {

    @Test
    public void drivingStraightCollectsEveryItemOnTheRoadAndTheHudShowsFuelAndSpeed() throws Exception {
        Phone phone = new Phone().toMenu().race(1);
        try {
            int[] fuel = (int[]) phone.get("fuel");
            phone.waitFor("full speed", 20, () -> phone.i("Car.speed") == 15360);
            int row = (phone.i("Car.posY") >> 16) / 256;
            int pickups = Collections.frequency(phone.tunes, "pickupMusic");
            int before = fuel[0];
            int frame = phone.i("frameCounter");
            // Four rows on: each holds an item on the car's road but every fourth row from row 0,
            // and one of them is a fuel row (every fourth from row 2), 9000 more.
            phone.waitFor("four rows on", 20, () -> (phone.i("Car.posY") >> 16) < (row - 4) * 256);
            int spent = (phone.i("frameCounter") - frame) * ((short[]) phone.get("fuelCost"))[phone.i("stageVariant")];
            assertEquals(before + 9000 - spent, fuel[0], 2 * 133);
            int rows = 0;
            for (int r = row - 4; r < row; r++) {
                rows += r % 4 == 0 ? 0 : 1;
            }
            int collected = Collections.frequency(phone.tunes, "pickupMusic") - pickups;
            assertTrue(collected + " items for " + rows + " rows", collected == rows || collected == rows + 1);
            assertEquals(0xffdc00, phone.pixel(92, 10));
            assertEquals(0xff5000, phone.pixel(2, 26));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void headingIntoTheUpperEdgeSpinsAndRestartsAtTheSavePointAndTheLowerEdgeSlidesBack() throws Exception {
        Phone phone = new Phone().toMenu().race(1).started();
        try {
            short[] starts = (short[]) phone.get("startPositions");
            int x = starts[phone.i("stageVariant") * 2];
            int y = starts[phone.i("stageVariant") * 2 + 1];
            phone.press(phone.canvas.getKeyCode(Canvas.LEFT));
            phone.waitFor("a spin", 10, () -> phone.i("Car.mode") == 1);
            phone.release(phone.canvas.getKeyCode(Canvas.LEFT));
            phone.waitFor("the restart", 10, () -> phone.i("Car.busy") == 0);
            // The save point of the start cell: (128, 128) from its corner, heading 16.
            assertEquals(x / 512 * 512 + 128, phone.i("Car.posX") >> 16, 3);
            assertEquals(y / 256 * 256 + 128, phone.i("Car.posY") >> 16, 3);
            assertEquals(16, phone.i("Car.lane"));
            // 60 pixels to the lower right of the road at full speed, heading 16, along the edge.
            phone.teleport(x + 60, y);
            phone.set("Car.velX", 695115);
            phone.set("Car.velY", -695115);
            phone.waitFor("a slide", 5, () -> phone.i("Car.mode") == 2);
            assertEquals(17, phone.i("Car.lane"));
            assertTrue(phone.i("Car.chargeC") >= 40);
            phone.waitFor("the road again", 10, () -> phone.i("Car.currentTile") == 0 && phone.i("Car.mode") == 0);
            assertEquals(0, phone.i("Car.finished"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void rampsJumpAndRoughGroundFillsTheMeterThatLowersTheTopSpeed() throws Exception {
        Phone phone = new Phone().toMenu().race(1).started();
        try {
            // Row 33 of stage 1 holds ramps, row 27 rough ground.
            phone.teleport(824, 8648);
            phone.waitFor("a jump", 5, () -> phone.i("Car.boosting") == 1);
            phone.teleport(683, 6997);
            phone.set("Car.chargeA", 35);
            phone.waitFor("a full meter", 10, () -> phone.i("Car.chargeA") == 40);
            assertEquals(1, phone.i("Car.tierIndex"));
            assertEquals(12800, phone.i("Car.maxSpeed"));
            // Slides and spins that add up to exactly 250 fill the third meter: the tier rises once.
            phone.set("Car.chargeC", 250);
            phone.waitFor("a full third meter", 5, () -> phone.i("Car.tierIndex") == 2);
            int frame = phone.i("frameCounter");
            phone.waitFor("three frames on", 5, () -> phone.i("frameCounter") > frame + 2);
            assertEquals(2, phone.i("Car.tierIndex"));
            assertEquals(11520, phone.i("Car.maxSpeed"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void anItemCollectedInACellPastTheWrapMarksThatCell() throws Exception {
        Phone phone = new Phone().toMenu().race(1).started();
        try {
            // Row 30, a fuel row (both nibbles 8), in the cell at x 2560: column 0, not yet wrapped.
            // The car takes the item of the upper nibble (argument 0), and that nibble is marked.
            byte[] blocks = (byte[]) phone.get("stageItems");
            byte nextRow = blocks[31 * 5];
            phone.teleport(2600, 30 * 256 + 216);
            phone.waitFor("a mark", 10, () -> blocks[30 * 5] != (byte) 0x88 || blocks[31 * 5] != nextRow);
            assertEquals((byte) 0xf8, blocks[30 * 5]);
            assertEquals(nextRow, blocks[31 * 5]);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aDirectionTileMetHeadingLeftTakesItsLeftHandLane() throws Exception {
        Phone phone = new Phone().toMenu().race(1).started();
        try {
            short[] blocks = (short[]) phone.get("blockData");
            synchronized (phone.canvas) {
                // Every tile becomes direction tile 9, lane 27 for a car heading left (21-31, 0-3)
                // and 29 otherwise, and the car heads 28: one step off, a slide.
                for (int i = 0; i < blocks.length; i++) {
                    blocks[i] = (short) (blocks[i] & ~0x1f | 9);
                }
                phone.set("Car.lane", (byte) 28);
                phone.set("Car.laneTarget", (byte) 28);
                phone.set("Car.steerAccum", (short) 280);
            }
            phone.waitFor("a slide", 5, () -> phone.i("Car.mode") == 2);
            assertEquals(27, phone.i("Car.candidateLane"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theViewScrolledLeftAtTheMapsRightEndDrawsItsFirstColumnAfterIt() throws Exception {
        Phone phone = new Phone().toMenu().race(1).started();
        phone.stop();
        // On the last row, the camera 3 pixels right of x 2552 moving left and up: the strip right
        // of the first column starts at 2560, which is column 0 of the same row.
        phone.set("cameraX", 2555);
        phone.set("cameraY", 39 * 256 + 20);
        phone.set("deltaX", -2);
        phone.set("deltaY", -3);
        phone.set("redrawFull", false);
        Method draw = phone.canvas.getClass().getDeclaredMethod("drawRaceView", Graphics.class);
        draw.setAccessible(true);
        draw.invoke(phone.canvas, phone.get("screenGraphics"));
    }

    @Test
    public void accelerationFillsAMeterAndARepairItemEmptiesIt() throws Exception {
        Phone phone = new Phone().toMenu().race(1);
        try {
            // The start cell's first item becomes a repair (type 0) of the acceleration meter.
            ((byte[]) phone.get("stageItems"))[39 * 5 + 1] = 0x0f;
            phone.set("Car.chargeB", 649);
            phone.waitFor("a full meter", 10, () -> phone.i("Car.tierIndex") == 1);
            assertEquals(650, phone.i("Car.chargeB"));
            phone.waitFor("the repair", 10, () -> phone.i("Car.tierIndex") == 0);
            assertTrue(phone.i("Car.chargeB") < 650);
            assertEquals(15360, phone.i("Car.maxSpeed"));
        } finally {
            phone.stop();
        }
    }
}
