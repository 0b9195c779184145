/*
 * Builds a VPN interface whose only route and DNS server is one filter address chosen from the
 * shared preferences. A background thread reads packets from the interface and forwards each IPv4
 * UDP payload through a protected DatagramSocket, then writes a rebuilt reply packet back into it.
 * onStartCommand establishes the interface and starts that thread, and kill() interrupts the
 * thread and closes the interface, which ends the read loop. The static isRunning flag and the
 * "vpn.start" broadcast let the screens learn that the VPN is up.
 */
package com.valderix.cleanbrowsing.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The local VPN. Its interface takes only the traffic for the selected filter's DNS address, which
 * is also its DNS server. Each IPv4 UDP packet read from the interface is sent on through a
 * protected socket to its destination, and the answer is written back into the interface.
 */
public class MainVpnService extends VpnService {
    public static boolean isRunning = false;

    private final IBinder binder = new MyLocalBinder();
    private ParcelFileDescriptor vpnInterface;
    private Thread relay;

    /**
     * onBind returns this for any intent that is not the system's, so a bound client can call
     * kill() on this same instance.
     */
    public class MyLocalBinder extends Binder {
        public MainVpnService getService() {
            return MainVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE; the fragments bind for kill().
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same file and keys as VpnFragment and SettingsFragment; the first filter is the default.
        SharedPreferences prefs = getSharedPreferences("com.example.cleanbroswing", MODE_PRIVATE);
        String dns = "185.228.168.168";
        // The flags are checked in this order, so if several are 1 the second filter wins over the
        // third, and the third over the custom one. With none set the default stays, and with
        // customeAutoload 1 but no stored customFilterAddress the default is used too.
        if (prefs.getInt("secondAutoload", 0) == 1) {
            dns = "185.228.168.10";
        } else if (prefs.getInt("thirdAutoload", 0) == 1) {
            dns = "185.228.168.9";
        } else if (prefs.getInt("customeAutoload", 0) == 1) {
            dns = prefs.getString("customFilterAddress", dns);
        }
        try {
            // A custom address that cannot be resolved throws UnknownHostException, an
            // IOException, which leads to stopSelf below.
            InetAddress filter = InetAddress.getByName(dns);
            // The /32 route sends only traffic for the filter's own address into the interface, so
            // everything else bypasses the VPN.
            vpnInterface = new Builder()
                    .setSession("CleanBrowsing")
                    .addAddress(InetAddress.getByName("10.0.0.2"), 32)
                    .addDnsServer(filter)
                    .addRoute(filter, 32)
                    .establish();
        } catch (IOException | RuntimeException e) {
            Log.e("MainVpnService", "VPN interface not established", e);
            vpnInterface = null;
        }
        // establish() gives null when the user has not consented to this VPN.
        if (vpnInterface == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        final ParcelFileDescriptor tun = vpnInterface;
        relay = new Thread(new Runnable() {
            @Override
            public void run() {
                relay(tun);
            }
        }, "dns-relay");
        relay.start();
        isRunning = true;
        sendBroadcast(new Intent("vpn.start"));
        return START_STICKY;
    }

    /**
     * Closes the interface, ends the relay and stops the service.
     */
    public void kill() {
        // The interrupt ends the loop while it sleeps between empty reads, and closing the
        // interface makes a read fail, which also ends relay().
        if (relay != null) {
            relay.interrupt();
        }
        try {
            if (vpnInterface != null) {
                vpnInterface.close();
            }
        } catch (IOException e) {
            Log.e("MainVpnService", "closing the interface", e);
        }
        isRunning = false;
        stopSelf();
    }

    /**
     * Runs on the relay thread and answers queries one at a time, so a slow filter, up to the 5 s
     * socket timeout, delays every packet behind it.
     */
    private void relay(ParcelFileDescriptor tun) {
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
        byte[] packet = new byte[32767];
        try {
            while (true) {
                // One read gives one packet; the interface is non-blocking, so nothing yet reads 0.
                int length = in.read(packet);
                if (length <= 0) {
                    Thread.sleep(100);
                    continue;
                }
                // A failure on one query, such as a receive timeout, is only logged, and the loop
                // goes on to the next packet.
                try {
                    answer(packet, length, out);
                } catch (IOException e) {
                    Log.w("MainVpnService", "query not answered", e);
                }
            }
        } catch (IOException | InterruptedException e) {
            // kill() closed the interface
        }
    }

    private void answer(byte[] packet, int length, FileOutputStream out) throws IOException {
        // The header length is the low nibble of byte 0 in 32-bit words, so 0x45 gives 5 × 4 = 20
        // bytes.
        int headerLength = (packet[0] & 0x0F) * 4;
        // Byte 9 is the protocol field, where 17 means UDP, and the length check requires the
        // whole 8-byte UDP header.
        if ((packet[0] & 0xF0) != 0x40 || packet[9] != 17 || length < headerLength + 8) {
            return; // not IPv4 UDP
        }
        ByteBuffer query = ByteBuffer.wrap(packet, 0, length);
        InetAddress to = InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20));
        int toPort = query.getShort(headerLength + 2) & 0xFFFF;
        // The UDP length field includes its own 8-byte header, and taking the minimum with what
        // was read keeps the slice inside the packet. For example, a 20-byte header, a UDP length
        // of 13 and 33 bytes read give min(13, 13) − 8 = 5 payload bytes.
        int payloadLength = Math.min(query.getShort(headerLength + 4) & 0xFFFF, length - headerLength) - 8;
        byte[] reply = new byte[packet.length - 28];
        DatagramPacket answer = new DatagramPacket(reply, reply.length);
        // Each query gets its own socket, closed by try-with-resources. protect() keeps its
        // traffic out of the VPN so it reaches the filter directly, and the timeout makes a lost
        // answer throw instead of blocking the loop.
        try (DatagramSocket socket = new DatagramSocket()) {
            protect(socket);
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(packet, headerLength + 8, payloadLength, to, toPort));
            socket.receive(answer);
        }
        int total = 28 + answer.getLength();
        ByteBuffer ip = ByteBuffer.allocate(total);
        // A 20-byte header with no options: TTL 64, protocol UDP, identification and fragment
        // fields 0, and the checksum 0 until it is computed below. The UDP checksum is also 0,
        // which IPv4 treats as none.
        ip.put((byte) 0x45).put((byte) 0).putShort((short) total).putInt(0)
                .put((byte) 64).put((byte) 17).putShort((short) 0)
                // from the query's destination back to its sender, ports swapped
                .put(packet, 16, 4).put(packet, 12, 4)
                .put(packet, headerLength + 2, 2).put(packet, headerLength, 2)
                .putShort((short) (8 + answer.getLength())).putShort((short) 0)
                .put(reply, 0, answer.getLength());
        // Takes the one's-complement sum of the header's ten 16-bit words and folds the carries
        // back in. For example, 0x23456 folds to 0x3456 + 2 = 0x3458, and the complement of that
        // is stored at offset 10.
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += ip.getShort(i) & 0xFFFF;
        }
        while (sum > 0xFFFF) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        ip.putShort(10, (short) ~sum);
        out.write(ip.array());
    }
}
