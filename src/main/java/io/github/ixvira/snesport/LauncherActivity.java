package io.github.ixvira.snesport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Actividad principal. Pide la ROM, la comprueba por CRC32, la copia a
 * almacenamiento interno como `rom.sfc` y lanza GameActivity. También ofrece
 * comprobar actualizaciones y muestra las licencias.
 */
public class LauncherActivity extends Activity {

    private static final int PICK_ROM = 1;
    private static final String ACTION_SETTINGS = "io.github.ixvira.snesport.SETTINGS";

    private TextView message;
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ¿Hay ya una ROM guardada? Si la hay, se ofrece jugar y "elegir ROM"
        // pasa a botón secundario.
        boolean hasRom = new File(getFilesDir(), "rom.sfc").isFile();

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = ZeldaUi.text(this, getString(R.string.app_name), 30, ZeldaUi.GOLD_HI, true);
        title.setShadowLayer(4, 2, 2, ZeldaUi.OUTLINE);            // sombra bajo el título

        TextView subtitle = ZeldaUi.text(this, "The Legend of Zelda: A Link to the Past",
                14, ZeldaUi.TEXT, false);

        message = ZeldaUi.text(this, getString(R.string.pick_message), 14, ZeldaUi.TEXT, false);
        message.setPadding(0, ZeldaUi.dp(this, 18), 0, ZeldaUi.dp(this, 6));

        // "Elegir ROM": abre el selector de documentos.
        Button romBtn = ZeldaUi.button(this, getString(
                hasRom ? R.string.change_rom : R.string.pick_rom), !hasRom);
        romBtn.setOnClickListener(v -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");                               // la ROM no tiene MIME estándar
            startActivityForResult(pick, PICK_ROM);
        });

        Button licBtn = ZeldaUi.button(this, getString(R.string.licences), false);
        licBtn.setOnClickListener(v -> showLicences());

        col.addView(new ZeldaUi.Triforce(this), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setPadding(0, ZeldaUi.dp(this, 14), 0, ZeldaUi.dp(this, 2));
        col.addView(title);
        col.addView(subtitle);
        col.addView(message);

        if (hasRom) {
            // With a ROM present, the pick prompt is replaced by the installed version.
            message.setText(getString(R.string.version, UpdateChecker.installedVersion(this)));
            Button play = ZeldaUi.button(this, getString(R.string.play), true);
            play.setOnClickListener(v -> startGame());
            col.addView(play);
        }
        col.addView(romBtn);

        // Opciones de actualización, solo si el comprobador está disponible.
        if (UpdateChecker.available(this)) {
            CheckBox auto = ZeldaUi.check(this, getString(R.string.auto_check),
                    UpdateChecker.enabled(this));
            auto.setOnCheckedChangeListener((b, on) -> UpdateChecker.setEnabled(this, on));

            LinearLayout.LayoutParams sep = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sep.topMargin = ZeldaUi.dp(this, 16);

            Button check = ZeldaUi.button(this, getString(R.string.check_now), false);
            check.setOnClickListener(v -> checkNow(check));

            col.addView(auto, sep);
            col.addView(check);
        }

        col.addView(licBtn);

        // La columna va centrada dentro de un ScrollView a pantalla completa.
        ScrollView scroll = new ScrollView(this);
        // Makes the container at least screen-high, so Gravity.CENTER can centre a short column
        // vertically.
        scroll.setFillViewport(true);
        FrameLayout.LayoutParams matchParent = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int pad = ZeldaUi.dp(this, 36);
        col.setPadding(pad, ZeldaUi.dp(this, 48), pad, ZeldaUi.dp(this, 36));
        col.setMinimumHeight(0);
        LinearLayout container = new LinearLayout(this);
        container.setGravity(Gravity.CENTER);
        container.addView(col, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Fondo a toda pantalla y el selector de idioma en la esquina superior.
        ZeldaUi.Backdrop root = new ZeldaUi.Backdrop(this);
        root.addView(scroll, matchParent);

        ZeldaUi.LangButton lang = new ZeldaUi.LangButton(this, Lang.get(this));
        lang.setOnClickListener(v -> {
            // Cambia, guarda y recrea para que todos los textos salgan en el nuevo idioma.
            Lang.toggle(this);
            // recreate goes through attachBaseContext again, which applies the new language.
            recreate();
        });
        FrameLayout.LayoutParams pos = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        pos.topMargin = ZeldaUi.dp(this, 40);
        pos.rightMargin = ZeldaUi.dp(this, 40);
        root.addView(lang, pos);

        message.setMovementMethod(null);
        setContentView(root);

        // Comprobación automática de actualizaciones, con la pantalla ya montada.
        if (hasRom) {
            // Runs only once a ROM is stored and the option is on.
            if (UpdateChecker.enabled(this)) autoCheck();
        }
    }

    // Ver `Lang.wrap`.
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base));
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Other request codes, a cancelled picker and a null result are ignored.
        if (req == PICK_ROM && res == RESULT_OK && data != null) {
            try {
                // Copia por stream a un temporal calculando de paso el CRC32,
                // que debe coincidir con el que declara el perfil.
                File tmp = new File(getFilesDir(), "rom.tmp");
                CRC32 crc = new CRC32();
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0;) {
                        crc.update(buf, 0, n);
                        out.write(buf, 0, n);
                    }
                }

                // A profile without a crc32 throws here and ends up as the read-failure message.
                String expected = expectedCrc();
                // getValue() is 0 to 2^32-1 and is zero-padded to 8 uppercase hex digits, for
                // example 0x1A2B becomes "00001A2B". The case-insensitive compare accepts a
                // lowercase value in the profile.
                String got = String.format("%08X", crc.getValue());
                if (!got.equalsIgnoreCase(expected)) {
                    tmp.delete();
                    message.setText(getString(R.string.rom_bad, got, expected));
                    return;
                }

                File dst = new File(getFilesDir(), "rom.sfc");
                // The old file is removed first, so the rename does not depend on overwrite
                // behaviour.
                dst.delete();
                if (!tmp.renameTo(dst)) throw new IOException("no puedo guardar la ROM");

                // Recrea la pantalla para que ofrezca jugar.
                recreate();
            } catch (IOException e) {
                message.setText(getString(R.string.rom_read_fail, e.getMessage()));
            }
        }
    }

    // =====================================================================
    //  Actualizaciones.
    // =====================================================================

    /** Comprobación al abrir: usa el resultado guardado si aún vale, si no consulta en segundo plano. */
    private void autoCheck() {
        // A still-valid cached result avoids a new query.
        if (UpdateChecker.fresh(this)) {
            offer(UpdateChecker.fromCache(this));
            return;
        }

        // The query runs on a worker thread and its result is posted back to the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            UpdateChecker.Result r = UpdateChecker.query(this);
            handler.post(() -> {
                offer(r);
            });
        }).start();
    }

    /**
     * Si hay una versión nueva que no se haya saltado, lo dice y ofrece actualizar.
     */
    private void offer(UpdateChecker.Result r) {
        // The query can finish after the user has left, and no dialog is shown on a finishing or
        // destroyed activity.
        if (isFinishing() || isDestroyed()) return;
        // A failed query, an up-to-date install or a skipped tag stays silent.
        if (!r.ok || !r.newer || UpdateChecker.skipped(this, r.tag)) return;

        message.setText(getString(R.string.new_version, r.tag, UpdateChecker.installedVersion(this)));
        showUpdateDialog(r, () -> {});
    }

    /** Pregunta qué hacer con una versión nueva. `onDismiss` se ejecuta cuando
     *  no se actualiza (más tarde, saltársela o cancelar). */
    private void showUpdateDialog(UpdateChecker.Result r, Runnable onDismiss) {
        // onDismiss runs for Later, Skip and cancel (back or an outside tap), but not when
        // installing starts.
        new AlertDialog.Builder(this, R.style.ZeldaDialog)
                .setTitle(R.string.update_title)
                .setMessage(getString(R.string.new_version, r.tag, UpdateChecker.installedVersion(this)))
                .setPositiveButton(r.canInstall() ? R.string.update_install : R.string.update_open_page,
                        (d, w) -> {
                    if (r.canInstall()) {
                        installUpdate(r, onDismiss);
                    } else {
                        // Sin instalación directa: se abre la página de la versión.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(r.url)));
                        // The launcher closes once the release page is open.
                        finish();
                    }
                })
                .setNegativeButton(R.string.update_later, (d, w) -> onDismiss.run())
                .setNeutralButton(R.string.update_skip, (d, w) -> {
                    UpdateChecker.skip(this, r.tag);
                    onDismiss.run();
                })
                .setOnCancelListener(d -> onDismiss.run())     // tocar fuera = "más tarde"
                .show();
    }

    /**
     * Baja el APK con una barra de progreso y lo entrega al instalador. La
     * descarga va fuera del hilo principal; el progreso y el aviso, en él.
     */
    private void installUpdate(UpdateChecker.Result r, Runnable onDismiss) {
        // Sin permiso para instalar paquetes, se pide en Ajustes y se sale.
        if (!getPackageManager().canRequestPackageInstalls()) {
            // Both buttons run onDismiss. Backing out of this dialog runs no callback.
            new AlertDialog.Builder(this, R.style.ZeldaDialog)
                    .setMessage(R.string.update_permission)
                    .setPositiveButton(R.string.update_open_settings, (d, w) -> {
                        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                        onDismiss.run();
                    })
                    .setNegativeButton(R.string.update_later, (d, w) -> onDismiss.run())
                    .show();
            return;
        }

        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setPadding(48, 32, 48, 0);

        // Set from the UI thread and read by the download thread, hence atomic.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.ZeldaDialog)
                .setTitle(R.string.update_downloading)
                .setView(bar)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (d, w) -> cancelled.set(true))
                .show();

        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // 0 means success, because resource ids are never 0.
            int fail = 0;
            try {
                UpdateInstaller.install(this,
                        UpdateInstaller.download(this, r,
                                pct -> ui.post(() -> bar.setProgress(pct)), cancelled));
            } catch (UpdateInstaller.Failure f) {
                fail = f.resId;
            } catch (IOException e) {
                fail = R.string.upd_fail_net;
            }

            final int f = fail;
            ui.post(() -> {
                // Si la actividad se destruyó (p. ej. al girar), su ventana ya no está.
                if (!isDestroyed()) dialog.dismiss();
                if (f != 0) {
                    Toast.makeText(this, f, Toast.LENGTH_LONG).show();
                    // Solo la cancelación por el usuario ejecuta `onDismiss`.
                    if (f == R.string.upd_cancelled) onDismiss.run();
                }
            });
        }).start();
    }

    /** Comprobación a petición: consulta siempre y muestra el resultado. */
    private void checkNow(Button btn) {
        // Disabled while querying so checks don't overlap, then re-enabled with the result.
        btn.setEnabled(false);
        message.setText(R.string.checking);
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            UpdateChecker.Result r = UpdateChecker.query(this);
            ui.post(() -> {
                btn.setEnabled(true);
                // Como en offer: el usuario pudo salir antes de la respuesta.
                if (isFinishing() || isDestroyed()) return;
                if (!r.ok) {
                    message.setText(R.string.check_failed);
                } else if (!r.newer) {
                    message.setText(getString(R.string.up_to_date, UpdateChecker.installedVersion(this)));
                } else {
                    message.setText(getString(R.string.new_version, r.tag, UpdateChecker.installedVersion(this)));
                    // Unlike offer, this shows the dialog even for a skipped tag.
                    showUpdateDialog(r, () -> {});
                }
            });
        }).start();
    }

    // =====================================================================
    //  Licencias.
    // =====================================================================

    /** Ficheros de licencia dentro de assets/licenses/. */
    private static final String[] LICENCES = {
            "NOTICE.txt", "libtcc-LGPL-2.1.txt", "SDL2-zlib.txt",
    };

    /** Texto legal de todo lo que va dentro del APK, en un diálogo con scroll. */
    private void showLicences() {
        StringBuilder text = new StringBuilder();
        try {
            // A missing file stops the loop; the text read so far is kept and followed by the
            // error message.
            for (String file : LICENCES) {
                try (InputStream in = getAssets().open("licenses/" + file)) {
                    text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .append("\n\n----\n\n");
                }
            }
        } catch (IOException e) {
            text.append(getString(R.string.licences_missing, e.getMessage()));
        }

        TextView body = new TextView(this);
        body.setText(text);
        body.setTextColor(ZeldaUi.TEXT);
        body.setTextSize(13);
        body.setPadding(32, 32, 32, 32);

        ScrollView scroller = new ScrollView(this);
        scroller.addView(body);

        new AlertDialog.Builder(this, R.style.ZeldaDialog)
                .setTitle(R.string.licences)
                .setView(scroller)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    // =====================================================================
    //  ROM y lanzamiento del juego.
    // =====================================================================

    /** El crc32 que declara `assets/game/profile.toml`. */
    private String expectedCrc() throws IOException {
        try (InputStream in = getAssets().open("game/profile.toml")) {
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Takes the first crc32 = "xxxxxxxx" with exactly 8 hex digits, for example crc32 =
            // "1a2b3c4d" gives "1a2b3c4d".
            Matcher m = Pattern.compile("crc32\\s*=\\s*\"([0-9A-Fa-f]{8})\"").matcher(toml);
            if (!m.find()) throw new IOException("el perfil no tiene crc32");
            return m.group(1);
        }
    }

    private void startGame() {
        if (started) return;                                   // un toque de más no lanza dos juegos
        started = true;
        startActivity(new Intent(this, GameActivity.class));
        // The launcher leaves the back stack; the game reopens it through openSettings.
        finish();
    }
}
