/*
 * Holds a single LafdupClient and a single ActionAdaptor for the whole app process, and the
 * service and screens reach both through the getters. A static block configures the "com.brilefen"
 * logger once, when the class loads, so it logs every level through an AndroidLogHandler. On
 * create, the password and then the known peers are read from private shared preferences and
 * handed to the client.
 */
package com.brilefen.lafdup;

import android.app.Application;
import android.content.SharedPreferences;

import com.brilefen.lafdup.services.LafdupClient;
import com.brilefen.lafdup.ui.ActionAdaptor;
import com.brilefen.utils.AndroidLogHandler;
import com.brilefen.utils.IoUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LafdupApplication extends Application {
    // java.util.logging holds loggers weakly: kept here, the configured logger and its handler
    // outlive a garbage collection that comes before any class makes a logger of its own.
    private static final Logger logger = Logger.getLogger("com.brilefen");

    static {
        logger.setLevel(Level.FINEST);
        // Existing handlers are removed first so each message is not written twice by this logger.
        for (Handler h : logger.getHandlers()) {
            logger.removeHandler(h);
        }
        logger.addHandler(new AndroidLogHandler());
        logger.finest("lafdup logger configured.");
    }

    public static final String LafdupPreferenceName = "LafdupPref";

    private LafdupClient lafdupClient = new LafdupClient();
    private ActionAdaptor actionAdaptor = new ActionAdaptor();

    public LafdupClient getLafdupClient() {
        return lafdupClient;
    }

    public ActionAdaptor getActionAdaptor() {
        return actionAdaptor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadPassword();
        loadKnownPeers();
    }

    public void loadKnownPeers() {
        SharedPreferences preferences = getSharedPreferences(LafdupPreferenceName, MODE_PRIVATE);
        Set<String> knownPeers = preferences.getStringSet("known_peers", null);
        // A missing or empty saved set leaves the client's peer list as it already is.
        if (knownPeers == null || knownPeers.isEmpty()) return; // do nothing.
        List<InetAddress> addresses = new ArrayList<>(knownPeers.size());
        for (String s : knownPeers) {
            try {
                // An entry that cannot be resolved is skipped, and the remaining entries still
                // load.
                addresses.add(InetAddress.getByName(s));
            } catch (UnknownHostException e) {
                // just ignore
            }
        }
        lafdupClient.setKnownPeers(addresses);
    }

    public void loadPassword() {
        SharedPreferences preferences = getSharedPreferences(LafdupPreferenceName, MODE_PRIVATE);
        String password = preferences.getString("password", "");
        // With an empty stored password the client is left without one, so its packets are sent
        // and read as plain UTF-8 bytes.
        if (!IoUtils.isEmpty(password)) {
            lafdupClient.setPassword(password, "31415926535");
        }
    }
}
