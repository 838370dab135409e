/*
 * Checks the Download screen, which lists the surveys the user may use but has not installed. A
 * tap fetches the APK from the server into the work folder behind a progress dialog and starts the
 * package installer. An APK the server lacks shows an error instead. The refresh menu item and the
 * swipe both rebuild the list from the database. Each test reaches the screen through downloads,
 * which signs in with nothing installed, so all three surveys are listed.
 */
package com.alderix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dalnerel.Methods;
import com.dalnerel.SQLite;
import com.model.cardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestSupport {
    /**
     * Kept because the installer is started for result from Home, and its result is sent back to
     * the same activity.
     */
    private Activity_Home home;

    private Fragment downloads() {
        home = signIn(MARTA, MARTA_PASSWORD).get();
        Fragment download = open(home, R.id.nav_download);
        assertEquals(Arrays.asList("Encuesta de Salud", "Censo Agrícola", "Encuesta de Clima"), surveys(download));
        return download;
    }

    @Test
    public void tappingAnAppDownloadsItsApkAndTheInstalledAppLeavesTheList() throws Exception {
        Fragment download = downloads();

        // Position 1 is the first survey after the header, Encuesta de Salud, whose APK is saved
        // as salud.apk.
        list(download).performItemClick(null, 1, 0);
        Dialog progress = shownDialog();
        assertEquals(Arrays.asList("Encuesta de Salud", "Descarga en progreso ..."), texts(progress));
        // Delivers the download task's result, which dismisses the progress dialog and starts the
        // installer.
        idle();
        assertFalse(progress.isShowing());

        ShadowActivity.IntentForResult installer = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, installer.intent.getAction());
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());
        File apk = new File(installer.intent.getData().getPath());
        assertEquals(inFolder("salud.apk"), apk);
        // The saved file must match the server's file byte for byte. The path is relative to the
        // directory the tests run in.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/Encuestas/apk/salud/salud.apk")),
                Files.readAllBytes(apk.toPath()));

        // The package is registered before the result arrives, so when the screen checks again it
        // finds salud installed and drops that row.
        install("salud");
        shadowOf(home).receiveResult(installer.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList("Censo Agrícola", "Encuesta de Clima"), surveys(download));
    }

    @Test
    public void anApkTheServerDoesNotHaveShowsFatalError() {
        Fragment download = downloads();

        // Position 3 is the last survey, Encuesta de Clima, whose APK the server does not have.
        list(download).performItemClick(null, 3, 0);
        idle();

        assertEquals(Arrays.asList("Fatal Error", "No se encontro la aplicación", "Cerrar"), texts(shownDialog()));
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        // A failed download leaves no file behind in the work folder.
        assertFalse(inFolder("clima.apk").exists());
    }

    @Test
    public void theRefreshItemAndTheSwipeReloadTheList() {
        Fragment download = downloads();
        Methods methods = new Methods(app);
        SQLite lite = new SQLite(app);

        // Flags the first listed survey with 1 directly in the database. The refresh item must
        // then rebuild the list without it.
        methods.updateApk(lite, ((cardItem) list(download).getItemAtPosition(1)).getId(), 1);
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        assertEquals(Arrays.asList("Censo Agrícola", "Encuesta de Clima"), surveys(download));

        methods.updateApk(lite, ((cardItem) list(download).getItemAtPosition(1)).getId(), 1);
        ((Fragment_Download) download).onRefresh();
        assertEquals(Arrays.asList("Encuesta de Clima"), surveys(download));
    }
}
