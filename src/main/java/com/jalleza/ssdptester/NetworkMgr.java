/*
 * Tracks the device's current network as a broadcast receiver: each connectivity broadcast
 * rebuilds public fields for the connection type, name, local addresses, netmask, DNS servers and
 * gateway, then calls the delegate's onConnectionNotification. Wi-Fi details come from the DHCP
 * record, whose packed integer addresses hexToIPAddress turns into dotted text. Mobile details
 * come from the SIM and from scanning network interfaces. When the active network is fully
 * connected, a background thread fetches the public address from a web page, cuts it out with
 * parseIPAddress and notifies the delegate a second time from that thread. PublicIPAddress and DNS
 * are therefore written from both the receiving thread and the lookup thread.
 */
package com.jalleza.ssdptester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkMgr extends BroadcastReceiver {
    /**
     * WAN is used for a mobile active network and WIFI for every other active network type, so
     * WIFI also covers links that are not Wi-Fi.
     */
    public enum eNetworkConType {
        E_NCT_NONE,
        E_NCT_WIFI,
        E_NCT_WAN,
        E_NCT_NR_OF_TYPES
    };

    /**
     * Rebuilt by onReceive; internet mirrors isConnectedOrConnecting of the active network, and
     * PublicIPAddress and DNS are also written by the lookup thread.
     */
    public eNetworkConType connectionType = eNetworkConType.E_NCT_NONE;
    public boolean internet = false;
    public boolean DNS = false;
    public String SSID = null;
    public String IPAddress = null;
    public String PublicIPAddress = null;
    public String MACAddress = null;
    public String Netmask = null;
    public String DNSPrimaryAddress = null;
    public String DNSSecondaryAddress = null;
    public String GatewayAddress = null;

    public NetworkDelegate networkDelegate = null;

    /**
     * Only SSID starts as an empty string; the other address strings stay null until the first
     * connectivity broadcast arrives.
     */
    public NetworkMgr(NetworkDelegate dlg) {
        connectionType = eNetworkConType.E_NCT_NONE;
        internet = false;
        DNS = false;
        SSID = "";
        networkDelegate = dlg;
    }

    /**
     * Converts an address packed into an int, as DhcpInfo holds it, into dotted text; on a
     * little-endian device the bytes are reversed first, so 0x0100A8C0 becomes 0xC0A80001 and
     * prints as 192.168.0.1.
     */
    public String hexToIPAddress(int ipAddress) {
        String ipAddressString = null;

        // 0 means no address
        if (ipAddress != 0) {
            if (ipAddress == 0xFFFFFF) {
                ipAddressString = "255.255.255.0";
            } else {
                int ipAdr;
                if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                    ipAdr = Integer.reverseBytes(ipAddress);
                } else {
                    ipAdr = ipAddress;
                }

                // Always the four bytes of the address, first octet first.
                byte[] ipByteArray = ByteBuffer.allocate(4).putInt(ipAdr).array();
                try {
                    ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
                } catch (UnknownHostException e) {
                    // leave the address unset
                }
            }
        }

        // Null when the input is 0.
        return ipAddressString;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only connectivity broadcasts change the fields, but the delegate is notified at the end
        // for any intent this receiver gets.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // With no connectivity every string field is set to empty rather than null, so readers
            // see empty text after a disconnect.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                connectionType = eNetworkConType.E_NCT_NONE;
                internet = false;
                DNS = false;
                SSID = "";
                IPAddress = "";
                PublicIPAddress = "";
                MACAddress = "";
                Netmask = "";
                DNSPrimaryAddress = "";
                DNSSecondaryAddress = "";
                GatewayAddress = "";
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    // Get details of the currently active default data network
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null) {
                            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                connectionType = eNetworkConType.E_NCT_WAN;
                            } else {
                                connectionType = eNetworkConType.E_NCT_WIFI;
                            }

                            internet = networkInfo.isConnectedOrConnecting();
                        } else {
                            // With no active network only the type and flags reset; the address
                            // fields keep their previous values, and SSID is cleared just below.
                            connectionType = eNetworkConType.E_NCT_NONE;
                            internet = false;
                            DNS = false;
                        }

                        // If there is WiFi
                        SSID = "";
                        if (connectionType == eNetworkConType.E_NCT_WIFI) {
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                            // If there is a network with a valid SSID
                            if (null != wifiInfo && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                                //Get details of the current WiFi interface
                                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

                                // SSID and the DHCP-derived addresses are refreshed only when the
                                // Wi-Fi info has a non-empty SSID and DHCP info exists; otherwise
                                // SSID stays empty while the address fields keep their old values.
                                if (dhcpInfo != null) {
                                    // The SSID may be enclosed in quotes
                                    SSID = wifiInfo.getSSID();
                                    if (SSID != null) {
                                        // Every quote character is removed, not just an outer
                                        // pair, so a quoted HomeNet becomes HomeNet.
                                        SSID = SSID.replace("\"","");
                                    }

                                    // IP Address expressed as four hex values
                                    IPAddress = hexToIPAddress(dhcpInfo.ipAddress);
                                    // The MAC address e.g. 00:00:00:00:00:00
                                    MACAddress = wifiInfo.getMacAddress();
                                    // The network mask
                                    Netmask = hexToIPAddress(dhcpInfo.netmask);
                                    //The primary DNS address of the network
                                    DNSPrimaryAddress = hexToIPAddress(dhcpInfo.dns1);
                                    // the Secondary DNS address of the network (maybe 0 = no second address)
                                    DNSSecondaryAddress = hexToIPAddress(dhcpInfo.dns2);
                                    // The gateway to the network
                                    GatewayAddress = hexToIPAddress(dhcpInfo.gateway);
                                }
                            }
                        } else if (connectionType == eNetworkConType.E_NCT_WAN) {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                            int simState = telephonyManager.getSimState();
                            // On mobile, SSID holds the SIM operator name only when the SIM is
                            // ready; otherwise it stays empty.
                            if (simState == TelephonyManager.SIM_STATE_READY) {
                                SSID = telephonyManager.getSimOperatorName();
                            }
                        }

                        // get IP Address
                        if (connectionType != eNetworkConType.E_NCT_NONE) {
                            try {
                                // Walks interfaces in enumeration order and stops at the first
                                // non-loopback IPv4 address on an interface that is up; for Wi-Fi
                                // the scan only stops, keeping the DHCP values, while for mobile
                                // it supplies IPAddress and MACAddress.
                                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                                boolean done = false;
                                while (interfaces.hasMoreElements() && !done) {
                                    NetworkInterface networkInterface = interfaces.nextElement();
                                    if (networkInterface.isUp()) {
                                        Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses();
                                        while (enumIpAddress.hasMoreElements() && !done) {
                                            InetAddress inetAddress = enumIpAddress.nextElement();
                                            if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                                                done = true;
                                                if (connectionType == eNetworkConType.E_NCT_WAN) {
                                                    IPAddress = inetAddress.getHostAddress();
                                                }
                                            }
                                        }
                                        // The hardware address is taken from the same interface
                                        // that held the chosen address.
                                        if (done && connectionType == eNetworkConType.E_NCT_WAN) {
                                            // getHardwareAddress can return null; the MAC
                                            // address is then left empty.
                                            byte[] macAddress = networkInterface.getHardwareAddress();
                                            if (macAddress == null)
                                                macAddress = new byte[0];
                                            StringBuilder macAddressString = new StringBuilder(18);
                                            for (byte b : macAddress) {
                                                if (macAddressString.length() > 0)
                                                    macAddressString.append(':');
                                                // Each byte becomes two lowercase hex digits joined
                                                // by colons; a negative byte prints as its unsigned
                                                // value, so -1 gives ff, and six bytes give 17
                                                // characters.
                                                macAddressString.append(String.format("%02x", b));
                                            }
                                            MACAddress = macAddressString.toString();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // keep whatever was found so far
                            }
                        }


                        // DNS is assumed true for any connection here and is corrected only later
                        // by the lookup result.
                        if (connectionType != eNetworkConType.E_NCT_NONE) {
                            DNS = true; // there must be a DNS!

                            // The lookup starts only once the network is fully connected, not
                            // while connecting, and runs its blocking network I/O off the
                            // receiving thread; each such broadcast starts a new thread.
                            if (null != networkInfo && networkInfo.isConnected()) {
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        findPublicIPAddress();
                                    }
                                }).start();
                            }
                        }
                }
            }
        }
        // This notification comes before the lookup thread finishes, so the delegate sees the
        // public address and its DNS result only in the second notification from that thread.
        if (networkDelegate != null) {
            networkDelegate.onConnectionNotification();
        }
    }

    // String Parser - Depends on my formatting of the string passed in to the parser
    private String parseIPAddress(String htmlText) {
        if (htmlText != null) {
            for (int i = 0; i < htmlText.length(); i++) {
                if (   (htmlText.charAt(i) != '.') && (htmlText.charAt(i) != ':')
                    && (Character.isDigit(htmlText.charAt(i)) == false)
                    && (Character.isLetter(htmlText.charAt(i))) == false) {
                    return htmlText.substring(0, i);
                }
            }
        }
        return htmlText;
    }

    /**
     * Blocks until the page is read, taking the text between the address label and the closing
     * body tag, and updates PublicIPAddress and DNS only if IPAddress still equals the value
     * captured at the start.
     */
    public void findPublicIPAddress() {
        URL url;
        final String ipAddrString = "Current IP Address: ";
        final String htmlEndTag = "</body>";
        final String ipAddressURLString = "http://checkip.dyndns.org";

        // A broadcast that changes the address while the lookup runs makes its result stale.
        final String lookupIPAddress = IPAddress;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(ipAddressURLString);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String htmlString = new String();
            byte[] buffer = new byte[1024];
            int len;
            // The body is built chunk by chunk until end of stream, each chunk decoded with the
            // platform default charset.
            while ((len = in.read(buffer)) != -1) {
                htmlString += new String(buffer, 0, len);
            }

            int startIndex = htmlString.indexOf(ipAddrString);
            int endIndex = htmlString.indexOf(htmlEndTag);

            // The address sits between the label and the closing body tag; without both, or when
            // the result is stale, nothing changes.
            if (startIndex >= 0 && endIndex >= 0 && TextUtils.equals(lookupIPAddress, IPAddress)) {
                // Skips past the 20-character label so the substring starts at the address; a
                // label found at index 40 gives a start of 60.
                startIndex += ipAddrString.length();
                // Parse the IP address from the HTML text
                PublicIPAddress = parseIPAddress(htmlString.substring(startIndex, endIndex));

                DNS = true;
            }
        } catch (Exception ex) {
            // Any failure marks DNS as unavailable, unless stale, and leaves PublicIPAddress as it was.
            if (TextUtils.equals(lookupIPAddress, IPAddress))
                DNS = false;
        } finally{
            // Runs on success and failure alike, so the connection is always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Runs on the lookup thread and fires even when the lookup failed or its result was
        // dropped as stale.
        if (networkDelegate != null) {
            networkDelegate.onConnectionNotification();
        }
    }
}
