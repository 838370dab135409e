/*
 * Asks a SOAP service for a code tied to a survey identifier, off the UI thread, and reports the
 * outcome to a TaskListener. onPreExecute signals the start, and doInBackground checks
 * connectivity before calling ConnectionSoap. ConnectionSoap sends the getCode request and hands
 * the text reply to validar, which maps the JSON onto modelUninstall. validar stores either the
 * server message or the code in response. onPostExecute passes the boolean result and that stored
 * string to the listener, so each handled outcome sets response before the background work
 * returns.
 */
package com.soldelia;

import android.app.Activity;
import android.os.AsyncTask;

import com.dalnerel.Methods;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.model.modelUninstall;

import java.io.IOException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class processCode extends AsyncTask<String,Void,Boolean> {

    private static final String OPERATION_NAME 			= "getCode";
    private static final String WSDL_TARGET_NAMESPACE 	= "server";
    private static final String SOAP_ADDRESS 			= "https://app-server.example/api/WebServices/Login_Android.php";
    private static final String SOAP_ACTION 			= "server#"+ OPERATION_NAME;

    /**
     * Must be non-null: it is called on the UI thread both before and after the background work.
     */
    private final TaskListener listener;
    /**
     * Holds the code on success, or the text explaining the failure, for onPostExecute to forward.
     */
    private String response;

    private Methods methods;
    private static final String name = "Tai-Survey";

    public processCode(Activity activity, TaskListener listener){
        this.listener = listener;
        methods = new Methods(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onTaskStarted();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        listener.onTaskFinished(aBoolean,getResponse());
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // When offline, no request is attempted and the listener still receives a message together
        // with false.
        if (methods.isOnline()){
            // Only the first argument is used; calling execute with no arguments throws
            // ArrayIndexOutOfBoundsException here.
            return ConnectionSoap(params[0]);
        }
        setResponse("No hay conexión disponible, conectese a un red.");
        return false;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }


    private boolean ConnectionSoap(String apk){
        try {
            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER10);
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransportSE = new HttpTransportSE(SOAP_ADDRESS);

            // The survey value only has to be added before call runs; the transport does not read
            // it.
            request.addProperty("survey",apk);

            httpTransportSE.call(SOAP_ACTION, envelope);
            // The reply must be a single primitive value; its text is what validar parses.
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            httpTransportSE.getServiceConnection().disconnect();
            return validar(response.toString());
        } catch (IOException | XmlPullParserException e) {
            setResponse("Error: "+ e.getMessage());
            return false;
        }
    }

    private boolean validar(String string){
        JsonParser parser = new JsonParser();
        Gson gson = new Gson();
        try {
            // The strict parse runs first so malformed text raises JsonSyntaxException before Gson
            // maps any fields.
            parser.parse(string);
            modelUninstall uninstall = gson.fromJson(string, modelUninstall.class);
            // A false status returns false and forwards the server's message instead of a code.
            if (!uninstall.getStatus()){
                setResponse(uninstall.getMsje());
                return uninstall.getStatus();
            }
            setResponse(uninstall.getCode());
            return true;
        } catch (JsonSyntaxException e){
            // The raw reply is appended so the listener can show exactly what the server sent.
            setResponse("Not a valid Json String: "+ e.getMessage() +" \n\nMsje: "+string);
            return false;
        }
    }

    public interface TaskListener{
        public void onTaskStarted();
        public void onTaskFinished(Boolean aBoolean,String string);
    }
}
