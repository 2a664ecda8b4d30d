/*
 * Table names shared by the database helper, the models and the tests, and a formatter for the
 * current date.
 */
package com.example.cfitd.sag_movil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
    public static final String TABLE_COMENTARIOS = "comentarios";
    public static final String TABLE_ASISTECIAS_SYNC = "asistencias_sync";
    public static final String TABLE_EVAL_IMPACTO_SYNC = "eval_impacto_sync";
    public static final String TABLE_EVAL_APRENDIZAJES_SYNC = "eval_aprendizajes_sync";
    public static final String TABLE_EVAL_PDN_SYNC = "eval_pdn_sync";
    public static final String TABLE_EVAL_ACTIVACION_FISICA_SYNC = "eval_activacion_fisica_sync";
    public static final String TABLE_ALUMNOS = "alumnos";
    public static final String TABLE_CATALOGOS = "catalogos";
    public static final String TABLE_BLOQUES = "bloques";
    public static final String TABLE_CATALOGO_EVALUACIONES = "catalogo_evaluaciones";

    public static String getDateYYYmmDD() {
        // Locale.US keeps the digits ASCII whatever the device locale is; the result is a
        // four-digit year, then the month and the day as two digits each, joined by hyphens.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
