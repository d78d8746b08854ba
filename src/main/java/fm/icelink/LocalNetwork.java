package fm.icelink;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The machine's IP addresses and IP address conversions. Only address literals are converted,
 * never host names. The local address lists leave out loopback and link-local addresses and
 * interfaces that are down.
 */
public class LocalNetwork
{
	public static AddressType getAddressType(String ipAddress)
	{
		if (ipAddress == null)
		{
			return AddressType.Unknown;
		}
		String s = TransportAddress.sanitizeIPAddress(ipAddress);
		if (s.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
		{
			for (String part : s.split("\\."))
			{
				if (Integer.parseInt(part) > 255)
				{
					return AddressType.Unknown;
				}
			}
			return AddressType.IPv4;
		}
		if (s.indexOf(':') >= 0 && s.matches("[0-9A-Fa-f:.]+"))
		{
			try
			{
				return InetAddress.getByName(s) instanceof Inet6Address ? AddressType.IPv6 : AddressType.Unknown;
			}
			catch (Exception ex)
			{
				return AddressType.Unknown;
			}
		}
		return AddressType.Unknown;
	}

	/**
	 * The 4 or 16 bytes of an address literal.
	 */
	public static byte[] getAddressBytes(String ipAddress) throws Exception
	{
		if (fm.Global.equals(getAddressType(ipAddress), AddressType.Unknown))
		{
			throw new Exception(fm.StringExtensions.format("{0} is not an IP address.", ipAddress));
		}
		return InetAddress.getByName(TransportAddress.sanitizeIPAddress(ipAddress)).getAddress();
	}

	/**
	 * The text of a 4- or 16-byte address.
	 */
	public static String getAddress(byte[] addressBytes) throws Exception
	{
		return InetAddress.getByAddress(addressBytes).getHostAddress();
	}

	public static String[] getIPAddresses(boolean ipv6)
	{
		return getIPAddresses(ipv6, !ipv6);
	}

	public static String[] getIPAddresses(boolean ipv6, boolean ipv4)
	{
		ArrayList<String> addresses = new ArrayList<String>();
		if (ipv6)
		{
			for (ICELocalAddress address : getLocalAddresses(AddressType.IPv6))
			{
				addresses.add(address.getIPAddress());
			}
		}
		if (ipv4)
		{
			for (ICELocalAddress address : getLocalAddresses(AddressType.IPv4))
			{
				addresses.add(address.getIPAddress());
			}
		}
		return addresses.toArray(new String[0]);
	}

	/**
	 * The addresses of the family with their subnet masks. The adapter speed is 0 (unknown).
	 */
	public static ICELocalAddress[] getLocalAddresses(AddressType addressType)
	{
		ArrayList<ICELocalAddress> addresses = new ArrayList<ICELocalAddress>();
		// The setting fm.icelink.localAddresses (comma-separated addresses, e.g. 127.0.0.1) takes
		// the place of the interfaces, so a machine can be kept to the addresses it names.
		String configured = System.getProperty("fm.icelink.localAddresses");
		try
		{
			if (configured != null)
			{
				for (String address : configured.split(","))
				{
					if (getAddressType(address.trim()) == addressType)
					{
						addresses.add(new ICELocalAddress(address.trim(), getMask(getAddressBytes(address.trim()).length, 128), 0));
					}
				}
				return addresses.toArray(new ICELocalAddress[0]);
			}
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!networkInterface.isUp() || networkInterface.isLoopback())
				{
					continue;
				}
				for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
				{
					InetAddress address = interfaceAddress.getAddress();
					boolean wanted = (addressType == AddressType.IPv4 && address instanceof Inet4Address) || (addressType == AddressType.IPv6 && address instanceof Inet6Address);
					if (wanted && !address.isLoopbackAddress() && !address.isLinkLocalAddress())
					{
						addresses.add(new ICELocalAddress(TransportAddress.sanitizeIPAddress(address.getHostAddress()), getMask(address.getAddress().length, interfaceAddress.getNetworkPrefixLength()), 0));
					}
				}
			}
		}
		catch (Exception ex)
		{
			fm.Log.warn("Could not list the local network addresses.", ex);
		}
		return addresses.toArray(new ICELocalAddress[0]);
	}

	private static String getMask(int length, int prefixLength) throws Exception
	{
		byte[] mask = new byte[length];
		for (int i = 0; i < length; i++)
		{
			int bits = Math.max(0, Math.min(8, prefixLength - 8 * i));
			mask[i] = (byte)(0xFF << (8 - bits));
		}
		return getAddress(mask);
	}
}
