/*
 * Finds devices on the local network that answer a fixed UDP probe on port 5549, as a background
 * task behind a cancellable progress dialog. onPreExecute shows the dialog, doInBackground starts
 * a broadcast thread and a multicast thread and waits until both have ended, and onPostExecute
 * merges their lists by IP address and passes the result to the MainActivity that the context must
 * be. Each thread sends the shared probe three times, then parses every reply from a new IP into a
 * Scanner until a 3 s receive timeout ends it. Cancelling the dialog clears the thread flags and
 * discards the results.
 */
package com.selvilia.netdeliver;

import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.selvilia.mibox_app.MainActivity;
import com.selvilia.mibox_app.R;
import com.selvilia.mibox_app.Utils;
import com.selvilia.mibox_app.model.Scanner;
import com.selvilia.utilities.ProgressHUD;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

public class SearchScanner2 extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {

	private final String TAG = "SearchScanner2";
	
	/**
	 * Created and started in doInBackground, then read on the UI thread by onCancel and
	 * onPostExecute.
	 */
	private Broadcast broadcast;
	private Multicast multicast;
	/**
	 * Shown in onPreExecute and dismissed on both exits of onPostExecute.
	 */
	private ProgressHUD dlg;
	private Context context;
	/**
	 * Cleared only by onCancel. Inside the thread classes, their own isContinue fields shadow this
	 * one.
	 */
	private boolean isContinue = true;
	
	/**
	 * The 36-byte probe that every search thread sends unchanged.
	 */
	private byte[] data = {0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x61, 0x76, 0x32, 0x30, 0x30, 0x30, 0x00, 0x00,
			0x06, 0x00, 0x00, 0x00, 0x61, 0x76, 0x32, 0x30, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00 };

	/**
	 * Filled only in onPostExecute, with broadcast results first.
	 */
	private ArrayList<Scanner> scanners;
	
	/**
	 * The context must be a MainActivity, because onPostExecute casts it. It also serves the
	 * dialog, preferences, the Wi-Fi service and logging.
	 */
	public SearchScanner2(Context context) {
		super();
		this.context = context;
		scanners = new ArrayList<Scanner>();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Passes this task as the OnCancelListener, so that cancelling the dialog can reach
		// onCancel.
		dlg = ProgressHUD.show(context, context.getString(R.string.searching), true, true, this, null);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			Log.d(TAG, "<doInBackground> : ++++++++++");
			// Both searches run at the same time, each in its own thread, so the total wait is
			// that of the slower one rather than the sum.
			broadcast = new Broadcast();
			broadcast.start();
			multicast = new Multicast();
			multicast.start();
			boolean bBroadcastFin = false, bMulticastFin = false;
			// wait until both search threads have finished
			while (!isCancelled()) {
				if (!bBroadcastFin && !broadcast.isAlive()) {
					Log.d(TAG, "<doInBackground> : broadcast finish");
					bBroadcastFin = true;
				}
				if (!bMulticastFin && !multicast.isAlive()) {
					Log.i(TAG, "<doInBackground> : multicast finish");
					bMulticastFin = true;
				}
				if (bBroadcastFin && bMulticastFin) {
					break;
				}
			}
			Log.d(TAG, "<doInBackground> : ----------");
		} catch (Exception e) {
			Log.d(TAG, "<doInBackground> : Exception");
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Log.d(TAG, "<onPostExecute> : isContinue=" + (isContinue ? "true" : "false"));
		// After a cancel, both result lists are dropped and only the dialog is dismissed.
		if (!isContinue) {
			dlg.dismiss();
			return;
		}
		
		// merge multicast results that were not already found by broadcast
		scanners.addAll(broadcast.getResult());
		boolean isNew;
		// An IP found by both searches keeps its broadcast entry. For example, broadcast {A, B}
		// and multicast {B, C} give A, B, C, with B taken from broadcast.
		for (Scanner scannerL : multicast.getResult()) {
			isNew = true;
			for (Scanner scannerB : broadcast.getResult()) {
				if (scannerL.getIpaddr().equals(scannerB.getIpaddr())) {
					isNew = false;
					break;
				}
			}
			if (isNew) {
				scanners.add(scannerL);
			}
		}
		
		// The dialog is dismissed before the list is handed over.
		dlg.dismiss();
		((MainActivity) context).setSearchResult(scanners);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Log.w(TAG, "<onCancel>");
		isContinue = false;
		// Clearing the flag is only checked between receives, and interrupt does not wake a
		// blocked DatagramSocket.receive, so each thread still ends only on the next reply or the
		// 3 s timeout.
		// The threads are null while doInBackground has not yet started them; that search then
		// runs on, and onPostExecute drops its result.
		if (broadcast != null) {
			broadcast.cancel();
			broadcast.interrupt();
		}
		if (multicast != null) {
			multicast.cancel();
			multicast.interrupt();
		}
	}
	
	private class Broadcast extends Thread {
		private final int PORT = 5549;
		/**
		 * Read from the default shared preferences when the thread object is built in
		 * doInBackground. The default is the limited broadcast address.
		 */
		private final String IP = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("search_broadcast_ip", "255.255.255.255");
		private ArrayList<Scanner> servers;
		/**
		 * Cleared by cancel() and tested only after each receive returns.
		 */
		private boolean isContinue = true;
		
		private Broadcast() {
			super();
			servers = new ArrayList<Scanner>();
		}

		@Override
		public void run() {
			Log.d(TAG, "Broadcast <run>");
			super.run();
			DatagramSocket socket = null;
			try {
				// Binds the fixed port 5549, the same port the probe is sent to.
				socket = new DatagramSocket(PORT);
				socket.setBroadcast(true);
				socket.setReuseAddress(true);
				// With no packet for 3000 ms, receive throws SocketTimeoutException. The catch
				// below takes it and the thread ends, which is how the loop normally finishes.
				socket.setSoTimeout(3000);
				DatagramPacket sendPacket = new DatagramPacket(data, data.length, InetAddress.getByName(IP), PORT);
				// Sends the same probe three times back to back, with no delay.
				for (int i = 0; i < 3; i++) {
					socket.send(sendPacket);
				}
				boolean isNew;
				String localIP = getIP();
				Log.d(TAG, "Broadcast <run> localIP: " + localIP);
				while (isContinue) {
					// A fresh, zeroed buffer for each reply means bytes past the end of a short
					// reply read as zero, not as leftovers from an earlier reply.
					byte[] recv = new byte[1024];
					DatagramPacket recvPacket = new DatagramPacket(recv, recv.length);
					socket.receive(recvPacket);
					String address = recvPacket.getAddress().toString();
					String serverIP = address.substring(1, address.length());
					Log.d(TAG, "Broadcast <run> : " + serverIP);
					isNew = true;
					// Drops replies whose source is this device's own address, such as its own
					// probe coming back.
					if (!localIP.equals(serverIP)) {
						// Duplicates are found by IP, and only within this thread's list.
						for (int i = 0; i < servers.size(); i++) {
							if (servers.get(i).getIpaddr().equals(serverIP)) {
								isNew = false;
								break;
							}
						}
						if (isNew) {
							Scanner scanner = new Scanner();
							scanner.setIpaddr(serverIP);
							// reply layout: MAC at 0x1a, product ID at 0x44, capability at 108, version at 110/112
							byte[] productID = new byte[0x14];
							byte[] macByte = new byte[0x06];
					        byte[] major = new byte[0x02];
					        byte[] minor = new byte[0x02];
							System.arraycopy(recv, 0x1a, macByte, 0, 0x06);
							System.arraycopy(recv, 0x44, productID, 0, 0x14);
					        System.arraycopy(recv, 110, major, 0, 2);
					        System.arraycopy(recv, 112, minor, 0, 2);
					        // count becomes the index of the first zero byte, so "AB" followed by
					        // 0 gives 2; with no zero in the 20 bytes it is 20.
					        int count = 0;
					        for (int i = 0; i < productID.length; i++) {
					            if (productID[i] == 0) break;
					            count++;
					        }
					        byte[] tarPI = new byte[count];
					        System.arraycopy(productID, 0, tarPI, 0, count);
					        // Decodes the trimmed bytes with the platform default charset.
					        scanner.setProductid(new String(tarPI));
							scanner.setMacaddr(byteToMacString(macByte));
							// Takes the byte as unsigned and pads it to eight binary digits. For
							// example, 0x05 gives "101", then "     101", then "00000101".
							scanner.setCapabilityByte(String.format("%8s",Integer.toBinaryString(recv[108] & 0xFF)).replace(' ', '0'));
							// An all-zero MAC is not stored. That IP is therefore not remembered,
							// and a later reply from it is parsed again.
							if (!scanner.getMacaddr().equals("00:00:00:00:00:00")) {
								servers.add(scanner);
							}
							Utils.appendLog("Find Device !! ", context);
						}
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "Broadcast <run> : Exception");
				e.printStackTrace();
			} finally {
				if (socket != null) {
					// Closing in finally frees port 5549 for the next search, even after the
					// timeout exception.
					socket.close();
				}
			}
		}
		
		/**
		 * Takes effect only when the blocked receive returns.
		 */
		public void cancel() {
			Log.d(TAG, "Broadcast <cancel>");
			this.isContinue = false;
		}
		
		/**
		 * Returns the live list, not a copy. onPostExecute reads it after the thread has ended.
		 */
		public ArrayList<Scanner> getResult() {
			return this.servers;
		}
	}

	private class Multicast extends Thread {

		private final int PORT = 5549;
		private final String IP = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("search_multicast_ip", "224.0.0.245");

		private ArrayList<Scanner> servers;
		private boolean isContinue = true;

		private Multicast() {
			super();
			servers = new ArrayList<Scanner>();
		}

		@Override
		public void run() {
			Log.i(TAG, "Multicast <run>");
			super.run();
			WifiManager.MulticastLock multicastLock = null;
			MulticastSocket multicastSocket = null;
			try {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				// The Wi-Fi multicast lock lets the device deliver multicast packets to the app.
				// It is released in finally.
				multicastLock = wifiManager.createMulticastLock("mylock");
				multicastLock.acquire();
				InetAddress group = InetAddress.getByName(IP);
				// Unlike Broadcast, this socket binds an ephemeral port, so replies come back to
				// that port rather than to 5549.
				multicastSocket = new MulticastSocket();
				// The socket joins the group before sending, so replies and traffic sent to the
				// group can be received.
				multicastSocket.joinGroup(group);
				multicastSocket.setReuseAddress(true);
				multicastSocket.setSoTimeout(3000);
				DatagramPacket sendPacket = new DatagramPacket(data, data.length, group, PORT);
				for (int i = 0; i < 3; i++) {
					multicastSocket.send(sendPacket);
				}
				boolean isNew;
				String localIP = getIP();
				while (isContinue) {
					byte[] recv = new byte[1024];
					DatagramPacket recvPacket = new DatagramPacket(recv, recv.length);
					multicastSocket.receive(recvPacket);
					String address = recvPacket.getAddress().toString();
					String serverIP = address.substring(1, address.length());
					Log.i(TAG, "Multicast <run> : " + serverIP);
					isNew = true;
					if (!localIP.equals(serverIP)) {
						for (int i = 0; i < servers.size(); i++) {
							if (servers.get(i).getIpaddr().equals(serverIP)) {
								isNew = false;
								break;
							}
						}
						if (isNew) {
							Scanner scanner = new Scanner();
							scanner.setIpaddr(serverIP);
							byte[] productID = new byte[0x14];
							byte[] macByte = new byte[0x06];
					        byte[] major = new byte[0x02];
					        byte[] minor = new byte[0x02];
							System.arraycopy(recv, 0x1a, macByte, 0, 0x06);
							System.arraycopy(recv, 0x44, productID, 0, 0x14);
					        System.arraycopy(recv, 110, major, 0, 2);
					        System.arraycopy(recv, 112, minor, 0, 2);
					        int count = 0;
					        for (int i = 0; i < productID.length; i++) {
					            if (productID[i] == 0) break;
					            count++;
					        }
					        byte[] tarPI = new byte[count];
					        System.arraycopy(productID, 0, tarPI, 0, count);
					        scanner.setProductid(new String(tarPI));
							scanner.setMacaddr(byteToMacString(macByte));
							scanner.setCapabilityByte(String.format("%8s",Integer.toBinaryString(recv[108] & 0xFF)).replace(' ', '0'));
							if (!scanner.getMacaddr().equals("00:00:00:00:00:00")) {
								servers.add(scanner);
							}
							Utils.appendLog(String.format("capability byte: %8s",Integer.toBinaryString(recv[108] & 0xFF)).replace(' ', '0'), context);
						}
					}
				}
			} catch (Exception e) {
				Log.i(TAG, "Multicast <run> : Exception");
				e.printStackTrace();
			} finally {
				if (multicastSocket != null) {
					try {
						// Resolves the group again in order to leave it. Any failure is printed,
						// and the socket is still closed.
						multicastSocket.leaveGroup(InetAddress.getByName(IP));
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					multicastSocket.close();
				}
				if (multicastLock != null) {
					// Released last, after the socket no longer needs multicast delivery.
					multicastLock.release();
				}
			}
		}
		
		public void cancel() {
			Log.i(TAG, "Multicast <cancel>");
			this.isContinue = false;
		}
		
		public ArrayList<Scanner> getResult() {
			return this.servers;
		}
	}

	/**
	 * Uses the same reply parsing as the other threads, but sends the probe only to the Wi-Fi
	 * gateway learned from DHCP.
	 */
	private class Unicast extends Thread {

		private final int PORT = 5549;

		private ArrayList<Scanner> servers;
		private boolean isContinue = true;
		
		private Unicast() {
			super();
			servers = new ArrayList<Scanner>();
		}
		
		@Override
		public void run() {
			Log.i(TAG, "Unicast <run>");
			super.run();
			DatagramSocket socket = null;
			try {
				// Binds an ephemeral port, so replies from the gateway come back to this socket.
				socket = new DatagramSocket();
				socket.setReuseAddress(true);
				socket.setSoTimeout(3000);
				DatagramPacket sendPacket = new DatagramPacket(data, data.length, getGatewayIP(), PORT);
				for (int i = 0; i < 3; i++) {
					socket.send(sendPacket);
				}
				boolean isNew;
				String localIP = getIP();
				while (isContinue) {
					byte[] recv = new byte[1024];
					DatagramPacket recvPacket = new DatagramPacket(recv, recv.length);
					socket.receive(recvPacket);
					String address = recvPacket.getAddress().toString();
					String serverIP = address.substring(1, address.length());
					Log.i(TAG, "Unicast <run> : " + serverIP);
					isNew = true;
					if (!localIP.equals(serverIP)) {
						for (int i = 0; i < servers.size(); i++) {
							if (servers.get(i).getIpaddr().equals(serverIP)) {
								isNew = false;
								break;
							}
						}
						if (isNew) {
							Scanner scanner = new Scanner();
							scanner.setIpaddr(serverIP);
							byte[] productID = new byte[0x14];
							byte[] macByte = new byte[0x06];
					        byte[] major = new byte[0x02];
					        byte[] minor = new byte[0x02];
							System.arraycopy(recv, 0x1a, macByte, 0, 0x06);
							System.arraycopy(recv, 0x44, productID, 0, 0x14);
					        System.arraycopy(recv, 110, major, 0, 2);
					        System.arraycopy(recv, 112, minor, 0, 2);
					        int count = 0;
					        for (int i = 0; i < productID.length; i++) {
					            if (productID[i] == 0) break;
					            count++;
					        }
					        byte[] tarPI = new byte[count];
					        System.arraycopy(productID, 0, tarPI, 0, count);
					        scanner.setProductid(new String(tarPI));
							scanner.setMacaddr(byteToMacString(macByte));
							scanner.setCapabilityByte(String.format("%8s",Integer.toBinaryString(recv[108] & 0xFF)).replace(' ', '0'));
							if (!scanner.getMacaddr().equals("00:00:00:00:00:00")) {
								servers.add(scanner);	
							}
							Utils.appendLog(String.format("capability byte: %8s",Integer.toBinaryString(recv[108] & 0xFF)).replace(' ', '0'), context);
						}
					}
				}
			} catch (Exception e) {
				Log.i(TAG, "Unicast <run> : Exception");
				e.printStackTrace();
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
			
		}
		
		/**
		 * Returns null when the WifiManager or its DhcpInfo is missing, or when the address cannot
		 * be built. Taking the lowest byte first turns 0x0101A8C0 into the bytes C0 A8 01 01,
		 * which is 192.168.1.1.
		 */
		InetAddress getGatewayIP() {
			InetAddress gateway = null;
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				if (dhcpInfo != null) {
					// gateway is stored little-endian in an int
					int ip = dhcpInfo.gateway;
					byte[] gatewayBytes = new byte[4];
					for (int i = 0; i < 4; i++) {
						gatewayBytes[i] = (byte)((ip>>(i * 8)) & 0xff);
					}
					try {
						gateway = InetAddress.getByAddress(gatewayBytes);
						Log.i(TAG, "<getGatewayIP> : " + gateway.toString());
					} catch (UnknownHostException e) {
						e.printStackTrace();
						Log.w(TAG, "<getGatewayIP> : UnknownHostException!!!");
					}
				}
			}
			return gateway;
		}
		
		public void cancel() {
			Log.i(TAG, "Unicast <cancel>");
			this.isContinue = false;
		}
		
		public ArrayList<Scanner> getResult() {
			return this.servers;
		}
	}

	/**
	 * Gives this device's IPv4 address as text, which each thread uses to ignore its own packets.
	 * It returns null when no address qualifies or when the interfaces cannot be listed; in that
	 * case the error goes to the app log.
	 */
	private String getIP() {
		String ip = null;
		try {
			// prefer an IPv4 address on a wlan interface
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				if (!intf.getName().contains("wlan")) continue;
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// A four-byte raw address is an IPv4 address.
					if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4)) {
						Log.d(TAG, "<getIP> - wlan : " + inetAddress.getHostAddress());
						ip = inetAddress.getHostAddress();
						return ip;
					}
				}
			}
			
			// Fallback pass: any interface's first non-loopback IPv4 address is taken when no wlan
			// interface has one.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
						Log.d(TAG, "<getIP> : " + inetAddress.getHostAddress());
						ip = inetAddress.getHostAddress().toString();
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
			Utils.appendLog(ex.toString(), context);
		}
		return null;
	}
	
	/**
	 * Six bytes give 18 characters, such as "00:1A:2B:3C:4D:5E:", and the substring keeps the
	 * first 17, which drops the trailing colon. The array needs at least six bytes, or the
	 * substring throws. The loop variable hides the data field.
	 */
	private String byteToMacString(byte[] raw) {
		StringBuilder sb = new StringBuilder();
		for (byte data : raw) {
			sb.append(String.format("%02x:", data & 0xff).toUpperCase());
		}
		return sb.toString().substring(0, 17);
	}
	
}
