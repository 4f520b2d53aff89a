/*
 * Runs as a foreground service that polls a per-restaurant text file of orders every few seconds
 * and prints each order newer than the last saved id on a USB receipt printer. onStartCommand
 * builds the URL from the saved restaurant name and starts a single polling loop. Each poll
 * fetches the file off the main thread and passes it to processOrders, which splits it into
 * orders, renders each one to a bitmap and sends it to UsbPrinter. The last printed id is kept in
 * memory and in SharedPreferences, so it survives restarts. Progress is reported through
 * LOG_UPDATE broadcasts and notifications.
 */
package com.valrolix.inv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OrderService extends Service {

    /**
     * Built with the service, so its posted callbacks run on the thread that constructs the
     * service; only the 3-second wait is spent here, while the network work runs on a separate
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Stops a second polling loop from starting when onStartCommand is called again, and is
     * cleared in onDestroy to end the loop.
     */
    private boolean isRunning = false;
    /**
     * Highest order id treated as printed; only orders with a larger id are printed. Zero means no
     * id is recorded yet, which triggers the first-run baseline in processOrders.
     */
    private long lastPrintedOrderId = 0;
    private SharedPreferences prefs;
    private String serverUrl;
    private OkHttpClient client;
    private UsbPrinter usbPrinter;

    // لمعرفة هل هذه أول دورة فحص منذ تشغيل الخدمة
    private boolean isFirstRunSession = true;

    /**
     * Bitmap width in pixels; at 8 dots per byte this gives 72 bytes per raster row in UsbPrinter.
     */
    private static final int PRINTER_WIDTH = 576;

    @Override
    public void onCreate() {
        super.onCreate();
        // The same preferences file holds the restaurant name read in onStartCommand and the last
        // order id.
        prefs = getSharedPreferences("ValroLixData", MODE_PRIVATE);
        // استرجاع آخر رقم طلب تم طباعته من الذاكرة الدائمة
        lastPrintedOrderId = prefs.getLong("LastOrderId", 0);

        usbPrinter = new UsbPrinter(this);
        // Each request waits at most 5 seconds to connect and 5 seconds to read, so a stalled
        // server only delays the next poll by those limits.
        client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        // On Android 8 and later, the channels must exist before startForeground posts a
        // notification on them.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on every start, so a changed name takes effect the next time the service is
        // started; "demo" is used when no name was saved.
        String restaurantName = prefs.getString("RestName", "demo");
        serverUrl = "https://menu.ordrix.example/" + restaurantName + "/admin/api/orders.txt";

        // Finds the printer and asks for USB permission early; any failure is ignored because
        // printBitmap searches for the device again when needed.
        try { usbPrinter.findAndConnect(); } catch (Exception e) {}

        Notification notification = new NotificationCompat.Builder(this, "OrderChannel")
                .setContentTitle("Ordrix Inv")
                .setContentText("النظام يعمل... (واصل للطلب #" + lastPrintedOrderId + ")")
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
        // Posts notification id 1 as the ongoing foreground notification; its text shows the last
        // id at this start and later prints do not update it.
        startForeground(1, notification);

        // Repeated start commands reuse the running loop instead of starting another one.
        if (!isRunning) {
            isRunning = true;
            checkOrdersLoop();
        }
        // Asks the system to recreate the service if it is killed; onCreate then reloads the saved
        // id.
        return START_STICKY;
    }

    /**
     * Sends each message as a LOG_UPDATE broadcast inside the app, with the text under the "msg"
     * extra; nothing is stored here.
     */
    private void sendToLog(String msg) {
        Intent intent = new Intent("LOG_UPDATE");
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void checkOrdersLoop() {
        // Each cycle waits 3000 ms, then fetches and processes on a new thread and schedules the
        // next cycle from that thread. Only one poll runs at a time, so the interval is 3 seconds
        // plus the request time.
        handler.postDelayed(() -> {
            new Thread(() -> {
                try {
                    // The changing t parameter makes every URL unique, so caches along the way do
                    // not return a stale copy of the file.
                    String urlWithNoCache = serverUrl + "?t=" + System.currentTimeMillis();
                    Request request = new Request.Builder().url(urlWithNoCache).build();
                    // try-with-resources closes the response; non-success codes and missing bodies
                    // are skipped without a log entry.
                    try (Response response = client.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            processOrders(response.body().string());
                        }
                    }
                } catch (Exception e) { }
                // Runs after success or after any exception, so network errors never stop the
                // loop; once onDestroy clears isRunning, no further cycle is posted.
                if (isRunning) checkOrdersLoop();
            }).start();
        }, 3000);
    }

    private void processOrders(String data) {
        // An empty or whitespace-only file leaves all state untouched, including the first-run
        // flag.
        if (data.trim().isEmpty()) return;

        // The separator must match exactly, including the single \n on each side of the marker
        // line.
        String[] orders = data.split("\n=== END_OF_ORDER ===\n");

        // هل هذه أول مرة يدخل فيها التطبيق؟ ولم يتم تحديد آخر طلب مسبقاً؟
        if (isFirstRunSession && lastPrintedOrderId == 0) {
            long maxIdInFile = 0;
            boolean foundAnyOrder = false;

            // نبحث عن أعلى رقم موجود حالياً في الملف
            for (String order : orders) {
                long id = extractOrderId(order.trim());
                if (id > 0) {
                    if (id > maxIdInFile) maxIdInFile = id;
                    foundAnyOrder = true;
                }
            }

            if (foundAnyOrder) {
                // نقوم بتثبيت آخر رقم طلب على أنه "المطبوع بالفعل"
                // هذا يمنع استلام وطباعة الطلب الأخير القديم
                updateLastId(maxIdInFile);
                sendToLog("بداية التشغيل: تم تحديد آخر طلب برقم #" + maxIdInFile);
                sendToLog(">> النظام جاهز للطباعة آخر طلب #" + maxIdInFile);

                // ننهي هذه المرة فقط، ولا نطبع أي شيء
                isFirstRunSession = false;
                return;
            }
            // إذا لم يوجد أي طلب، ننتظر أول طلب يأتي
            isFirstRunSession = false;
        }

        // Orders are handled in file order, and each one is compared with the id as raised by
        // earlier prints in the same pass.
        for (String order : orders) {
            String cleanOrder = order.trim();
            // Skips fragments of five characters or fewer, such as a blank trailing piece.
            if (cleanOrder.length() > 5) {
                long orderId = extractOrderId(cleanOrder);

                // الطباعة فقط إذا كان الطلب أحدث من الذي تمت طباعته
                if (orderId > lastPrintedOrderId) {
                    // Only the printed copy is filtered; the logged id comes from the unfiltered
                    // text.
                    String orderTextForPrint = removeEmojis(cleanOrder);

                    sendToLog("جاري طباعة الطلب رقم #" + orderId + "...");

                    // A null bitmap, caused by any rendering exception, skips the order without
                    // saving its id, and the pass moves on to the next order.
                    Bitmap bitmap = textToBitmap(orderTextForPrint);
                    if (bitmap != null) {
                        boolean success = usbPrinter.printBitmap(bitmap);

                        if (success) {
                            // The id is saved only after a successful print, so a failed order is
                            // retried on the next poll; a failure ends the pass, so later orders
                            // wait behind it instead of raising the id past it.
                            updateLastId(orderId); // تحديث الرقم فقط عند نجاح الطباعة
                            sendToLog("✅ تم طباعة الطلب رقم #" + orderId);
                            showNewOrderNotification("تم طباعة طلب رقم #" + orderId);
                        } else {
                            sendToLog("❌ فشل طباعة الطلب #" + orderId + " - تأكد من الطابعة");
                            // Searches for the printer again and requests permission, so a
                            // reconnected device can be used on the next poll.
                            usbPrinter.findAndConnect();
                            break;
                        }
                    }
                }
            }
        }
    }

    // دالة مساعدة لتحديث الرقم وحفظه
    private void updateLastId(long newId) {
        lastPrintedOrderId = newId;
        // apply writes to disk in the background; the next comparison uses the in-memory field.
        prefs.edit().putLong("LastOrderId", lastPrintedOrderId).apply();
    }

    private void showNewOrderNotification(String contentText) {
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity in a fresh task and clears any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NewOrderChannel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("🔔 Ordrix Print System")
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Using the current time as the id gives successive prints different ids, so their
        // notifications stack instead of replacing each other.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    private String removeEmojis(String text) {
        if (text == null) return "";
        // Keeps letters, digits, punctuation, separators and newlines by Unicode category and
        // removes everything else, including emoji, symbols such as + or $, and tabs. Example:
        // "Pizza 🍕 x2 $5" becomes "Pizza  x2 5".
        return text.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\n]", "");
    }

    private long extractOrderId(String orderText) {
        try {
            // Returns the first run of digits anywhere in the text, so "Order #57 Table 3" gives
            // 57. A number too long for a long makes parseLong throw, and the method returns 0.
            Pattern p = Pattern.compile("\\d+");
            Matcher m = p.matcher(orderText);
            if (m.find()) return Long.parseLong(m.group());
        } catch (Exception e) {}
        return 0;
    }

    private Bitmap textToBitmap(String text) {
        try {
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(28f);
            // Loads the font from assets on every call; a missing asset throws, and the method
            // returns null.
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/font.ttf");
            paint.setTypeface(typeface);
            // Wraps the text to the printer width with no extra line spacing, so the layout height
            // grows with the number of wrapped lines.
            StaticLayout staticLayout = new StaticLayout(text, paint, PRINTER_WIDTH, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            // Adds 30 px of blank white below the text.
            int height = staticLayout.getHeight() + 30;
            Bitmap bitmap = Bitmap.createBitmap(PRINTER_WIDTH, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The white fill is required because UsbPrinter prints every pixel that is not exactly
            // white; the bitmap's default transparent pixels would all print black.
            canvas.drawColor(Color.WHITE);
            staticLayout.draw(canvas);
            return bitmap;
        } catch (Exception e) { return null; }
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8; older versions rely on the builder settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);

            // Low importance keeps the persistent status notification silent.
            NotificationChannel serviceChannel = new NotificationChannel(
                    "OrderChannel", "Order Service Channel", NotificationManager.IMPORTANCE_LOW
            );
            manager.createNotificationChannel(serviceChannel);

            // High importance, with vibration and the default notification sound, for printed
            // orders; these channel ids must match the ones passed to the builders.
            NotificationChannel orderChannel = new NotificationChannel(
                    "NewOrderChannel", "New Orders", NotificationManager.IMPORTANCE_HIGH
            );
            orderChannel.setDescription("تنبيهات الطلبات");
            orderChannel.enableVibration(true);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            orderChannel.setSound(soundUri, audioAttributes);
            manager.createNotificationChannel(orderChannel);
        }
    }

    /**
     * A poll still waiting is dropped; clearing the flag stops the loop after a poll in progress
     * finishes.
     */
    @Override public void onDestroy() { super.onDestroy(); isRunning = false; handler.removeCallbacksAndMessages(null); }
    /**
     * Returns null because the service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
