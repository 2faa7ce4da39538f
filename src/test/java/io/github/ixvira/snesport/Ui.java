package io.github.ixvira.snesport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Lo que las pruebas necesitan para recorrer pantallas hechas en código. */
final class Ui {

    private Ui() {}

    /** La primera vista que cumple la condición, o null. */
    static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), match);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** La vista de texto con ese texto, o null. */
    static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView
                && ((TextView) v).getText().toString().equalsIgnoreCase(text));
    }

    /** Pulsa el botón con ese texto. */
    static void click(View root, String text) {
        assertTrue("no button " + text, text(root, text).performClick());
    }

    /** Espera a que se cumpla, dejando correr el hilo principal (los hilos de fondo le envían). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
