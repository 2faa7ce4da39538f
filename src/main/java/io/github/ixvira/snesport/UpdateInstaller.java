package io.github.ixvira.snesport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

/**
 * Baja el APK de una versión nueva, comprueba su SHA-256 y lo entrega al
 * instalador del sistema.
 */
final class UpdateInstaller {

    private UpdateInstaller() {}

    /** Fallo con el texto que se le muestra al usuario. */
    static final class Failure extends IOException {
        final int resId;

        Failure(int resId) {
            this.resId = resId;
        }
    }

    /** Baja el APK a la caché informando del porcentaje. Bloquea: fuera del hilo principal. */
    static File download(Context c, UpdateChecker.Result r, IntConsumer progress,
                         AtomicBoolean cancelled) throws IOException {
        File apk = new File(c.getCacheDir(), "update.apk");
        HttpURLConnection conn = (HttpURLConnection) new URL(r.apkUrl).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            long total = conn.getContentLengthLong();
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[65536];
                long done = 0;
                for (int n; (n = in.read(buf)) > 0;) {
                    if (cancelled.get()) throw new Failure(R.string.upd_cancelled);
                    out.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    done += n;
                    if (total > 0) progress.accept((int) (done * 100 / total));
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) hex.append(String.format("%02x", b));
            if (!hex.toString().equalsIgnoreCase(r.sha256)) throw new Failure(R.string.upd_fail_hash);
            return apk;
        } catch (IOException e) {
            // Nada a medias se queda en la caché.
            apk.delete();
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            conn.disconnect();
        }
    }

    /** Entrega el APK a una sesión de PackageInstaller; el sistema pide confirmación. */
    static void install(Context c, File apk) throws Failure {
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        try {
            int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    in.transferTo(out);
                    session.fsync(out);
                }
                // El instalador rellena el estado en el intent: tiene que ser mutable.
                PendingIntent status = PendingIntent.getBroadcast(c, id,
                        new Intent(c, Status.class),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                session.commit(status.getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            throw new Failure(R.string.upd_fail_install);
        }
    }

    /** Recibe el estado de la sesión y abre la confirmación del sistema cuando la pide. */
    public static final class Status extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) return;
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(confirm);
        }
    }
}
