/*
 * Drives the plan editor end to end under Robolectric: each test puts a meter within reach through
 * the Bluetooth shadows, opens PlanMieszkaniaActivity with the first wall of the first room
 * selected, lets BluetoothService start and bind, then plays the meter's side and waits for the
 * wall's value to change. Serial links go through the MeterStandIn shadow's static socket, whose
 * receive and send block the test thread until bytes arrive or are read; GATT links are played by
 * calling the app's callback on the newest BluetoothGatt the device holds. Calls follow the order
 * bond or meter, openEditor, then protocol steps; the @After method tears down editor, service and
 * serial link so the static socket does not carry into the next test.
 */
package com.ml.planik.android.activity.plan.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.baas.tg302.R;
import com.bosch.mtprotocol.util.Crc;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.plan.DrawView;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.filter.HitResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A plan is open in the editor with one of its walls selected; a stand-in laser meter is bonded,
 * the editor starts BluetoothService, the service connects, and what the meter sends ends as the
 * wall's length (the keypad takes the reading and accepts it). One test for each protocol.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeterStandIn.class)
public class MeterReadingsReachPlanTest {
    private ActivityController<PlanMieszkaniaActivity> editorController;
    private PlanMieszkaniaActivity editor;
    /**
     * Built and created before the editor starts, so its binder can be registered for bindService;
     * it is started only if the editor asks, in runStartedService.
     */
    private ServiceController<BluetoothService> service;
    /**
     * The first edge of the first room on the current level, selected in openEditor; every length
     * check reads its value at index 0.
     */
    private Wall2 wall;
    /** Every reading the service broadcast, in cm. */
    private final List<Double> readings = new ArrayList<>();
    private final BroadcastReceiver readingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents carrying a value count as readings; others matching the filter are
            // skipped, so the 0 default below is never recorded.
            if (intent.hasExtra("value")) {
                readings.add(intent.getDoubleExtra("value", 0));
            }
        }
    };

    /** A meter in reach, with the permissions Bluetooth needs granted and Bluetooth on. */
    private static BluetoothDevice meter(String address, String name, int type) {
        // Granted on every call, so a test that denies a permission must do so after this call, as
        // the location test does after bond.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled so the app finds a working adapter; getRemoteDevice then yields the shadowed
        // device whose name and type the tests vary to reach each protocol.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    /**
     * Makes the meter the single bonded device at a fixed address; the set given to the adapter
     * replaces any earlier one, so only this meter is paired.
     */
    private static BluetoothDevice bond(String name, int type) {
        BluetoothDevice device = meter("00:11:22:33:44:55", name, type);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /**
     * Opens the default plan and selects a wall of its first room; the service the editor starts
     * and binds runs.
     */
    private void openEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Created before the activity, since its binder must already be registered when the editor
        // binds while it is set up.
        service = Robolectric.buildService(BluetoothService.class).create();
        // bindService for this component now receives the created service's binder, so the editor
        // talks to the same instance the test starts and destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                service.get().onBind(null));
        // setup drives the activity through create, start and resume and makes it visible.
        editorController = Robolectric.buildActivity(PlanMieszkaniaActivity.class).setup();
        editor = editorController.get();
        // Private fields are read by reflection; the wall comes from the same model object the
        // editor edits, so later length checks see the editor's changes.
        wall = ((Model) field("model")).getCurrentLevel().rooms.get(0).edges.get(0);
        ((PlanController) field("controller")).applyTarget(new HitResult(0, HitResult.HitType.EDGE, wall), true);
        // Registered before the service is started, so no reading broadcast while connecting is
        // missed.
        LocalBroadcastManager.getInstance(editor).registerReceiver(readingReceiver, BluetoothService.broadcastFilter);
        runStartedService();
    }

    /** Runs the service if the editor started it, and lets the editor's binding to it arrive. */
    private void runStartedService() {
        // Pops the next start request the editor made; null when the editor has not started the
        // service, as in tests where the meter key is pressed later.
        Intent started = shadowOf(editor).getNextStartedService();
        if (started != null) {
            assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
            // Delivers onStartCommand with flags 0 and start id 1, with whatever extras the editor
            // put on the intent.
            service.withIntent(started).startCommand(0, 1);
        }
        // Idles even when nothing was started, so work queued during setup still runs before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private field of the editor by name; a renamed field fails with NoSuchFieldException
     * rather than giving null.
     */
    private Object field(String name) throws Exception {
        Field f = PlanMieszkaniaActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(editor);
    }

    /** Lets the main looper run until the wall has the length, for up to 10 s. */
    private void assertWallLength(double cm) throws InterruptedException {
        // Readings come from a reader thread, so the check polls: each round runs posted
        // main-looper work, then sleeps 10 ms, stopping once within 0.01 cm or after 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (Math.abs(wall.getValueAt(0) - cm) > 0.01 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails with the last value seen if the deadline passed first; a target of 375 accepts
        // 374.99 to 375.01.
        assertEquals(cm, wall.getValueAt(0), 0.01);
    }

    /**
     * Teardown order: the receiver first, then the editor, then the service, and hangUp last so a
     * reader still blocked on the piped stream ends and the static socket is cleared for the next
     * test.
     */
    @After
    public void disconnect() throws Exception {
        // the broadcast manager outlives a test: its receivers go with the editor
        LocalBroadcastManager.getInstance(editor).unregisterReceiver(readingReceiver);
        editorController.destroy();
        service.destroy();
        MeterStandIn.hangUp();
    }

    /**
     * Each int is cast to a byte, so 0xc0 fits, and Crc.byteChecksum of all prior bytes is
     * appended; withCrc(0x00, 0) gives three bytes, the two given plus the checksum.
     */
    private static byte[] withCrc(int... bytes) {
        byte[] frame = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        frame[bytes.length] = Crc.byteChecksum(Arrays.copyOf(frame, bytes.length));
        return frame;
    }

    /**
     * IEEE single-precision float in little-endian order; 2.5f, bits 0x40200000, gives 00 00 20
     * 40.
     */
    private static byte[] floatLE(float metres) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(metres).array();
    }

    /**
     * An MT request frame from the meter: the command, then mode 1 (single measurement), laser off
     * and the result in metres.
     */
    private static byte[] mtMeasurement(int command, float metres) {
        // Float bytes go back in as ints through the varargs; negative bytes sign-extend and the
        // cast in withCrc restores them. The result is ten bytes: five header bytes, four float
        // bytes and the checksum.
        byte[] f = floatLE(metres);
        return withCrc(0xc0, command, 6, 1, 0, f[0], f[1], f[2], f[3]);
    }

    /**
     * Bonds an MT meter and opens the editor; the meter takes the app's handshake (the command
     * with mode 1, laser off) and answers it, an answer the app only takes as a sign of life.
     */
    private void boschHandshake(String name, int command) throws Exception {
        // A bonded classic device; the handshake is read right after openEditor, so the editor is
        // expected to connect to it without any search.
        bond(name, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        openEditor();
        // Five bytes and their checksum; receive returns fewer if the app sends less within 10 s,
        // which fails the array comparison.
        assertArrayEquals("handshake", withCrc(0xc0, command, 2, 1, 0), MeterStandIn.receive(6));
        byte[] zero = floatLE(0);
        // send returns once the app has drained its input, so this answer is consumed before any
        // measurement frame follows.
        MeterStandIn.send(withCrc(0x00, 6, 1, 0, zero[0], zero[1], zero[2], zero[3]));
    }

    /**
     * 3.75 m becomes 375 cm; the three-byte acknowledgement is read before the wall check, so the
     * app must write it once the frame is taken.
     */
    @Test
    public void boschEdcMeasurementSetsTheWall() throws Exception {
        boschHandshake("Bosch GLM 50C", 0x56);
        MeterStandIn.send(mtMeasurement(0x56, 3.75f));
        assertArrayEquals("the meter's message is acknowledged", withCrc(0x00, 0), MeterStandIn.receive(3));
        assertWallLength(375);
    }

    @Test
    public void boschSyncFrameWithBadChecksumIsDropped() throws Exception {
        boschHandshake("Bosch GLM 100C", 0x55);
        byte[] bad = mtMeasurement(0x55, 1.11f);
        // XOR with the nonzero 0x5a always changes the checksum byte, so the frame no longer
        // matches its CRC.
        bad[bad.length - 1] ^= 0x5a;
        MeterStandIn.send(bad);
        // A valid frame right after the corrupted one; the test expects it to be read as a reading
        // of its own.
        MeterStandIn.send(mtMeasurement(0x55, 2.25f));
        assertWallLength(225);
        // Exactly one reading, 225.0: the corrupted 1.11 m frame must yield no broadcast at all,
        // not merely be overwritten by the later one.
        assertEquals(Collections.singletonList(225.0), readings);
    }

    @Test
    public void boschReadingAfterAStrayByteSetsTheWall() throws Exception {
        boschHandshake("Bosch GLM 100C", 0x55);
        // A single byte ahead of any frame; the 1.5 m frame after it must still give 150 cm.
        MeterStandIn.send(new byte[]{0x41});
        MeterStandIn.send(mtMeasurement(0x55, 1.5f));
        assertWallLength(150);
    }

    @Test
    public void boschLinkThatEndsShowsTheReconnectNotice() throws Exception {
        boschHandshake("Bosch GLM 50C", 0x56);
        // Closing the feeder ends the stream the app reads, and clears the static socket.
        MeterStandIn.hangUp();
        NotificationManager notices = (NotificationManager) editor.getSystemService(Context.NOTIFICATION_SERVICE);
        long deadline = System.currentTimeMillis() + 10000;
        // The link ends on the app's reader thread, so the test waits for the service to report
        // itself disconnected before running the main looper.
        while (service.get().isConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Notification id 99 is read from the notification manager's shadow; the shadow of its
        // content PendingIntent keeps the intent it wraps.
        Intent reopen = shadowOf(shadowOf(notices).getNotification(99).contentIntent).getSavedIntent();
        assertTrue("the notice reconnects the meter", reopen.hasExtra("device"));
    }

    @Test
    public void leicaPolledFrameSetsTheWall() throws Exception {
        bond("iLDM-150", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        openEditor();
        // The first eight bytes the app writes after connecting must be this poll string; the
        // answer is sent only after it.
        assertEquals("D5F0E00D", new String(MeterStandIn.receive(8)));
        // 4120 tenths of a cm is 412 cm.
        MeterStandIn.send(leicaFrame(4120));
        assertWallLength(412);
    }

    /** The Leica meter's answer to a poll: 25 bytes, a big-endian int at 20 in tenths of a cm, CR last. */
    private static byte[] leicaFrame(int tenths) {
        // Bytes 0 to 19 stay zero; putInt writes bytes 20 to 23 big-endian, so 4120 (0x00001018)
        // gives 00 00 10 18, and byte 24 is the carriage return.
        byte[] frame = new byte[25];
        ByteBuffer.wrap(frame, 20, 4).putInt(tenths);
        frame[24] = 0x0d;
        return frame;
    }

    @Test
    public void rfcommDataWordSetsTheWallAfterARefusedCommandIsSentAgain() throws Exception {
        // a DISTO with a serial port, not LE: the line-text protocol
        bond("DISTO classic", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        openEditor();
        // The first command the app writes on this link, three bytes ending in CR LF.
        assertEquals("o\r\n", new String(MeterStandIn.receive(3)));
        // An error reply from the meter, after which the test expects the same three bytes again.
        MeterStandIn.send("@E203\r".getBytes());
        assertEquals("the refused command again", "o\r\n", new String(MeterStandIn.receive(3)));
        // the acknowledgement and the data word (in mm) arrive in one read
        MeterStandIn.send("?\r31..00+00001500 \r".getBytes());
        // The data word 00001500 is in mm, so 1500 mm gives 150 cm; the wall gets there only if
        // the app handles both replies carried by one read.
        assertWallLength(150);
    }

    /** A meter that is switched off: the app's connect to its socket fails. */
    @Implements(BluetoothDevice.class)
    public static class SwitchedOffMeter extends MeterStandIn {
        @Override
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            // super stores the socket in the shared static field, so receive and hangUp still
            // reach it.
            BluetoothSocket socket = super.createInsecureRfcommSocketToServiceRecord(uuid);
            // connect on this socket throws this IOException.
            shadowOf(socket).setConnectException(new IOException("no answer"));
            try {
                socket.close();
            } catch (IOException e) {
                // A failing close makes the test error out rather than carry on with the socket
                // open.
                throw new AssertionError(e);
            }
            return socket;
        }
    }

    @Test
    @Config(shadows = SwitchedOffMeter.class)
    public void meterPickedWhileSwitchedOffSaysTheConnectionFailed() throws Exception {
        // In reach but not bonded, so it is reached only by picking it from the search list.
        BluetoothDevice disto = meter("00:11:22:33:44:66", "DISTO classic", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        openEditor();
        editor.findViewById(R.id.property_button_dim1).performClick();
        editor.findViewById(R.id.keys_bluetooth).performClick();
        // The dimension button opens the keypad and its meter key asks for the service; the start
        // request is handed to the service here.
        runStartedService();
        // A classic discovery result broadcast as the system would; the main-looper run lets the
        // search dialog add it to its list.
        editor.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, disto));
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btList)).performItemClick(null, 0, 0);
        // The failed connect is reported as a toast with this string; the loop idles the main
        // looper until it appears, for up to 10 s.
        String failed = editor.getString(R.string.bt_leica_connect_error);
        long deadline = System.currentTimeMillis() + 10000;
        while (!ShadowToast.showedToast(failed) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the user is told", ShadowToast.showedToast(failed));
    }

    /**
     * The newest GATT the app opened on the device; throws if none was opened.
     */
    private static BluetoothGatt latestGatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** A GATT peer with the service, its characteristic and notification descriptor; connects. */
    private BluetoothGattCharacteristic serveGatt(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid) {
        // The characteristic gets notify and indicate properties and the client characteristic
        // configuration descriptor, the standard switch for notifications.
        BluetoothGatt gatt = latestGatt(device);
        BluetoothGattService gattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(DistoGattMeter.CCC_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(ch);
        // Made discoverable and notification-enabled before the connected callback, so whatever
        // the callback leads to finds them in place.
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).allowCharacteristicNotification(ch);
        // Called directly on the test thread, as if the link had just come up.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return ch;
    }

    /** The meter changes its characteristic, as a notification or indication does. */
    private static void notifyValue(BluetoothDevice device, BluetoothGattCharacteristic ch, byte[] value) {
        BluetoothGatt gatt = latestGatt(device);
        // onCharacteristicChanged carries no value of its own, so the value is set on the
        // characteristic first.
        ch.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
    }

    @Test
    public void distoGattIndicationSetsTheWall() throws Exception {
        BluetoothDevice device = bond("DISTO D2 1234", BluetoothDevice.DEVICE_TYPE_LE);
        openEditor();
        BluetoothGattCharacteristic ch = serveGatt(device, DistoGattMeter.SERVICE_UUID, DistoGattMeter.MEASUREMENT_UUID);
        // 2.5 m as a little-endian float gives 250 cm.
        notifyValue(device, ch, floatLE(2.5f));
        assertWallLength(250);
    }

    @Test
    public void meterKeyTriggersTheConnectedDisto() throws Exception {
        BluetoothDevice device = bond("DISTO D2 1234", BluetoothDevice.DEVICE_TYPE_LE);
        openEditor();
        BluetoothGattCharacteristic ch = serveGatt(device, DistoGattMeter.SERVICE_UUID, DistoGattMeter.MEASUREMENT_UUID);
        ch.getService().addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("3ab10109-f831-4395-b29d-570977d5bf94"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        editor.findViewById(R.id.property_button_dim1).performClick();
        editor.findViewById(R.id.keys_bluetooth).performClick();
        // Opening the keypad and pressing its meter key must write the single byte 0x67 to the
        // writable characteristic added beside the measurement one.
        assertArrayEquals(new byte[]{0x67}, shadowOf(latestGatt(device)).getLatestWrittenBytes());
        // The reading sent after the trigger, 3.25 m, becomes 325 cm.
        notifyValue(device, ch, floatLE(3.25f));
        assertWallLength(325);
    }

    @Test
    public void meterKeyAsksForLocationAndThenSearches() throws Exception {
        // LE is declared as a system feature, and fine location is denied after bond granted it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bond("DISTO D2 1234", BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openEditor();
        editor.findViewById(R.id.property_button_dim1).performClick();
        editor.findViewById(R.id.keys_bluetooth).performClick();
        // Coarse location is asked for first; no search dialog may open until the request is
        // answered.
        ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        assertNull("no search yet", ShadowAlertDialog.getLatestAlertDialog());
        // Granted in the shadow before the result is delivered, so a permission check in the
        // result path passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue("the search opens", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** A tap on the room, Measure room, and a reading a tenth longer for each wall: the room keeps its shape. */
    private void measureRoom(BluetoothDevice device, BluetoothGattCharacteristic ch) throws Exception {
        // Taps 60 model units right of the room's left bound at its vertical centre, converted to
        // screen coordinates, to select the room.
        Room room = ((Model) field("model")).getCurrentLevel().rooms.get(0);
        DrawView plan = (DrawView) editor.findViewById(R.id.plan_view);
        BoundingBox bounds = room.getBounds(null, null);
        float[] at = TestApp.screen(plan, bounds.getMinX() + 60, bounds.getCenterY());
        TestApp.touch(plan, MotionEvent.ACTION_DOWN, at[0], at[1]);
        TestApp.touch(plan, MotionEvent.ACTION_UP, at[0], at[1]);
        // Measure room then takes one reading per wall in turn.
        TestApp.clickToolbar(editor, R.string.command_measureRoom);
        double first = room.edges.get(0).getLength();
        // Iterates over a copy, since the readings may change room.edges during the loop. Each
        // reading is the wall's cm length times 1.1, divided by 100 for metres: a 400 cm wall
        // sends 4.4 m.
        for (Wall2 edge : new ArrayList<>(room.edges)) {
            notifyValue(device, ch, floatLE((float) (edge.getLength() * 1.1 / 100)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // first was read before any reading, so a first wall of 400 cm must end at 440 cm.
        assertEquals(first * 1.1, room.edges.get(0).getLength(), 0.01);
    }

    @Test
    @Config(qualifiers = "w1600dp-h1000dp")
    public void measureRoomShowsNoErrorWithAnotherEditorBehind() throws Exception {
        TestApp.prepareEditor();
        BluetoothDevice device = bond("DISTO D2 1234", BluetoothDevice.DEVICE_TYPE_LE);
        openEditor();
        BluetoothGattCharacteristic ch = serveGatt(device, DistoGattMeter.SERVICE_UUID, DistoGattMeter.MEASUREMENT_UUID);
        measureRoom(device, ch);
        // a second editor comes in front of the first, whose measured room stays selected
        ActivityController<PlanMieszkaniaActivity> behind = editorController.pause().stop();
        // The new editor becomes the one torn down in @After; the first is destroyed after the
        // second measurement.
        editorController = Robolectric.buildActivity(PlanMieszkaniaActivity.class).setup();
        editor = editorController.get();
        measureRoom(device, ch);
        behind.destroy();
        // No toast asking to select a dimension may have appeared while the editor behind was
        // still alive.
        assertFalse(ShadowToast.showedToast(editor.getString(R.string.property_select_dimension)));
    }

    @Test
    public void lostMeterIsConnectedAgainFromTheNotice() throws Exception {
        BluetoothDevice device = bond("DISTO D2 1234", BluetoothDevice.DEVICE_TYPE_LE);
        openEditor();
        serveGatt(device, DistoGattMeter.SERVICE_UUID, DistoGattMeter.MEASUREMENT_UUID);
        BluetoothGatt lost = latestGatt(device);
        // The first GATT reports a disconnect; the main-looper run lets the notice be posted.
        shadowOf(lost).getGattCallback().onConnectionStateChange(lost, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = shadowOf((NotificationManager) editor.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99);
        Intent reopen = shadowOf(notice.contentIntent).getSavedIntent();
        // The notice must reopen the editor, the same notification id 99 the serial test reads.
        assertEquals(PlanMieszkaniaActivity.class.getName(), reopen.getComponent().getClassName());
        // the notice is tapped: the editor on top gets its intent
        editorController.newIntent(reopen);
        // Delivering the notice's intent must open a second GATT rather than reuse the lost one;
        // serveGatt then serves that newest one.
        assertEquals("a new connection", 2, shadowOf(device).getBluetoothGatts().size());
        BluetoothGattCharacteristic ch = serveGatt(device, DistoGattMeter.SERVICE_UUID, DistoGattMeter.MEASUREMENT_UUID);
        notifyValue(device, ch, floatLE(2.75f));
        // 2.75 m on the new link is 275 cm.
        assertWallLength(275);
    }

    @Test
    public void meterFoundByTheScanDialogIsConnectedWithATap() throws Exception {
        // Neither device is bonded, so both must be found by the search.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice disto = meter("00:11:22:33:44:66", "DISTO D2", BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice leica = meter("00:11:22:33:44:77", "iLDM-150", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        openEditor();
        editor.findViewById(R.id.property_button_dim1).performClick();
        // the keypad's meter key starts the service; once it is bound the search opens
        editor.findViewById(R.id.keys_bluetooth).performClick();
        runStartedService();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ListView found = (ListView) search.findViewById(R.id.btList);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The LE scan reports the LE device with RSSI -60 and an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(disto, -60, new byte[0]);
        // Advances the main-looper clock 6 s and runs what falls due; classic discovery is
        // expected to have started by then.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue("classic discovery follows the LE scan", adapter.isDiscovering());
        editor.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, leica));
        shadowOf(Looper.getMainLooper()).idle();
        // One row per device: the LE one from the scan and the classic one from discovery.
        assertEquals(2, found.getAdapter().getCount());

        // the newest is on top
        found.performItemClick(null, 0, 0);
        // Row 0 is the classic device found last, so the polling protocol follows the tap.
        assertEquals("the Leica meter polls", "D5F0E00D", new String(MeterStandIn.receive(8)));
        // 1990 tenths of a cm is 199 cm.
        MeterStandIn.send(leicaFrame(1990));
        assertWallLength(199);
    }

    @Test
    public void uartGattTextSetsTheWall() throws Exception {
        BluetoothDevice device = bond("Mileseey D5", BluetoothDevice.DEVICE_TYPE_LE);
        openEditor();
        BluetoothGattCharacteristic ch = serveGatt(device, UUID.fromString("0000FFB0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000FFB2-0000-1000-8000-00805f9b34fb"));
        // The reading arrives as ASCII text ending in CR LF; 318.0 must give 318 cm, so the number
        // is taken as cm.
        notifyValue(device, ch, "318.0\r\n".getBytes());
        assertWallLength(318);
    }
}
