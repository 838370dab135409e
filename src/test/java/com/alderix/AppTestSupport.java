/*
 * Base for the Robolectric tests. Before each test it starts AppServer, makes AsyncTasks run at
 * once, stores the work folder name in the app's preferences and creates that folder, so the
 * screens find what the splash screen would have prepared. The helpers then drive the screens in
 * the order a user would: login fills and submits Activity_Login, signIn follows it into
 * Activity_Home, open picks a drawer item, and list, surveys and texts read back what screens and
 * dialogs show. Subclasses share the app and preferences fields set here.
 */
package com.alderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.Methods;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

/** Runs the app against the app-server stand-in, the way its screens join. */
abstract class AppTestSupport {
    /**
     * Name of the work folder under external storage. startAppAndServer stores it under
     * PREF_KEY_FOLDER and creates it, and inFolder resolves test paths inside it.
     */
    static final String FOLDER = "Tai Survey";
    /**
     * An account the server accepts with MARTA_PASSWORD. Most tests sign in with this pair to
     * reach Home.
     */
    static final String MARTA = "marta@campo.example";
    static final String MARTA_PASSWORD = "Encuesta2026";

    Application app;
    SharedPreferences preferences;

    @Before
    public void startAppAndServer() throws Exception {
        AppServer.start();
        // AsyncTasks run as soon as they are started; their results still come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Uses the same preference file the screens use, so the tests can check what sign-in and
        // logout write there, such as PREF_KEY_SESSION.
        preferences = app.getSharedPreferences("Tai-Survey", Context.MODE_PRIVATE);
        // What Activity_Splash leaves for the other screens: the work folder and its name.
        preferences.edit().putString("PREF_KEY_FOLDER", FOLDER).commit();
        new Methods(app).createDir(FOLDER);
    }

    static File inFolder(String path) {
        return new File(Environment.getExternalStorageDirectory(), FOLDER + "/" + path);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a survey app with its Control_Login activity, as the package installer would. */
    void install(String slug) {
        // The package name is com.alderix followed by the slug, so install("salud") registers
        // com.alderix.salud. The launch and uninstall tests expect exactly that package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.alderix." + slug, "com.alderix." + slug + ".Control_Login"));
    }

    /**
     * Builds a fresh Activity_Login each time, so errors or text from an earlier attempt do not
     * carry over. The submit control is taken as the view at index 2 in the email field's parent.
     */
    Activity_Login login(String email, String password) {
        Activity_Login login = Robolectric.setupActivity(Activity_Login.class);
        EditText edtEmail = login.findViewById(R.id.usrusr);
        edtEmail.setText(email);
        ((EditText) login.findViewById(R.id.pswrd)).setText(password);
        ((ViewGroup) edtEmail.getParent()).getChildAt(2).performClick();
        // Drains the main looper, which delivers the sign-in task's result and any dialog or start
        // it causes.
        idle();
        return login;
    }

    ActivityController<Activity_Home> signIn(String email, String password) {
        Activity_Login login = login(email, password);
        // Pops the start-for-result that login records, so the application's next started intent,
        // read below, is the one for Home.
        shadowOf(login).getNextStartedActivityForResult();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Home.class.getName(), home.getComponent().getClassName());
        // Builds Home from the intent login sent, so Home sees whatever that intent carries.
        return Robolectric.buildActivity(Activity_Home.class, home).setup();
    }

    /**
     * Triggers a drawer item by id as a tap would, then idles so the fragment swap completes
     * before the shown fragment is returned.
     */
    static Fragment open(Activity_Home home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        return screen(home);
    }

    /** The screen Home shows in content_frame. */
    static Fragment screen(Activity_Home home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Every list screen shows its surveys in a ListView with the id list_items.
     */
    static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list_items);
    }

    /** The survey names a screen lists, between its empty header and footer. */
    static List<String> surveys(Fragment fragment) {
        ListView list = list(fragment);
        List<String> names = new ArrayList<>();
        // Skips position 0 and the last position, the header and footer. With a count of 4, only
        // positions 1 and 2 are read; with no surveys the count is 2 and the result is empty.
        for (int i = 1; i < list.getCount() - 1; i++) {
            names.add(((com.model.cardItem) list.getItemAtPosition(i)).getSurvey());
        }
        return names;
    }

    static Dialog shownDialog() {
        // The latest dialog may be one already dismissed, so it is also asserted to be still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Every text a dialog shows: its title, message and buttons. */
    static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** The texts shown under a view; an empty field shows its hint in brackets. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden and gone views are skipped together with their whole subtree, so only on-screen
        // text is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field yields its hint in brackets; a field with no hint gives "[null]".
            texts.add(text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
