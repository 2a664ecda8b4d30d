package com.example.cfitd.sag_movil.Models.Evaluaciones;

import android.content.Context;

import com.example.cfitd.sag_movil.DatabaseHelper;
import com.example.cfitd.sag_movil.Util;

/**
 * Evaluación de PDN de un alumno.
 */
public class EvalPDN {
    public String id;
    public String alumno;
    public String resultado;

    /**
     * Las evaluaciones capturadas en el dispositivo, aún no sincronizadas: "evalpdn": [ … ].
     */
    public static String getEval_PDN_AllJson(Context context) {
        return DatabaseHelper.getJsonForSync(context, "evalpdn", Util.TABLE_EVAL_PDN_SYNC);
    }
}
