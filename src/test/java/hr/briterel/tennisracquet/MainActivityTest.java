/*
 * Robolectric tests that drive MainActivity from outside and check what it shows and what it sends
 * to the game. Each test calls start first, which prepares Bluetooth and the sensors before the
 * activity is built, and then plays the game side through connectGame, which makes the service's
 * blocking accept return with a simulated socket. Sensor events are pushed with turn and swing,
 * and whatever the app writes to the link is drained with received. Messages sent to the game are
 * space-separated words ending in "|", which assertMessage parses.
 */
package hr.briterel.tennisracquet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import java.io.InputStream;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shadowed by Robolectric, so each test decides whether Bluetooth is on and which remote
     * devices exist.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    /**
     * Kept so tests can walk the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SensorManager sensors;

    /**
     * The sensors must be registered before the activity is built so that it finds them when it
     * starts. Without compass there is no magnetic field sensor, which the azimuth tests expect to
     * see as a flag of 0 instead of 1.
     */
    private void start(boolean bluetoothOn, boolean compass) {
        shadowOf(adapter).setEnabled(bluetoothOn);
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(rotation);
        if (compass) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.message_text)).getText().toString();
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about 5 seconds, and fails if the condition still
     * does not hold. Idling the main looper on each pass lets queued work run, which is needed
     * because the connection is accepted on the service's own thread.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private BluetoothChatService service() {
        return ReflectionHelpers.getField(activity, "mChatService");
    }

    // the game opens the RFCOMM link to the phone's server
    private BluetoothSocket connectGame(String name) throws Exception {
        // The server socket exists only after the service's start has succeeded, so Bluetooth must
        // already be on.
        BluetoothServerSocket server = ReflectionHelpers.getField(service(), "mServerSocket");
        BluetoothDevice game = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The name is what the activity shows in its toast, as in "Connected to Game".
        shadowOf(game).setName(name);
        BluetoothSocket socket = shadowOf(server).deviceConnected(game);
        await(() -> status().equals("Connected"));
        return socket;
    }

    /**
     * Reads only the bytes available now and consumes them, so a call made just to discard earlier
     * output leaves the next call with only new messages. If nothing was written, the result is
     * "".
     */
    private static String received(BluetoothSocket socket) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    // rotation vector of a phone held upright, turned to azimuth 90 or 180
    private void turn(boolean to90) {
        float[] values = to90 ? new float[] {0.5F, 0.5F, 0.5F} : new float[] {0.70710677F, 0, 0};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, values).build());
    }

    private void swing(float... accelerations) {
        for (float a : accelerations) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, a, 0}).build());
        }
    }

    /**
     * The tolerance of 0.01 covers rounding in the printed numbers. Checking the part count also
     * fails if more than one message arrived since the last read.
     */
    private static void assertMessage(String message, String name, double... numbers) {
        assertTrue(message, message.endsWith("|"));
        String[] parts = message.substring(0, message.length() - 1).split(" ");
        assertEquals(message, name, parts[0]);
        assertEquals(message, numbers.length, parts.length - 1);
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(message, numbers[i], Double.parseDouble(parts[i + 1]), 0.01);
        }
    }

    @Test
    public void startScreen() {
        start(true, true);
        TextView text = activity.findViewById(R.id.message_text);
        assertEquals("Not connected", status());
        assertEquals("fonts/GROBOLD.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        assertEquals("Calibrate", ((Button) activity.findViewById(R.id.calibrate_racket_button)).getText().toString());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Discoverable", menu.findItem(R.id.set_discoverable).getTitle().toString());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() throws Exception {
        start(false, true);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The activity is expected to use request code 3. Returning RESULT_OK after switching the
        // adapter on must be enough for the service to start listening.
        assertEquals(3, request.requestCode);
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        connectGame("Game");
    }

    @Test
    public void gameConnectsDropsAndConnectsAgain() throws Exception {
        start(true, true);
        BluetoothSocket socket = connectGame("Game");
        assertEquals("Connected to Game", ShadowToast.getTextOfLatestToast());
        // Closing the feeder makes the service's read return end of stream, so it drops the link
        // and listens again, which the second connectGame relies on.
        shadowOf(socket).getInputStreamFeeder().close();
        await(() -> status().equals("Not connected"));
        connectGame("Game");
    }

    private String azimuthSent(boolean compass) throws Exception {
        start(true, compass);
        BluetoothSocket socket = connectGame("Game");
        turn(true);
        return received(socket);
    }

    @Test
    public void azimuthFlagsTheCompass() throws Exception {
        assertMessage(azimuthSent(true), "AZIMUTH", 90, 1);
    }

    @Test
    public void azimuthWithoutCompassIsFlagged0() throws Exception {
        assertMessage(azimuthSent(false), "AZIMUTH", 90, 0);
    }

    @Test
    public void swingSendsStrengthAndAzimuthAtItsStart() throws Exception {
        start(true, true);
        BluetoothSocket socket = connectGame("Game");
        turn(true);
        // The expected values fit a filter that keeps 0.85 of the last value and adds 0.15 of each
        // sample. From 0, a sample of 100 gives 15, then 15 * 0.85 + 15 = 27.75.
        swing(100, 100); // filtered 15, 27.75: the swing starts
        // The later turn to 180 must not change the azimuth in the message, which stays the one
        // captured when the swing started.
        turn(false);
        // Drains the AZIMUTH message that the turn produced.
        received(socket);
        swing(0); // filtered 23.59 drops: the peak, strength (23.59 - 20) * 100 / 7
        assertMessage(received(socket), "RACKET", 51.25, 90);
    }

    @Test
    public void strengthIsClampedTo0And100() throws Exception {
        start(true, true);
        BluetoothSocket socket = connectGame("Game");
        // Here the peak falls below 20, so (17.85 - 20) * 100 / 7 is negative and is sent as 0.
        swing(100, 55, 0); // filtered 15, 21 (start), 17.85 at the peak
        assertMessage(received(socket), "RACKET", 0, 0);
        // Waits longer than the 600 ms of silence after the first hit. The filter keeps its state:
        // from 17.85, three samples of 100 give about 30.17, 40.65 and 49.55.
        Thread.sleep(700);
        // (49.55 - 20) * 100 / 7 is about 422, which is sent as 100.
        swing(100, 100, 100); // the third sample of the swing, 49.55, counts as the peak
        assertMessage(received(socket), "RACKET", 100, 0);
    }

    @Test
    public void hitIsFollowedBy600msOfSilence() throws Exception {
        start(true, true);
        BluetoothSocket socket = connectGame("Game");
        swing(100, 100, 100, 100); // the swing starts on the second sample, its third sends
        received(socket);
        // 300 ms is still inside the 600 ms of silence, so this swing must send nothing.
        Thread.sleep(300);
        swing(100, 100, 100);
        assertEquals("", received(socket));
        // 300 + 400 = 700 ms, past the silence, so a new swing is sent again.
        Thread.sleep(400);
        swing(100, 100, 100);
        assertMessage(received(socket), "RACKET", 100, 0);
    }

    @Test
    public void calibrateSendsAzimuthAndBeeps() throws Exception {
        start(true, true);
        BluetoothSocket socket = connectGame("Game");
        turn(true);
        received(socket);
        // The azimuth in CALIBRATION is the one from the last rotation event, here 90.
        activity.findViewById(R.id.calibrate_racket_button).performClick();
        assertMessage(received(socket), "CALIBRATION", 90);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void nothingIsSentBeforeTheGameConnects() throws Exception {
        start(true, true);
        turn(true);
        swing(100, 100, 100);
        activity.findViewById(R.id.calibrate_racket_button).performClick();
        // Only what the activity writes after the link opens reaches the game, so the earlier
        // events must leave nothing queued.
        assertEquals("", received(connectGame("Game")));
    }

    @Test
    public void menuMakesThePhoneDiscoverable() {
        start(true, true);
        shadowOf(activity).clickMenuItem(R.id.set_discoverable);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, intent.getAction());
        // 300 is the expected discoverable time in seconds.
        assertEquals(300, intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void backTwiceFastMovesTheAppToTheBackground() throws Exception {
        start(true, true);
        activity.onBackPressed();
        assertEquals("Press Back Button twice fast to exit", ShadowToast.getTextOfLatestToast());
        // The test expects the window for the second press to be shorter than 500 ms. This press
        // is too late and only starts a new window, so the next press counts as the second one.
        Thread.sleep(500);
        activity.onBackPressed();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void pauseStopsSensorsAndClosingStopsTheLink() throws Exception {
        start(true, true);
        BluetoothSocket socket = connectGame("Game");
        // Pausing must unregister the activity from the sensor manager, while the link stays up
        // until the activity is destroyed.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity));
        controller.stop().destroy();
        assertFalse(socket.isConnected());
        // State 0 is the service's idle state after stop.
        assertEquals(0, service().getState());
    }
}
