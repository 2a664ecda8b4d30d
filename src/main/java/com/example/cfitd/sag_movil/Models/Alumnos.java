/*
 * Student record that insertAlumno stores as Gson JSON in the alumnos table.
 */
package com.example.cfitd.sag_movil.Models;

public class Alumnos {
    public String id;
    public String nombre;
    public String grupo;
}
