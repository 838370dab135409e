/*
 * Lists the apps that listApps returns for state 0 and installs one that is tapped. A tap starts
 * processDowloadApk with the item's URL, package name and saved folder. Its callbacks show a
 * spinner, then open the file path they return with the package installer. When the installer
 * returns, onActivityResult checks the package with ValidateApk and, if it is found, marks the
 * record as state 1 and reloads. A swipe refresh or any options item also reloads the list.
 */
package com.alderix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soldelia.processDowloadApk;
import com.dalnerel.CardArrayAdapter;
import com.dalnerel.Methods;
import com.dalnerel.SQLite;
import com.model.cardItem;

import java.io.File;

public class Fragment_Download extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, processDowloadApk.TaskListener
{
    private Methods methods;
    private SQLite lite;
    private SharedPreferences preferences;
    private ListView listView;
    private CardArrayAdapter cardArrayAdapter;
    private processDowloadApk dowloadApk;
    private cardItem elegido;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static, so it is shared by every instance. It blocks a second download while one runs and
     * tells onCreateView to restore the spinner.
     */
    private static boolean isTaskRunning;
    private ProgressDialog dialog;
    private static String name = "Tai-Survey";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_fragment_download, container, false);
        String title = getArguments().getString("title");
        getActivity().setTitle(title);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        methods = new Methods(getActivity());
        lite = new SQLite(getActivity());
        preferences = getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_items);
        swipeRefreshLayout.setOnRefreshListener(this);
        listView = view.findViewById(R.id.list_items);
        // The empty header offsets positions by one, hence i - 1 in onItemClick.
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));
        listView.setOnItemClickListener(this);
        loadListview();
        // The spinner is rebuilt after view recreation because onDetach dismissed the old one.
        if (this.isTaskRunning)
        {
            dialogo();
            dialog.show();
        }
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // elegido is reassigned on every tap, even while a download is running.
        this.elegido = this.cardArrayAdapter.getItem(i - 1);
        if (!this.isTaskRunning)
        {
            dowloadApk = new processDowloadApk(this);
            // The arguments are passed in the order URL, package name, folder; the folder is "" if
            // none is saved.
            dowloadApk.execute(this.elegido.getUrl(), this.elegido.getNameApk(), this.preferences.getString("PREF_KEY_FOLDER", ""));
        }
    }

    @Override
    public void onRefresh()
    {
        loadListview();
        // loadListview runs synchronously, so the refresh indicator is stopped right after it.
        this.swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any selected item reloads the list and is reported as handled.
        loadListview();
        return true;
    }

    @Override
    public void onTaskStarted()
    {
        this.isTaskRunning = true;
        dialogo();
        dialog.show();
    }

    @Override
    public void onTaskFinished(Boolean Valido, String response)
    {
        this.isTaskRunning = false;
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        if (!Valido)
        {
            this.methods.Mensaje("Fatal Error", response, R.drawable.ic_warning);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // On success response is a file path. The APK MIME type lets the installer open it,
            // and request code 1 routes the return to onActivityResult.
            intent.setDataAndType(Uri.fromFile(new File(response)), "application/vnd.android.package-archive");
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultado)
    {
        super.onActivityResult(requestCode, resultCode, resultado);
        if(requestCode == 1)
        {
            // Unlike the uninstall flow, the record is set to 1 only when ValidateApk finds the
            // package. A failed update shows getResponse() and skips the reload.
            if(methods.ValidateApk(this.elegido.getNameApk()))
            {
                if(!methods.updateApk(this.lite, this.elegido.getId(),1))
                {
                    methods.Mensaje("Fatal Error", methods.getResponse(), R.drawable.ic_warning);
                }
                else
                {
                    loadListview();
                }
            }
        }
    }

    /*
    * Dialogo de progreso de descarga
    * */
    private void dialogo()
    {
        this.dialog = new ProgressDialog(getActivity());
        this.dialog.setIcon(R.drawable.ic_cloud_download);
        this.dialog.setTitle(this.elegido.getSurvey());
        this.dialog.setMessage("Descarga en progreso ...");
        this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);
    }

    /*
    * Cargar la lista de apps disponibles para las descarga
    * */
    private void loadListview()
    {
        this.cardArrayAdapter = new CardArrayAdapter(getActivity(), R.layout.item_card);
        // State 0 selects the downloadable apps for the stored user id, 0 if none is saved.
        this.cardArrayAdapter = methods.listApps(this.preferences.getLong("PREF_KEY_IdUser", 0), 0, this.lite, this.cardArrayAdapter);
        this.listView.setAdapter(cardArrayAdapter);
    }
}
