/*
 * Exercises the lafdup Android app under Robolectric from start-up to UDP sync with a peer. Tests
 * start the monitor service from the intent the main activity sends. The other device is played by
 * a loopback DatagramSocket that builds and parses MessagePack packets, encrypted with the
 * password the test writes to preferences and a fixed salt. Per-test state lives in the app,
 * service and otherDevice fields, and tearDown releases the service and the socket. Work done on
 * other threads is observed through waitFor, which polls and drains the main looper until a
 * condition holds.
 */
package com.brilefen.lafdup;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilefen.lafdup.services.LafdupClient;
import com.brilefen.lafdup.ui.Action;
import com.brilefen.lafdup.ui.ActionAdaptor;
import com.brilefen.lafdup.ui.MainActivity;
import com.brilefen.lafdup.ui.SettingsFragment;
import com.brilefen.utils.AssertsUtils;
import com.brilefen.utils.IoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LafdupAppTest {
    /**
     * Written to preferences for the app and also used by packet and receiveFromDevice, so both
     * ends encrypt and decrypt with the same password.
     */
    private static final String Password = "shared secret";
    /**
     * Used only on the test side; the hash checks in receiveFromDevice and the accepted packets
     * pass only if it matches the salt the app's client uses.
     */
    private static final String Salt = "31415926535";

    private LafdupApplication app;
    /**
     * Set by startApp and set back to null once a test destroys the service itself, so tearDown
     * never destroys it twice.
     */
    private ServiceController<LafdupMonitorService> service;
    /**
     * Bound in startSyncWithPassword; null in tests that need no peer.
     */
    private DatagramSocket otherDevice;

    @Before
    public void setUp() {
        app = (LafdupApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Destroying the service stops the client, which frees LafdupClient.DefaultPort for the
        // next test's service.
        if (service != null)
            service.destroy();
        if (otherDevice != null)
            otherDevice.close();
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences(LafdupApplication.LafdupPreferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Starts the service from the intent that the main screen sends, as Android does.
     */
    private MainActivity startApp() {
        // setup() takes the activity through its start-up, where it asks for the service;
        // Robolectric records that intent instead of starting anything.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(LafdupMonitorService.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so create() and startCommand(flags
        // 0, start id 1) are what launch the client and server.
        service = Robolectric.buildService(LafdupMonitorService.class, intent).create().startCommand(0, 1);
        return activity;
    }

    private void startSyncWithPassword() throws IOException {
        // The password has to be stored and loaded before startApp, so the client the service
        // creates already holds it.
        preferences().edit().putString("password", Password).commit();
        app.loadPassword();
        startApp();
        // Port 0 lets the system pick a free loopback port; the 5000 ms timeout turns a missing
        // packet into SocketTimeoutException instead of a hang.
        otherDevice = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        otherDevice.setSoTimeout(5000);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds; each round idles the main looper so work
        // posted there, such as history or clipboard updates, can run.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that never became true fails the test
        // here.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A packet as the other device makes it: port as magic, version 1, time, hash, cipher text.
     */
    private static byte[] packet(String password, long timestamp, String text) throws IOException {
        // The hash is over the plain text, which lets the receiver check that decryption with its
        // own password gave back the same bytes.
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        byte[] hash = IoUtils.sha256Digest(content);
        byte[] encrypted = IoUtils.aes256cfbEncrypt(password, Salt, content);
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        packer.packShort((short) LafdupClient.DefaultPort);
        packer.packByte((byte) 1);
        packer.packLong(timestamp);
        packer.packBinaryHeader(hash.length);
        packer.writePayload(hash);
        packer.packBinaryHeader(encrypted.length);
        packer.writePayload(encrypted);
        return packer.toByteArray();
    }

    /**
     * Reaches the app only once the service has bound its client to DefaultPort on this host.
     */
    private void sendToDevice(byte[] packet) throws IOException {
        otherDevice.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"),
                LafdupClient.DefaultPort));
    }

    /**
     * The text of the next packet the device sends to the other device, its hash checked.
     */
    private String receiveFromDevice() throws IOException {
        // 65536 bytes holds any UDP payload, so no datagram is cut short.
        byte[] buffer = new byte[65536];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        otherDevice.receive(datagram);
        // Only datagram.getLength() bytes are parsed; the rest of the buffer is left over from
        // earlier receives or zeros.
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(buffer, 0, datagram.getLength());
        assertEquals(LafdupClient.DefaultPort, unpacker.unpackShort());
        assertEquals(1, unpacker.unpackByte());
        // The sender's timestamp must lie within 60000 ms, one minute, of this machine's clock.
        assertTrue(Math.abs(unpacker.unpackLong() - System.currentTimeMillis()) < 60000);
        byte[] hash = unpacker.readPayload(unpacker.unpackBinaryHeader());
        byte[] content = IoUtils.aes256cfbDecrypt(Password, Salt, unpacker.readPayload(unpacker.unpackBinaryHeader()));
        // With a wrong key or salt the decrypted bytes would not hash to the sent digest, so this
        // assert also checks the encryption.
        assertTrue(IoUtils.compare(hash, IoUtils.sha256Digest(content)));
        return new String(content, StandardCharsets.UTF_8);
    }

    /**
     * Row i of the history as the list shows it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String historyRow(int i) {
        RecyclerView.Adapter adaptor = app.getActionAdaptor();
        // A holder is created on a throwaway FrameLayout and bound to row i, so the text is what
        // the adaptor writes, without laying out a RecyclerView.
        RecyclerView.ViewHolder holder = adaptor.onCreateViewHolder(new FrameLayout(app), 0);
        adaptor.bindViewHolder(holder, i);
        return ((TextView) holder.itemView.findViewById(R.id.lblAction)).getText().toString();
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @SuppressWarnings("unchecked")
    private List<InetAddress> knownPeersOfClient() throws Exception {
        // Reflection reads the client's own knownPeers list, so the test sees the peers the client
        // uses rather than what preferences hold.
        Field field = LafdupClient.class.getDeclaredField("knownPeers");
        field.setAccessible(true);
        return (List<InetAddress>) field.get(app.getLafdupClient());
    }

    @Test
    public void appStartLoadsStoredSettingsAndLogsToAndroid() throws Exception {
        // The application was already created with empty preferences, so the client starts with no
        // password.
        assertFalse(app.getLafdupClient().hasPassword());
        preferences().edit().putString("password", Password)
                .putStringSet("known_peers", Collections.singleton("127.0.0.7")).commit();
        // Running onCreate again after the stored values are committed shows that start-up reads
        // both the password and the peer set into the client.
        app.onCreate();
        assertTrue(app.getLafdupClient().hasPassword());
        assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.7")), knownPeersOfClient());

        // A java.util.logging logger under the app's package shows up in Android's log with its
        // last name part, "Probe", as the tag.
        Logger.getLogger("com.brilefen.lafdup.Probe").warning("to android");
        assertEquals("to android", ShadowLog.getLogsForTag("Probe").get(0).msg);
    }

    @Test
    public void mainScreenShowsHistoryAndSettingsAndStartsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView history = activity.findViewById(R.id.lstActions);
        assertSame(app.getActionAdaptor(), history.getAdapter());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentSettings) instanceof SettingsFragment);
        assertEquals(LafdupMonitorService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // An Incoming action is shown with a text starting "Received" and ending with the action's
        // text.
        app.getActionAdaptor().addAction(Action.Type.Incoming, new Date(), "shown text");
        assertTrue(historyRow(0).startsWith("Received"));
        assertTrue(historyRow(0).endsWith("shown text"));
    }

    @Test
    public void serviceStartsClientServerAndNotification() throws Exception {
        startApp();
        // The service must have called startForeground with a notification carrying the app name
        // and the content text.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_content_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Architectures whose name does not start with "x86" use the armeabi-v7a folder; the
        // server binary copied there must be executable.
        String folder = AssertsUtils.getArchName().startsWith("x86") ? "x86" : "armeabi-v7a";
        File server = new File(app.getFilesDir(), folder + "/lafdup_server");
        assertTrue(server.canExecute());
        String command = server.getPath() + " --http-root " + app.getFilesDir().getPath() + "/html/";
        // Robolectric runs on the host JVM, so the server is a real process, found by the end of
        // its command line.
        waitFor(() -> ProcessHandle.allProcesses()
                .anyMatch(p -> p.info().commandLine().orElse("").endsWith(command)));

        // While the client listens, binding DefaultPort fails.
        assertFalse("the client does not hold its UDP port", portIsFree());
        service.destroy();
        // Cleared so tearDown does not destroy the service again.
        service = null;
        // stopping the client frees the port for the next start (once its reader has left)
        waitFor(LafdupAppTest::portIsFree);
    }

    private static boolean portIsFree() {
        try {
            // Binding succeeds only when nothing holds the port, and the socket is closed at once
            // so the check itself does not keep it.
            new DatagramSocket(LafdupClient.DefaultPort).close();
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    @Test
    public void serviceReportsAnUnsupportedCpu() {
        // "mips" starts with neither known prefix, so the service shows this toast instead of
        // starting the server.
        ShadowBuild.setSupportedAbis(new String[] { "mips" });
        // Built without an intent, since only the reaction to the CPU is checked.
        service = Robolectric.buildService(LafdupMonitorService.class).create().startCommand(0, 1);
        assertEquals("architecture is not supported: mips", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copiedTextGoesToHistoryAndToPeers() throws Exception {
        startSyncWithPassword();
        // the other device writes first, so the device knows it
        sendToDevice(packet(Password, System.currentTimeMillis(), "from the other device"));
        // The count reaches 1 only after the client has read, checked and recorded the packet.
        waitFor(() -> app.getActionAdaptor().getItemCount() == 1);

        // The count is checked at once, without waitFor, so the clipboard listener must have added
        // the row by the time setPrimaryClip returns.
        clipboard().setPrimaryClip(ClipData.newPlainText("", "copied here"));
        assertEquals(2, app.getActionAdaptor().getItemCount());
        assertTrue(historyRow(1).startsWith("Sent"));
        // checkLastAction compares the given text with the text of the newest action.
        assertTrue(app.getActionAdaptor().checkLastAction("copied here"));
        assertEquals("copied here", receiveFromDevice());
        // and again a second later, until something newer comes
        assertEquals("copied here", receiveFromDevice());
    }

    @Test
    public void incomingTextGoesToHistoryAndClipboardOnlyWhenValid() throws Exception {
        startSyncWithPassword();
        // One timestamp shared by the packets meant to be fresh.
        long now = System.currentTimeMillis();
        // a packet cut short changes nothing, and the packets after it are still read
        byte[] cut = packet(Password, now, "cut short");
        // Dropping the last byte leaves the cipher text shorter than its header says.
        sendToDevice(Arrays.copyOf(cut, cut.length - 1));
        // Decrypting with the app's password gives bytes whose hash does not match.
        sendToDevice(packet("another password", now, "wrong password"));
        // Two hours, 7200000 ms, before now.
        sendToDevice(packet(Password, now - 2 * 3600 * 1000, "too old"));
        sendToDevice(packet(Password, now, "hello"));
        // The repeated "hello" must not add a second row.
        sendToDevice(packet(Password, now, "hello"));
        sendToDevice(packet(Password, now, "last"));
        waitFor(() -> app.getActionAdaptor().checkLastAction("last"));

        // Only "hello" and "last" are recorded; the cut, wrongly keyed and old packets add
        // nothing.
        assertEquals(2, app.getActionAdaptor().getItemCount());
        assertTrue(historyRow(0).startsWith("Received"));
        assertTrue(historyRow(0).endsWith("hello"));
        assertEquals("last", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        // the text put on the clipboard is not sent back out
        otherDevice.setSoTimeout(1500);
        try {
            fail("echoed: " + receiveFromDevice());
        } catch (SocketTimeoutException expected) {
        }
    }

    /**
     * Idling after the click lets the dialog appear and idling after OK lets its handler run; the
     * password caption is returned whichever button was used.
     */
    private String enterInDialog(int buttonId, MainActivity activity, String entry) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.txtEntry)).setText(entry);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.lblPasswordCaption)).getText().toString();
    }

    @Test
    public void settingsShowAddressesAndEditPeersAndPassword() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String information = ((TextView) activity.findViewById(R.id.lblInformation)).getText().toString();
        // Hosts without a network show the not-available text, otherwise the local addresses
        // joined by newlines.
        assertTrue(information.equals(app.getString(R.string.network_not_available))
                || information.equals(IoUtils.joinString("\n", IoUtils.getMyIPs())));

        // A blank entry is not stored as a peer.
        enterInDialog(R.id.btnAddPeer, activity, " ");
        assertFalse(preferences().contains("known_peers"));
        enterInDialog(R.id.btnAddPeer, activity, "127.0.0.9");
        // The peer is kept as a string set in preferences and handed to the client as an
        // InetAddress.
        assertEquals(new HashSet<>(Collections.singletonList("127.0.0.9")), preferences().getStringSet("known_peers", null));
        assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.9")), knownPeersOfClient());
        RecyclerView peers = activity.findViewById(R.id.lstKnownPeers);
        assertEquals(1, peers.getAdapter().getItemCount());

        // An empty password leaves none stored and the caption reads "not set".
        assertEquals(app.getString(R.string.password_not_set), enterInDialog(R.id.btnSetPassword, activity, ""));
        assertFalse(preferences().contains("password"));
        assertEquals(app.getString(R.string.password_is_set), enterInDialog(R.id.btnSetPassword, activity, "new password"));
        assertEquals("new password", preferences().getString("password", null));
        // A new password is also loaded into the running client.
        assertTrue(app.getLafdupClient().hasPassword());
    }
}
