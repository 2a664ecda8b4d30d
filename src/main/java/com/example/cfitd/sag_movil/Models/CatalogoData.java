/*
 * Plain holder of an id, a description and a type, all strings.
 */
package com.example.cfitd.sag_movil.Models;

public class CatalogoData {
    public String id;
    public String descripcion;
    public String tipo;
}
