package io.github.ixvira.snesport;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Busca versiones nuevas en el feed de la última versión publicada
 * (`update_url`) y recuerda el resultado, la opción automática y la versión
 * que el usuario decidió saltarse.
 */
final class UpdateChecker {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private UpdateChecker() {}

    /** Lo que dijo el feed. Con `ok` a false, la consulta falló. */
    static final class Result {
        boolean ok;
        boolean newer;
        String tag;
        String url;
        String apkUrl;
        String sha256;

        /** Hay un APK adjunto que se puede instalar directamente. */
        boolean canInstall() {
            return apkUrl != null;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("update", Context.MODE_PRIVATE);
    }

    /** La versión instalada (versionName). */
    static String installedVersion(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Solo hay comprobador si la app tiene una dirección de feed. */
    static boolean available(Context c) {
        return !c.getString(R.string.update_url).isEmpty();
    }

    /** Comprobación automática al abrir; activada hasta que se desmarca. */
    static boolean enabled(Context c) {
        return prefs(c).getBoolean("auto", true);
    }

    static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("auto", on).apply();
    }

    /** Consulta el feed (bloquea: fuera del hilo principal). Un resultado bueno se guarda. */
    static Result query(Context c) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(c.getString(R.string.update_url))
                    .openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Accept", "application/json");
            String json;
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return new Result();
                try (InputStream in = conn.getInputStream()) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } finally {
                conn.disconnect();
            }
            Result r = parse(json, installedVersion(c));
            prefs(c).edit().putString("json", json)
                    .putLong("time", System.currentTimeMillis()).apply();
            return r;
        } catch (IOException | JSONException | NumberFormatException e) {
            return new Result();
        }
    }

    /** Hay un resultado guardado de hace menos de un día. */
    static boolean fresh(Context c) {
        long age = System.currentTimeMillis() - prefs(c).getLong("time", 0);
        return prefs(c).contains("json") && age >= 0 && age < DAY;
    }

    /** El resultado guardado, comparado con la versión instalada ahora. */
    static Result fromCache(Context c) {
        try {
            return parse(prefs(c).getString("json", ""), installedVersion(c));
        } catch (JSONException | NumberFormatException e) {
            return new Result();
        }
    }

    static void skip(Context c, String tag) {
        prefs(c).edit().putString("skip", tag).apply();
    }

    static boolean skipped(Context c, String tag) {
        return tag != null && tag.equals(prefs(c).getString("skip", null));
    }

    private static Result parse(String json, String installed) throws JSONException {
        JSONObject o = new JSONObject(json);
        Result r = new Result();
        r.tag = o.getString("tag_name");
        r.url = o.getString("html_url");
        JSONArray assets = o.optJSONArray("assets");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject a = assets.getJSONObject(i);
            if (!a.getString("name").endsWith(".apk")) continue;
            r.apkUrl = a.getString("browser_download_url");
            String digest = a.optString("digest", "");
            if (digest.startsWith("sha256:")) r.sha256 = digest.substring(7);
            break;
        }
        r.newer = compare(r.tag, installed) > 0;
        r.ok = true;
        return r;
    }

    /** Compara versiones "1.10" y "v1.9" por partes numéricas: 1.10 > 1.9. */
    private static int compare(String a, String b) {
        String[] x = a.replaceFirst("^[vV]", "").split("\\.");
        String[] y = b.replaceFirst("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
