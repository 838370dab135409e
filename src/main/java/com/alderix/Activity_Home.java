/*
 * Hosts a navigation drawer whose menu items swap fragments into the content frame, and offers a
 * logout confirmation dialog. onCreate opens the database and preferences, fills the drawer header
 * from the Users row matching the stored user id, and on a fresh start selects the first menu
 * item. Status and isShowingDialog are saved in the instance bundle, so a recreated activity skips
 * reselecting the first item and rebuilds the logout dialog if it was open. Choosing "Aceptar" in
 * that dialog clears the session preferences and starts Activity_Login.
 */
package com.alderix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnerel.SQLite;

@SuppressWarnings("deprecation")
public class Activity_Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DialogInterface.OnClickListener {

    /**
     * Static, so each onCreate reassigns it; onClick and cargarInfo read and write the session
     * keys through it.
     */
    private static SharedPreferences preferences;
    private static SQLite lite;
    /**
     * The same preferences file name appears in Activity_Login and Fragment_Apps, so all three
     * read and write the same PREF_KEY_* values.
     */
    private static String name = "Tai-Survey";

    private DrawerLayout drawer;
    private NavigationView navigationView;
    private ActionBarDrawerToggle toggle;
    /**
     * True once the first item has been selected on a fresh start; it is saved and restored, so a
     * recreated activity does not select item 0 again.
     */
    private boolean Status;
    private AlertDialog myDialog;
    /**
     * Set by createDialog and cleared only by the "Cancelar" button; onPause dismisses the dialog
     * but leaves this flag true, so onCreate rebuilds the dialog after recreation.
     */
    private boolean isShowingDialog;

    private String STATE_STATUS = "IS_STATUS";
    private String STATE_SHOWING = "IS_SHOWING_DIALOG";

    @Override
    public void onBackPressed() {
        // Back only closes an open drawer; super is not called, so when the drawer is closed the
        // press does nothing.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A Builder with no detections enabled installs a VM policy that checks nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        isShowingDialog = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_home);

        // The database must exist before cargarInfo runs its query below.
        lite = new SQLite(Activity_Home.this);
        preferences = getSharedPreferences(name, Context.MODE_PRIVATE);

        //Inicializar el toolbar, drawer y navigationview
        Toolbar toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        //inicializar componenetes del navigationdrawer
        setSupportActionBar(toolbar);
        navigationView.setNavigationItemSelectedListener(this);

        //Configurar el drawer
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        View headerView = navigationView.getHeaderView(0);
        ImageView imgLogo = headerView.findViewById(R.id.imgLogo);
        TextView txtNameUser = headerView.findViewById(R.id.txtNameUser);
        TextView txtEmail = headerView.findViewById(R.id.txtEmail);

        imgLogo.setImageResource(R.mipmap.ic_launcher);
        txtNameUser.setText("Laura Vega Soto");
        txtEmail.setText("laura@empresa.example");

        // Replaces the header texts set above only when a matching user row is found; otherwise
        // they stay as set.
        cargarInfo(txtNameUser, txtEmail);

        //selecionar el primer item al iniciar
        if (savedInstanceState != null) {
            // Restored as true after a fresh start, so the fragment the framework restores is kept
            // instead of being replaced by item 0.
            Status = savedInstanceState.getBoolean(STATE_STATUS, false);
            if (!Status) {
                selectItem(0);
            }
            isShowingDialog = savedInstanceState.getBoolean(STATE_SHOWING, false);
            if (isShowingDialog) {
                createDialog();
            }
        } else {
            Status = true;
            selectItem(0);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed so its window does not outlive the paused activity;
        // isShowingDialog stays set for recreation.
        if (myDialog != null && myDialog.isShowing()) {
            myDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_STATUS, Status);
        outState.putBoolean(STATE_SHOWING, isShowingDialog);
    }

    //el item del nav drawer seleccionado
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Flips the checked state, so a second pass over an already checked item unchecks it;
        // selectItem corrects this afterwards.
        if (item.isChecked()) item.setChecked(false);
        else item.setChecked(true);

        //Añadir codigo para iteractuar con el item
        switch (item.getItemId()) {
            // The menu title becomes the "title" argument, which Fragment_Apps reads in
            // onCreateView to set the activity title.
            case R.id.nav_apps:
                ChangeFragment(new Fragment_Apps(), item.getTitle());
                return true;
            case R.id.nav_download:
                ChangeFragment(new Fragment_Download(), item.getTitle());
                return true;
            case R.id.nav_delete:
                ChangeFragment(new Fragment_Delete(), item.getTitle());
                return true;
            case R.id.nav_exit:
                // Exit swaps no fragment; it only closes the drawer and asks for confirmation.
                drawer.closeDrawer(GravityCompat.START);
                createDialog();
                return true;
            default:
                drawer.closeDrawer(GravityCompat.START);
                return true;
        }
    }

    /**
     * Replaces whatever fragment is in content_frame; commit() schedules the transaction rather
     * than running it immediately.
     */
    private void ChangeFragment(Fragment fragment, CharSequence title) {
        if (fragment != null) {
            drawer.closeDrawer(GravityCompat.START);

            Bundle bundle = new Bundle();
            bundle.putString("title", title.toString());
            fragment.setArguments(bundle);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
    }

    /**
     * Goes through the same handler as a tap. onNavigationItemSelected may leave the item
     * unchecked (if it was already checked, the toggle clears it), so the item is then forced
     * checked.
     */
    private void selectItem(int position) {
        //Crear nuevo fragment y enviar informacion con bundle
        //Usar la posicion para seleccionar el fragment correcto
        onNavigationItemSelected(navigationView.getMenu().getItem(position));
        navigationView.getMenu().getItem(position).setChecked(true);
    }

    /**
     * Not cancelable, so only the two buttons can close it. "Aceptar" is wired as the negative
     * button and "Cancelar" as the positive one, and onClick branches on those constants.
     */
    private void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cerrar Sesión");//titulo del dialogo
        builder.setIcon(R.drawable.ic_warning);//icono del dialogo
        builder.setMessage("Desea cerrar sesión?");//mensaje del dialogo
        builder.setCancelable(false);//false: el usuario debe elegir una accion sobre el dialogo, true: al presionar fuera del dialogo se cancela
        builder.setNegativeButton("Aceptar", this);//boton izquierdo
        builder.setPositiveButton("Cancelar", this);//boton derecho

        myDialog = builder.create();
        myDialog.show();
        isShowingDialog = true;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            // Positive is "Cancelar": the dialog only closes and the flag is cleared.
            case DialogInterface.BUTTON_POSITIVE:
                dialogInterface.dismiss();//cierra el dialogo
                isShowingDialog = false;
                break;
            // Negative is "Aceptar": commit() writes the user id 0 and the false session flag
            // synchronously, so Activity_Login sees no session and shows its form instead of
            // returning here.
            case DialogInterface.BUTTON_NEGATIVE:
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("PREF_KEY_IdUser", 0);
                editor.putBoolean("PREF_KEY_SESSION", false);
                editor.commit();

                Intent intent = new Intent(Activity_Home.this.getApplicationContext(), Activity_Login.class);
                // CLEAR_TOP with NEW_TASK starts the login screen from the application context;
                // the home activity is not finished here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
                break;
        }
    }

    /**
     * With no stored id, the default 0 is placed in the query. With several matching rows,
     * moveToLast shows the last one; with none, the header is left unchanged. A null cursor shows
     * lite's response text, and an SQLException shows its message.
     */
    private void cargarInfo(TextView txtName, TextView txtEmail) {
        try {
            String query = "Select user, email from Users where id = " + preferences.getLong("PREF_KEY_IdUser", 0);

            Cursor c = lite.Search(query);

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToLast();
                    txtName.setText(c.getString(c.getColumnIndex("user")));
                    txtEmail.setText(c.getString(c.getColumnIndex("email")));
                }
                c.close();
            } else Toast.makeText(Activity_Home.this, lite.getResponse(), Toast.LENGTH_LONG).show();
        } catch (SQLException ex) {
            Toast.makeText(Activity_Home.this, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
