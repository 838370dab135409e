package com.alderix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalnerel.Methods;
import com.flaviofaria.kenburnsview.KenBurnsView;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class Activity_Splash extends AppCompatActivity {
    private static String name = "Tai-Survey";
    private static SharedPreferences preferences;
    private KenBurnsView kenBurnsView;
    private Timer timer;
    private static int SPLASH_TIME_OUT = 3000;
    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static int WRITE_EXTERNAL_STORAGE = 202;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);
        // Hides the navigation bar while the splash is shown.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        //Refernciar al activity view
        kenBurnsView = findViewById(R.id.images_background);
        //Set imagen
        kenBurnsView.setImageDrawable(getResources().getDrawable(R.drawable.background_splash));

        //Referenciar a las preferencias
        preferences = getSharedPreferences(name, Context.MODE_PRIVATE);

        //Verificar que tenga permiso de escritura
        if (ContextCompat.checkSelfPermission(Activity_Splash.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //el usuario rechazo el pedir permiso
            if (ActivityCompat.shouldShowRequestPermissionRationale(Activity_Splash.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //mostrar un mensaje describiendo porque necesito el permiso
                ActivityCompat.requestPermissions(Activity_Splash.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
            } else {
                //hacer la soliciud si no hay respuesta permanente
                ActivityCompat.requestPermissions(Activity_Splash.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
            }
        } else {
            //tiene permiso
            ExecuteSplash();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //si la respuesta es positiva o negativa dependiendo del granResults
        if (WRITE_EXTERNAL_STORAGE == requestCode) {
            // The splash continues whether the permission was granted or denied. grantResults is
            // not inspected.
            ExecuteSplash();
        }
    }

    private void ExecuteSplash() {
        SharedPreferences.Editor editor = preferences.edit();
        // The folder name is written on every run, overwriting any earlier value before createDir
        // reads it.
        editor.putString("PREF_KEY_FOLDER", "Tai Survey");
        editor.commit();

        //Verificar si existe la carpeta de trabajo
        Methods methods = new Methods(this);
        methods.createDir(preferences.getString("PREF_KEY_FOLDER", ""));

        //tareas a ejecutaer despues de 3 segundos
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(Activity_Splash.this.getApplication(), Activity_Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                Activity_Splash.this.startActivity(intent);
                Activity_Splash.this.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                timer.cancel();
            }
        };

        //abtener una instancia timer y programar la tarea
        timer = new Timer();
        // The splash activity is not finished after scheduling.
        timer.schedule(task, SPLASH_TIME_OUT);
    }

    /**
     * A splash that goes away before the delay ends opens no login screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Back is ignored, so the delay cannot be cut short.
     */
    @Override
    public void onBackPressed() {
    }
}
