/*
 * Robolectric tests that drive the rotation widget through broadcast intents and clicks on its
 * icon. They then check the system's accelerometer-rotation setting and the drawable that the
 * icon's bitmap was decoded from. Setup places one widget before each test. The send and tap
 * helpers drain the main looper after each action, so the widget's queued work has run before any
 * assertion reads the setting or the views.
 */
package cyralin.jp.widget_x_rotation;

import static android.provider.Settings.System.ACCELEROMETER_ROTATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Toast;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    private int id;

    // The launcher places the widget in a new process, which stores no rotation setting yet, and
    // inflates each full update anew, as it does after it restarts or turns.
    @Before
    public void place() {
        // Resets the widget class's static home_registered field to false, so one test's value
        // never carries into the next.
        ReflectionHelpers.setStaticField(Widget.class, "home_registered", false);
        host.setAlwaysRecreateViewsDuringUpdate(true);
        id = host.createWidget(Widget.class, R.layout.main);
        // Runs the broadcasts queued by placing the widget, so each test starts from a settled
        // host.
        idle();
    }

    @Test
    public void updateDrawsTheStoredSettingWiresTheTapAndListensForHomeOnce() {
        put(1);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        assertIcon("rotation_on");
        assertTrue(icon().hasOnClickListeners());
        // Exactly one receiver for the close-dialogs intent must exist, so a repeated update
        // cannot add a second listener.
        assertEquals(1, shadowOf(app)
                .getReceiversForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).size());
    }

    @Test
    public void redrawFollowsTheStoredSettingAndWritesNothing() {
        put(1);
        send(new Intent("cyralin.jp.Widget_x_rotation.FIRST"));
        assertIcon("rotation_on");
        // The setting stays at the value put, which shows that a redraw only reads it.
        assertEquals(1, setting());
        put(0);
        send(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertIcon("rotation_off");
        assertEquals(0, setting());
    }

    @Test
    public void tapFlipsTheSettingAndItsIcon() {
        put(0);
        // Starting from 0, each tap flips the setting, 0 to 1, then back to 0 on the second tap.
        tap();
        assertEquals(1, setting());
        assertIcon("rotation_on");
        tap();
        assertEquals(0, setting());
        assertIcon("rotation_off");
    }

    @Test
    public void homeAndLauncherReadyRewireTheTapAndRedraw() {
        put(1);
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        assertIcon("rotation_on");
        put(0);
        send(new Intent("mobi.intuitit.android.hpp.ACTION_READY"));
        assertIcon("rotation_off");
        // This tap still changes the setting after the launcher-ready broadcast, which shows the
        // click was wired again.
        tap();
        assertEquals(1, setting());
    }

    @Test
    public void missingSettingShowsErrorsAndWritesNothing() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        // Drops any toasts shown during setup, so only this test's toasts are compared.
        shown.clear();
        send(new Intent("cyralin.jp.Widget_x_rotation.FIRST"));
        tap();
        // Order matters: the redraw shows two toasts and the tap shows two more.
        assertEquals(List.of("Error01", "Error02", "Error01", "Error05"), shown.stream()
                .map(t -> ReflectionHelpers.<String>getField(shadowOf(t), "text"))
                .collect(Collectors.toList()));
        // A null string proves that no value was written, not even 0.
        assertNull(Settings.System.getString(resolver, ACCELEROMETER_ROTATION));
    }

    private void put(int value) {
        Settings.System.putInt(resolver, ACCELEROMETER_ROTATION, value);
    }

    private int setting() {
        // The default -1 tells a missing setting apart from the stored values 0 and 1.
        return Settings.System.getInt(resolver, ACCELEROMETER_ROTATION, -1);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private void tap() {
        icon().performClick();
        idle();
    }

    // The shown bitmap's description names the drawable that it was decoded from.
    private void assertIcon(String drawable) {
        String shown = shadowOf(((BitmapDrawable) icon().getDrawable()).getBitmap()).getDescription();
        assertTrue(shown, shown.contains("drawable/" + drawable));
    }

    private ImageView icon() {
        // Looks up the view the host currently shows, because setup makes every update inflate a
        // new one.
        return host.getViewFor(id).findViewById(R.id.imageView1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
