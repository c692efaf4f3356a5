package nl.ixvodex.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Facts about the machine and session the program runs in.
 */
public class SystemUtils {

	/**
	 * True when some network interface other than loopback is up (or the interfaces can not be listed).
	 */
	public static boolean isNetworkAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// No interfaces at all counts as no network.
			if (interfaces == null)
				return false;
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
			return false;
		} catch (SocketException e) {
			// When the interfaces cannot be read, the network is taken to be available.
			return true;
		}
	}

	/**
	 * True in a Windows remote desktop or Citrix session, whose SESSIONNAME starts with RDP- or ICA-.
	 */
	public static boolean isRemoteDesktopOrCitrix() {
		String sessionName = System.getenv("SESSIONNAME");
		return sessionName != null && (sessionName.startsWith("RDP-") || sessionName.startsWith("ICA-"));
	}
}
