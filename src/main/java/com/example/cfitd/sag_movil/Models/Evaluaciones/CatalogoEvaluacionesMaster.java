/*
 * insertCatalogEval copies these three fields into the same-named columns of the evaluation
 * catalog table.
 */
package com.example.cfitd.sag_movil.Models.Evaluaciones;

public class CatalogoEvaluacionesMaster {
    public String id;
    public String descripcion;
    public String catalogo;
}
