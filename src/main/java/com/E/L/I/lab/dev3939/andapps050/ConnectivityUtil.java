/*
 * Answers whether the device has a network by walking the list of network interfaces. Both public
 * checks share one loop that skips loopback and down interfaces, and the stricter check also needs
 * an address on the interface.
 */
package com.E.L.I.lab.dev3939.andapps050;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The network state, read from the network interfaces (no Context needed). The loopback
 * interface does not count as a network.
 */
public final class ConnectivityUtil {

	private ConnectivityUtil() {
	}

	/**
	 * Some network interface other than loopback is up.
	 */
	public static boolean isNetworkEnabled() {
		return hasInterface(false);
	}

	/**
	 * Some network interface other than loopback is up and has an address.
	 */
	public static boolean isOnline() {
		return hasInterface(true);
	}

	private static boolean hasInterface(boolean withAddress) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when there is no interface; the loop then does
			// not run and the result is false.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isLoopback() || !ni.isUp()) {
					continue;
				}
				if (!withAddress) {
					return true;
				}
				Enumeration<InetAddress> addresses = ni.getInetAddresses();
				// An up, non-loopback interface without an address does not end the search; later
				// interfaces are still tried.
				if (addresses != null && addresses.hasMoreElements()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be read, so none is counted.
		}
		return false;
	}
}
