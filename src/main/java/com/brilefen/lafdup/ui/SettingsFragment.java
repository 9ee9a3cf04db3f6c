/*
 * Shows the settings screen: this device's IP addresses, whether a password is set, and an
 * editable list of known peers held in a KnownPeerAdaptor. onCreateView wires the buttons and the
 * list, and onViewCreated fills the labels and loads peers from the "known_peers" string set in
 * the "LafdupPref" preferences. New peers come from a dialog whose done event feeds
 * addPeer(String). Whenever the adaptor raises its changed event, saveKnownPeers writes the whole
 * list back and tells the application to reload its peers. Passwords go through a dialog to the
 * activity's savePassword, after which the caption is refreshed.
 */
package com.brilefen.lafdup.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilefen.lafdup.LafdupApplication;
import com.brilefen.lafdup.R;
import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsFragment extends Fragment {

    /**
     * Belongs to the fragment, not the view, so every view built by onCreateView is given this
     * same adaptor.
     */
    private final KnownPeerAdaptor knownPeerAdaptor = new KnownPeerAdaptor();

    public SettingsFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The click lambdas capture only this weak reference, so the button listeners do not keep
        // the fragment reachable; once it is cleared a click does nothing.
        final WeakReference<SettingsFragment> selfRef = new WeakReference<>(this);
        Button btnAddPeer = view.findViewById(R.id.btnAddPeer);
        Button btnSetPassword = view.findViewById(R.id.btnSetPassword);
        RecyclerView peerListRecycleView = view.findViewById(R.id.lstKnownPeers);
        btnAddPeer.setOnClickListener(view1 -> {
            if (selfRef.get() != null)
                selfRef.get().addPeer();
        });
        btnSetPassword.setOnClickListener(view1 -> {
            if (selfRef.get() != null)
                selfRef.get().setPassword();
        });
        // Without an attached context the list gets no layout manager or adapter and stays empty.
        Context context = getContext();
        if (context != null) {
            peerListRecycleView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            peerListRecycleView.setAdapter(knownPeerAdaptor);
        }
        // The handler receives the fragment as f instead of capturing this, and it persists the
        // list each time the adaptor reports a change.
        knownPeerAdaptor.changed.connect(this, f -> f.saveKnownPeers());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These helpers read their labels through getView(), which is only non-null from this
        // callback on.
        updateMyIp();
        updatePasswordStates();
        loadKnownPeers();
    }

    private void loadKnownPeers() {
        View view = getView();
        MainActivity activity = (MainActivity)getActivity();
        if (view == null || activity == null)
            return;
        SharedPreferences preferences = activity.getSharedPreferences("LafdupPref", Context.MODE_PRIVATE);
        Set<String> knownPeers = preferences.getStringSet("known_peers", null);
        // A missing or empty stored set leaves the adaptor as it is; otherwise the set is copied
        // into a list, so the order follows the set's iteration order.
        List<String> peers = knownPeers == null || knownPeers.isEmpty() ? null : new ArrayList<>(knownPeers);

        if (peers != null)
            knownPeerAdaptor.setKnownPeers(peers);
    }

    private void updatePasswordStates() {
        View view = getView();
        MainActivity activity = (MainActivity)getActivity();
        if (view == null || activity == null)
            return;
        TextView lblPasswordCaption = view.findViewById(R.id.lblPasswordCaption);
        if (activity.getLafdupClient().hasPassword())
            lblPasswordCaption.setText(R.string.password_is_set);
        else
            lblPasswordCaption.setText(R.string.password_not_set);
    }

    private void updateMyIp() {
        View view = getView();
        if (view == null)
            return;
        TextView lblInformation = view.findViewById(R.id.lblInformation);
        Set<String> ips;
        try {
            // A SocketException is treated like having no addresses, so the label falls back to
            // the network-not-available text.
            ips = IoUtils.getMyIPs();
        } catch (SocketException e) {
            e.printStackTrace();
            ips = new HashSet<>(0);
        }
        if (ips.isEmpty())
            lblInformation.setText(R.string.network_not_available);
        else
            lblInformation.setText(IoUtils.joinString("\n", ips));
    }

    private void addPeer() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;
        AddPeerDialogFragment addPeerDialog = new AddPeerDialogFragment();
        // The address typed into the dialog arrives through its done event and is added to the
        // adaptor.
        addPeerDialog.done.connect(this, (f, address) -> f.addPeer(address));
        addPeerDialog.show(getChildFragmentManager(), "add_peer_dialog");
    }

    private void addPeer(String address) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;
        knownPeerAdaptor.addKnownPeer(address);
    }

    @SuppressLint("ApplySharedPref")
    private void saveKnownPeers() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;
        List<String> peers = knownPeerAdaptor.getKnownPeers();
        // Going through a set drops duplicate addresses and any ordering before storage.
        Set<String> peersSet = new HashSet<>(peers);
        SharedPreferences preferences = activity.getSharedPreferences("LafdupPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("known_peers", peersSet);
        // commit writes synchronously (hence the SuppressLint), so the new set is stored before
        // the application is told to reload its peers.
        editor.commit();
        ((LafdupApplication)activity.getApplication()).loadKnownPeers();
    }

    private void setPassword() {
        SetPasswordDialogFragment setPasswordDialog = new SetPasswordDialogFragment();
        // The caption is refreshed right after saving, so it reflects the new state.
        setPasswordDialog.done.connect(this, (f, password) -> {
            f.setPassword(password);
            f.updatePasswordStates();
        });
        setPasswordDialog.show(getChildFragmentManager(), "set_password_dialog");
    }

    private void setPassword(String password) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;
        activity.savePassword(password);
    }

}
