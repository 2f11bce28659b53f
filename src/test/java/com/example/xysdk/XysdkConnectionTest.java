/*
 * Drives the xysdk module through UniAppHost under Robolectric: binding the printer service,
 * Bluetooth switch-on and scanning, and sending over Bluetooth, network and USB. Each test starts
 * a fresh host, so answer indices count every callback value from that test's calls, in order. The
 * printer side is a Robolectric shadow socket, a loopback ServerSocket or a shadow USB connection,
 * and the sent bytes are compared exactly with TICKET.
 */
package com.example.xysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.ShadowOpenedUsbManager;
import net.printer.printdemo.PrinterUtil;
import uni.UNIC8339F4.UniAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class XysdkConnectionTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    /**
     * This payload travels base64-encoded as "data", and each connection test expects these exact
     * bytes at the printer end.
     */
    private static final byte[] TICKET = "TEXT 10,10,\"3\",0,1,1,\"OK\"\r\nPRINT 1\r\n".getBytes(StandardCharsets.US_ASCII);

    private final UniAppHost host = new UniAppHost();
    private BluetoothAdapter adapter;

    @Before
    public void start() throws Exception {
        host.start();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void call(String method, Object... args) throws Exception {
        host.call("xysdk", method, args);
    }

    /**
     * In these tests connectType is 1 after connectBluetooth, 2 after connectWifi and 3 after
     * connectUSB.
     */
    private static JSONObject ticket(int connectType) {
        JSONObject option = new JSONObject();
        option.put("data", Base64.getEncoder().encodeToString(TICKET));
        option.put("connectType", connectType);
        return option;
    }

    /**
     * Connecting and sending can answer from background work, so this waits for index + 1 answers,
     * for a bounded time, before it reads one; if time runs out, get throws.
     */
    private Object answer(int index) throws Exception {
        host.awaitAnswers(index + 1);
        return host.answers.get(index);
    }

    @Test
    public void initBindsThePrinterService() throws Exception {
        // host.start clears the PrinterUtil singleton and registers printerService for
        // bindService, so assertSame passes only if init bound the service and kept this exact
        // binder.
        call("init");
        assertSame(host.printerService, PrinterUtil.getInstance().getMyBinder());
    }

    @Test
    public void openBleAsksTheUserToSwitchBluetoothOn() throws Exception {
        // An intent with no component lands in host.opened, so the switch-on request shows up
        // there as the first opened screen.
        shadowOf(adapter).setEnabled(false);
        call("openBLE");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.opened.get(0).getAction());
    }

    @Test
    public void scanReportsPairedThenFoundDevicesEachOnce() throws Exception {
        BluetoothDevice paired = adapter.getRemoteDevice(PRINTER);
        shadowOf(paired).setName("Paired printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        // Four answers in all: index 0 must be that exact string, index 1 the bonded list with
        // isBund true, index 2 the list after the first ACTION_FOUND, and index 3 the same list
        // again at ACTION_DISCOVERY_FINISHED.
        call("addFindBluetoothDeviceCallback");
        call("openBLE");
        call("startScanBluetooth");
        assertTrue(adapter.isDiscovering());

        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Found printer");
        // The device is broadcast twice, but DeviceReceiver returns early when an id is already
        // listed, so the second broadcast adds no entry and no answer.
        for (int i = 0; i < 2; i++) {
            host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
            // Broadcasts are delivered on the main looper, so idling runs the receiver before the
            // next send.
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping the scan adds no answer (the count stays 4) but must end discovery.
        call("stopScanBluetooth");

        assertEquals(4, host.answers.size());
        assertEquals("1234567890", host.answers.get(0));
        assertEquals(JSON.parseArray("[{\"id\":\"" + PRINTER + "\",\"name\":\"Paired printer\",\"isBund\":true}]"), host.answers.get(1));
        JSONArray all = JSON.parseArray("[{\"id\":\"" + PRINTER + "\",\"name\":\"Paired printer\",\"isBund\":true},"
                + "{\"id\":\"66:77:88:99:AA:BB\",\"name\":\"Found printer\",\"isBund\":false}]");
        assertEquals(all, host.answers.get(2));
        assertEquals(all, host.answers.get(3));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void bluetoothPrinterGetsTheBytesAndItsDropIsReported() throws Exception {
        call("init");
        call("connectBluetooth", JSON.parseObject("{\"id\":\"" + PRINTER + "\"}"));
        assertEquals(true, answer(0));
        BluetoothSocket socket = adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID());

        call("sendData", ticket(1));
        assertEquals(true, answer(1));
        byte[] got = new byte[TICKET.length];
        // readFully blocks until TICKET.length bytes have come out of the socket's shadow sink.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(got);
        assertArrayEquals(TICKET, got);

        // Closing the feeder ends the printer's input stream; the module must then report the drop
        // as answer 2 with actionCode CONN_STATE_DISCONN.
        shadowOf(socket).getInputStreamFeeder().close();
        assertEquals("CONN_STATE_DISCONN", ((JSONObject) answer(2)).getString("actionCode"));
    }

    @Test
    public void networkPrinterRefusesWithoutListenerAndGetsTheBytesWithOne() throws Exception {
        call("init");
        JSONObject loopback = JSON.parseObject("{\"ip\":\"127.0.0.1\"}");
        // Nothing is listening yet, so the first connect must answer false.
        call("connectWifi", loopback);
        assertEquals(false, answer(0));

        // The listener sits on loopback port 9100 with a backlog of 1; the second connect succeeds
        // only if the module dials that port when given just an ip.
        try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
            call("connectWifi", loopback);
            assertEquals(true, answer(1));
            try (Socket peer = printer.accept()) {
                call("sendDataWithCallback", ticket(2), 0);
                assertEquals(true, answer(2));
                byte[] got = new byte[TICKET.length];
                new DataInputStream(peer.getInputStream()).readFully(got);
                assertArrayEquals(TICKET, got);
            }
        }
    }

    /**
     * Builds a device with one interface of the given class and two bulk endpoints of 64-byte
     * packets: 0x81 has the USB direction bit set (IN) and 0x01 is OUT. It is registered with
     * permission already granted.
     */
    private UsbDevice attach(String name, int interfaceClass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "port", interfaceClass, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, 0x0483, 0x5720, 0, 0, 0, "maker", "device", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(host.activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Test
    public void usbListNamesOnlyPrinters() throws Exception {
        // Only the printer-class device may appear in the list, by its device name.
        attach("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER);
        attach("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_MASS_STORAGE);
        call("getUSBList");
        assertEquals(JSON.parseArray("[\"/dev/bus/usb/001/002\"]"), host.answers.get(0));
    }

    @Test
    public void usbPrinterGetsTheBytesOnItsBulkOutEndpoint() throws Exception {
        attach("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER);
        call("init");
        call("connectUSB", JSON.parseObject("{\"key\":\"/dev/bus/usb/001/002\"}"));
        assertEquals(true, answer(0));

        call("sendData", ticket(3));
        assertEquals(true, answer(1));
        byte[] got = new byte[TICKET.length];
        // The connection opened last is the module's, and its outgoing data must hold the ticket.
        shadowOf(ShadowOpenedUsbManager.opened.get(ShadowOpenedUsbManager.opened.size() - 1)).readOutgoingData(got);
        assertArrayEquals(TICKET, got);
    }

    @Test
    public void disconnectAndSendFailWhileNothingIsConnected() throws Exception {
        // Before init, sendData answers false.
        call("sendData", ticket(1));
        assertEquals(false, answer(0));
        call("init");
        call("addCallback");
        call("disconnect");
        // By the indices, init and addCallback answer nothing here, so answer 1 is disconnect
        // reporting failure with nothing connected.
        assertEquals(JSON.parseObject("{\"isSuccess\":false}"), answer(1));
        call("sendData", ticket(1));
        assertEquals(false, answer(2));

        // After a real connection, disconnect answers isSuccess true as answer 4.
        call("connectBluetooth", JSON.parseObject("{\"id\":\"" + PRINTER + "\"}"));
        assertEquals(true, answer(3));
        call("disconnect");
        assertEquals(JSON.parseObject("{\"isSuccess\":true}"), answer(4));
    }
}
