package com.elbetec.ringtone.instrumental3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elbetec.ringtone.instrumental3.model.RingtonesManager;
import com.elbetec.ringtone.instrumental3.model.WallpapersManager;
import com.elbetec.ringtone.instrumental3.utils.NotificationCenter;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: a fresh process state for each test (Robolectric keeps static fields
 * between tests) and a main looper run until the stand-in media host has answered.
 */
public final class TestHost {

    public static void newProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[]{RingtonesManager.class, WallpapersManager.class}) {
            setStatic(singleton, "sharedInstance");
        }
        setStatic(NotificationCenter.class, "defaultCenter");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
