/*
 * Downloads a file from a fixed base URL plus a relative path and writes it to external storage as
 * an .apk, reporting start and result to a TaskListener. The arguments are: [0] the path appended
 * to the base URL, [1] the file name without the extension, and [2] the folder under the external
 * storage root. On success response holds the absolute path of the written file; otherwise it
 * holds an error text, and onPostExecute forwards it with the boolean.
 */
package com.soldelia;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class processDowloadApk extends  AsyncTask<String,Void,Boolean>{

    private final String urlTai = "https://app-server.example/api/Encuestas/";
    private final  TaskListener listener;
    private String response;

    public processDowloadApk(TaskListener listener){
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onTaskStarted();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        try {
            URL url = new URL(urlTai+strings[0]);
            URLConnection urlConnection = url.openConnection();
            // A read stalled for 10000 ms raises a timeout, which is an IOException and is
            // reported below.
            urlConnection.setReadTimeout(10000);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            // A length of 0, or -1 when the server sends no length, is treated as not found, and
            // nothing is written.
            if (urlConnection.getContentLength() > 0) {
                // For example, [1]="app1" and [2]="Tai" give <external root>/Tai/app1.apk; the
                // folder must already exist or createNewFile throws IOException.
                File file = new File(Environment.getExternalStorageDirectory(), strings[2]+ "/" + strings[1] + ".apk" );
                // Deleting first means an older file with the same name is replaced rather than
                // appended to.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();

                // Both streams are closed by try-with-resources even if the copy fails midway.
                try (InputStream inputStream = urlConnection.getInputStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    byte[] b = new byte[16 * 1024];
                    int readByte;
                    // The copy moves at most 16 KiB per read and stops when read returns -1 at end
                    // of stream.
                    while ((readByte = inputStream.read(b)) > 0) {
                        fileOutputStream.write(b, 0, readByte);
                    }
                    fileOutputStream.flush();
                }
                // The path is reported only after both streams are closed.
                setResponse(file.getAbsolutePath());
                return true;
            }
            setResponse("No se encontro la aplicación");
            return false;
        } catch (MalformedURLException e) {
            setResponse("Error: "+ e.getMessage());
            return false;
        } catch (IOException e) {
            setResponse("Error: "+ e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        listener.onTaskFinished(aBoolean,getResponse());
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public interface TaskListener {
        public void onTaskStarted();
        public void onTaskFinished(Boolean aBoolean,String string);
    }
}
