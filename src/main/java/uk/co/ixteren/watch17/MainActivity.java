/*
 * Collects location fixes and heart-rate readings and posts them to a server through ApiInterface.
 * The location callback refreshes the views, keeps the last 50 fixes in ring arrays and calls
 * logLocationAPI on every twelfth fix; heart-rate events fill a 180-slot buffer that is posted
 * when full. logLocationAPI reads its message type and position from shared fields, so callers set
 * those first, and each server answer shifts the readings it carried out of the buffer. The start
 * button turns location updates and a foreground service on and off together, the mode button
 * switches location priority, and the alert button re-posts every stored fix.
 */
package uk.co.ixteren.watch17;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends Activity implements SensorEventListener {

    private static final String TAG = "ContentValues";

    /**
     * Both intervals are 5000 ms, so with LOCATION_INTERVAL_SEND_COUNT at 12 a periodic post goes
     * out about every 60 s while fixes arrive at that rate.
     */
    private final long LOCATION_INTERVAL = 5000;
    private final long LOCATION_FAST_INTERVAL = 5000;
    private final int LOCATION_INTERVAL_SEND_COUNT = 12;
    /**
     * logCount is the next write slot in the three fix arrays and wraps from 50 back to 0, so only
     * slots 0 to 49 are used; sendCount counts fixes since the last periodic post.
     */
    private int logCount = 0;
    private int sendCount = 0;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_REQUEST_FINE_LOCATION = 101;
    /**
     * Posted timestamps are digits from year down to seconds, then a dot and milliseconds.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");

    /**
     * Shared inputs for logLocationAPI: the location callback or onClickAlert writes the message
     * type and position here just before each post.
     */
    private String msgTypeString;
    private String longitudeString;
    private String latitudeString;
    private String heartRateString;
    private String[] longitudeArray;
    private String[] latitudeArray;
    private String[] heartRateArray;

    Date date1;
    Date date2;
    Date dateHeart;
    Date dateSend;
    private boolean wifi;

    private TextView latitude;
    private TextView longitude;
    private TextView heartRate;
    private TextView counter;
    private Button startButton;
    private Button modeButton;

    private int counterInt;
    private boolean updatesOn;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    private Retrofit retrofit;
    private ApiInterface apiInterface;
    private ApiJsonModel apiJsonModel;

    /**
     * Heart-rate buffer: sensorValueArrayCount is the index of the newest reading (-1 when empty),
     * sensorValueRemovedCount counts every reading ever shifted out, and sensorValueSentCount is
     * the running total of readings buffered when the last post was built. Running totals let a
     * response work out how many of its readings are still at the front after other responses have
     * shifted the buffer.
     */
    private SensorValue[] sensorValueArray;
    private int sensorValueArrayCount;
    private int sensorValueSentCount;
    private int sensorValueRemovedCount;

    SensorManager mSensorManager;
    Sensor mHeartRateSensor;

    SensorEventListener sensorEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        date1 = new Date();
        date2 = new Date();
        latitudeArray = new String[51];
        longitudeArray = new String[51];
        heartRateArray = new String[51];

        sensorValueArray = new SensorValue[180];

        latitude = findViewById(R.id.Latitude);
        longitude = findViewById(R.id.Longitude);
        heartRate = findViewById(R.id.HeartRate);
        counter = findViewById(R.id.Counter);

        startButton = findViewById(R.id.ButtonStart);
        modeButton = findViewById(R.id.ButtonMode);

        // Each slot gets its own object up front because new readings and the shift in
        // logLocationAPI write into the fields of existing slots instead of replacing them.
        for (sensorValueArrayCount = 0; sensorValueArrayCount < 180; sensorValueArrayCount++) {
            sensorValueArray[sensorValueArrayCount] = new SensorValue("", "", "");
        }
        sensorValueArrayCount = -1;
        Log.i(TAG, "LISTENER REGISTERED.");

        locationRequest = new LocationRequest();
        locationRequest.setInterval(LOCATION_INTERVAL);
        locationRequest.setFastestInterval(LOCATION_FAST_INTERVAL);

        // The toggling ends with wifi true and the wifi label, matching the balanced-power
        // priority set below.
        startButton.setText("inact");
        wifi = true;
        modeButton.setText("wifi");
        wifi = false;
        modeButton.setText("wifi");
        wifi = true;


        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);


        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // Without the permission the last known fix is skipped and a request is made; a denial
        // finishes the activity in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        // Shows the cached fix truncated to five decimals with a Last prefix until
                        // live updates replace it.
                        latitude.setText("Last" + formatDoubleToString(location.getLatitude(), 5));
                        longitude.setText("Last" + formatDoubleToString(location.getLongitude(), 5));
                    }
                }
            });

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_REQUEST_FINE_LOCATION);
            }
        }

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // A result may batch several fixes; each is handled in order, so one batch can
                // cross the twelve-fix send point.
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        longitude.setText(location.getLongitude() + "");
                        latitude.setText(location.getLatitude() + "");

                        // Reset to Normal because onClickAlert leaves msgTypeString set to Alert.
                        msgTypeString = "Normal";
                        longitudeString = location.getLongitude() + "";
                        longitude.setText(longitudeString);
                        latitudeString = location.getLatitude() + "";
                        // heartRateString is a fixed placeholder and is not part of the posted
                        // model; heart readings travel in sensorValueArray.
                        heartRateString = "heartRateValue";
                        counterInt++;
                        counter.setText(" " + counterInt);
                        sendCount++;
                        // The post happens before this fix is stored in the ring, using the
                        // strings just set above.
                        if (sendCount >= LOCATION_INTERVAL_SEND_COUNT) {
                            logLocationAPI();
                            sendCount = 0;
                        }
                        // Ring store read back by onClickAlert; after 50 fixes the oldest slot is
                        // overwritten.
                        longitudeArray[logCount] = location.getLongitude() + "";
                        latitudeArray[logCount] = location.getLatitude() + "";
                        heartRateArray[logCount] = "heartRateValue";
                        logCount++;
                        if (logCount >= 50) {
                            logCount = 0;
                        }
                    }
                }
            }
        };

        // The server address comes from the serverUrl preference in settings, falling back to a
        // built-in default; createPost's path starts with a slash, so Retrofit resolves it from
        // the host root.
        retrofit = new Retrofit.Builder()
                .baseUrl(getSharedPreferences("settings", MODE_PRIVATE).getString("serverUrl", "http://203.0.113.10:10035"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiInterface =retrofit.create(ApiInterface.class);

        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Notification channels only exist from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "CHANNEL_ID01",
                    "Phone11",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        // Get an instance of the sensor service, and use that to get an instance of
        // a particular sensor.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Readings from this sensor reach onSensorChanged through the registration of this
        // activity just below.
        mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

        // Process results from sensor in onSensorChanged method
        mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);// SensorManager.SENSOR_DELAY_UI=60ms, NORMAL=200ms
        mSensorManager.registerListener(sensorEventListener, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);// SensorManager.SENSOR_DELAY_UI=60ms, NORMAL=200ms
        Log.i(TAG, "LISTENER REGISTERED.");
        heartRate.setText("#");
        // dateHeart is only set here, so onSensorChanged ignores readings for the first 15 s after
        // creation.
        dateHeart = new Date();
        dateSend = new Date();

    }

    /**
     * Builds one message from the shared fields and the whole heart-rate buffer, posts it
     * asynchronously, and on every outcome shifts the readings it carried out of the buffer,
     * whether or not the server accepted them.
     */
    public void logLocationAPI() {
        Date time = new Date();
        final String timestampHeader = timestampFormat.format(time);
        // The model holds the live sensorValueArray, not a copy, so it refers to the same
        // SensorValue objects the callbacks below rewrite.
        apiJsonModel = new ApiJsonModel(getString(R.string.deviceName), msgTypeString, timestampHeader, latitudeString, longitudeString, sensorValueArray);
        // sentUpTo is the running total of readings buffered so far: with 40 already removed and
        // sensorValueArrayCount at 9 it is 40 + 9 + 1 = 50. Storing it in sensorValueSentCount
        // stops onSensorChanged from posting a full buffer again before an answer arrives.
        final int sentUpTo = sensorValueSentCount = sensorValueRemovedCount + sensorValueArrayCount + 1;
        Call<ApiJsonModel> call = apiInterface.createPost(apiJsonModel);
        // Retrofit on Android delivers these callbacks on the main thread, the same thread as the
        // sensor and location callbacks, so the buffer counters are not changed concurrently.
        call.enqueue(new Callback<ApiJsonModel>() {

            @Override
            public void onResponse(Call<ApiJsonModel> call, Response<ApiJsonModel> response) {
                if (!response.isSuccessful()) {
                    counter.setText(" " + counterInt + "error");

                    // reset array on failure, keeping readings taken since the send
                    int sent = Math.max(0, sentUpTo - sensorValueRemovedCount);
                    for (int modCount = 0; modCount < 180; modCount++) {
                        // Values are copied into the existing objects rather than moving
                        // references, so each slot keeps its own SensorValue; positions beyond the
                        // shifted data are blanked.
                        SensorValue kept = modCount + sent < 180 ? sensorValueArray[modCount + sent] : new SensorValue("", "", "");
                        sensorValueArray[modCount].type = kept.type;
                        sensorValueArray[modCount].value = kept.value;
                        sensorValueArray[modCount].timestamp = kept.timestamp;
                    }
                    // Lowering the index and raising the removed total together keeps removed +
                    // count + 1 equal to the total number of readings buffered.
                    sensorValueArrayCount -= sent;
                    sensorValueRemovedCount += sent;

                    return;
                }
                ApiJsonModel apiJsonModel = response.body();
                // reply is whatever the server returned in that field; if it is absent, the
                // concatenation shows null.
                String reply = apiJsonModel.getReply();
                counter.setText(" " + counterInt + reply + "success");
                // reset array on success, keeping readings taken since the send
                int sent = Math.max(0, sentUpTo - sensorValueRemovedCount);
                for (int modCount = 0; modCount < 180; modCount++) {
                    SensorValue kept = modCount + sent < 180 ? sensorValueArray[modCount + sent] : new SensorValue("", "", "");
                    sensorValueArray[modCount].type = kept.type;
                    sensorValueArray[modCount].value = kept.value;
                    sensorValueArray[modCount].timestamp = kept.timestamp;
                }
                sensorValueArrayCount -= sent;
                sensorValueRemovedCount += sent;


            }

            @Override
            public void onFailure(Call<ApiJsonModel> call, Throwable t) {
                // Reached when no HTTP response arrives at all; the carried readings are still
                // dropped, as on success.
                counter.setText(" " + counterInt + "fail");

                // reset array on failure, keeping readings taken since the send
                int sent = Math.max(0, sentUpTo - sensorValueRemovedCount);
                for (int modCount = 0; modCount < 180; modCount++) {
                    SensorValue kept = modCount + sent < 180 ? sensorValueArray[modCount + sent] : new SensorValue("", "", "");
                    sensorValueArray[modCount].type = kept.type;
                    sensorValueArray[modCount].value = kept.value;
                    sensorValueArray[modCount].timestamp = kept.timestamp;
                }
                sensorValueArrayCount -= sent;
                sensorValueRemovedCount += sent;

            }
        });
    }

    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates are delivered on the main looper, so locationCallback can touch the views
            // directly.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_REQUEST_FINE_LOCATION);
            }
        }
    }

    private void stopLocationUpdates() {
        // Uses the same callback object that was registered, which is how the provider identifies
        // the request to remove.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_FINE_LOCATION:
                // A grant needs no action here; updates begin when the start button is pressed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // permission denied, exit.
                    Toast.makeText(getApplicationContext(), "This app requires location permissions to be granted", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    public void onClickStart(View view) {

        // updatesOn decides the direction, so location updates and the foreground service are
        // started or stopped together.
        if (updatesOn) {
            stopLocationUpdates();
            startButton.setText("inact");
            updatesOn = false;
            Intent serviceIntent = new Intent(this, ForegroundServiceHandler.class);
            stopService(serviceIntent);
        } else {
            startLocationUpdates();
            startButton.setText("act");
            updatesOn = true;
            Intent serviceIntent = new Intent(this, ForegroundServiceHandler.class);
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    public void onClickMode(View view) {

        // Updates are removed here and requested again at the end so the provider receives the
        // request with its new priority.
        if (updatesOn) {
            stopLocationUpdates();
        }

        Date dateString;

        dateString = new Date();
        timestampFormat.format(dateString);

        if (wifi) {
            //Go from wifi mode to GPS mode
            modeButton.setText("gps");
            // GPS mode asks for high accuracy; the other branch returns to balanced power.
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            wifi = false;

            dateString = new Date();

            timestampFormat.format(dateString);
            date1 = new Date();

        } else {
            // Go from GPS mode to wifi mode
            modeButton.setText("wifi");
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            wifi = true;

            dateString = new Date();

            timestampFormat.format(dateString);
            date2 = new Date();

        }
        if (updatesOn) {
            startLocationUpdates();
        }
    }

    /**
     * Posts every stored fix again as an Alert. Each logLocationAPI call reads the shared strings
     * while building its model, so overwriting them in the next iteration leaves earlier posts
     * unchanged. All these posts share one sentUpTo, so the first answer removes the buffered
     * readings and the later ones compute sent as 0.
     */
    public void onClickAlert(View view) {
        // Resend each stored location with message type Alert

        for (int logIndex = 0; logIndex < 50; logIndex++) {
            // Slots not yet written are still null, so only fixes recorded since launch are sent.
            if (longitudeArray[logIndex] == null) {
                continue;
            }
            msgTypeString = "Alert";
            longitudeString = longitudeArray[logIndex];
            latitudeString = latitudeArray[logIndex];
            heartRateString = heartRateArray[logIndex];
            logLocationAPI();
        }

    }

    @Override
    public void onBackPressed() {
        // Moving the task back instead of finishing keeps the activity, its sensor listener and
        // any location updates alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Method to format gps_location double for UI display
     */
    private String formatDoubleToString(double doubleNumber, int numPlaces){
        // Truncates toward zero rather than rounding: 12.345678 with 5 places becomes 1234567.8,
        // cast to 1234567, then 12.34567; -3.141596 gives -3.14159.
        double a = Math.pow(10,numPlaces);
        int b = (int)(doubleNumber*a);
        return String.valueOf(b/a);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "onAccuracyChanged - accuracy: " + accuracy);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_HEART_RATE) {

            // The reading is cast to int, so 72.6 bpm is shown and stored as 72.
            String msg = "" + (int) event.values[0];
            heartRate.setText(msg);
            Log.d(TAG, msg);

                Date dateBuffered = new Date();
                // Samples are dropped while the buffer is full and waiting to be sent
                if ((dateBuffered.getTime() - dateHeart.getTime()) > 15000 && sensorValueArrayCount < 179) {
                    String timestampBufferedHeader = timestampFormat.format(dateBuffered);
                    sensorValueArrayCount++;
                    sensorValueArray[sensorValueArrayCount].type = "heart";
                    sensorValueArray[sensorValueArrayCount].value = msg;
                    sensorValueArray[sensorValueArrayCount].timestamp = timestampBufferedHeader;
                }

        }

        else {
            Log.d(TAG, "Unknown sensor type");
        }

        // a full buffer is posted once; its answer empties it
        if (sensorValueArrayCount >= 179 && sensorValueSentCount < sensorValueRemovedCount + 180) {
            msgTypeString = "Normal";
            logLocationAPI();
        }
    }

    @Override
    protected void onDestroy() {
        // Only this activity's own listener registration is removed here.
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

}
