/*
 * Shows the logged-in user's apps as cards, loaded through methods.listApps with the stored user
 * id. Tapping a card that has a survey opens a confirmation dialog; "Abrir" launches that app's
 * Control_Login activity in another package. Because setRetainInstance keeps this instance,
 * elegido and isShowingDialog survive view recreation, and onCreateView rebuilds the dialog when
 * it was open. onDetach dismisses the dialog without clearing the flag.
 */
package com.alderix;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalnerel.CardArrayAdapter;
import com.dalnerel.Methods;
import com.dalnerel.SQLite;
import com.model.cardItem;

@SuppressWarnings("deprecation")
public class Fragment_Apps extends Fragment implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    /**
     * Kept with this retained instance across configuration changes; a new Fragment_Apps starts
     * with no dialog.
     */
    private boolean isShowingDialog;
    private ListView listView;
    private SQLite lite;
    private Methods methods;
    private CardArrayAdapter cardArrayAdapter;
    private static String name = "Tai-Survey";
    private SharedPreferences preferences;
    private AlertDialog dialog;
    /**
     * The card from the last tap; createDialog reads its survey as the title, so it must be set
     * before the dialog is built.
     */
    private cardItem elegido;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment, container, false);

        // Set by Activity_Home.ChangeFragment from the menu item's title.
        String title = getArguments().getString("title");
        getActivity().setTitle(title);

        // Fields stay on the retained instance, but views and helpers are rebuilt on each
        // onCreateView.
        setRetainInstance(true);
        methods = new Methods(getActivity());
        lite = new SQLite(getActivity());
        preferences = getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);

        listView = view.findViewById(R.id.list_items);
        // An empty header and footer shift list positions by one relative to the adapter, which is
        // why onItemClick uses position - 1: tapping the first card gives position 1 and adapter
        // item 0.
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));
        listView.setOnItemClickListener(this);

        loadListview();

        // Rebuilds the dialog for the retained elegido after the view is recreated.
        if (isShowingDialog) {
            createDialog();
            dialog.show();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissed so the dialog does not outlive the activity; isShowingDialog stays true for
        // the next onCreateView.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        elegido = cardArrayAdapter.getItem(position - 1);
        // Cards without a survey do nothing when tapped.
        if (elegido.getSurvey() != null) {
            isShowingDialog = true;
            createDialog();
            dialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            // Positive is "Cancelar", so the dialog just closes.
            case DialogInterface.BUTTON_POSITIVE:
                dialogInterface.dismiss();//cierra el dialogo
                isShowingDialog = false;
                break;
            // Negative is "Abrir"; the flag is cleared before launching, so a failed launch does
            // not bring the dialog back.
            case DialogInterface.BUTTON_NEGATIVE:
                isShowingDialog = false;
                try {
                    // For nameApk "abc", this launches
                    // com.alderix.abc/com.alderix.abc.Control_Login. A missing app or activity
                    // throws, and the error is shown through Mensaje.
                    String p = "com.alderix." + elegido.getNameApk();
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setComponent(new ComponentName(p, p + ".Control_Login"));
                    startActivity(intent);
                } catch (Exception ex) {
                    methods.Mensaje("Error", ex.getMessage(), R.drawable.ic_warning);
                }
                break;
        }
    }

    /**
     * Only builds the dialog; both callers show it themselves.
     */
    private void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(elegido.getSurvey());//titulo del dialogo
        builder.setIcon(R.drawable.ic_android_black_24dp);//icono del dialogo
        builder.setMessage("Abrir Aplicación?");//mensaje del dialogo
        builder.setCancelable(false);//false: el usuario debe elegir una accion sobre el dialogo, true: al presionar fuera del dialogo se cancela
        builder.setNegativeButton("Abrir", this);//boton izquierdo
        builder.setPositiveButton("Cancelar", this);//boton derecho

        dialog = builder.create();
    }

    private void loadListview() {
        cardArrayAdapter = new CardArrayAdapter(getActivity(), R.layout.item_card);
        // The returned adapter replaces the one passed in. With no stored user id, the default 0
        // is passed.
        cardArrayAdapter = methods.listApps(preferences.getLong("PREF_KEY_IdUser", 0), 1, lite, cardArrayAdapter);
        listView.setAdapter(cardArrayAdapter);
    }
}
