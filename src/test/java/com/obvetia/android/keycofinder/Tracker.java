package com.obvetia.android.keycofinder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device side of a Keyco tracker, played through Robolectric's Bluetooth shadows: it advertises, accepts every
 * connection the app opens (Link Loss, Immediate Alert, Nordic UART, Device Information, Battery; bonded), notifies
 * FIND1/FIND0, drops and comes back, and records what the app writes to it. Each call runs the main looper.
 */
public final class Tracker {
    private static final UUID ALERT_LEVEL = uuid("2a06"), CCCD = uuid("2902");

    public final String mac;
    public final BluetoothDevice device;
    private final String name;
    private final List<String> writes = new ArrayList<>();
    private String firmware = "1.0.8";
    private BluetoothGattCharacteristic tx, firmwareChar;

    public Tracker(String mac, String name) {
        this.mac = mac;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) accept(gatt);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The app's LE scans see this tracker's advertisement (flags, complete local name). */
    public void advertise(int rssi) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + n.length];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06; record[3] = (byte) (n.length + 1); record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
        Phone.idle();
    }

    /** Connects to the gatt the app opened: the app then discovers, sets up and reads on its own. */
    public void connect() {
        shadowOf(gatt()).notifyConnection(mac);
        Phone.idle();
    }

    /** Back in range after drop(), on the gatt the app kept. */
    public void reconnect() {
        connect();
    }

    /** Goes out of range: the app sees an unexpected disconnection. */
    public void drop() {
        shadowOf(gatt()).notifyDisconnection(mac);
        Phone.idle();
    }

    /** The tracker's button: FIND1. */
    public void press() {
        notifyTx("FIND1\r\n");
    }

    /** FIND0. */
    public void release() {
        notifyTx("FIND0\r\n");
    }

    /** What the app wrote to the tracker, in order, each value as a string (the link-loss level 2 is "\u0002"). */
    public List<String> writes() {
        return new ArrayList<>(writes);
    }

    /** The firmware version the Device Information service reports (default "1.0.8"; the battery reports 90). */
    public void firmware(String version) {
        firmware = version;
        if (firmwareChar != null) firmwareChar.setValue(version);
    }

    /** The app's newest connection to this tracker. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertFalse("the app opened no connection to " + mac, gatts.isEmpty());
        return gatts.get(gatts.size() - 1);
    }

    private void notifyTx(String value) {
        BluetoothGatt gatt = gatt();
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        tx.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, bytes);
        Phone.idle();
    }

    private void accept(BluetoothGatt gatt) {
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
                app.onCharacteristicRead(g, c, v, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(new String(c.getValue(), StandardCharsets.UTF_8));
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
                app.onCharacteristicChanged(g, c, v);
            }
        });
        BluetoothGattCharacteristic linkLoss = characteristic(ALERT_LEVEL, PROPERTY_READ | PROPERTY_WRITE);
        linkLoss.setValue(new byte[]{0});
        BluetoothGattCharacteristic rx = characteristic(uuid("6e400002"), PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE);
        rx.setValue(new byte[0]);
        tx = characteristic(uuid("6e400003"), PROPERTY_NOTIFY);
        tx.setValue(new byte[0]);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD, PERMISSION_READ | PERMISSION_WRITE);
        cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        tx.addDescriptor(cccd);
        firmwareChar = characteristic(uuid("2a26"), PROPERTY_READ);
        firmwareChar.setValue(firmware);
        BluetoothGattCharacteristic battery = characteristic(uuid("2a19"), PROPERTY_READ | PROPERTY_NOTIFY);
        battery.setValue(new byte[]{90});
        service(gatt, "1803", linkLoss);
        service(gatt, "1802", characteristic(ALERT_LEVEL, PROPERTY_WRITE_NO_RESPONSE));
        service(gatt, "6e400001", rx, tx);
        service(gatt, "180a", firmwareChar);
        service(gatt, "180f", battery);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(gatt).allowCharacteristicNotification(battery);
    }

    private static void service(BluetoothGatt gatt, String id, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) service.addCharacteristic(c);
        shadowOf(gatt).addDiscoverableService(service);
    }

    private static BluetoothGattCharacteristic characteristic(UUID id, int properties) {
        return new BluetoothGattCharacteristic(id, properties,
                ((properties & PROPERTY_READ) != 0 ? PERMISSION_READ : 0) | PERMISSION_WRITE);
    }

    /** A 16-bit Bluetooth SIG id, or the first group of a Nordic UART id. */
    private static UUID uuid(String id) {
        return UUID.fromString(id.length() == 4 ? "0000" + id + "-0000-1000-8000-00805f9b34fb"
                : id + "-b5a3-f393-e0a9-e50e24dcca9e");
    }
}
