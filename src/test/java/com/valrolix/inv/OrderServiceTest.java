/*
 * Runs OrderService against OrdersServer, which serves orders.txt from a temporary folder over
 * HTTPS, and against the ReceiptPrinter shadow, which records USB bytes and saves each raster as a
 * PNG. Each test appends orders, launches with openApp and steps the polls with poll, then checks
 * LastOrderId, the receipts, the logs and the notifications.
 */
package com.valrolix.inv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.OrdersServer;
import stubs.ReceiptPrinter;

@RunWith(RobolectricTestRunner.class)
public class OrderServiceTest {
    /**
     * Marker written after each order, separating it from the next.
     */
    private static final String END = "\n=== END_OF_ORDER ===\n";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ValroLixData", Context.MODE_PRIVATE);
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private HttpsServer server;
    private File orders;
    private TextView logs;

    @Before
    public void startServerAndApp() throws Exception {
        // The server returns the folder made next, named for the saved restaurant, and answers 404
        // until the first append creates orders.txt.
        server = OrdersServer.start(folder.getRoot());
        orders = new File(folder.newFolder("Pizza Roma"), "orders.txt");
        prefs.edit().putString("RestName", "Pizza Roma").commit();
    }

    @After
    public void stopServer() {
        // Frees port 443 so that the next test's server can bind it.
        server.stop(0);
    }

    /** Opens the app as the launcher does, and starts the service that it asks for as Android does. */
    private void openApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        logs = activity.findViewById(R.id.tvLogs);
        // Robolectric only records the start request, so the service is built from that intent and
        // given onCreate and onStartCommand.
        Robolectric.buildService(OrderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Lets 3 s pass, waits until that poll has re-armed the next one, then delivers its log lines. */
    private void poll() throws InterruptedException {
        mainLooper.idleFor(Duration.ofSeconds(3));
        // Waits in real time, up to 20 s checked every 10 ms, for the re-armed poll to reach the
        // main queue.
        long deadline = System.currentTimeMillis() + 20000;
        while (!nextPollScheduled()) {
            assertTrue("the poll did not finish", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        mainLooper.idle();
    }

    private boolean nextPollScheduled() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // Reads the queue's private list of pending messages (mMessages, then each next) by
        // reflection, under the queue's lock, which other threads hold while posting.
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                Runnable task = m.getCallback();
                // A callback whose class name starts with OrderService$ is nested in OrderService
                // and is taken as the next poll.
                if (task != null && task.getClass().getName().startsWith(OrderService.class.getName() + "$")) return true;
            }
        }
        return false;
    }

    private void append(String text) throws Exception {
        Files.write(orders.toPath(), text.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Test
    public void firstPollSetsTheBaselineThenANewOrderIsPrinted() throws Exception {
        // Both orders are present at launch, so the first poll stores 102 as the baseline and
        // prints neither.
        append("طلب رقم 101\nبرجر" + END + "طلب رقم 102\nشاورما" + END);
        ReceiptPrinter.plugIn(app, folder.newFolder("receipts"));
        openApp();

        poll();
        assertEquals(102, prefs.getLong("LastOrderId", 0));
        assertEquals(0, ReceiptPrinter.received().length);
        assertTrue(logs.getText().toString().contains("- بداية التشغيل: تم تحديد آخر طلب برقم #102\n"));
        assertTrue(logs.getText().toString().contains("- >> النظام جاهز للطباعة آخر طلب #102\n"));

        // Despite the emoji and the 2 in x2, 103 is the id used.
        append("طلب رقم 103 🍕\nبيتزا x2" + END);
        poll();
        byte[] sent = ReceiptPrinter.received();
        // The third to fifth bytes are the raster marker that ReceiptPrinter seeks. The last two
        // are the row width it reads, low byte first: 72 + 0 * 256 = 72 bytes, or 576 dots, the
        // width asserted below.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 72, 0}, Arrays.copyOf(sent, 8));
        assertEquals("\n\n\n\n", new String(sent, sent.length - 4, 4, StandardCharsets.US_ASCII));
        assertEquals(103, prefs.getLong("LastOrderId", 0));
        assertTrue(logs.getText().toString().contains("- جاري طباعة الطلب رقم #103...\n"));
        assertTrue(logs.getText().toString().contains("- ✅ تم طباعة الطلب رقم #103\n"));
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "NewOrderChannel".equals(n.getChannelId())).findFirst().get();
        assertEquals("تم طباعة طلب رقم #103", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        BufferedImage receipt = ImageIO.read(ReceiptPrinter.receipts().get(0));
        assertEquals(576, receipt.getWidth());
        int black = 0;
        for (int y = 0; y < receipt.getHeight(); y++) {
            // Alpha is masked off, and set raster bits are drawn black.
            for (int x = 0; x < 576; x++) if ((receipt.getRGB(x, y) & 0xFFFFFF) == 0) black++;
        }
        assertTrue("some text, not a solid block", black > 100 && black < 576 * receipt.getHeight() / 4);
    }

    @Test
    public void aFailedPrintIsRetriedBeforeLaterOrders() throws Exception {
        append("طلب رقم 101" + END);
        openApp();
        poll();
        // No printer was plugged in, so printing 102 fails and the id stays at the baseline 101.
        append("طلب رقم 102" + END);
        poll();
        assertTrue(logs.getText().toString().contains("- ❌ فشل طباعة الطلب #102 - تأكد من الطابعة\n"));
        assertEquals(101, prefs.getLong("LastOrderId", 0));

        // The next poll retries 102 with nothing new appended.
        ReceiptPrinter.plugIn(app, folder.newFolder("receipts"));
        poll();
        assertEquals(1, ReceiptPrinter.receipts().size());
        assertEquals(102, prefs.getLong("LastOrderId", 0));

        // A transfer that times out fails the print, and later orders wait behind the failed one.
        append("طلب رقم 103" + END + "طلب رقم 104" + END);
        ReceiptPrinter.busyFor(1);
        poll();
        assertTrue(logs.getText().toString().contains("- ❌ فشل طباعة الطلب #103 - تأكد من الطابعة\n"));
        // 104 waits behind the failed 103, so the id stays 102.
        assertEquals(102, prefs.getLong("LastOrderId", 0));
        poll();
        assertEquals(3, ReceiptPrinter.receipts().size());
        assertEquals(104, prefs.getLong("LastOrderId", 0));
    }

    @Test
    public void onlyOrdersAboveTheLastPrintedIdArePrinted() throws Exception {
        // With a stored id, the first poll prints the orders above it instead of only setting a
        // baseline.
        prefs.edit().putLong("LastOrderId", 5).commit();
        // Against 5, the piece without digits is skipped, Order 4 is not above 5, Order 6 and #7
        // print, and Order 7 again is not above the 7 then stored, giving two receipts and
        // LastOrderId 7.
        append("no digits in this piece" + END + "Order 4" + END + "Order 6" + END + "#7" + END + "Order 7 again");
        ReceiptPrinter.plugIn(app, folder.newFolder("receipts"));
        openApp();
        poll();
        assertEquals(7, prefs.getLong("LastOrderId", 0));
        assertEquals(2, ReceiptPrinter.receipts().size());
        assertFalse(logs.getText().toString().contains("#4"));
    }
}
