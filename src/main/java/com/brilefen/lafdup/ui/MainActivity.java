/*
 * On creation, shows the application-wide action adapter in a vertical list and starts the monitor
 * service. The adapter and the client are held by the application object, so they outlive this
 * activity. savePassword writes the value first and then has the application reload it.
 */
package com.brilefen.lafdup.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.brilefen.lafdup.LafdupApplication;
import com.brilefen.lafdup.LafdupMonitorService;
import com.brilefen.lafdup.R;
import com.brilefen.lafdup.services.LafdupClient;

/**
 * The clipboard history above the settings screen. Starts the monitor service.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView lstActions = findViewById(R.id.lstActions);
        lstActions.setLayoutManager(new LinearLayoutManager(this));
        lstActions.setAdapter(((LafdupApplication) getApplication()).getActionAdaptor());
        // Runs on every creation, including recreation; a service that is already running receives
        // the start again rather than a second instance.
        startService(new Intent(this, LafdupMonitorService.class));
    }

    public LafdupClient getLafdupClient() {
        return ((LafdupApplication) getApplication()).getLafdupClient();
    }

    /**
     * Stores the password under "password" and loads it into the client.
     */
    @SuppressLint("ApplySharedPref")
    public void savePassword(String password) {
        // commit finishes writing before loadPassword runs.
        getSharedPreferences(LafdupApplication.LafdupPreferenceName, MODE_PRIVATE).edit()
                .putString("password", password).commit();
        ((LafdupApplication) getApplication()).loadPassword();
    }
}
