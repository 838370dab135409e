/*
 * Checks Activity_Login. Field validation must happen before any sign-in starts. An online sign-in
 * must store the user, the user's apps and their icons. Server and local error messages must show
 * in a dialog, an offline sign-in must check the stored user, and an open session must skip the
 * form. Each case submits through AppTestSupport.login, which also drains the main looper.
 */
package com.alderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.dalnerel.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Test
    public void invalidEmailOrEmptyPasswordSetsTheFieldErrorAndStartsNoSignInAndAValidEmailIsPrefilled() {
        // An address without an at sign fails the email check, so the error is set on the field
        // and nothing is sent.
        Activity_Login login = login("marta.campo.example", MARTA_PASSWORD);
        assertEquals("Correo electrónico inválido!", ((EditText) login.findViewById(R.id.usrusr)).getError().toString());

        // login builds a new activity, so the email error from the previous attempt is not present
        // here.
        login = login(MARTA, "");
        assertNull(((EditText) login.findViewById(R.id.usrusr)).getError());
        assertEquals("Contraseña inválida!", ((EditText) login.findViewById(R.id.pswrd)).getError().toString());

        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Attempts that fail validation leave nothing to prefill. An attempt the server rejects,
        // with a valid email, does leave the email prefilled on the next form.
        assertEquals("", prefilledEmail());

        login(MARTA, "otra-clave");
        assertEquals(MARTA, prefilledEmail());
    }

    private String prefilledEmail() {
        return ((EditText) Robolectric.setupActivity(Activity_Login.class).findViewById(R.id.usrusr)).getText().toString();
    }

    @Test
    public void signInOnlineStoresTheUserAndAppsSavesIconsAndOpensHome() {
        install("salud");
        login(MARTA, MARTA_PASSWORD);

        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Home.class.getName(), home.getComponent().getClassName());
        assertTrue(preferences.getBoolean("PREF_KEY_SESSION", false));
        Cursor user = new SQLite(app).Search("select id, user, contrasenia from Users where email = '" + MARTA + "'");
        assertTrue(user.moveToFirst());
        assertEquals("Marta Ríos Fuentes", user.getString(1));
        assertEquals(user.getLong(0), preferences.getLong("PREF_KEY_IdUser", 0));
        // Rows are joined as survey=status/image in idsurvey order. The expected string pins, for
        // all three surveys, whether each is installed and which icon name was stored; only salud
        // was installed before the sign-in.
        Cursor apps = new SQLite(app).Search("select survey, status, image from Apps where iduser = " + user.getLong(0) + " order by idsurvey");
        String rows = "";
        while (apps.moveToNext()) {
            rows += apps.getString(0) + "=" + apps.getInt(1) + "/" + apps.getString(2) + ";";
        }
        assertEquals("Encuesta de Salud=1/salud;Censo Agrícola=0/NO;Encuesta de Clima=0/NO;", rows);
        // The icon downloaded for salud is saved in the work folder's Imagenes directory.
        assertTrue(inFolder("Imagenes/salud.png").length() > 0);
    }

    @Test
    public void aSurveySharedWithAnotherUserOfTheDeviceIsStoredForEach() {
        login(MARTA, MARTA_PASSWORD);
        // Clearing the session flag makes the next Activity_Login show the form instead of going
        // straight to Home.
        preferences.edit().putBoolean("PREF_KEY_SESSION", false).commit();
        login("jorge@campo.example", "Campo#45");

        assertTrue(preferences.getBoolean("PREF_KEY_SESSION", false));
        // Survey 101 belongs to both accounts, so one Apps row is stored per user, giving 2.
        assertEquals(2, new SQLite(app).Search("select id from Apps where idsurvey = 101").getCount());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        login(MARTA, "otra-clave");

        assertEquals(Arrays.asList("Iniciar Sesión", "Correo electrónico o contraseña incorrectos.", "Cerrar"), texts(shownDialog()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A rejected sign-in stores no user at all.
        assertEquals(0, new SQLite(app).Search("select id from Users").getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anIconThatIsNotAnImageFailsTheSignInWithAMessage() {
        login("ana@campo.example", "Ruta#2026");

        assertEquals(Arrays.asList("Iniciar Sesión", "Error  Imagen no válida: https://app-server.example/api/images/transporte.jpg",
                "Cerrar"), texts(shownDialog()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheUserIsLookedUpLocally() {
        signIn(MARTA, MARTA_PASSWORD);
        preferences.edit().putBoolean("PREF_KEY_SESSION", false).commit();
        // With no active network, login falls back to the user stored by the earlier online
        // sign-in.
        goOffline();

        login(MARTA, "otra-clave");
        // This message differs from the server's wrong-password message, which shows that the
        // local lookup handled the attempt.
        assertEquals(Arrays.asList("Iniciar Sesión", "Usuario y/o Contraseña Incorrectos!", "Cerrar"), texts(shownDialog()));
        assertNull(shadowOf(app).getNextStartedActivity());

        login(MARTA, MARTA_PASSWORD);
        assertEquals(Activity_Home.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOpenSessionStartsHome() {
        // With the session flag already set, creating the login screen alone must start Home.
        preferences.edit().putBoolean("PREF_KEY_SESSION", true).commit();

        Robolectric.setupActivity(Activity_Login.class);

        assertEquals(Activity_Home.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
