package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;
import com.valrolix.inv.MainActivity;
import com.valrolix.inv.OrderService;
import com.valrolix.inv.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the device that runs the app (the start), with Robolectric as its Android. It serves
 * a copy of stubs/orders with the orders-server stand-in, plugs in the receipt-printer stand-in,
 * launches MainActivity as the launcher would, types the given restaurant name and taps the button,
 * starts the service that the activity asks for, and runs the main looper in step with real time for
 * the given seconds. It prints what the screen shows whenever it changes and each notification
 * posted; at the end it reopens the app over the same saved data and prints that screen.
 * Arguments: the seconds, then the restaurant name (none types an empty name).
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    private final Map<String, String> shown = new HashMap<>();
    private final Set<Notification> notified = new HashSet<>();
    private int logLength;

    public static void main(String[] args) throws Exception {
        Path orders = Path.of("target", "orders");
        try (Stream<Path> example = Files.walk(Path.of("stubs", "orders"))) {
            for (Path from : (Iterable<Path>) example::iterator) {
                Path to = orders.resolve(Path.of("stubs", "orders").relativize(from));
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.setProperty("device.seconds", args[0]);
        System.setProperty("device.name", String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        System.setProperty("device.receipts", new File("target/receipts").getAbsolutePath());
        System.out.println("orders: " + orders.toAbsolutePath() + " (append an order to <restaurant>/orders.txt)");
        System.out.println("receipts: " + System.getProperty("device.receipts"));
        HttpsServer server = OrdersServer.start(orders.toFile());
        Result result = JUnitCore.runClasses(Device.class);
        server.stop(0);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReceiptPrinter.plugIn(app, new File(System.getProperty("device.receipts")));
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launched.get();
        show(activity);
        ((EditText) activity.findViewById(R.id.etRestaurantName)).setText(System.getProperty("device.name"));
        activity.findViewById(R.id.btnSaveAndStart).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) Robolectric.buildService(OrderService.class, service).create().startCommand(0, 1);

        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("device.seconds"));
        while (System.currentTimeMillis() < end) {
            show(activity);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        show(activity);

        System.out.println("-- reopening the app --");
        launched.pause().stop().destroy();
        shown.clear();
        logLength = 0;
        show(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private void show(MainActivity activity) {
        EditText name = activity.findViewById(R.id.etRestaurantName);
        showIfChanged("status", ((TextView) activity.findViewById(R.id.tvStatus)).getText());
        showIfChanged("button", ((Button) activity.findViewById(R.id.btnSaveAndStart)).getText());
        showIfChanged("field", "\"" + name.getText() + "\"" + (name.isEnabled() ? "" : " (locked)"));
        showIfChanged("field error", name.getError());
        String logs = ((TextView) activity.findViewById(R.id.tvLogs)).getText().toString();
        for (String line : logs.substring(logLength).split("\n")) {
            if (!line.isEmpty() && !line.startsWith("-----")) System.out.println("[log] " + line);
        }
        logLength = logs.length();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            if (notified.add(posted)) {
                System.out.println("[notification] " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private void showIfChanged(String what, CharSequence value) {
        String text = value == null ? "" : value.toString();
        String before = shown.put(what, text);
        if (!text.equals(before == null ? "" : before)) System.out.println("[screen] " + what + ": " + text);
    }
}
