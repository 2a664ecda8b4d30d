package com.example.cfitd.sag_movil;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * The start: the stand-in server (user maestro, password clave, version 1) and the sync screen,
 * with the credentials given as -Dsync.user and -Dsync.password typed in and sync pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncStart {
    @Test
    public void start() throws Exception {
        SyncServer server = new SyncServer("maestro", "clave", 1);
        SyncData screen = pressSync(System.getProperty("sync.user", ""), System.getProperty("sync.password", ""));
        runUntil(screen, screen::isFinishing);
        server.stop();
    }

    static SyncData pressSync(String user, String password) {
        SyncData screen = Robolectric.buildActivity(SyncData.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtUsuario)).setText(user);
        ((EditText) screen.findViewById(R.id.txtPassword)).setText(password);
        screen.getBtnSync().performClick();
        return screen;
    }

    /**
     * Runs the main looper and prints the percentage and log texts as they change, until done
     * or 60 s pass.
     */
    static void runUntil(SyncData screen, BooleanSupplier done) throws InterruptedException {
        String shown = "";
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            String now = screen.getTxtPorcentage().getText() + " " + screen.getTxtLog().getText();
            if (!now.equals(shown)) System.out.println(shown = now);
            if (done.getAsBoolean()) return;
        }
    }
}
