package com.elbetec.ringtone.instrumental3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.elbetec.ringtone.instrumental3.model.Ringtone;
import com.elbetec.ringtone.instrumental3.model.RingtonesManager;
import com.elbetec.ringtone.instrumental3.model.WallpapersManager;
import com.elbetec.ringtone.instrumental3.utils.NotificationCenter;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: a fresh process state for each test (Robolectric keeps static fields
 * between tests), a media player that opens the files, the main looper and clock run until the
 * stand-in media host has answered, and a ringtone file put on disk as a finished download would be.
 */
public final class TestHost {

    public static void newProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[]{RingtonesManager.class, WallpapersManager.class}) {
            setStatic(singleton, "sharedInstance");
        }
        setStatic(NotificationCenter.class, "defaultCenter");
        // The device's player opens every ringtone file as a minute-long track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The clock moves on too, for delayed work such as Picasso's batched answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void putOnDisk(Ringtone ringtone) throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get("stubs/media-host/data/ringtones/db/mc", ringtone.getFilename()));
        try (FileOutputStream out = new FileOutputStream(MyApplication.getInstance().getFinalRingtonePath(ringtone.getFilename()))) {
            out.write(bytes);
        }
    }

    public static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    public static void writePrivateFile(String name, String text) throws Exception {
        try (FileOutputStream out = MyApplication.getInstance().openFileOutput(name, 0)) {
            out.write(text.getBytes());
        }
    }
}
