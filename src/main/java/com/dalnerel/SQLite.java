/*
 * Opens and manages the app database (version 1), which holds the Users and Apps tables, and wraps
 * the common read and write calls. Each wrapper catches SQLException, stores a message in
 * Response, appends it to the SQLite.log file through Methods.Log and returns a failure value:
 * null, 0L, 0 or false. The constructor builds the log path from the work folder in shared
 * preferences and creates the Methods helper used for logging.
 */
package com.dalnerel;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class SQLite extends SQLiteOpenHelper {
    /**
     * These fields are static, so every constructor call overwrites them and all instances share
     * the latest log file and helper.
     */
    private static File fileLog;
    private static Methods methods;
    /**
     * Static as well, so a message stored by any instance is seen by every instance, including the
     * ones Methods reads after a failed query or update.
     */
    private static String Response;

    public SQLite(Context context) {
        super(context, "Tai-Survey.db", null, 1);

        SharedPreferences objSharedPreferences = context.getSharedPreferences("Tai-Survey", Context.MODE_PRIVATE);

        // The work folder set by Activity_Splash, e.g. "Tai Survey" gives Tai Survey/Log/SQLite.log.
        fileLog = new File(Environment.getExternalStorageDirectory(), objSharedPreferences.getString("PREF_KEY_FOLDER", "") + "/" + "Log" + "/" + "SQLite.log");

        methods = new Methods(context);
    }

    public String getResponse() {
        return Response;
    }

    public void setResponse(String response) {
        // Assigns the shared static field even though it is written through this.
        this.Response = response;
    }

    @Override
    public void onCreate(SQLiteDatabase objSQLiteDatabase) {
        try {
            objSQLiteDatabase.execSQL("CREATE TABLE Users (id INTEGER PRIMARY KEY AUTOINCREMENT, iduser INTEGER NOT NULL DEFAULT 0, user VARCHAR(450) NOT NULL DEFAULT '', email VARCHAR(450) NOT NULL DEFAULT '', contrasenia VARCHAR(450) NOT NULL DEFAULT '')");

            // The image default 'NO' matches the adapter's no-image check, and status is the value
            // listApps filters on and updateApk sets.
            objSQLiteDatabase.execSQL("CREATE TABLE Apps  (id INTEGER PRIMARY KEY AUTOINCREMENT, iduser INTEGER NOT NULL DEFAULT 0, idsurvey INTEGER NOT NULL DEFAULT 0, survey VARCHAR(450) NOT NULL DEFAULT '', type VARCHAR(450) NOT NULL DEFAULT '', image VARCHAR(50) NOT NULL DEFAULT 'NO', route TEXT NOT NULL DEFAULT '', version VARCHAR(50) NOT NULL DEFAULT '', status INTEGER NOT NULL DEFAULT 0)");
        } catch (SQLException ex) {
            // A failed CREATE is only logged and not rethrown, so the helper still treats the
            // database as created.
            methods.Log("SQLite(OnCreate)", "Error: " + ex.getMessage(), fileLog);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Re-runs the CREATE statements on the existing database without dropping any tables
        // first.
        onCreate(db);
    }

    public Cursor Search(String theSQL) {
        try {
            SQLiteDatabase objSQLiteDatabase = this.getReadableDatabase();
            // The caller owns the returned cursor and must close it, as listApps does.
            return objSQLiteDatabase.rawQuery(theSQL, null);
        } catch (SQLException ex) {
            this.setResponse("Error : " + ex.getMessage());
            methods.Log("SQLite(Consult)", "Error: " + ex.getMessage(), fileLog);
            return null;
        }
    }

    public Long Insert(String theTable, ContentValues objContentValues) {
        try {
            // Obtenemos el modo escritura de la BD
            SQLiteDatabase objSQLiteDatabase = this.getWritableDatabase();

            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so -1 and
            // the 0L below both mean no row was added.
            return objSQLiteDatabase.insert(theTable, null, objContentValues);
        } catch (SQLException ex) {
            this.setResponse("Insert Error : " + ex.getMessage());
            methods.Log("SQLite(Insert)", "Error: " + ex.getMessage(), fileLog);

            return 0L;
        }
    }

    public int Update(String theTable, ContentValues objContentValues, String theClause) {
        try {
            // Obtenemos el modo escritura de la BD
            SQLiteDatabase gestor = this.getWritableDatabase();

            // Returns the number of rows changed, and a null clause would update every row in the
            // table.
            return gestor.update(theTable, objContentValues, theClause, null);
        } catch (SQLException ex) {
            this.setResponse("Update Error : " + ex.getMessage());
            methods.Log("SQLite(Update)", "Error: " + ex.getMessage(), fileLog);

            return 0;
        }
    }

    public boolean Delete(String theTable, String theClause) {
        try {
            // Obtenemos el modo escritura de la BD
            SQLiteDatabase objSQLiteDatabase = this.getWritableDatabase();

            // Returns true only when at least one row was deleted; zero matches returns false
            // without setting Response.
            if(objSQLiteDatabase.delete(theTable, theClause, null) > 0){
                return true;
            }
            else {
                return false;
            }
        } catch (SQLException ex) {
            this.setResponse("Delete Error : " + ex.getMessage());
            methods.Log("SQLite(Delete)", "Error: " + ex.getMessage(), fileLog);

            return false;
        }
    }

    public boolean Execute(String theSQL) {
        try {
            // Obtenemos el modo escritura de la BD
            SQLiteDatabase objSQLiteDatabase = this.getWritableDatabase();

            // execSQL runs a single statement that returns no rows, so queries must go through
            // Search.
            objSQLiteDatabase.execSQL(theSQL);

            return true;
        } catch (SQLException ex) {
            this.setResponse("Ejecutar Error : " + ex.getMessage());
            methods.Log("SQLite(Execute)", "Error: " + ex.getMessage(), fileLog);

            return false;
        }
    }
}
