/*
 * Checks Activity_Home after sign-in. The drawer header must show the user's name and email, and
 * each drawer item must swap the fragment in content_frame along with the title. The exit item
 * must ask before logging out, and the question must survive the activity being recreated. Only
 * one of the dialog's two buttons may end the session: it clears the session flag and the user id
 * and returns to Activity_Login.
 */
package com.alderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    @Test
    public void homeShowsTheSignedInUserAndEachDrawerItemSwapsTheScreen() {
        // Signs in with a second account, so the header values are taken from the user who
        // actually signed in.
        ActivityController<Activity_Home> controller = signIn("jorge@campo.example", "Campo#45");
        Activity_Home home = controller.get();
        // Lets the header and the first screen finish loading before they are read.
        idle();

        assertEquals("Jorge Paredes Luna", ((TextView) home.findViewById(R.id.txtNameUser)).getText().toString());
        assertEquals("jorge@campo.example", ((TextView) home.findViewById(R.id.txtEmail)).getText().toString());
        assertTrue(screen(home) instanceof Fragment_Apps);
        assertEquals("Aplicaciones", home.getTitle().toString());

        assertTrue(open(home, R.id.nav_download) instanceof Fragment_Download);
        assertEquals("Descargar", home.getTitle().toString());
        assertTrue(open(home, R.id.nav_delete) instanceof Fragment_Delete);
        assertEquals("Desinstalar", home.getTitle().toString());

        open(home, R.id.nav_exit);
        Dialog logout = shownDialog();
        // Recreating destroys the dialog that was shown. The new activity is expected to show its
        // own logout question again, which shownDialog then finds as the latest dialog.
        controller.recreate();
        assertFalse(logout.isShowing());
        assertEquals(Arrays.asList("Cerrar Sesión", "Desea cerrar sesión?", "Aceptar", "Cancelar"), texts(shownDialog()));
    }

    @Test
    public void logOutAsksFirstAndAceptarClearsTheSession() {
        Activity_Home home = signIn(MARTA, MARTA_PASSWORD).get();

        open(home, R.id.nav_exit);
        Dialog dialog = shownDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(preferences.getBoolean("PREF_KEY_SESSION", false));
        assertNull(shadowOf(app).getNextStartedActivity());

        open(home, R.id.nav_exit);
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(preferences.getBoolean("PREF_KEY_SESSION", true));
        // Logout resets the stored user id to 0 rather than removing it; a missing key would read
        // as -1 here.
        assertEquals(0, preferences.getLong("PREF_KEY_IdUser", -1));
        assertEquals(Activity_Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
