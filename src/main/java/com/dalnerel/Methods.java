/*
 * Helpers built around one Context for the app's work on storage, packages, the database and the
 * user. They create the work folder tree on external storage, check whether a companion activity
 * is installed, fill a CardArrayAdapter from the Apps table, update an app's status, copy the
 * database file as a backup, check connectivity, append to a log file, and show dialogs or toasts
 * with vibration. Some failures reach the user at once as a toast or dialog. updateApk and
 * BackupSQLite instead store a message in response, which callers read through getResponse after a
 * false or null result.
 */
package com.dalnerel;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.model.cardItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Methods {
    private Context context;

    /**
     * Set by updateApk and BackupSQLite when they fail.
     */
    private String response;

    public Methods(Context context) {
        this.context = context;
    }

    public String getResponse() {return response;}

    public void setResponse(String response) {
        this.response = response;
    }

    // Create folder of the app to save a backup and log
    public void createDir(String dirname){
        // An empty name is skipped so the subfolders are not created straight under the storage
        // root.
        if(!dirname.equals("")) {
            try {
                File folder = new File(Environment.getExternalStorageDirectory(), dirname);
                if (!folder.exists()) {
                    // mkdirs also creates any missing parent folders.
                    folder.mkdirs();
                }

                // These subfolders match paths used elsewhere: Imagenes by CardArrayAdapter,
                // Respaldo by BackupSQLite and Log by SQLite's log file.
                File folderImage = new File(folder.getAbsolutePath(), "Imagenes");
                if (!folderImage.exists()) {
                    folderImage.mkdirs();
                }

                File folderBackup = new File(folder.getAbsolutePath(), "Respaldo");
                if (!folderBackup.exists()) {
                    folderBackup.mkdirs();
                }

                File folderLog = new File(folder.getAbsolutePath(), "Log");
                if (!folderLog.exists()) {
                    folderLog.mkdirs();
                }

                File folderPDF = new File(folder.getAbsolutePath(), "PDF");
                if (!folderPDF.exists()) {
                    folderPDF.mkdirs();
                }
            } catch (Exception e) {
                Toast("Error: " + e.getMessage());
            }
        }
    }

    //Validate if apk is installed
    public boolean ValidateApk(String slug) {
        // For slug "demo" this targets the activity com.alderix.demo.Control_Login; the result
        // is true when at least one installed activity matches.
        String pkg = "com.alderix." + slug;
        String cls = "com.alderix." + slug + ".Control_Login";
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();

        intent.setClassName(pkg, cls);

        // The intent names one exact class, so the list is empty unless that package and activity
        // are installed.
        List<ResolveInfo> act = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        Log.d("Tag", String.valueOf(act.size()));


        return act.size()>0;
    }

    //Methods to list the apps
    public CardArrayAdapter listApps(long userid, int status, SQLite objSQLite, CardArrayAdapter objAdapter) {
        try {
            // Rows are filtered by user and status; each row becomes a cardItem with id, survey,
            // type, route, image and the segment that SplitRoute takes from the route.
            Cursor cursor =	objSQLite.Search("select id, survey, type, image, route from Apps where iduser = " + userid + " and status = " + status);

            if(cursor != null) {
                // The do-while needs moveToFirst to succeed, so it runs only when there is at
                // least one row.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    do {
                        objAdapter.add(new cardItem(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("survey")), cursor.getString(cursor.getColumnIndex("type")),
                                cursor.getString(cursor.getColumnIndex("route")), cursor.getString(cursor.getColumnIndex("image")), SplitRoute(cursor.getString(cursor.getColumnIndex("route")))));
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
            else{
                // A null cursor means Search caught an SQLException and stored its message in
                // SQLite's response.
                this.Toast(objSQLite.getResponse());
            }
        }
        catch(SQLException ex) {
            this.Toast("Error: " + ex.getMessage());
        }

        // The same adapter passed in is returned, now holding the added items.
        return objAdapter;
    }

    //Metodo que actualiza el status de una determinada app
    public boolean updateApk(SQLite objSQLite, int appid, int status) {
        ContentValues objContentValues = new ContentValues();
        long iResult;

        objContentValues.put("status", status);

        // Update returns the number of rows changed, so 0 covers both no matching id and a caught
        // error.
        iResult = objSQLite.Update("Apps", objContentValues, "id = " + appid);

        if (iResult > 0) {
            return true;
        }
        else{
            // Copies SQLite's last stored message so the caller can read it through getResponse.
            setResponse(objSQLite.getResponse());

            return false;
        }
    }

    /**
     * Returns the third "/"-separated piece, so the route needs at least three pieces; "a/b/c/d"
     * gives "c", and "/x/y" splits into "", "x", "y" and gives "y".
     */
    private String SplitRoute(String route){
        if(!route.equals("")){

            String[] routes = route.split("/");

            return routes[2];
        }
        else{
            return "";
        }
    }

    //Metodo para respaldar la base de datos.
    public File BackupSQLite(String dbname, String folder,String slug){
        File outFile = null;

        try{

            int length;
            byte [] buffer;
            String timeStamp;
            // dbname is given without the ".db" extension, and the path points into the app's
            // private database folder.
            String sourceDir = context.getDatabasePath(dbname + ".db").getAbsolutePath();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy-HHmmss");

            timeStamp = simpleDateFormat.format(new Date());

            // The backup is named <folder>/Respaldo/<slug>_<ddMMyyyy-HHmmss>.db. The Respaldo
            // folder must already exist, and createDir makes it.
            outFile = new File(Environment.getExternalStorageDirectory(), folder + "/Respaldo/" + slug + "_" + timeStamp + ".db");

            // try-with-resources closes both streams even when the copy throws; the IOException is
            // caught outside, stored in response and turned into a null return.
            try (InputStream in = new FileInputStream(sourceDir); OutputStream out = new FileOutputStream(outFile)) {
                buffer = new byte[1024];

                // read returns -1 at end of file, so the loop copies up to 1024 bytes per pass
                // until the source is exhausted.
                while((length = in.read(buffer)) > 0){
                    out.write(buffer, 0, length);
                }

                out.flush();
            }
        }
        catch(IOException ex){
            this.setResponse("Error(backup): " + ex.getMessage());
            return null;
        }

        return outFile;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    //Metodo para guardar datos de errores genericos en un archivo Log.
    public void Log(String objetoerror, String Mensaje ,File fileLog){
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            if(fileLog.exists() == false) {
                FileWriter fileError = new FileWriter(fileLog, false);
                fileError.close();
            }

            // Append mode adds one line per call in the form "tag => dd-MM-yyyy HH:mm:ss;  =>
            // message" ending in CRLF.
            FileWriter fileWriter = new FileWriter(fileLog, true);

            fileWriter.write(objetoerror + " => " + dateformat.format(c.getTime()) +
                    ";  =>  " + Mensaje + "\r\n");
            fileWriter.close();
            // The same text is also shown as a toast, so Log must be called where a Toast can be
            // shown.
            this.Toast(objetoerror + " => " + dateformat.format(c.getTime()) + ";  =>  " + Mensaje);
        }
        catch(IOException e){
            // When the file cannot be written, the error is shown in a dialog instead.
            this.Mensaje("Log", "Error: " + e.getMessage(), android.R.drawable.ic_dialog_alert);
        }
    }

    //Methods to display message
    public void Mensaje(String strtitulo, String strmensaje, int icon){
        AlertDialog.Builder objDialog;
        Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);

        v.vibrate(500);

        // The context must be able to host a dialog, such as an Activity.
        objDialog = new AlertDialog.Builder(context);

        objDialog.setTitle(strtitulo);
        objDialog.setIcon(icon);
        // The dialog cannot be dismissed with the back key, so only the "Cerrar" button closes it.
        objDialog.setMessage(strmensaje)
                .setCancelable(false)
                .setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        objDialog.show();
    }

    public void Toast(String message) {
        Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);

        // A short 100 ms buzz marks a toast, and dialogs use a longer 500 ms one.
        v.vibrate(100);

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
