/*
 * Robolectric tests that drive the whole sync screen against the local SyncServer. Each test
 * starts a server, seeds or inspects the device database, presses sync with SyncStart.pressSync
 * and pumps the main looper until a condition holds. They check what the server received, what the
 * device tables hold afterwards, and when the APK gets downloaded.
 */
package com.example.cfitd.sag_movil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import com.example.cfitd.sag_movil.Models.Evaluaciones.EvalImpacto;
import com.example.cfitd.sag_movil.Models.PaseLista.Asistencias;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncProcessHelperTest {
    private SyncServer server;

    @After
    public void stopServer() {
        // Frees the port, since every server binds the port taken from the sync.server property.
        server.stop();
    }

    @Test
    public void syncSendsDeviceRecordsAndStoresTheServersData() throws Exception {
        // Version 1 is the case in which the third test expects no APK download.
        server = new SyncServer("maestro", "clave", 1);
        String asistencia = "{\"id\":\"7\",\"alumno\":\"1\",\"fecha\":\"2026-12-01\"}";
        String impacto = "{\"id\":\"3\",\"alumno\":\"2\",\"resultado\":\"Excelente\"}";
        String comentario = "{\"comentario\":\"Falta material\"}";
        Gson gson = new Gson();
        DatabaseHelper mydb = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // false stores sincronizado 0, so these rows belong to the upload.
        mydb.insertDataAsistencia(List.of(gson.fromJson(asistencia, Asistencias.class)), false);
        mydb.insertDataImpacto(List.of(gson.fromJson(impacto, EvalImpacto.class)), false);
        // insertJson leaves the flag at its default of 0.
        mydb.insertJson(Util.TABLE_COMENTARIOS, comentario);
        mydb.close();

        SyncData screen = SyncStart.pressSync("maestro", "clave");
        // Success is detected by the activity finishing.
        SyncStart.runUntil(screen, screen::isFinishing);

        assertEquals("Sincronización de datos exitosa!!", screen.getTxtLog().getText().toString());
        assertTrue(screen.isFinishing());
        assertTrue(SyncProcessHelper.HasbeenUpdateOnSync);
        // held returns what the server merged from the posts, so equality shows each row arrived
        // once and unchanged.
        assertEquals("[" + asistencia + "]", server.held("asistencias").toString());
        assertEquals("[" + impacto + "]", server.held("EvaluacionesImpacto").toString());
        assertEquals("[" + comentario + "]", server.held("contactanos").toString());
        // Each upload table ends with exactly one copy of its row, not the device row plus the
        // server's returned copy.
        assertEquals(List.of(asistencia), rows(Util.TABLE_ASISTECIAS_SYNC, "json"));
        assertEquals(List.of(impacto), rows(Util.TABLE_EVAL_IMPACTO_SYNC, "json"));
        // The server's copy of the impact evaluations is stored as synchronized: nothing left to send.
        assertEquals("\"evalimpacto\": []", EvalImpacto.getJsonEvalImpactoForSync(RuntimeEnvironment.getApplication()));
        // Comments are emptied once they have been sent.
        assertEquals(List.of(), rows(Util.TABLE_COMENTARIOS, "json"));
        assertEquals(2, rows(Util.TABLE_ALUMNOS, "json").size());
        // Both catalog entries have id "1", and both are kept.
        assertEquals(List.of("1", "1"), rows(Util.TABLE_CATALOGO_EVALUACIONES, "id"));
        assertEquals(2, rows(Util.TABLE_CATALOGOS, "json").size());
        // The expected text keeps the escaped quotes inside the name and has no recursodidacticos
        // member for the second bloque.
        assertEquals(List.of("{\"id\":\"1\",\"nombre\":\"Bloque 1\",\"recursodidacticos\":{\"titulo\":\"Circuito\",\"material\":\"Conos\"}}",
                "{\"id\":\"2\",\"nombre\":\"Bloque \\\"2\\\"\"}"), rows(Util.TABLE_BLOQUES, "json"));
    }

    @Test
    public void refusedSyncShowsTheErrorAndSavesNoCatalogs() throws Exception {
        server = new SyncServer("maestro", "clave", 1);
        String comentario = "{\"comentario\":\"Falta material\"}";
        DatabaseHelper mydb = new DatabaseHelper(RuntimeEnvironment.getApplication());
        mydb.insertJson(Util.TABLE_COMENTARIOS, comentario);
        mydb.close();
        // With the wrong password, SyncServer answers 401 on every endpoint that checks
        // credentials.
        SyncData screen = SyncStart.pressSync("maestro", "otra");
        // Waits for 10/10 rather than for finishing, because on failure the activity stays open.
        SyncStart.runUntil(screen, () -> screen.getTxtPorcentage().getText().toString().equals("10/10"));

        // The log starts with the error prefix followed by the server's address.
        assertTrue(screen.getTxtLog().getText().toString().startsWith("Error en sincronización: " + System.getProperty("sync.server")));
        // The button is enabled again so the user can retry.
        assertTrue(screen.getBtnSync().isEnabled());
        assertFalse(screen.isFinishing());
        // The comments the server never got stay on the device for the next sync.
        assertEquals(List.of(comentario), rows(Util.TABLE_COMENTARIOS, "json"));
        // Catalogs and bloques stay empty after a refused sync.
        assertEquals(List.of(), rows(Util.TABLE_CATALOGOS, "json"));
        assertEquals(List.of(), rows(Util.TABLE_BLOQUES, "json"));
    }

    @Test
    public void syncDownloadsTheApkOnlyWhenTheServerOffersANewerVersion() throws Exception {
        // The same path DownloaderFile writes to.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sag_movil.apk");
        server = new SyncServer("maestro", "clave", 1);
        SyncData screen = SyncStart.pressSync("maestro", "clave");
        SyncStart.runUntil(screen, () -> screen.getTxtPorcentage().getText().toString().equals("10/10"));
        // A server offering version 1 leads to no file.
        assertFalse(apk.exists());
        // Stopped before the next server binds the same port.
        server.stop();

        server = new SyncServer("maestro", "clave", 2);
        // APK_PATH is static and outlives the earlier run, so it is reset to keep the wait below
        // from passing early.
        SyncProcessHelper.APK_PATH = null;
        File lock = new File(SyncProcessHelper.FilenameLockForUpdate);
        SyncData again = SyncStart.pressSync("maestro", "clave");
        // APK_PATH is set before the finally block deletes the lock, so both holding means the
        // download thread has finished.
        SyncStart.runUntil(again, () -> SyncProcessHelper.APK_PATH != null && !lock.exists());
        assertEquals(apk.getPath(), SyncProcessHelper.APK_PATH);
        // The saved file must match, byte for byte, the one the server serves from the stubs
        // directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "sag_movil.apk")), Files.readAllBytes(apk.toPath()));
        assertFalse(lock.exists());
    }

    /**
     * Opens a new helper on each call and returns one column of every row, in the order the query
     * gives them.
     */
    private List<String> rows(String table, String column) {
        List<String> rows = new ArrayList<>();
        DatabaseHelper mydb = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Cursor cursor = mydb.getReadableDatabase().query(table, new String[]{column}, null, null, null, null, null);
        while (cursor.moveToNext()) rows.add(cursor.getString(0));
        cursor.close();
        mydb.close();
        return rows;
    }
}
