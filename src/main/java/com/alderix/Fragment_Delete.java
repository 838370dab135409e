/*
 * Lists the apps that listApps returns for state 1 (the state updateApk sets after an install) and
 * takes a chosen one through a chain of dialogs before uninstalling it. Tapping an item that has a
 * survey opens a confirm dialog. Accepting it runs processCode, whose callbacks show a spinner and
 * then, on success, a code-entry dialog whose expected code is kept in Response. A matching code
 * can back up the SQLite database, then a last confirm fires the system uninstall intent, and
 * onActivityResult marks the record as state 0 and reloads the list. The isShowing/isTaskRunning
 * flags record which dialog is open so onCreateView can rebuild it when the retained fragment gets
 * a new view.
 */
package com.alderix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.soldelia.processCode;
import com.dalnerel.CardArrayAdapter;
import com.dalnerel.Methods;
import com.dalnerel.SQLite;
import com.model.cardItem;

public class Fragment_Delete extends Fragment implements AdapterView.OnItemClickListener, android.content.DialogInterface.OnClickListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, processCode.TaskListener
{
    private processCode code;
    private Methods methods;
    private SQLite lite;
    private SharedPreferences preferences;
    private ListView listView;
    private CardArrayAdapter cardArrayAdapter;
    private cardItem elegido;
    /**
     * dialog1 is the survey confirm, dialog2 the code entry and dialog4 the final uninstall
     * confirm; each is rebuilt by its builder method right before being shown.
     */
    private Dialog dialog1, dialog2, dialog4;
    private ProgressDialog dialog3;
    /**
     * These static widgets belong to dialog2 and are reassigned each time unistallDialog runs;
     * onCheckedChanged and onClick(View) read them.
     */
    private static EditText edt_codigo;
    private static CheckBox chBackup, chMostrar;
    private static Button btnConfirm;
    /**
     * Code delivered by processCode on success; the text typed into edt_codigo must equal it
     * exactly.
     */
    private String Response;
    /**
     * Set just before a dialog is shown and cleared when it is closed, so onCreateView can tell
     * which one to restore.
     */
    private boolean
            isShowingDialog1,
            isShowingDialog2,
            isShowingDialog4,
            isTaskRunning;
    /**
     * Used both as the SharedPreferences file name and as the database name passed to
     * BackupSQLite.
     */
    private static String name = "Tai-Survey";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_fragment, container, false);
        String title = getArguments().getString("title");
        getActivity().setTitle(title);
        // Retaining the instance keeps elegido, Response and the flags across activity recreation,
        // which the dialog restore below depends on.
        setRetainInstance(true);
        methods = new Methods(getActivity());
        lite = new SQLite(getActivity());
        preferences = getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
        listView = view.findViewById(R.id.list_items);
        // The empty header shifts every adapter position up by one, which is why onItemClick reads
        // item i - 1.
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));
        listView.setOnItemClickListener(this);
        loadListview();
        // Only the first set flag in this order is restored. Each dialog is built again because
        // the old one belonged to the previous activity.
        if (this.isShowingDialog1)
        {
            confirmDialog();
            dialog1.show();
        }
        else if (this.isShowingDialog2)
        {
            unistallDialog();
            dialog2.show();
        }
        else if (this.isTaskRunning)
        {
            progressCode();
            dialog3.show();
        }
        else if (this.isShowingDialog4)
        {
            unistallConfirm();
            dialog4.show();
        }
        return view;
    }

    @Override
    public void onDetach()
    {
        // Dismisses the first showing dialog so it is not left attached to the departing activity.
        // The flags stay set, so onCreateView shows it again.
        super.onDetach();
        if (dialog1 != null && dialog1.isShowing())
        {
            dialog1.dismiss();
        }
        else if (dialog2 != null && dialog2.isShowing())
        {
            dialog2.dismiss();
        }
        else if (dialog3 != null && dialog3.isShowing())
        {
            dialog3.dismiss();
        }
        else if (dialog4 != null && dialog4.isShowing())
        {
            dialog4.dismiss();
        }
    }

    /*
    * si el app tiene encuesta se muestra el dialogo de confirmacion
    * */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // Position 0 is the header, so tapping position 1 selects adapter item 0. Items whose
        // getSurvey() is null do nothing.
        this.elegido = this.cardArrayAdapter.getItem(i - 1);
        if (this.elegido.getSurvey() != null)
        {
            this.isShowingDialog1 = true;
            confirmDialog();
            this.dialog1.show();
        }
    }

    /**
     * Shared by dialog1's two buttons and dialog4's cancel button, so the switch works only from
     * the button type.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        switch (i)
        {
            case DialogInterface.BUTTON_NEGATIVE:
                // BUTTON_NEGATIVE carries the "Aceptar" label in dialog1, so it is the accept
                // path. It starts processCode with the package name, and from here the
                // TaskListener callbacks drive the flow.
                this.isShowingDialog1 = false;
                code = new processCode(getActivity(), this);
                code.execute(this.elegido.getNameApk());
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // The cancel button can come from dialog1 or dialog4, so both flags are cleared
                // whichever dialog was open.
                if (dialog1 != null && dialog1.isShowing())
                {
                    dialog1.dismiss();
                }
                else if (dialog4 != null && dialog4.isShowing())
                {
                    dialog4.dismiss();
                }
                this.isShowingDialog1 = false;
                this.isShowingDialog4 = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskStarted()
    {
        // The flag is set before showing so that a view recreation during the task rebuilds the
        // spinner.
        this.isTaskRunning = true;
        progressCode();
        this.dialog3.show();
    }

    @Override
    public void onTaskFinished(Boolean Valido, String response)
    {
        this.isTaskRunning = false;
        if (dialog3!= null && dialog3.isShowing())
        {
            dialog3.dismiss();
        }
        if (Valido)
        {
            // Response is stored for the comparison in onClick(View), which can only run once the
            // user presses the dialog's button.
            this.isShowingDialog2 = true;
            unistallDialog();
            this.dialog2.show();
            this.Response = response;
        }
        else
        {
            // On failure the flow stops here with the task's text and no flag left set.
            this.methods.Mensaje("Fatal Error", response, R.drawable.ic_warning);
        }
    }

    private void confirmDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(this.elegido.getSurvey());
        builder.setIcon(R.drawable.ic_delete);
        builder.setMessage("Desea desinstalar?");
        // Not cancelable, so the dialog closes only through a button, and both buttons clear
        // isShowingDialog1.
        builder.setCancelable(false);
        // The negative button is labelled "Aceptar" and the positive one "Cancelar", which onClick
        // mirrors.
        builder.setNegativeButton("Aceptar", this);
        builder.setPositiveButton("Cancelar", this);
        this.dialog1 = builder.create();
    }

    private void unistallDialog()
    {
        this.dialog2 = new Dialog(getActivity());
        // requestWindowFeature has to come before setContentView. The left icon drawable is set
        // after the content so the feature is in place.
        this.dialog2.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        this.dialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.dialog2.setTitle("Desintalar Encuesta");
        this.dialog2.setContentView(R.layout.layout_uninstall);
        this.dialog2.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_lock);
        // The widgets are found inside dialog2's content view, not the fragment's layout.
        edt_codigo = this.dialog2.findViewById(R.id.edt_codigo);
        chBackup = this.dialog2.findViewById(R.id.chx_backup);
        chMostrar = this.dialog2.findViewById(R.id.chx_mostrar);
        chMostrar.setOnCheckedChangeListener(this);
        btnConfirm = this.dialog2.findViewById(R.id.btnAceptar);
        btnConfirm.setOnClickListener(this);
    }

    private void progressCode()
    {
        this.dialog3 = new ProgressDialog(getActivity());
        this.dialog3.setIcon(R.drawable.ic_lock);
        // The title reads elegido, so this needs onItemClick to have set it first.
        this.dialog3.setTitle(this.elegido.getSurvey());
        this.dialog3.setMessage("Espere un momento ...");
        this.dialog3.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.dialog3.setCanceledOnTouchOutside(false);
        this.dialog3.setCancelable(false);
    }

    private void unistallConfirm()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Desintalar");
        builder.setIcon(R.drawable.ic_warning);
        builder.setMessage("Confirmar la desinstalación.");
        builder.setCancelable(false);
        builder.setNegativeButton("Aceptar", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                isShowingDialog4 = false;
                if (dialog4 != null && dialog4.isShowing())
                {
                    dialog4.dismiss();
                }
                // For a getNameApk() of "x" this builds "package:com.alderix.x". Request code 1
                // routes the result to onActivityResult.
                Uri packageUri = Uri.parse("package:com.alderix." + elegido.getNameApk());
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                startActivityForResult(uninstallIntent, 1);
            }
        });
        // Cancel reuses the fragment's onClick, which sees BUTTON_POSITIVE and clears
        // isShowingDialog4.
        builder.setPositiveButton(android.R.string.cancel, this);
        this.dialog4 = builder.create();
    }

    private void loadListview()
    {
        this.cardArrayAdapter = new CardArrayAdapter(getActivity(), R.layout.item_card);
        // listApps fills the empty adapter with state 1 rows for the stored user id (0 if none is
        // saved) and returns the adapter to use.
        this.cardArrayAdapter = methods.listApps(this.preferences.getLong("PREF_KEY_IdUser", 0), 1, this.lite, this.cardArrayAdapter);
        this.listView.setAdapter(cardArrayAdapter);
    }

    /*
    * mostrar el password
    * */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean Mostar)
    {
        if(Mostar)
        {
            // A null transformation shows the code as plain text; unchecking masks it again.
            edt_codigo.setTransformationMethod(null);
        }
        else
        {
            edt_codigo.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /*
    * validar el codigo del servidor, respaldar la base si se pidio y confirmar la desinstalacion
    * */
    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.btnAceptar)
        {
            // The comparison is exact, with no trimming or case folding. On a mismatch dialog2
            // stays open for another try.
            if(!edt_codigo.getText().toString().equals(this.Response))
            {
                methods.Mensaje("Desintalar Encuesta", "Código incorrecto!", R.drawable.ic_warning);
                return;
            }
            if(chBackup.isChecked())
            {
                // The backup runs on this thread before the confirm, using the saved folder, or ""
                // if none is stored.
                methods.BackupSQLite(name, preferences.getString("PREF_KEY_FOLDER", ""), this.elegido.getNameApk());
            }
            // The flags are handed over before dialog4 is shown, so only isShowingDialog4 is set
            // afterwards.
            this.isShowingDialog2 = false;
            this.dialog2.dismiss();
            this.isShowingDialog4 = true;
            unistallConfirm();
            this.dialog4.show();
        }
    }

    /*
    * actualizar el estado del app si se ha desinstalado correctamente
    * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultado)
    {
        super.onActivityResult(requestCode, resultCode, resultado);
        // The result code is ignored. The record is set to state 0 only when ValidateApk returns
        // false for the package name. A failed update shows getResponse() and leaves the list as
        // it is.
        if(requestCode == 1)
        {
            if(!methods.ValidateApk(this.elegido.getNameApk()))
            {
                if(!methods.updateApk(this.lite, this.elegido.getId(),0))
                {
                    methods.Mensaje("Fatale Error", methods.getResponse(), R.drawable.ic_warning);
                }
                else
                {
                    loadListview();
                }
            }
        }
    }
}
