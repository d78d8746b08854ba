package fm.icelink;

/**
 * A local address to gather candidates on, with its subnet mask (dotted, may be null) and the
 * speed of its adapter in bits per second (0 when unknown).
 */
public class ICELocalAddress
{
	private String _ipAddress;
	private String _mask;
	private long _adapterSpeed;

	public ICELocalAddress(String ipAddress, String mask, long adapterSpeed)
	{
		_ipAddress = ipAddress;
		_mask = mask;
		_adapterSpeed = adapterSpeed;
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	public String getMask()
	{
		return _mask;
	}

	public long getAdapterSpeed()
	{
		return _adapterSpeed;
	}

	/**
	 * True when the address is in this address's subnet. Without a mask only the address itself
	 * counts.
	 */
	public boolean isLocalAddress(String ipAddress)
	{
		try
		{
			byte[] local = LocalNetwork.getAddressBytes(_ipAddress);
			byte[] other = LocalNetwork.getAddressBytes(ipAddress);
			byte[] mask = _mask == null ? null : LocalNetwork.getAddressBytes(_mask);
			if (local.length != other.length || (mask != null && mask.length != local.length))
			{
				return false;
			}
			for (int i = 0; i < local.length; i++)
			{
				int m = mask == null ? 0xFF : mask[i] & 0xFF;
				if ((local[i] & m) != (other[i] & m))
				{
					return false;
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
}
