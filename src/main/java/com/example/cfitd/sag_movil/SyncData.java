/*
 * Screen that starts a sync. Pressing the button turns the typed user and password into a static
 * JSON string, disables the button and hands the activity to SyncProcessHelper.initSyncAllData.
 * The getters look up their view on every call so other classes can write progress and log text to
 * it.
 */
package com.example.cfitd.sag_movil;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

/**
 * Pantalla de sincronización: usuario, contraseña, botón, avance y bitácora.
 */
public class SyncData extends Activity {
    /**
     * {"usuario":"…","password":"…"} tal como estaban al presionar sincronizar.
     */
    private static String loginCredentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_data);
        final EditText txtUsuario = findViewById(R.id.txtUsuario);
        final EditText txtPassword = findViewById(R.id.txtPassword);
        getBtnSync().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonObject login = new JsonObject();
                login.addProperty("usuario", txtUsuario.getText().toString());
                login.addProperty("password", txtPassword.getText().toString());
                // JsonObject escapes quotes in what was typed, so the string stays valid JSON, and
                // other classes send it as a request body.
                loginCredentials = login.toString();
                // A disabled button fires no clicks, so no second sync can start until
                // SetButtonSyncActive runs.
                getBtnSync().setEnabled(false);
                new SyncProcessHelper().initSyncAllData(SyncData.this);
            }
        });
    }

    public TextView getTxtLog() {
        return findViewById(R.id.txtLog);
    }

    public TextView getTxtPorcentage() {
        return findViewById(R.id.txtPorcentage);
    }

    public ProgressBar getProgressBar() {
        return findViewById(R.id.progressBar);
    }

    public Button getBtnSync() {
        return findViewById(R.id.btnSync);
    }

    public void SetButtonSyncActive() {
        getBtnSync().setEnabled(true);
    }

    public static String getLoginCredentials() {
        return loginCredentials;
    }

    /**
     * Las credenciales con el fragmento "clave": valor agregado como un miembro más.
     */
    public static String AddInfoToLoginCredentials(String info) {
        // Requires the button to have been pressed already. It drops the closing brace and appends
        // the fragment: {"usuario":"a","password":"b"} with "x": [] gives
        // {"usuario":"a","password":"b","x": []}.
        return loginCredentials.substring(0, loginCredentials.length() - 1) + "," + info + "}";
    }
}
