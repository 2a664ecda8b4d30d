package com.example.cfitd.sag_movil.Models.Evaluaciones;

import android.content.Context;

import com.example.cfitd.sag_movil.DatabaseHelper;
import com.example.cfitd.sag_movil.Util;

/**
 * Evaluación de aprendizaje de un alumno.
 */
public class EvalAprendizaje {
    public String id;
    public String alumno;
    public String resultado;

    /**
     * Las evaluaciones capturadas en el dispositivo, aún no sincronizadas: "evalaprendizaje": [ … ].
     */
    public static String getJsonEvalAprendizajeForSync(Context context) {
        return DatabaseHelper.getJsonForSync(context, "evalaprendizaje", Util.TABLE_EVAL_APRENDIZAJES_SYNC);
    }
}
