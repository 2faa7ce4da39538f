/*
 * Exercises LauncherActivity under Robolectric through the Ui helpers, which find views by their
 * text and click them. The tests cover the start screen's texts, picking a ROM through the
 * document picker and keeping only one whose CRC32 matches, starting the game, the language pill,
 * the licence dialog and the settings shortcut declared in the manifest. romWithCrc forges ROM
 * bytes with a chosen CRC32, so the accepted case needs no real game image.
 */
package io.github.ixvira.snesport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Locale phone = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Locale.setDefault is global to the JVM; without this, a test that sets Spanish or French
        // would change the language later tests see.
        Locale.setDefault(phone);
    }

    private static View screen(ActivityController<LauncherActivity> c) {
        return c.get().getWindow().getDecorView();
    }

    @Test
    public void launcherScreenShowsTextsFromResources() {
        View root = screen(Robolectric.buildActivity(LauncherActivity.class).setup());
        for (String s : new String[]{"SNES Port", "The Legend of Zelda: A Link to the Past",
                "Pick your own SNES ROM of the game to start.", "Pick ROM", "Licences",
                "Check now", "Check for updates automatically"}) {
            assertNotNull(s, Ui.text(root, s));
        }
        // No ROM has been stored in this test's files directory, so there is nothing to play yet.
        assertNull(Ui.text(root, "Play"));
        assertNotNull(Ui.find(root, v -> v instanceof ZeldaUi.LangButton));
        assertNotNull(Ui.find(root, v -> v instanceof ZeldaUi.Backdrop));
    }

    /** Bytes de ROM cuyo CRC32 es `target`: el CRC es lineal, cuatro bytes al final bastan. */
    private static byte[] romWithCrc(byte[] head, int target) {
        // Standard reflected CRC-32 table (polynomial 0xEDB88320), the one java.util.zip.CRC32
        // uses; index maps each entry's top byte back to its position, which works because the top
        // bytes of the 256 entries all differ.
        int[] table = new int[256];
        int[] index = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            table[n] = c;
            index[c >>> 24] = n;
        }
        // Los índices de tabla de los cuatro pasos salen solo del CRC buscado.
        int[] steps = new int[4];
        // Worked back from the final register, ~target: a step's top byte can only come from
        // table[steps[k]], since the shifted register has a zero top byte. For target 0x777AAC2F,
        // ~target is 0x888553D0, so steps[3] is the entry whose top byte is 0x88; XORing that
        // entry out and shifting left by 8 exposes the next top byte.
        for (int k = 3, want = ~target; k >= 0; k--) {
            steps[k] = index[want >>> 24];
            want = (want ^ table[steps[k]]) << 8;
        }
        CRC32 crc = new CRC32();
        crc.update(head);
        // CRC32 returns the final complemented value, so ~ turns it back into the running register
        // after head.
        int reg = ~(int) crc.getValue();
        byte[] rom = java.util.Arrays.copyOf(head, head.length + 4);
        for (int k = 0; k < 4; k++) {
            // Each appended byte is chosen so that (reg ^ byte) & 0xFF equals steps[k], forcing
            // the index the backward pass picked; after four steps the register is ~target, so
            // getValue would give target.
            rom[head.length + k] = (byte) (reg ^ steps[k]);
            reg = (reg >>> 8) ^ table[steps[k]];
        }
        return rom;
    }

    /**
     * Clicking Pick ROM must start an ACTION_OPEN_DOCUMENT request; the result, with the file URI
     * as data, is fed back and the main looper idled so the launcher has handled it before the
     * caller asserts.
     */
    private static void pick(ActivityController<LauncherActivity> c, int result, Uri rom) {
        Ui.click(screen(c), c.get().getString(R.string.pick_rom));
        ShadowActivity.IntentForResult pick = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(c.get()).receiveResult(pick.intent, result, new Intent().setData(rom));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void pickRomStoresOnlyTheMatchingRom() throws Exception {
        File rom = new File(app.getCacheDir(), "picked.sfc");
        File stored = new File(app.getFilesDir(), "rom.sfc");
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();

        Files.write(rom.toPath(), "not the game".getBytes());
        pick(c, Activity.RESULT_OK, Uri.fromFile(rom));
        CRC32 crc = new CRC32();
        crc.update("not the game".getBytes());
        // The error text carries the CRC of the picked bytes as eight upper-case hex digits, next
        // to the expected one.
        assertNotNull(Ui.text(screen(c), c.get().getString(R.string.rom_bad,
                String.format("%08X", crc.getValue()), "777AAC2F")));
        assertFalse(stored.exists());

        // A URI to a file that does not exist exercises the read error; only the message's prefix
        // is checked.
        pick(c, Activity.RESULT_OK, Uri.fromFile(new File(app.getCacheDir(), "missing.sfc")));
        assertNotNull(Ui.find(screen(c), v -> v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().startsWith("Could not read the ROM: ")));

        // 4096 zero bytes plus four forged bytes give the CRC the launcher accepts.
        byte[] good = romWithCrc(new byte[4096], 0x777AAC2F);
        Files.write(rom.toPath(), good);
        pick(c, Activity.RESULT_CANCELED, Uri.fromFile(rom));
        assertFalse(stored.exists());

        pick(c, Activity.RESULT_OK, Uri.fromFile(rom));
        assertTrue(java.util.Arrays.equals(good, Files.readAllBytes(stored.toPath())));
        View root = screen(c);
        assertNotNull(Ui.text(root, "Play"));
        assertNotNull(Ui.text(root, "Change ROM"));
        assertNotNull(Ui.text(root, "Version 1.0"));
    }

    @Test
    public void playStartsTheGameOnceAndClosesTheLauncher() throws Exception {
        // A 16-byte file of zeros is enough here for the launcher to offer Play; automatic update
        // checks are turned off so no update dialog opens over the screen.
        Files.write(new File(app.getFilesDir(), "rom.sfc").toPath(), new byte[16]);
        UpdateChecker.setEnabled(app, false);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        Ui.click(screen(c), "Play");
        // The second click must not start a second GameActivity: only one started intent is
        // queued.
        Ui.click(screen(c), "Play");
        assertEquals(GameActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void languagePillTogglesAndFollowsThePhone() {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        Ui.find(screen(c), v -> v instanceof ZeldaUi.LangButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(Ui.text(screen(c), "Elegir ROM"));
        assertEquals("es", Lang.get(app));
        Ui.find(screen(c), v -> v instanceof ZeldaUi.LangButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(Ui.text(screen(c), "Pick ROM"));

        // Sin elección guardada manda el teléfono: castellano sí, cualquier otro idioma da inglés.
        app.getSharedPreferences("lang", Context.MODE_PRIVATE).edit().clear().commit();
        // With the stored choice cleared, a Mexican Spanish locale still gives Spanish, so the
        // choice follows the language code, not the country.
        Locale.setDefault(new Locale("es", "MX"));
        assertNotNull(Ui.text(screen(Robolectric.buildActivity(LauncherActivity.class).setup()), "Elegir ROM"));
        Locale.setDefault(Locale.FRANCE);
        assertEquals("en", Lang.get(app));
    }

    @Test
    public void licencesDialogShowsEveryBundledLicence() throws Exception {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        Ui.click(screen(c), "Licences");
        // The first TextView in the dialog's view has to hold every bundled licence text in full.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = ((android.widget.TextView) Ui.find(shadowOf(dialog).getView(),
                v -> v instanceof android.widget.TextView)).getText().toString();
        for (String file : new String[]{"NOTICE.txt", "libtcc-LGPL-2.1.txt", "SDL2-zlib.txt"}) {
            String text = new String(app.getAssets().open("licenses/" + file).readAllBytes(), "UTF-8");
            assertTrue(file, shown.contains(text));
        }
        assertFalse(shown.contains("Licence file missing"));
    }

    @Test
    public void settingsShortcutOpensTheLauncher() throws Exception {
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new android.content.ComponentName(app, LauncherActivity.class),
                PackageManager.GET_META_DATA);
        assertEquals(R.xml.shortcuts, info.metaData.getInt("android.app.shortcuts"));

        XmlResourceParser xml = app.getResources().getXml(R.xml.shortcuts);
        String ns = "http://schemas.android.com/apk/res/android";
        Intent shortcut = new Intent();
        // Walks the XML events: the shortcut tag's short label must reference shortcut_settings,
        // and the intent tag's action, package and class build an Intent to compare; the package
        // is a string resource reference, hence getString.
        for (int e = xml.next(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
            if (e != XmlResourceParser.START_TAG) continue;
            if (xml.getName().equals("shortcut")) {
                assertEquals(R.string.shortcut_settings, xml.getAttributeResourceValue(ns, "shortcutShortLabel", 0));
            } else if (xml.getName().equals("intent")) {
                shortcut.setAction(xml.getAttributeValue(ns, "action")).setClassName(
                        app.getString(xml.getAttributeResourceValue(ns, "targetPackage", 0)),
                        xml.getAttributeValue(ns, "targetClass"));
            }
        }
        assertEquals("io.github.ixvira.snesport.SETTINGS", shortcut.getAction());
        assertEquals(LauncherActivity.class.getName(), shortcut.getComponent().getClassName());
        // Resolving the action alone within this package checks that the launcher declares an
        // intent filter for it, not only that the shortcut names its class.
        assertEquals(LauncherActivity.class.getName(), pm.resolveActivity(
                new Intent(shortcut.getAction()).setPackage(app.getPackageName()), 0).activityInfo.name);
        assertNotNull(Ui.text(screen(Robolectric.buildActivity(LauncherActivity.class, shortcut).setup()),
                "Pick ROM"));
    }
}
