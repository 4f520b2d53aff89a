/*
 * Robolectric tests of MainActivity that cover saving a restaurant name, relaunching over a saved
 * one, showing log broadcasts and asking for permissions. Each test builds the activity with
 * setup(), then checks its views, the ValroLixData preferences and the service intents that
 * Robolectric records rather than runs. Robolectric gives each test a fresh application, so a name
 * saved in one test does not reach the next.
 */
package com.valrolix.inv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the activity writes, checked after taps or seeded before launch.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ValroLixData", Context.MODE_PRIVATE);

    @Test
    public void savingANameLocksTheFieldAndStartsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportActionBar().isShowing());
        EditText name = activity.findViewById(R.id.etRestaurantName);

        // A name of spaces only counts as empty, so the tap sets the field error, keeps the field
        // editable, starts no service and saves nothing.
        name.setText("   ");
        activity.findViewById(R.id.btnSaveAndStart).performClick();
        assertEquals("مطلوب", name.getError());
        assertTrue(name.isEnabled());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(prefs.contains("RestName"));

        // Surrounding spaces are trimmed before saving, and a saved name locks the field.
        name.setText(" Pizza Roma ");
        activity.findViewById(R.id.btnSaveAndStart).performClick();
        assertEquals("Pizza Roma", prefs.getString("RestName", ""));
        assertFalse(name.isEnabled());
        // Only the prefix is checked here, and the next test shows that the name follows it.
        assertTrue(((TextView) activity.findViewById(R.id.tvStatus)).getText().toString()
                .startsWith("جاري الاتصال بـ: orders.example/"));
        assertEquals(OrderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("تم الحفظ وبدء المراقبة", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopeningWithASavedNameRestartsTheService() {
        // commit writes before returning, so the activity built next finds the name.
        prefs.edit().putString("RestName", "Pizza Roma").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.etRestaurantName);
        assertEquals("Pizza Roma", name.getText().toString());
        // A saved name locks the field, relabels the button and starts the service at launch,
        // without a tap.
        assertFalse(name.isEnabled());
        assertEquals("النظام يعمل حالياً", ((Button) activity.findViewById(R.id.btnSaveAndStart)).getText().toString());
        assertEquals("جاري الاتصال بـ: orders.example/Pizza Roma",
                ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(OrderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logBroadcastsAreAppendedWithTheirTimeAndScrolledTo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView logs = activity.findViewById(R.id.tvLogs);
        // LocalBroadcastManager delivers these through a main-thread handler, so none reach the
        // view until the looper is idled below.
        for (int i = 1; i <= 60; i++) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("LOG_UPDATE").putExtra("msg", "line " + i));
        }
        shadowOf(Looper.getMainLooper()).idle();
        String text = logs.getText().toString();
        assertTrue(text, text.matches("(?s)\\d\\d:\\d\\d:\\d\\d - line 1\n----------------\n.*- line 60\n----------------\n"));
        ScrollView scroll = (ScrollView) logs.getParent();
        // The log overflows its scroll view, which ends scrolled to the bottom, where the offset
        // is the text height minus the viewport height.
        assertTrue(scroll.getScrollY() > 0);
        assertEquals(logs.getHeight() - scroll.getHeight(), scroll.getScrollY());
    }

    @Test
    public void bluetoothAndNotificationPermissionsAreAskedUntilConnectIsGranted() {
        ShadowActivity.PermissionsRequest request =
                shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission();
        // A fresh launch asks for these three permissions, in this order, with request code 100.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // Once BLUETOOTH_CONNECT alone is granted, a launch requests nothing, though the other two
        // are still not granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }
}
