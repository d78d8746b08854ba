/*
 * Builds a TLS socket factory whose trust decision rests on a pinned serial number. The server
 * must present exactly one certificate, and its serial number must equal the stored value. The
 * companion hostname verifier logs the host and accepts it, which leaves the serial comparison in
 * checkServerTrusted as the deciding server check. Client certificates are always refused.
 */
package app.activation;

import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CertificatePinTrustManager implements X509TrustManager
{
  private static final String TAG = LogHelper.tagFor(CertificatePinTrustManager.class);

  /**
   * The comparison uses compareTo, so only the numeric value of the certificate serial matters.
   */
  private BigInteger expectedSerial = new BigInteger("11337252888665319974");

  public static HostnameVerifier createHostnameVerifier()
  {
    // hostname verification is disabled;
    // the trust manager checks the serial number of the server certificate
    return new HostnameVerifier()
    {
      @Override
      public boolean verify(String hostname, SSLSession session)
      {
        int ltLine = 10017;
        LogHelper.LOG.tag(TAG).msg(ltLine).detail(hostname).log();
        return true;
      }
    };
  }

  /**
   * Null key managers and a null SecureRandom make SSLContext use its defaults. The single trust
   * manager here replaces the platform trust store for sockets made by this factory.
   */
  public static final SSLSocketFactory createSocketFactory()//
      throws KeyManagementException, NoSuchAlgorithmException
  {
    SSLSocketFactory sf;

    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, new TrustManager[]//
    { new CertificatePinTrustManager() }, null);
    sf = ctx.getSocketFactory();

    return sf;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)//
      throws CertificateException
  {
    int ltLine = 10011;
    LogHelper.LOG.tag(TAG).msg(ltLine).text(authType).msg(ltLine + 1).log();
    // Always throws, so this manager never accepts a client certificate.
    throw new CertificateException("CLIENT_AUTH_NOT_SUPPORTED");
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)//
      throws CertificateException
  {
    // dump certchain
    for (X509Certificate cert : chain)
    {
      LogHelper.LOG.tag(TAG).msg(10013).text(cert.toString()).log();
    }
    // verify chain
    boolean trusted = true;
    // A chain of 2 certificates, such as a leaf plus an intermediate, fails here before its serial
    // is examined.
    if (chain.length != 1)
    {
      LogHelper.LOG.tag(TAG).msg(10014).number(chain.length).log();
      throw new CertificateException("invalid chain length");
    }
    // check leaf certificate
    else
    {
      // check the serial number
      if (chain[0].getSerialNumber().compareTo(expectedSerial) != 0)
      {
        LogHelper.LOG.tag(TAG).msg(10015).text(chain[0].toString()).log();
        trusted = false;
      }
    }
    // Reached only with a one-element chain, so trusted is false exactly when the leaf serial
    // differed.
    if (!trusted)
    {
      throw new CertificateException("invalid certificate");
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    LogHelper.LOG.tag(TAG).msg(10016).log();
    return null;
  }
}
