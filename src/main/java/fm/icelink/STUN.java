package fm.icelink;

import fm.Encoding;

/**
 * STUN credential keys (RFC 5389 15.4): the short-term key is the password's UTF-8 bytes, the
 * long-term key the MD5 of "username:realm:password".
 */
public class STUN
{
	public static byte[] createShortTermKey(String password)
	{
		return Encoding.getUTF8().getBytes(password);
	}

	public static byte[] createLongTermKey(String username, String realm, String password)
	{
		return Crypto.getMd5Hash(fm.StringExtensions.concat(username, ":", realm, ":", password));
	}
}
