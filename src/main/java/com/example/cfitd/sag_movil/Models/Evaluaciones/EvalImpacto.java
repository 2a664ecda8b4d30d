package com.example.cfitd.sag_movil.Models.Evaluaciones;

import android.content.Context;

import com.example.cfitd.sag_movil.DatabaseHelper;
import com.example.cfitd.sag_movil.Util;

/**
 * Evaluación de impacto de un alumno.
 */
public class EvalImpacto {
    public String id;
    public String alumno;
    public String resultado;

    /**
     * Las evaluaciones capturadas en el dispositivo, aún no sincronizadas: "evalimpacto": [ … ].
     */
    public static String getJsonEvalImpactoForSync(Context context) {
        return DatabaseHelper.getJsonForSync(context, "evalimpacto", Util.TABLE_EVAL_IMPACTO_SYNC);
    }
}
