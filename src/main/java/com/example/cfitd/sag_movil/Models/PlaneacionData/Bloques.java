package com.example.cfitd.sag_movil.Models.PlaneacionData;

/**
 * Bloque de planeación con sus recursos didácticos.
 */
public class Bloques {
    public String id;
    public String nombre;
    public RecursoDidactico recursodidacticos;

    public static class RecursoDidactico {
        public String titulo;
        public String material;
    }
}
