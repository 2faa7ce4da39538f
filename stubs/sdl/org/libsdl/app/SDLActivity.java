package org.libsdl.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for SDL2's Java activity, which ships with SDL's sources and runs the native game
 * (neither is part of this project). It loads no native library and starts no game: it only
 * shows a plain black view where SDL's game surface would be.
 */
public class SDLActivity extends Activity {

    /** The native libraries SDL would load; the stand-in loads none of them. */
    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
    }
}
