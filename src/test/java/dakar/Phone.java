package dakar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletContext;
import org.microemu.MIDletEntry;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone of the tests: MicroEmulator started as its headless runner starts it, on the MIDlet
 * JAR that the build made, with the README's --resizableDevice 128 142. The game runs in the
 * emulator's MIDlet class loader; keys go in through the emulator's display, and the game's
 * fields are read back by reflection.
 */
final class Phone {
    final RecordStoreManager records;
    final DisplayAccess display;
    final Canvas canvas;
    /* The game's tunes, by the name of their field, in the order they were started. */
    final List<String> tunes = new CopyOnWriteArrayList<>();
    private final ClassLoader game;
    private boolean watching;

    Phone() throws Exception {
        this(new MemoryRecordStoreManager());
    }

    /* Starts the MIDlet on the given record stores, so a second start finds what the first kept. */
    Phone(RecordStoreManager records) throws Exception {
        this.records = records;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            /* startApp makes the players of the tunes, then loads its sprites, and queues the game loop last. */
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this) {
                public Image createImage(String name) throws IOException {
                    if (!watching) {
                        watchTunes(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
                    }
                    return super.createImage(name);
                }
            };
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common emulator = new Common(context);
        emulator.setRecordStoreManager(records);
        List<String> params = new ArrayList<>(Arrays.asList("--resizableDevice", "128", "142", System.getProperty("midlet.jar")));
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        waitFor("the game", 20, () -> running(emulator) != null);
        display = running(emulator);
        canvas = (Canvas) display.getCurrent();
        game = canvas.getClass().getClassLoader();
    }

    /* Wraps the players in recorders at the first image loaded once they all exist, before any is started. */
    private void watchTunes(ClassLoader loader) {
        try {
            Class<?> canvasClass = loader.loadClass("dakar.DakarCanvas");
            if (canvasClass.getField("resultMusic").get(null) == null) {
                return;
            }
            watching = true;
            for (String tune : new String[] {"introMusic", "loadMusic", "startMusic", "pickupMusic", "stageEndMusic", "fuelOutMusic", "resultMusic"}) {
                Field field = canvasClass.getField(tune);
                Player player = (Player) field.get(null);
                field.set(null, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        tunes.add(tune);
                    }
                    try {
                        return method.invoke(player, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /* The display of the MIDlet of the JAR this phone opened, once its game loop runs. */
    private static DisplayAccess running(Common emulator) throws Exception {
        MIDletEntry entry = emulator.getLauncher().getSelectedMidletEntry();
        if (entry == null) {
            return null;
        }
        Class<?> main = entry.getMIDletClass();
        Field running = main.getDeclaredField("gameRunning");
        Field instance = main.getDeclaredField("instance");
        running.setAccessible(true);
        MIDlet midlet = (MIDlet) instance.get(null);
        MIDletContext context = midlet == null || !running.getBoolean(null) ? null : MIDletBridge.getMIDletContext(midlet);
        DisplayAccess display = context == null ? null : context.getMIDletAccess().getDisplayAccess();
        return display != null && display.getCurrent() instanceof Canvas ? display : null;
    }

    /* Ends the game loop: run() stops requeueing itself once gameRunning is false. */
    void stop() throws Exception {
        field("MainClass", "gameRunning").setBoolean(null, false);
        int frame;
        do {
            frame = i("frameCounter");
            Thread.sleep(300);
        } while (frame != i("frameCounter"));
    }

    private Field field(String className, String name) throws Exception {
        Field field = game.loadClass("dakar." + className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /* A field of DakarCanvas, or of another class when named with it ("Car.speed"). */
    private Field named(String name) throws Exception {
        return field(name.contains(".") ? name.substring(0, name.indexOf('.')) : "DakarCanvas", name.substring(name.indexOf('.') + 1));
    }

    private Object owner(Field field) throws Exception {
        if (Modifier.isStatic(field.getModifiers())) {
            return null;
        }
        String className = field.getDeclaringClass().getSimpleName();
        if (className.equals("DakarCanvas")) {
            return canvas;
        }
        return (className.equals("Car") ? field("DakarCanvas", "track") : field("MainClass", "instance")).get(null);
    }

    /* A field of DakarCanvas, MainClass or Car ("Car.speed"), static or of the running instance. */
    Object get(String name) throws Exception {
        Field field = named(name);
        return field.get(owner(field));
    }

    int i(String name) throws Exception {
        Object value = get(name);
        return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
    }

    /* Sets a field between two frames of the game loop. */
    void set(String name, Object value) throws Exception {
        Field field = named(name);
        synchronized (canvas) {
            field.set(owner(field), value);
        }
    }

    /* The one record of the store "HiScore": five records, the tournament score, the sound. */
    int[] saved() throws Exception {
        RecordStore store = records.openRecordStore("HiScore", false);
        if (store.getNumRecords() != 1) {
            throw new AssertionError(store.getNumRecords() + " records in HiScore");
        }
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] values = new int[7];
        for (int i = 0; i < 7; i++) {
            values[i] = data.readInt();
        }
        return values;
    }

    /* From the main menu: options>, the sound toggled, then main menu>, which saves it. */
    void toggleSound() throws Exception {
        gameKey(Canvas.RIGHT);
        gameKey(Canvas.FIRE);
        gameKey(Canvas.FIRE);
        gameKey(Canvas.RIGHT);
        gameKey(Canvas.FIRE);
        waitFor("the main menu", 5, () -> i("menuKind") == 0);
    }

    /* The item shown of the menu shown. */
    String menuItem() throws Exception {
        return ((String[][]) get("GameConstants.menuItems"))[i("menuKind")][i("menuOption")];
    }

    void press(int keyCode) {
        display.keyPressed(keyCode);
    }

    void release(int keyCode) {
        display.keyReleased(keyCode);
    }

    void key(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
        Thread.sleep(250);
    }

    void gameKey(int action) throws Exception {
        key(canvas.getKeyCode(action));
    }

    /* A pixel of the screen as the emulator shows it, as RGB. */
    int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + (game == null ? "" : " (gameState "
                        + i("gameState") + ", menuState " + i("menuState") + ", frame " + i("frameCounter") + ", tunes " + tunes + ")"));
            }
            Thread.sleep(5);
        }
    }

    /* Moves the car with Car.reset, the start-of-race setup, to a point of a road. */
    void teleport(int x, int y) throws Exception {
        Object car = get("track");
        Method reset = car.getClass().getMethod("reset", short.class, short.class);
        synchronized (canvas) {
            reset.invoke(car, (short) x, (short) y);
        }
    }

    /* From the main menu: start>, the player count, then a key on the stage screen. */
    Phone race(int players) throws Exception {
        gameKey(Canvas.FIRE);
        return players(players);
    }

    /* From the player count strip: the count, then a key on the stage screen. */
    Phone players(int players) throws Exception {
        if (players == 2) {
            gameKey(Canvas.RIGHT);
        }
        gameKey(Canvas.FIRE);
        waitFor("the stage screen", 5, () -> i("gameState") == 3);
        gameKey(Canvas.FIRE);
        waitFor("the race", 5, () -> i("gameState") == 4);
        return this;
    }

    /* Waits for the end of the start countdown, when the car starts to drive. */
    Phone started() throws Exception {
        waitFor("the countdown", 15, () -> i("frameCounter") > 41);
        return this;
    }

    /*
     * Before a race starts: puts the car on the last rows before the finish, on the game's own
     * thread once that race's countdown begins, so the car stands there before it can drive.
     */
    Phone nearFinish() {
        Display screen = display.getDisplay();
        screen.callSerially(new Runnable() {
            public void run() {
                try {
                    if (i("gameState") == 4) {
                        teleport(724, 300);
                    } else if (i("MainClass.gameRunning") == 1) {
                        screen.callSerially(this);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return this;
    }

    /* From a new start, skips the intro with a key if it still shows, and waits for the main menu. */
    Phone toMenu() throws Exception {
        if (i("gameState") == 7) {
            gameKey(Canvas.FIRE);
        }
        waitFor("the main menu", 20, () -> i("gameState") == 1 && i("menuState") == 1);
        return this;
    }
}
