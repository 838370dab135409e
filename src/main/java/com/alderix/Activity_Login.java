/*
 * Login screen. If the shared preferences already mark a session, onCreate immediately starts
 * Activity_Home and then still sets up its own fields. Otherwise the email field is prefilled with
 * the last saved address. btnLogin validates the entered email and password, stores the email
 * under PREF_KEY_USER, and passes both to processLogin.execute. Back presses are ignored.
 */
package com.alderix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.soldelia.processLogin;
import com.customfonts.MyEditText;

@SuppressWarnings("deprecation")
public class Activity_Login extends AppCompatActivity {
    /**
     * Static fields: each onCreate rebinds them to the views of the current instance.
     */
    private static MyEditText edtEmail;
    private static MyEditText edtPassword;
    private static SharedPreferences preferences;
    private static String name = "Tai-Survey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);

        preferences = getSharedPreferences(name, Context.MODE_PRIVATE);

        // Activity_Home sets this to false on logout, so after logging out the form is shown.
        boolean Session = preferences.getBoolean("PREF_KEY_SESSION", false);
        if (Session) {
            //Pasar al home
            Intent intent = new Intent();
            intent.setClass(Activity_Login.this, Activity_Home.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }

        edtEmail = findViewById(R.id.usrusr);
        edtPassword = findViewById(R.id.pswrd);

        // Empty on first run, because "" is the default for a missing key.
        edtEmail.setText(preferences.getString("PREF_KEY_USER", ""));
    }

    /**
     * Takes a View, the signature of a click handler; the fields are read as typed, with no
     * trimming.
     */
    public void btnLogin(View v) {

        //AsyncTask
        String email = edtEmail.getText().toString();
        String password = edtPassword.getText().toString();

        if (Validar(email, password)) {
            processLogin log = new processLogin(Activity_Login.this);
            log.execute(email, password);
        }
    }

    private boolean Validar(String email, String password) {
        try {
            hideKeyboard();
            edtEmail.setError(null);
            edtPassword.setError(null);

            if (!isValidEmail(email)) {
                edtEmail.setError("Correo electrónico inválido!");
                edtEmail.requestFocus();
                return false;
            } else if (password.isEmpty()) {
                edtPassword.setError("Contraseña inválida!");
                edtPassword.requestFocus();
                return false;
            } else {
                //Guardar el correo en preferencias
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PREF_KEY_USER", edtEmail.getText().toString());
                editor.commit();
                return true;
            }
        } catch (Exception e) {
            Log.e("Validar", "msg: " + e.getMessage());
            return false;
        }
    }

    private void hideKeyboard() {
        // Check if no view has focus:
        View view = Activity_Login.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Empty or null input fails before the Patterns.EMAIL_ADDRESS match is tried.
     */
    private boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void onBackPressed() {

    }
}
