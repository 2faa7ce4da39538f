/*
 * Runs the update check and install paths of LauncherActivity against a local ReleaseFeed that
 * serves the files placed in a cache folder, on the port taken from update_url. Each test writes
 * one release file, clicks Check now or lets the automatic check run, and waits with Ui.await,
 * which keeps idling the main looper until the background answer has posted its text or dialog.
 * The install tests then press dialog buttons and check started intents, download progress, the
 * committed installer session, toasts and the cached update.apk.
 */
package io.github.ixvira.snesport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Comprobación e instalación de actualizaciones contra la réplica del feed (stubs/feed). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Every file here is what the feed publishes; release() empties the folder first, so there is
     * a single asset.
     */
    private final File releases = new File(app.getCacheDir(), "releases");
    private final byte[] apk = "update apk bytes".getBytes();
    private ReleaseFeed feed;

    @Before
    public void startFeed() throws Exception {
        releases.mkdirs();
        feed = new ReleaseFeed(new URL(app.getString(R.string.update_url)).getPort(), releases);
    }

    @After
    public void stopFeed() {
        feed.close();
    }

    private void release(String name, byte[] bytes) throws Exception {
        for (File old : releases.listFiles()) old.delete();
        Files.write(new File(releases, name).toPath(), bytes);
    }

    private static View screen(LauncherActivity launcher) {
        return launcher.getWindow().getDecorView();
    }

    /** Pulsa "Check now" y espera el mensaje que empieza así. */
    private static void checkNow(LauncherActivity launcher, String expected) throws Exception {
        Ui.click(screen(launcher), "Check now");
        // The checking text is on screen right after the click, before any answer has arrived.
        assertNotNull(Ui.text(screen(launcher), "Checking for updates…"));
        Ui.await(() -> Ui.text(screen(launcher), expected) != null);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkNowTellsNewerUpToDateAndFailure() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        release("snesport-v1.1.apk", apk);
        // The tag follows the file name, v1.1 against installed 1.0, and because the release has
        // an .apk asset the positive button offers Install.
        checkNow(launcher, "Version v1.1 is available (installed: 1.0)");
        assertEquals("Install", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        release("snesport-1.0.apk", apk);
        checkNow(launcher, "Up to date (version 1.0)");

        // Las partes se comparan como números, con la "v" fuera: 1.10 va después de 1.9.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .versionName = "1.9";
        // Traced through UpdateChecker.compare: "v1.10" loses its v and splits to 1 and 10, "1.9"
        // to 1 and 9; the second part decides, 10 > 9.
        release("snesport-v1.10.apk", apk);
        checkNow(launcher, "Version v1.10 is available (installed: 1.9)");

        feed.close();
        // With the feed closed the connection fails, query returns a Result whose ok is false, and
        // the launcher reports the failure.
        checkNow(launcher, "Could not check for updates");
    }

    @Test
    public void checkNowAnsweredAfterLeavingShowsNoDialog() throws Exception {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        release("snesport-v1.1.apk", apk);
        View check = Ui.text(screen(c.get()), "Check now");
        check.performClick();
        // Se sale antes de que llegue la respuesta; luego esta llega a una actividad destruida.
        c.pause().stop().destroy();
        // The test waits for Check now to be enabled again, taken as the sign the answer has
        // landed; the destroyed launcher must then not have opened a dialog.
        Ui.await(check::isEnabled);
        assertNull(dialog());
    }

    @Test
    public void autoCheckOffersUsesFreshResultAndHonoursSkip() throws Exception {
        // With a ROM stored and automatic checks on by default, opening the launcher queries the
        // feed by itself and offers the update.
        Files.write(new File(app.getFilesDir(), "rom.sfc").toPath(), new byte[16]);
        release("snesport-v1.1.apk", apk);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Ui.await(() -> dialog() != null);
        assertNotNull(Ui.text(screen(launcher), "Version v1.1 is available (installed: 1.0)"));
        // The negative button dismisses without skipping, since the next launch still offers the
        // update.
        press(AlertDialog.BUTTON_NEGATIVE);

        // Sin servidor, el resultado de hace un momento basta.
        feed.close();
        ShadowAlertDialog.reset();
        // query saved the feed's JSON and the time; UpdateChecker.fresh accepts it for a day, so
        // this launch offers the update from the cache without the server.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertNotNull(dialog());
        press(AlertDialog.BUTTON_NEUTRAL);

        // The neutral button is the skip choice: with the same fresh cached tag, this launch opens
        // no dialog and shows the launcher's own version line instead.
        ShadowAlertDialog.reset();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(dialog());
        assertNotNull(Ui.text(screen(launcher), "Version 1.0"));

        ((CheckBox) Ui.text(screen(launcher), "Check for updates automatically")).performClick();
        assertFalse(UpdateChecker.enabled(app));
    }

    @Test
    public void releaseWithoutApkOpensItsPage() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        release("snesport-v1.1.zip", apk);
        checkNow(launcher, "Version v1.1 is available (installed: 1.0)");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The expected page is resolved against update_url, so it keeps the feed's host and port
        // and replaces the path with the tag's page.
        assertEquals(Uri.parse(new URL(new URL(app.getString(R.string.update_url)), "/releases/tag/v1.1")
                .toString()), page.getData());
        assertTrue(launcher.isFinishing());
    }

    /** Abre el diálogo de una versión nueva con APK y pulsa Install. */
    private LauncherActivity offerUpdate() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        release("snesport-v1.1.apk", apk);
        checkNow(launcher, "Version v1.1 is available (installed: 1.0)");
        return launcher;
    }

    /** Pulsa un botón del último diálogo; el diálogo lo atiende en el hilo principal. */
    private static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installWithoutPermissionOpensItsSetting() throws Exception {
        // Robolectric no repone este permiso entre pruebas.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        LauncherActivity launcher = offerUpdate();
        // Install without the permission opens a dialog explaining it; its positive button sends
        // the user to this app's unknown-sources setting.
        press(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(Ui.text(dialog().getWindow().getDecorView(), app.getString(R.string.update_permission)));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:io.github.ixvira.snesport"), settings.getData());
    }

    @Test
    public void installDownloadsChecksAndCommitsASession() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        boolean[] committed = new boolean[1];
        // El instalador de la actividad, el mismo que usa UpdateInstaller.
        offerUpdate().getPackageManager().getPackageInstaller().registerSessionCallback(
                new PackageInstaller.SessionCallback() {
                    @Override public void onCreated(int id) {}
                    @Override public void onBadgingChanged(int id) {}
                    @Override public void onActiveChanged(int id, boolean active) {}
                    @Override public void onProgressChanged(int id, float progress) {}
                    @Override public void onFinished(int id, boolean success) {
                        committed[0] = success;
                    }
                }, new Handler(Looper.getMainLooper()));
        // Install starts the download with a dialog whose view is the ProgressBar; it closes when
        // the download ends, and the last percentage is 100 because done*100/total reaches 100
        // once every byte of a known length is read.
        press(AlertDialog.BUTTON_POSITIVE);
        AlertDialog download = dialog();
        Ui.await(() -> !download.isShowing());
        assertEquals(100, ((ProgressBar) shadowOf(download).getView()).getProgress());
        Ui.await(() -> committed[0]);
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void installFailuresToastAndLeaveNoFile() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File file = new File(app.getCacheDir(), "update.apk");

        // Los bytes cambian tras la consulta: ya no son los del digest anunciado.
        offerUpdate();
        // The feed now serves different bytes under the same name while the dialog still holds the
        // digest from the earlier query, so download's SHA-256 check throws Failure with
        // upd_fail_hash; being an IOException, it also deletes the partial file.
        release("snesport-v1.1.apk", "other bytes".getBytes());
        press(AlertDialog.BUTTON_POSITIVE);
        Ui.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.upd_fail_hash), ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());

        // A fresh query against the changed feed gives a Result to download directly; with the
        // flag already set, the first chunk read throws upd_cancelled before anything is written,
        // and the created file is deleted.
        UpdateChecker.Result r = UpdateChecker.query(app);
        try {
            UpdateInstaller.download(app, r, pct -> {}, new AtomicBoolean(true));
            throw new AssertionError("not cancelled");
        } catch (UpdateInstaller.Failure f) {
            assertEquals(R.string.upd_cancelled, f.resId);
        }
        assertFalse(file.exists());

        offerUpdate();
        feed.close();
        // Cleared so the await below waits for the new network-failure toast, not the earlier hash
        // toast.
        ShadowToast.reset();
        press(AlertDialog.BUTTON_POSITIVE);
        Ui.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.upd_fail_net), ShadowToast.getTextOfLatestToast());
    }
}
