package io.github.ixvira.snesport;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

/**
 * Arranca el juego (SDLActivity) y muestra encima una pantalla de carga con
 * la etapa en curso hasta que se quita con setProgress(null).
 */
public class GameActivity extends SDLActivity {

    private LinearLayout progress;
    private TextView progressText;

    @Override
    protected String[] getLibraries() {
        // SDL2 y la librería nativa del juego ("main").
        return new String[]{"SDL2", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Copiamos los assets a un directorio real (filesDir/assets). Se
            // borra y se vuelve a copiar siempre, para no dejar ficheros de
            // una versión anterior.
            File assets = new File(getFilesDir(), "assets");
            // The tree is wiped and re-extracted before super.onCreate, so it is complete before
            // any SDL setup starts.
            deleteTree(assets);
            extract(getAssets(), "", assets);
        } catch (IOException e) {
            // A failed copy aborts creation, so the game never starts on a partial tree.
            throw new RuntimeException("no puedo copiar los ficheros del juego", e);
        }

        super.onCreate(savedInstanceState);

        // Capa propia de carga, por encima de la vista de SDL.
        progress = new LinearLayout(this);
        progress.setOrientation(LinearLayout.VERTICAL);
        progress.setGravity(Gravity.CENTER);
        progress.setBackgroundColor(Color.BLACK);

        progressText = new TextView(this);
        progressText.setTextColor(Color.WHITE);
        progressText.setTextSize(16);
        progressText.setGravity(Gravity.CENTER);
        progressText.setPadding(48, 32, 48, 0);

        progress.addView(new ProgressBar(this));
        progress.addView(progressText);

        addContentView(progress, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setProgress("@preparing");
    }

    /** Muestra la etapa en curso (o quita la cortinilla si llega null). */
    public void setProgress(String text) {
        // This can be called from any thread; all view work is moved to the UI thread.
        runOnUiThread(() -> {
            // Calls made before onCreate has built the overlay are dropped.
            if (progress == null) return;

            if (text == null) {
                progress.setVisibility(View.GONE);
                return;
            }

            // Los tokens "@..." se traducen aquí a textos del idioma elegido;
            // cualquier otro texto se muestra tal cual.
            int res = 0;
            if (text.equals("@preparing")) res = R.string.preparing;
            else if (text.equals("@gen")) res = R.string.gen_step;
            else if (text.equals("@compile")) res = R.string.compile_step;

            // res stays 0 for unknown tokens, so something like "@other" is shown literally.
            if (res != 0) progressText.setText(res);
            else progressText.setText(text);

            progress.setVisibility(View.VISIBLE);
        });
    }

    /** Abre el launcher (ajustes) desde el juego. */
    public void openSettings() {
        runOnUiThread(() ->
                startActivity(new Intent(this, LauncherActivity.class)));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Aplica el idioma elegido.
        super.attachBaseContext(Lang.wrap(base));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Al terminar la actividad se cierra el proceso entero.
        if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Copia assets/* a un directorio real. */
    private static void extract(AssetManager am, String path, File dst) throws IOException {
        // A non-empty listing means a directory. Anything else is opened as a file. The path ""
        // lists the asset root.
        String[] kids = am.list(path);
        if (kids != null && kids.length > 0) {
            dst.mkdirs();
            for (String kid : kids) {
                // Paths at the root get no leading slash, for example "game", then
                // "game/profile.toml".
                extract(am, path.isEmpty() ? kid : path + "/" + kid, new File(dst, kid));
            }
            return;
        }
        // Fichero hoja.
        dst.getParentFile().mkdirs();
        try (InputStream in = am.open(path);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            // The loop stops when read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        }
    }

    /** Borra un árbol entero, incluido el propio directorio. */
    private static void deleteTree(File f) {
        // listFiles returns null for plain files and missing paths, which ends the recursion.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
