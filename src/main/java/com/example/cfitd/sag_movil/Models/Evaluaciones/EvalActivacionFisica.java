package com.example.cfitd.sag_movil.Models.Evaluaciones;

import android.content.Context;

import com.example.cfitd.sag_movil.DatabaseHelper;
import com.example.cfitd.sag_movil.Util;

/**
 * Evaluación de activación física de un alumno.
 */
public class EvalActivacionFisica {
    public String id;
    public String alumno;
    public String resultado;

    /**
     * Las evaluaciones capturadas en el dispositivo, aún no sincronizadas: "evalactivacionfisica": [ … ].
     */
    public static String getEvalActivacionFisicaAllJson(Context context) {
        return DatabaseHelper.getJsonForSync(context, "evalactivacionfisica", Util.TABLE_EVAL_ACTIVACION_FISICA_SYNC);
    }
}
