/*
 * Keeps one SQLite file on the device in which each record is stored as Gson JSON text. onCreate
 * builds three kinds of table: upload tables with a sincronizado flag, download tables with only
 * json, and the evaluation catalog, which also has id, descripcion and catalogo columns. All
 * writes go through the private insert, which adds the json column to whatever ContentValues the
 * caller has already filled. getJsonForSync reads back the rows still flagged 0 as a named JSON
 * array fragment for an upload body. resetAllDataWithNoInfoSync empties what the server will send
 * again.
 */
package com.example.cfitd.sag_movil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.cfitd.sag_movil.Models.Alumnos;
import com.example.cfitd.sag_movil.Models.DataRecollector;
import com.example.cfitd.sag_movil.Models.Evaluaciones.CatalogoEvaluacionesMaster;
import com.example.cfitd.sag_movil.Models.Evaluaciones.EvalActivacionFisica;
import com.example.cfitd.sag_movil.Models.Evaluaciones.EvalAprendizaje;
import com.example.cfitd.sag_movil.Models.Evaluaciones.EvalImpacto;
import com.example.cfitd.sag_movil.Models.Evaluaciones.EvalPDN;
import com.example.cfitd.sag_movil.Models.PaseLista.Asistencias;
import com.google.gson.Gson;

import java.util.List;

/**
 * Base de datos del dispositivo: cada registro se guarda como su texto json. Los comentarios y las
 * tablas _SYNC llevan además el indicador sincronizado: 0 para lo capturado en el dispositivo.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Every table listed here gets the sincronizado column, so these six tables are the only ones
     * getJsonForSync can filter by that flag.
     */
    private static final String[] SYNC_TABLES = {Util.TABLE_COMENTARIOS, Util.TABLE_ASISTECIAS_SYNC,
            Util.TABLE_EVAL_IMPACTO_SYNC, Util.TABLE_EVAL_APRENDIZAJES_SYNC, Util.TABLE_EVAL_PDN_SYNC,
            Util.TABLE_EVAL_ACTIVACION_FISICA_SYNC};
    /**
     * Tablas que solo se llenan desde el servidor, junto con el catálogo de evaluaciones.
     */
    private static final String[] DOWNLOAD_TABLES = {Util.TABLE_ALUMNOS, Util.TABLE_CATALOGOS, Util.TABLE_BLOQUES};

    /**
     * SQLiteOpenHelper calls onCreate only when the file does not exist yet, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, "sag_movil.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : SYNC_TABLES) {
            // Because of DEFAULT 0, a row written through insertJson counts as unsent; for
            // example, comments saved with insertJson are picked up by getJsonForSync.
            db.execSQL("CREATE TABLE " + table + " (json TEXT, sincronizado INTEGER DEFAULT 0)");
        }
        for (String table : DOWNLOAD_TABLES) {
            db.execSQL("CREATE TABLE " + table + " (json TEXT)");
        }
        // The id, descripcion and catalogo columns sit beside the full json so those fields can be
        // queried without parsing.
        db.execSQL("CREATE TABLE " + Util.TABLE_CATALOGO_EVALUACIONES + " (id TEXT, descripcion TEXT, catalogo TEXT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Uses a fresh, empty ContentValues, so only json is set and, on a sync table, sincronizado
     * falls back to 0.
     */
    public void insertJson(String table, String json) {
        insert(table, json, new ContentValues());
    }

    /**
     * Adds json to the values the caller passed in, so the caller's own columns and the json go
     * into the same row; the database is opened on demand.
     */
    private void insert(String table, String json, ContentValues values) {
        values.put("json", json);
        getWritableDatabase().insert(table, null, values);
    }

    /**
     * Writes one row per element and an empty list writes nothing. Each row gets a new
     * ContentValues so nothing carries over from the previous element. SQLite stores the boolean
     * as 1 or 0: true marks rows the server already has, and false keeps them for the next upload.
     */
    private void insertSync(String table, List<?> dats, boolean sincronizado) {
        Gson gson = new Gson();
        for (Object dt : dats) {
            ContentValues values = new ContentValues();
            values.put("sincronizado", sincronizado);
            insert(table, gson.toJson(dt), values);
        }
    }

    /**
     * This and the four methods below differ only in the table they target.
     */
    public void insertDataAsistencia(List<Asistencias> dats, boolean sincronizado) {
        insertSync(Util.TABLE_ASISTECIAS_SYNC, dats, sincronizado);
    }

    public void insertDataImpacto(List<EvalImpacto> dats, boolean sincronizado) {
        insertSync(Util.TABLE_EVAL_IMPACTO_SYNC, dats, sincronizado);
    }

    public void insertDataAprendizajes(List<EvalAprendizaje> dats, boolean sincronizado) {
        insertSync(Util.TABLE_EVAL_APRENDIZAJES_SYNC, dats, sincronizado);
    }

    public void insertDataEvalPDN(List<EvalPDN> dats, boolean sincronizado) {
        insertSync(Util.TABLE_EVAL_PDN_SYNC, dats, sincronizado);
    }

    public void insertDataActivacionFisica(List<EvalActivacionFisica> dats, boolean sincronizado) {
        insertSync(Util.TABLE_EVAL_ACTIVACION_FISICA_SYNC, dats, sincronizado);
    }

    public void insertAlumno(Alumnos dt) {
        insertJson(Util.TABLE_ALUMNOS, new Gson().toJson(dt));
    }

    /**
     * The stored text is the json argument and is not built from dt, so the caller chooses what is
     * kept; only the three columns are read from dt.
     */
    public void insertCatalogEval(CatalogoEvaluacionesMaster dt, String json) {
        ContentValues values = new ContentValues();
        values.put("id", dt.id);
        values.put("descripcion", dt.descripcion);
        values.put("catalogo", dt.catalogo);
        insert(Util.TABLE_CATALOGO_EVALUACIONES, json, values);
    }

    public void resetDataTable(String table) {
        // A null where clause deletes every row, and the table itself remains.
        getWritableDatabase().delete(table, null, null);
    }

    /**
     * Vacía lo que solo llega del servidor, y lo que DataRecollector guarda aún de una
     * sincronización anterior; esta sincronización lo vuelve a llenar.
     */
    public void resetAllDataWithNoInfoSync() {
        for (String table : DOWNLOAD_TABLES) {
            resetDataTable(table);
        }
        // The evaluation catalog is not in DOWNLOAD_TABLES, so it has to be emptied on its own.
        resetDataTable(Util.TABLE_CATALOGO_EVALUACIONES);
        // Drops pending entries so that a later saveAllData does not write them a second time.
        DataRecollector.clearData();
    }

    /**
     * Los registros aún no sincronizados de la tabla, como el fragmento "key": [ … ].
     */
    public static String getJsonForSync(Context context, String key, String table) {
        // Static, so it opens its own helper and closes it once the cursor is done.
        DatabaseHelper mydb = new DatabaseHelper(context);
        // Only rows whose flag is 0 match, so rows inserted with sincronizado true (stored as 1)
        // are left out.
        Cursor cursor = mydb.getReadableDatabase().query(table, new String[]{"json"}, "sincronizado = ?", new String[]{"0"}, null, null, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            // A comma goes only before rows after the first, and each row's text is appended as
            // stored. Key "x" with rows {"a":1} and {"b":2} gives "x": [{"a":1},{"b":2}]; with no
            // rows it gives "x": [].
            rows.append(rows.length() > 0 ? "," : "").append(cursor.getString(0));
        }
        cursor.close();
        mydb.close();
        // Returns an object member without braces, so it must be placed inside an object, for
        // instance through AddInfoToLoginCredentials.
        return "\"" + key + "\": [" + rows + "]";
    }

    public static String getJsonTableCommentarios(Context context) {
        return getJsonForSync(context, "comentarios", Util.TABLE_COMENTARIOS);
    }
}
