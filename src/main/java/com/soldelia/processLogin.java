/*
 * Logs a user in off the UI thread, using a SOAP service when online and the local SQLite Users
 * table otherwise, then opens the home screen. On the online path, ConnectionSoap sends the email
 * and password, and validar maps the JSON onto modelLogin. Users then finds or inserts the local
 * user row, and AppsList syncs each listed app into the Apps table, fetching icons for new ones.
 * The fields id and respones are shared state: the steps write them, and onPostExecute reads them.
 * It saves the id and a session flag on success, or shows respones on failure, and a blocking
 * spinner covers the whole run.
 */
package com.soldelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.dalnerel.Methods;
import com.dalnerel.SQLite;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.model.modelApps;
import com.model.modelLogin;
import com.alderix.Activity_Home;
import com.alderix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Expects params[0] as the email and params[1] as the password.
 */
public class processLogin extends AsyncTask<String,Void,Boolean> {

    //region Declaration
    private static final String OPERATION_NAME              = "getLogIn";
    private static final String WSDL_TARGET_NAMESPACE       = "server";
    private static final String SOAP_ADDRESS                = "app-server.example";
    private static final String SOAP_ACTION                 = "server#"+ OPERATION_NAME;
    /**
     * Icons are fetched from this base as <base>/<image name>.jpg.
     */
    private static final String  URL_imagen                 = "https://app-server.example/api/images";
    private static final String  name                       = "Tai-Survey";

    private Activity activity;
    private ProgressDialog dialog;
    private Methods methods;
    private SQLite lite;
    /**
     * The last error or server message; it is shown to the user when the result is false.
     */
    private String respones;
    /**
     * The local Users row id, not the server's user id; it is used as iduser in Apps and saved to
     * preferences on success.
     */
    private long id;
    private File file;
    private SharedPreferences preferences;
    //endregion

    public processLogin(Activity activity){
        this.activity       = activity;
        this.dialog         = new ProgressDialog(activity);
        this.methods        = new Methods(activity);
        this.lite           = new SQLite(activity);
        this.preferences    = activity.getSharedPreferences(name,Context.MODE_PRIVATE);
        // The base folder is resolved once here, so changing PREF_KEY_FOLDER later does not affect
        // a running task.
        this.file           = new File(Environment.getExternalStorageDirectory(), preferences.getString("PREF_KEY_FOLDER",""));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.setTitle("Conectando");
        dialog.setIcon(R.drawable.ic_phone_android);
        dialog.setMessage("Iniciando sesión...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot dismiss the spinner while the background work is
        // still running.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (methods.isOnline()){
            return ConnectionSoap(params[0],params[1]);
        }
        // When offline, credentials are checked only against the local Users table, which the
        // online path fills.
        return SearchUsers(params[0],params[1]);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        this.dialog.dismiss();
        if (!aBoolean)
            methods.Mensaje("Iniciar Sesión",getRespones(), R.drawable.ic_warning);
        else{
            SharedPreferences.Editor editor = preferences.edit();
            // commit writes synchronously, so the user id and session flag are stored before the
            // home screen starts.
            editor.putLong("PREF_KEY_IdUser",this.getId());
            editor.putBoolean("PREF_KEY_SESSION",true);
            editor.commit();

            Intent intent = new Intent();
            intent.setClass(activity, Activity_Home.class);
            // CLEAR_TOP removes activities above the home screen if it is already on the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.left_in,R.anim.left_out);
        }
    }

    //region Consulta Login
    private boolean ConnectionSoap(String email, String password){
        try {
            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER10);
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);

            // HTTPS to the host on port 443 with a 1000 ms timeout; slow replies fail as
            // IOException below.
            HttpTransportSE httpTransportSE = new KeepAliveHttpsTransportSE(SOAP_ADDRESS,443,
                    "/api/WebServices/Login_Android.php",1000);

            request.addProperty("email",email);
            request.addProperty("password",password);

            httpTransportSE.call(SOAP_ACTION, envelope);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            httpTransportSE.getServiceConnection().disconnect();
            return validar(response.toString());
        } catch (IOException | XmlPullParserException e) {
            setRespones("Error: "+ e.getMessage());
            return false;
        }
    }

    private boolean validar(String string){
        JsonParser parser = new JsonParser();
        Gson gson = new Gson();
        try {
            parser.parse(string);
            modelLogin login = gson.fromJson(string, modelLogin.class);
            // A false status returns false with the server's message, and nothing is written
            // locally.
            if (!login.getStatus()){
                setRespones(login.getMsje());
                return login.getStatus();
            }
            // Users must run before AppsList, because AppsList queries and inserts with the id
            // that Users sets.
            if (!Users(login.getId(),login.getDesc(),login.getUser(),login.getPass())) return false;
            if (!AppsList(login.getApps())) return false;
            return true;
        } catch (JsonSyntaxException e){
            setRespones("Not a valid Json String: "+ e.getMessage() +" \n\nMsje: "+string);
            return false;
        }
    }
    //endregion

    //region BD Local
    // Doubles single quotes so the value stays inside an SQL string literal
    private static String escapeSql(String value){
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * A row matching the email and password reuses its id; otherwise a new row stores the server
     * id in iduser, and the id returned by Insert becomes this.id. For example, server id 57
     * inserted as local row 3 gives id=3 for all Apps rows.
     */
    private boolean Users(Integer id,String desc,String email,String contrasenia){
        String query = "Select id from Users where email = '"+escapeSql(email)+"' and contrasenia = '"+escapeSql(contrasenia)+"'",error = "(Users): ";
        try {
            Cursor cursor = lite.Search(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // If several rows match, the last one in the cursor supplies the id.
                    cursor.moveToLast();
                    this.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    cursor.close();
                    return true;
                }
                cursor.close();
                ContentValues values = new ContentValues();
                values.put("iduser",id);
                values.put("user",desc);
                values.put("email",email);
                values.put("contrasenia",contrasenia);
                this.setId(lite.Insert("Users",values));
                return true;
            }
            // A null cursor means the search failed, so lite's own message is passed on.
            setRespones(lite.getResponse());
            return false;
        } catch (SQLException e) {
            setRespones("Error"+error + e.getMessage());
            return false;
        }
    }

    /**
     * Uses the same lookup as Users but never inserts; no match gives a fixed wrong-credentials
     * message.
     */
    private boolean SearchUsers(String email,String contrasenia){
        String query = "Select id from Users where email = '"+escapeSql(email)+"' and contrasenia = '"+escapeSql(contrasenia)+"'",error = "(Users): ";
        try {
            Cursor cursor = lite.Search(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToLast();
                    this.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    cursor.close();
                    return true;
                }
                cursor.close();
                setRespones("Usuario y/o Contraseña Incorrectos!");
                return false;
            }
            setRespones(lite.getResponse());
            return false;
        } catch (SQLException e) {
            setRespones("Error"+error + e.getMessage());
            return false;
        }
    }

    /**
     * For each app, a missing (idsurvey, user) row is inserted and its icon is downloaded, while
     * an existing row only has its status refreshed. The first failure stops the loop, so rows
     * already written for earlier apps remain.
     */
    private boolean AppsList(ArrayList<modelApps> apps){
        String query, error = "(Users): ";
        try {
            for (modelApps modelApps : apps ){
                query = "Select id from Apps where idsurvey = '"+ modelApps.getId() +"' and iduser = "+ this.getId();
                Cursor cursor = lite.Search(query);
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        if (!InsertApps(modelApps,this.getId())) {
                            return false;
                        }
                        // An empty image name or "NO" means there is no icon, and icons are
                        // fetched only for newly inserted rows.
                        if (!modelApps.getInc().equals("") && !modelApps.getInc().equals("NO")){
                            if (!descargarImagen(modelApps.getInc(),URL_imagen +"/"+ modelApps.getInc()+".jpg")) return false;
                        }
                    } else {
                        cursor.close();
                        if (!updateApps(this.getId(),modelApps.getId(),modelApps.getApp())) return false;
                    }
                } else {
                    setRespones(lite.getResponse());
                    return false;
                }
            }
            return true;
        } catch (SQLException e) {
            setRespones("Error"+error + e.getMessage());
            return false;
        }
    }

    private boolean InsertApps(modelApps modelApps, long idUser){
        ContentValues values = new ContentValues();
        values.put("iduser",idUser);
        values.put("idsurvey", modelApps.getId());
        values.put("survey",modelApps.getName());
        values.put("type",modelApps.getTp());
        values.put("image",modelApps.getInc());
        values.put("route",modelApps.getApp());
        // A status is stored only when the route splits into more than three parts, and the
        // segment at index 2 is checked. For example, "/x/y/z.apk" splits into ["", "x", "y",
        // "z.apk"], so "y" is checked.
        if (modelApps.getApp() != null && modelApps.getApp().length() > 0){
            String array[] = modelApps.getApp().split("/");
            if (array.length > 3 ){
                values.put("status",methods.ValidateApk(array[2]) ? 1 : 0);
            }
        }
        // A return of 0 from Insert is treated as failure.
        if (lite.Insert("Apps",values) == 0) {
            setRespones(lite.getResponse());
            return false;
        }
        return true;
    }

    private boolean updateApps(long idUser, Integer idSurvey, String route){
        ContentValues values = new ContentValues();
        if (route != null && route.length() > 0){
            String array[] = route.split("/");
            if (array.length > 3 ){
                values.put("status",methods.ValidateApk(array[2]) ? 1 : 0);
            }
        }
        // Updating zero rows counts as failure, even though AppsList found the row just before.
        if ( lite.Update("Apps", values,"iduser = "+ idUser + " and idsurvey = "+idSurvey) == 0) {
            setRespones(lite.getResponse());
            return false;
        }
        return true;
    }
    //endregion

    //region Descargar Iconos
    private boolean descargarImagen(String name, String url){
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.connect();
            // decodeStream returns null for data that is not an image, which is handled below
            // instead of saving an empty file.
            Bitmap imagen = BitmapFactory.decodeStream(conn.getInputStream());
            conn.disconnect();
            if (imagen == null) {
                setRespones("Error  Imagen no válida: " + url);
                return false;
            }
            return guardarImagen(name,imagen);
        } catch (IOException e) {
            setRespones("Error  " + e.getMessage());
            return false;
        }
    }

    private boolean guardarImagen(String nombre, Bitmap imagen){
        try {
            File folder = new File(file.getAbsolutePath(), "/Imagenes/");
            File path  = new File(file.getAbsolutePath(), "/Imagenes/" + nombre + ".png");
            // Rejects names that resolve outside the Imagenes folder, such as ones containing
            // "../". The folder itself must exist, or FileOutputStream throws
            // FileNotFoundException.
            if (!path.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                setRespones("Error  Nombre de imagen no válido: " + nombre);
                return false;
            }
            FileOutputStream out = new FileOutputStream(path );
            // PNG is lossless, so the quality value 10 does not change the output.
            imagen.compress(Bitmap.CompressFormat.PNG, 10, out);
            out.flush();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            setRespones("Error  " + e.getMessage());
            return false;
        } catch (IOException e) {
            setRespones("Error  " + e.getMessage());
            return false;
        }
    }
    //endregion

    //region Set & Get
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRespones() {
        return respones;
    }

    public void setRespones(String respones) {
        this.respones = respones;
    }
    //endregion
}
