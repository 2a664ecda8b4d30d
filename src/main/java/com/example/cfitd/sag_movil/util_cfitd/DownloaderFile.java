/*
 * Checks for a newer build of the app. downloadVersion posts the login credentials to URLUPDATE
 * with itself as the callback. StopWaiting compares the server's version with the installed
 * versionCode and, only if it is greater, creates the lock file and starts a thread that copies
 * the given URL into Downloads/sag_movil.apk. That thread sets SyncProcessHelper.APK_PATH on
 * success and deletes the lock whether or not the copy works.
 */
package com.example.cfitd.sag_movil.util_cfitd;

import android.content.Context;
import android.os.Environment;

import com.example.cfitd.sag_movil.IAsyncOperationWait;
import com.example.cfitd.sag_movil.SyncData;
import com.example.cfitd.sag_movil.SyncProcessHelper;
import com.example.cfitd.sag_movil.WebClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Pregunta al servidor por la versión de la app y, si es más nueva que la instalada, descarga su
 * APK en Descargas. Mientras descarga existe el archivo FilenameLockForUpdate.
 */
public class DownloaderFile implements IAsyncOperationWait {
    private final Context context;

    public DownloaderFile(Context context) {
        this.context = context;
    }

    public void downloadVersion() {
        // The credentials must already be set by the sync button.
        new WebClient().postData(SyncProcessHelper.URLUPDATE, SyncData.getLoginCredentials(), this);
    }

    /**
     * Respuesta de URLUPDATE: {"version":"…","url":"…"}. Sin respuesta no se descarga nada.
     */
    @Override
    public void StopWaiting(String outputMessage, String OriginUrl, Exception ex) {
        // A failed request ends here silently, with nothing downloaded.
        if (ex != null) return;
        try {
            final JsonObject answer = JsonParser.parseString(outputMessage).getAsJsonObject();
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Equal or lower versions stop here. The version is read as an int even when sent as a
            // JSON string, so "2" against an installed 1 goes on.
            if (answer.get("version").getAsInt() <= installed) return;
            final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sag_movil.apk");
            final File lock = new File(SyncProcessHelper.FilenameLockForUpdate);
            // The lock is created before the thread starts, so it exists for the whole copy.
            lock.createNewFile();
            new Thread() {
                public void run() {
                    try (InputStream in = new URL(answer.get("url").getAsString()).openStream()) {
                        // Replaces any earlier download at the same path.
                        Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // Set only after the copy completes, so a non-null path points to a whole
                        // file.
                        SyncProcessHelper.APK_PATH = apk.getPath();
                    } catch (Exception e) {
                        System.out.print(e.getMessage());
                    } finally {
                        // Runs on failure too; in that case APK_PATH keeps its previous value.
                        lock.delete();
                    }
                }
            }.start();
        } catch (Exception e) {
            // Parse or package-lookup errors are printed and nothing is downloaded.
            System.out.print(e.getMessage());
        }
    }
}
