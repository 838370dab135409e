/*
 * Checks the Apps screen that Home opens first after sign-in. It must list only the surveys whose
 * package is installed, show the saved icon or the fallback drawable for each, and launch the
 * app's Control_Login activity after a confirmed tap. installedApps installs two of the three
 * surveys the server returns for MARTA, then signs in. tapAndOpen checks the confirmation dialog's
 * texts and presses its negative button, which is the one the launch is expected to follow.
 */
package com.alderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsTest extends AppTestSupport {

    private Fragment installedApps() {
        install("salud");
        install("censo");
        Activity_Home home = signIn(MARTA, MARTA_PASSWORD).get();
        // Lets the Apps screen finish loading its list before the fragment is read.
        idle();
        return screen(home);
    }

    private void tapAndOpen(Fragment apps, int position) {
        list(apps).performItemClick(null, position, 0);
        AlertDialog dialog = (AlertDialog) shownDialog();
        // The dialog title is the tapped row's survey name, read back from the adapter at the same
        // position.
        assertEquals(Arrays.asList(((com.model.cardItem) list(apps).getItemAtPosition(position)).getSurvey(),
                "Abrir Aplicación?", "Abrir", "Cancelar"), texts(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @Test
    public void theInstalledAppsAreListedWithTheirIconsAndTappingOneLaunchesIt() {
        Fragment apps = installedApps();
        assertEquals(Arrays.asList("Encuesta de Salud", "Censo Agrícola"), surveys(apps));

        ListView list = list(apps);
        // Measuring and laying out the list makes it create its row views; without this,
        // getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Child 1 is the first survey row after the header. Its icon was saved as a file at
        // sign-in, so it is decoded into a BitmapDrawable, while the second row has no saved image
        // and gets R.drawable.no.
        ImageView saludIcon = list.getChildAt(1).findViewById(R.id.imgLogo);
        assertEquals(BitmapDrawable.class, saludIcon.getDrawable().getClass());
        ImageView censoIcon = list.getChildAt(2).findViewById(R.id.imgLogo);
        assertEquals(R.drawable.no, shadowOf(censoIcon.getDrawable()).getCreatedFromResId());

        tapAndOpen(apps, 1);
        assertEquals(new ComponentName("com.alderix.salud", "com.alderix.salud.Control_Login"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void anAppThatFailsToLaunchShowsTheError() {
        Fragment apps = installedApps();
        // Removing the package and turning on checkActivities makes startActivity throw for the
        // launch intent, which drives the app into its error dialog.
        shadowOf(app.getPackageManager()).removePackage("com.alderix.salud");
        shadowOf(app).checkActivities(true);

        tapAndOpen(apps, 1);
        List<String> error = texts(shownDialog());
        // Only the title and the button are compared, because the message in between carries the
        // exception's text.
        assertEquals(Arrays.asList("Error", "Cerrar"), Arrays.asList(error.get(0), error.get(2)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
