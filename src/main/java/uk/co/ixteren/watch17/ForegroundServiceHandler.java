/*
 * Runs as a started service that moves itself to the foreground with a notification on channel
 * CHANNEL_ID01, and offers no binding.
 */
package uk.co.ixteren.watch17;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ForegroundServiceHandler extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps location updates running while the screen is away; stays until stopService
        startForeground(1, new NotificationCompat.Builder(this, "CHANNEL_ID01")
                .setContentTitle("watch17")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .build());
        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
