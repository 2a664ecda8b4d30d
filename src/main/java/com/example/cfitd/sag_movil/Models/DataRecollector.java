package com.example.cfitd.sag_movil.Models;

import android.content.Context;

import com.example.cfitd.sag_movil.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Guarda en memoria los registros {tabla, json} que solo se escriben en el dispositivo cuando la
 * sincronización termina sin error.
 */
public class DataRecollector {
    private static final List<String[]> dataToSave = new ArrayList<>();

    public static void AddDataToSave(String table, String json) {
        dataToSave.add(new String[]{table, json});
    }

    public static void saveAllData(Context context) {
        DatabaseHelper mydb = new DatabaseHelper(context);
        for (String[] data : dataToSave) {
            mydb.insertJson(data[0], data[1]);
        }
        mydb.close();
        clearData();
    }

    public static void clearData() {
        dataToSave.clear();
    }
}
