/*
 * Stores a restaurant name once and uses it to start OrderService, then shows log messages that
 * arrive as local "LOG_UPDATE" broadcasts. The name lives in private SharedPreferences under
 * "RestName". When a stored name exists, the field is locked and the service starts on every
 * launch; otherwise the button saves the name and starts it. The log receiver is registered in
 * onResume and removed only in onDestroy, so messages keep being appended while the activity is
 * paused.
 */
package com.valrolix.inv;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private EditText etRestaurantName;
    private Button btnSaveAndStart;
    private TextView tvStatus, tvLogs;
    private SharedPreferences prefs;
    private ScrollView scrollView;

    /**
     * Each message is shown as its "msg" extra prefixed with the current time, e.g. "14:05:09 -
     * Printed", followed by a separator line.
     */
    private BroadcastReceiver logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("LOG_UPDATE")) {
                String msg = intent.getStringExtra("msg");
                String time = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
                tvLogs.append(time + " - " + msg + "\n----------------\n");
                // Posting delays the scroll until the appended text has been laid out, so the view
                // reaches the new last line rather than the old bottom.
                scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        etRestaurantName = findViewById(R.id.etRestaurantName);
        btnSaveAndStart = findViewById(R.id.btnSaveAndStart);
        tvStatus = findViewById(R.id.tvStatus);
        tvLogs = findViewById(R.id.tvLogs);
        // The cast requires that the log TextView's direct parent in the layout is the ScrollView.
        scrollView = (ScrollView) tvLogs.getParent();
        prefs = getSharedPreferences("ValroLixData", MODE_PRIVATE);

        UsbPrinter printer = new UsbPrinter(this);
        printer.findAndConnect(); // البحث عن الطابعة تلقائياً عند فتح التطبيق

        checkPermissions();

        // The empty default stands for "never saved", which leaves the field editable and the
        // service stopped until the button is used.
        String savedName = prefs.getString("RestName", "");
        if (!savedName.isEmpty()) {
            etRestaurantName.setText(savedName);
            etRestaurantName.setEnabled(false);
            btnSaveAndStart.setText("النظام يعمل حالياً");
            startOrderService();
        }

        btnSaveAndStart.setOnClickListener(v -> {
            String name = etRestaurantName.getText().toString().trim();
            if (!name.isEmpty()) {
                // The trimmed name is saved, so leading or trailing spaces never reach the
                // preferences or the status text.
                prefs.edit().putString("RestName", name).apply();
                etRestaurantName.setEnabled(false);
                startOrderService();
                Toast.makeText(this, "تم الحفظ وبدء المراقبة", Toast.LENGTH_SHORT).show();
            } else {
                etRestaurantName.setError("مطلوب");
            }
        });
    }

    private void startOrderService() {
        // The status reads the text field, so the name must already be in it, either restored or
        // typed, before this is called.
        tvStatus.setText("جاري الاتصال بـ: orders.example/" + etRestaurantName.getText());
        Intent serviceIntent = new Intent(this, OrderService.class);
        // From API 26 a service started in the background must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent);
        else startService(serviceIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Avoid stacking duplicate registrations on every resume
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
        // The same receiver instance is used every time, so unregistering it first keeps only one
        // registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(logReceiver, new IntentFilter("LOG_UPDATE"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
    }

    private void checkPermissions() {
        // These runtime permissions exist only from Android 12, so older versions skip the
        // request; 100 is the request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.POST_NOTIFICATIONS
                }, 100);
            }
        }
    }
}
