package com.example.cfitd.sag_movil.Models.PaseLista;

import android.content.Context;

import com.example.cfitd.sag_movil.DatabaseHelper;
import com.example.cfitd.sag_movil.Util;

/**
 * Asistencia de un alumno en una fecha.
 */
public class Asistencias {
    public String id;
    public String alumno;
    public String fecha;

    /**
     * Las asistencias capturadas en el dispositivo, aún no sincronizadas: "asistencias": [ … ].
     */
    public static String getJsonAsistenciasForSync(Context context) {
        return DatabaseHelper.getJsonForSync(context, "asistencias", Util.TABLE_ASISTECIAS_SYNC);
    }
}
