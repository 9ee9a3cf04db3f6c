/*
 * Foreground service that links the device clipboard to the shared LafdupClient in both directions
 * and also runs a native server process. The first start command opens the client's UDP socket,
 * registers a clipboard listener and a subscriber on the client's incoming signal, launches the
 * server binary extracted from assets, and posts a notification; later start commands do nothing.
 * A local plain-text copy goes out through outgoing and is recorded as an Outgoing action. A
 * received packet is posted to the main thread, recorded as Incoming, and written to the
 * clipboard. onDestroy undoes each of these steps.
 */
package com.brilefen.lafdup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.brilefen.lafdup.services.LafdupClient;
import com.brilefen.lafdup.ui.Action;
import com.brilefen.lafdup.ui.ActionAdaptor;
import com.brilefen.lafdup.ui.MainActivity;
import com.brilefen.utils.AssertsUtils;
import com.brilefen.utils.IoUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LafdupMonitorService extends Service {
    private static final Logger logger = Logger.getLogger(LafdupMonitorService.class.getName());
    /**
     * Channel id for the builder below Android O, where notification channels do not exist and the
     * id has no effect.
     */
    private static final String DEFAULT_CHANNEL_ID = "miscellaneous";

    /**
     * Incoming packets are emitted on the client's receive thread, so clipboard and adaptor
     * updates are posted through this main-looper handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards the setup, because onStartCommand runs again for every startService call on the same
     * instance.
     */
    private boolean started;
    private Process lafdupServer;
    private OnClipboardChanged clipboardListener;

    /**
     * Keeps only a weak reference, so the clipboard manager's registration does not keep a
     * destroyed service alive; once the service is collected, clipboard changes are ignored.
     */
    private static class OnClipboardChanged implements ClipboardManager.OnPrimaryClipChangedListener {
        private final WeakReference<LafdupMonitorService> self;

        private OnClipboardChanged(LafdupMonitorService service) {
            self = new WeakReference<>(service);
        }

        @Override
        public void onPrimaryClipChanged() {
            if (self.get() != null) {
                self.get().onClipboardChanged();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
            getLafdupClient().start();
            listenToClipboard();
            startHttpServer();
            showNotification();
        }
        // START_STICKY asks the system to recreate the service after it is killed; a new instance
        // starts with started false and sets everything up again.
        return START_STICKY;
    }

    private void startHttpServer() {
        // Assets are extracted into the files directory first, because both the binary and the
        // HTML root are taken from there.
        AssertsUtils.extractAsserts(getApplicationContext());
        startLafdupProcess();
    }

    private void startLafdupProcess() {
        String arch = AssertsUtils.getArchName();
        if (IoUtils.isEmpty(arch)) {
            reportError("can not get cpu architecture of android system.");
            return;
        }
        String executablePath;
        // Both 64-bit ABIs use a 32-bit binary directory: arm64-v8a maps to armeabi-v7a and x86_64
        // maps to x86.
        if ("arm64-v8a".equals(arch)) {
            executablePath = "armeabi-v7a/lafdup_server";
        } else if ("armeabi-v7a".equals(arch)) {
            executablePath = "armeabi-v7a/lafdup_server";
        } else if ("x86_64".equals(arch)) {
            executablePath = "x86/lafdup_server";
        } else if ("x86".equals(arch)) {
            executablePath = "x86/lafdup_server";
        } else if ("mips".equals(arch) || "mips64".equals(arch)) {
            reportError("architecture is not supported: " + arch);
            return;
        } else {
            reportError("architecture is unknown: " + arch);
            return;
        }
        // For example, arch "x86_64" gives <filesDir>/x86/lafdup_server.
        String outputFile = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + executablePath;
        logger.fine("executable path: " + executablePath + ";output file is: " + outputFile);
        boolean ok = startLafdupProcess(outputFile);
        if (!ok) {
            reportError("lafdup server is not started: " + outputFile);
            return;
        }
        logger.fine("pbook server is started:" + lafdupServer.toString());
    }

    private boolean startLafdupProcess(String executablePath) {
        // The server receives the html directory under the files directory as --http-root, and the
        // process runs with the files directory as its working directory.
        String httpRoot = getApplicationContext().getFilesDir().getAbsolutePath() + "/html/";
        ProcessBuilder pb = new ProcessBuilder();
        List<String> command = new ArrayList<>();
        command.add(executablePath);
        command.add("--http-root");
        command.add(httpRoot);
        pb.command(command);
        pb.directory(getApplicationContext().getFilesDir());
        try {
            lafdupServer = pb.start();
            // True as soon as the process is spawned; nothing here waits for the server to be
            // ready.
            return lafdupServer != null;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "can not start lafdup", e);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Stopping the client closes its socket, which ends its receive and broadcast threads
        // before the listeners are detached.
        getLafdupClient().stop();
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager != null && clipboardListener != null) {
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }
        // Pairs with the connect call in listenToClipboard, which is keyed by this service.
        getLafdupClient().incoming.disconnect(this);
        if (lafdupServer != null) {
            lafdupServer.destroy();
        }
        super.onDestroy();
    }

    private void showNotification() {
        NotificationCompat.Builder builder;
        // Android O and later need a channel; the channel-name string serves as the channel id
        // (and is passed to the builder), and the description string as the visible name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.notification_channel_name),
                    getString(R.string.notification_channel_description),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setLightColor(getColor(R.color.primaryLightColor));

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Without a notification manager the method returns before startForeground, so the
            // service is not moved to the foreground.
            if (null == notificationManager) return;
            notificationManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_name));
        } else {
            builder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher_round);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.notification_content_text));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens MainActivity the way the launcher does.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        Notification notification = builder.build();
        // Id 1 is the single foreground notification of this service.
        startForeground(1, notification);
    }

    private void listenToClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardListener = new OnClipboardChanged(this);
            clipboardManager.addPrimaryClipChangedListener(clipboardListener);
        }
        // The signal hands this service back to the callback, which only posts the clipboard
        // update to the main thread.
        getLafdupClient().incoming.connect(this, (service, packet) ->
                mainHandler.post(() -> service.updateClipboard(packet.timestamp, packet.text)));
    }

    private void onClipboardChanged() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null) return;  // do nothing.
        ClipData clipData = clipboardManager.getPrimaryClip();
        // Only plain-text clips are forwarded; other clips, or no clip, are ignored.
        if (clipData == null || !clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) return;
        // Only the first item of a clip is sent.
        ClipData.Item item = clipData.getItemAt(0);
        String text = item.getText().toString();
        // setPrimaryClip in updateClipboard also fires this listener; this adaptor check, made
        // before sending, decides whether the text is skipped.
        if (getActionAdaptor().checkLastAction(text)) {
            return;
        }
        Date now = new Date();
        // outgoing returns false for empty text or when the client has no socket, and in that case
        // no action is recorded.
        if (this.getLafdupClient().outgoing(now, text)) {
            getActionAdaptor().addAction(Action.Type.Outgoing, now, text);
        }
    }

    private void updateClipboard(Date timestamp, String text) {
        // The clipboard is written only when the adaptor accepts the incoming action.
        if (getActionAdaptor().addAction(Action.Type.Incoming, timestamp, text)) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager == null) return;  // do nothing.
            clipboardManager.setPrimaryClip(ClipData.newPlainText("message", text));
        }
    }

    /**
     * Runs on the main thread, from onStartCommand, so the toast can be shown directly.
     */
    private void reportError(String errorMessage) {
        logger.severe(errorMessage);
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    private ActionAdaptor getActionAdaptor() {
        return ((LafdupApplication) getApplication()).getActionAdaptor();
    }

    private LafdupClient getLafdupClient() {
        return ((LafdupApplication) getApplication()).getLafdupClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported; the service is only ever started.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
