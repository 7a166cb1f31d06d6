package com.elbetec.ringtone.instrumental3;

import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;

public class MyConstants {

    public static final Interpolator bounceInterpolator = new BounceInterpolator();

    /**
     * Base of the ringtone and wallpaper URLs. The system property mediaHost points it elsewhere,
     * such as at the stand-in in stubs/media-host.
     */
    public static final String mediaHost = System.getProperty("mediaHost", "https://media-host.example");
}
