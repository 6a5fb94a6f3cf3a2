/*
 * Robolectric tests of MainActivity. Each test starts the activity through start, with or without
 * the Arduino device attached and after a number of right swipes. It then drives the app with
 * Start.swipe and Start.poll and checks the reading text, the background skin, the lines in the
 * saved file, toasts and the menu dialogs. Start.poll sends one 150-byte frame through
 * Arduino.send and waits for the app's polling thread to post its result, so polling needs an
 * attached device. Live Timer threads are counted before and after a test to show that polling
 * starts only with a device and ends on destroy.
 */
package com.mironor.arduinometer_lite;

import static com.mironor.arduinometer_lite.MainActivity.*;
import static com.mironor.arduinometer_lite.R.drawable.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity app;

    /**
     * Attaching before setup lets the activity find the device while it starts; each swipe is 100
     * px to the right, which the swipe test shows is enough to advance one mode.
     */
    private void start(boolean arduino, int swipes) {
        if (arduino) Arduino.attach();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        for (int i = 0; i < swipes; i++) Start.swipe(app, 100);
    }

    private String shown() {
        return ((TextView) app.findViewById(R.id.VoltageText)).getText().toString();
    }

    private void assertShows(String text, int skin) {
        assertEquals(text, shown());
        // getCreatedFromResId gives the drawable resource the background was loaded from, so skins
        // are compared as resource ids.
        assertEquals(skin, shadowOf(app.layout.getBackground()).getCreatedFromResId());
    }

    private void assertPoll(int count, String text, int skin) throws InterruptedException {
        Start.poll(app, count);
        assertShows(text, skin);
    }

    /**
     * java.util.Timer names its thread "Timer-" followed by a serial number, so this counts the
     * live timers of the whole JVM.
     */
    private static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void startsWithDmmSkinButtonsAndAdAndWithoutDevicePollsNothing() {
        long timers = timers();
        start(false, 0);
        assertShows("", dmm_skin);
        assertTrue(app.findViewById(R.id.button1).isShown() && app.findViewById(R.id.button2).isShown());
        assertTrue(app.findViewById(R.id.adView) instanceof AdView);
        assertNull(app.port);
        // An unchanged count shows that no Timer thread was started without a device.
        assertEquals(timers, timers());
        controller.destroy();
    }

    @Test
    public void swipesStepThroughModesStopAtBothEndsAndStepVariantsAsBase() {
        start(false, 0);
        // Both arrays are indexed by mode. The fifth right swipe clamps to index 4, so short mode
        // does not wrap. The last left swipe, mode -1, clamps to 0, so idle stays idle.
        int[] skins = {dmm_skin, skin_voltmode, skin_bigvoltmode, skin_ohmmode, skin_shortmode};
        String[] texts = {" ", "0.00", "00.00", "0.00", "-------"};
        for (int mode = 1; mode <= 5; mode++) {
            Start.swipe(app, 100);
            assertShows(texts[Math.min(mode, 4)], skins[Math.min(mode, 4)]);
        }
        for (int mode = 3; mode >= -1; mode--) {
            Start.swipe(app, -100);
            assertShows(texts[Math.max(mode, 0)], skins[Math.max(mode, 0)]);
        }
        // A 20 px swipe right followed by one left must leave the state at NO_OP.
        Start.swipe(app, 20);
        Start.swipe(app, -20);
        assertEquals(NO_OP, app.WheelState);
        // Each row is {state, swipe dx, expected state}: a range variant steps as its base mode
        // does, so mVOLT_MODE goes right to BIGVOLT_MODE and kOHM_MODE goes left to BIGVOLT_MODE.
        int[][] steps = {{mVOLT_MODE, 100, BIGVOLT_MODE}, {mVOLT_MODE, -100, NO_OP}, {BIGmVOLT_MODE, 100, OHM_MODE},
                {BIGmVOLT_MODE, -100, VOLT_MODE}, {kOHM_MODE, 100, SHORT_MODE}, {kOHM_MODE, -100, BIGVOLT_MODE}};
        for (int[] step : steps) {
            app.WheelState = step[0];
            Start.swipe(app, step[1]);
            assertEquals(step[2], app.WheelState);
        }
    }

    /**
     * With this shadow, controlTransfer on every UsbDeviceConnection in the configured test keeps
     * a copy of the last buffer sent. It reports the full length as transferred, so setParameters
     * sees success.
     */
    @Implements(UsbDeviceConnection.class)
    public static class LineCodingShadow extends ShadowUsbDeviceConnection {
        static byte[] lineCoding;

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            lineCoding = buffer.clone();
            return length;
        }
    }

    @Test
    @Config(shadows = LineCodingShadow.class)
    public void voltModeReadsAt115200BaudAndRangesBothWays() throws InterruptedException {
        start(true, 1);
        // The first four bytes are 115200 little-endian (0x0001C200), then stop bits 0 (one),
        // parity 0 (none) and 8 data bits.
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8}, LineCodingShadow.lineCoding);
        // The marker sits at offset 145 rather than 0, and the next poll must still show the
        // reading for the count 512.
        byte[] markerAtEnd = new byte[150];
        System.arraycopy("Start".getBytes(), 0, markerAtEnd, 145, 5);
        shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(app, "connection")).writeIncomingData(markerAtEnd);
        assertPoll(512, "2.35", skin_voltmode);
        // A count of 100 in volt mode shows millivolts with the millivolt skin, and 512 brings the
        // volt skin back.
        assertPoll(100, "459", skin_mvoltmode);
        assertPoll(512, "2.35", skin_voltmode);
    }

    @Test
    public void bigVoltModeScalesAndRangesBothWays() throws InterruptedException {
        start(true, 2);
        // In big volt mode, counts below mid-scale read negative: 300 gives -15.83 V and 420 gives
        // -877 mV.
        assertPoll(300, "-15.83", skin_bigvoltmode);
        assertPoll(420, "-877", skin_bigmvoltmode);
        assertPoll(512, "10.59", skin_bigvoltmode);
    }

    @Test
    public void ohmModeRangesBothWaysAndShowsZeroOver230k() throws InterruptedException {
        start(true, 3);
        assertPoll(700, "2.17", skin_kohmmode);
        // A full-scale count of 1023 shows 0.00 rather than a value above 230 kΩ.
        assertPoll(1023, "0.00", skin_kohmmode);
        assertPoll(300, "415", skin_ohmmode);
    }

    @Test
    public void shortModeBeepsOnlyUnderFiftyMilliohms() throws InterruptedException {
        start(true, 4);
        assertPoll(512, "-------", skin_shortmode);
        // A count of 512 shows dashes and leaves the player stopped; a count of 0 starts it.
        // Playback depends on the media info that Arduino.attach registers.
        assertFalse(app.mp.isPlaying());
        Start.poll(app, 0);
        assertTrue(app.mp.isPlaying());
    }

    @Test
    public void calibrateMakesTheReadingThreePointThree() throws InterruptedException {
        start(true, 1);
        assertEquals("2.35", Start.poll(app, 512));
        app.findViewById(R.id.button1).performClick();
        // After the press, the same count of 512 reads 3.30 instead of 2.35.
        assertEquals("3.30", Start.poll(app, 512));
        Start.poll(app, 0);
        app.findViewById(R.id.button1).performClick();
        // 645 is the earlier 459 mV scaled by the same factor: 459 × 3.30 / 2.35 ≈ 644.6. The next
        // press then makes the count of 100 itself read 3.30.
        assertEquals("645", Start.poll(app, 100));
        app.findViewById(R.id.button1).performClick();
        assertEquals("3.30", Start.poll(app, 100));
    }

    /**
     * Each press of button2 appends to DMM_Data.txt in the public Downloads folder; if the file is
     * missing, the result is an empty list.
     */
    private List<String> saved(int presses) throws IOException {
        for (int i = 0; i < presses; i++) app.findViewById(R.id.button2).performClick();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DMM_Data.txt");
        return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
    }

    @Test
    public void saveAppendsALineAPress() throws Exception {
        // Without a mounted state, save only toasts "SDcard Not Mounted", as
        // saveWithoutStorageWritesNothing shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(true, 1);
        Start.poll(app, 512);
        List<String> lines = saved(2);
        assertEquals(2, lines.size());
        // The pattern is a bracketed date and time, two spaces, then the reading and its unit.
        assertTrue(lines.get(1), lines.get(1).matches("\\[ \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d \\]  2\\.35 V"));
        assertEquals("Data Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesEachModesUnitAndNothingInBigVoltMode() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(true, 1);
        Start.poll(app, 100);
        saved(1);
        Start.swipe(app, 100);
        Start.poll(app, 512);
        saved(1);
        Start.swipe(app, 100);
        Start.poll(app, 300);
        saved(1);
        Start.poll(app, 700);
        List<String> lines = saved(1);
        // Four presses give three lines, because the press in big volt mode at count 512 writes
        // nothing. The padding after the bracket differs by mode: two spaces for mV, one for Ω and
        // none for kΩ.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).endsWith(" ]  459 mV") && lines.get(1).endsWith(" ] 415 \u03a9") && lines.get(2).endsWith(" ]2.17 k\u03a9"));
    }

    @Test
    public void saveWithoutStorageWritesNothing() throws Exception {
        start(false, 1);
        assertTrue(saved(1).isEmpty());
        assertEquals("SDcard Not Mounted", ShadowToast.getTextOfLatestToast());
    }

    private TextView openMenuItem(int id) {
        assertTrue(shadowOf(app).clickMenuItem(id));
        // The dialog's custom view is read as the message TextView, so these checks depend on the
        // app setting a TextView as the dialog's view.
        return (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void quickStartShowsTheFourHelpLinks() {
        start(false, 0);
        assertNotNull(shadowOf(app).getOptionsMenu().findItem(R.id.about));
        TextView message = openMenuItem(R.id.Quick_start);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quick Start", shadowOf(dialog).getTitle());
        for (int id : new int[] {R.string.dialog_QS1, R.string.dialog_QS2, R.string.dialog_Calib, R.string.dialog_Save})
            assertTrue(message.getText().toString().contains(app.getString(id)));
        // There must be one URLSpan per help link, and LinkMovementMethod is what makes the spans
        // clickable.
        assertEquals(4, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals("Dismiss", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aboutShowsLinkIconAndOkDismisses() {
        start(false, 0);
        TextView message = openMenuItem(R.id.about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(arduino_lite_hdpi, shadowOf(dialog).getIconId());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The dismiss from the button click runs on the main looper, so the test idles it before
        // checking isShowing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void leavingClosesThePortAndEndsPolling() throws Exception {
        long timers = timers();
        start(true, 0);
        controller.destroy();
        // After destroy, sending to the closed connection throws, and reading the closed port
        // throws IOException.
        assertThrows(IllegalStateException.class, () -> Arduino.send(app, 512));
        assertThrows(IOException.class, () -> app.port.read(new byte[150], 100));
        // The Timer thread may need time to end, so the test waits up to 100 × 20 ms = 2 s for the
        // count to return.
        for (int i = 0; i < 100 && timers() > timers; i++) Thread.sleep(20);
        assertEquals(timers, timers());
    }

    @Test
    public void messageNotifyToasts() {
        start(false, 0);
        app.Message_NOTIFY();
        assertEquals("Normal Version Function", ShadowToast.getTextOfLatestToast());
    }
}
