/*
 * Checks the uninstall flow of the Delete screen. A confirmed tap asks the server for the survey's
 * code behind a progress dialog. A code dialog then checks what the user types, can back up the
 * survey's database into Respaldo, and after a last confirmation starts the system uninstaller for
 * the package. The tests also cover the errors for a survey the server does not know and for no
 * network, and a second Home whose Delete screen still lists normally. askToUninstall brings each
 * test to the point just after the first confirmation.
 */
package com.alderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UninstallTest extends AppTestSupport {
    /**
     * Kept because the uninstaller is started for result from this Home, and its result is sent
     * back to it.
     */
    private Activity_Home home;

    /** Signs in with the app installed, taps it on the Delete screen and accepts. */
    private Fragment askToUninstall(String slug, String survey) {
        install(slug);
        home = signIn(MARTA, MARTA_PASSWORD).get();
        Fragment delete = open(home, R.id.nav_delete);
        // Only installed surveys appear on the Delete screen, so the single installed slug gives a
        // one-item list.
        assertEquals(Collections.singletonList(survey), surveys(delete));

        list(delete).performItemClick(null, 1, 0);
        AlertDialog confirm = (AlertDialog) shownDialog();
        assertEquals(Arrays.asList(survey, "Desea desinstalar?", "Aceptar", "Cancelar"), texts(confirm));
        // Presses the negative button, the one the uninstall flow continues from.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return delete;
    }

    @Test
    public void theServersCodeBacksUpTheDatabaseAndUninstallsTheApp() {
        Fragment delete = askToUninstall("salud", "Encuesta de Salud");
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The progress dialog is second to last among the shown dialogs, because the code dialog
        // opened after it.
        Dialog progress = shown.get(shown.size() - 2);
        assertEquals(Arrays.asList("Encuesta de Salud", "Espere un momento ..."), texts(progress));
        assertFalse(progress.isShowing());

        Dialog codeDialog = shownDialog();
        EditText code = codeDialog.findViewById(R.id.edt_codigo);
        CheckBox show = codeDialog.findViewById(R.id.chx_mostrar);
        show.setChecked(true);
        // Checking the box removes the transformation so the code shows in plain text; unchecking
        // it masks the code again.
        assertNull(code.getTransformationMethod());
        show.setChecked(false);
        assertTrue(code.getTransformationMethod() instanceof PasswordTransformationMethod);

        // A wrong code shows an error on top, and the code dialog stays open so the user can try
        // again.
        code.setText("0000");
        codeDialog.findViewById(R.id.btnAceptar).performClick();
        assertEquals(Arrays.asList("Desintalar Encuesta", "Código incorrecto!", "Cerrar"), texts(shownDialog()));
        assertTrue(codeDialog.isShowing());

        // The code the server gives for salud, with the backup box checked.
        code.setText("7391");
        ((CheckBox) codeDialog.findViewById(R.id.chx_backup)).setChecked(true);
        codeDialog.findViewById(R.id.btnAceptar).performClick();
        assertFalse(codeDialog.isShowing());
        File[] backups = inFolder("Respaldo").listFiles();
        assertEquals(1, backups.length);
        // The backup is named after the slug with a stamp of 8 digits, a hyphen and 6 digits, and
        // ends in .db.
        assertTrue(backups[0].getName(), backups[0].getName().matches("salud_\\d{8}-\\d{6}\\.db"));
        assertTrue(backups[0].length() > 0);

        AlertDialog last = (AlertDialog) shownDialog();
        assertEquals("Confirmar la desinstalación.", texts(last).get(1));
        last.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowActivity.IntentForResult uninstaller = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstaller.intent.getAction());
        assertEquals("package:com.alderix.salud", uninstaller.intent.getDataString());

        // The package is removed before the result arrives, so the screen's re-check finds salud
        // gone and empties the list.
        shadowOf(app.getPackageManager()).removePackage("com.alderix.salud");
        shadowOf(home).receiveResult(uninstaller.intent, Activity.RESULT_OK, null);
        assertEquals(Collections.emptyList(), surveys(delete));
        open(home, R.id.nav_download);
        // An uninstalled survey is offered for download again.
        assertTrue(surveys(screen(home)).contains("Encuesta de Salud"));
    }

    @Test
    public void withoutNetworkOrForASurveyTheServerDoesNotKnowTheCodeIsNotAsked() {
        askToUninstall("clima", "Encuesta de Clima");
        // The server has no code for clima, so its error is shown and no code dialog opens.
        assertEquals(Arrays.asList("Fatal Error", "La encuesta clima no está registrada.", "Cerrar"), texts(shownDialog()));

        // With no network the same request fails before reaching the server, and the uninstaller
        // is never started.
        goOffline();
        list(screen(home)).performItemClick(null, 1, 0);
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Fatal Error", "No hay conexión disponible, conectese a un red.", "Cerrar"), texts(shownDialog()));
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void aConfirmationLeftOpenIsNotRebuiltOnANewDeleteScreen() {
        install("salud");
        home = signIn(MARTA, MARTA_PASSWORD).get();
        list(open(home, R.id.nav_delete)).performItemClick(null, 1, 0);
        shownDialog();

        // A second Home built directly must still list the installed survey on its Delete screen,
        // even while the first Home's confirmation is open.
        Fragment delete = open(Robolectric.setupActivity(Activity_Home.class), R.id.nav_delete);
        assertEquals(Collections.singletonList("Encuesta de Salud"), surveys(delete));
    }
}
