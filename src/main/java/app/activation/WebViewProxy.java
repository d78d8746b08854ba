package app.activation;

import android.os.Build;
import android.webkit.WebView;

import com.selrira.midapp.ast.sdk.configuration.ConfigStorage;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public class WebViewProxy
{
  private static final String TAG = LogHelper.tagFor(WebViewProxy.class);
  private static final SdkInterface sdk = new SdkInterface();

  private static Proxy proxy;

  public synchronized static Proxy getProxy()
  {
    return proxy;
  }

  public synchronized static void attachWebView(WebView view)
  {
    initProxy();
    sdk.nb_19(view);

    // Newer platform levels skip the handler hook entirely.
    if (Build.VERSION.SDK_INT <= 18)
    {
      WebCoreHandlerProxy.install();
    }
  }

  public synchronized static boolean isHostAllowed(String url)
  {
    boolean result = true;
    try
    {
      URL hostUrl = new URL(url);
      String hostname = hostUrl.getHost();
      int ltLine = 10019;
      LogHelper.LOG.tag(TAG).msg(ltLine).text(hostname).log();
      result = sdk.nb_18(hostname);
    }
    catch (MalformedURLException e)
    {
      int ltLine = 10020;
      LogHelper.LOG.tag(TAG).msg(ltLine).text(url).error(e).msg(ltLine + 1).log();
      // An unparsable URL is allowed rather than blocked.
      result = true;
    }
    return result;
  }

  private synchronized static void initProxy()
  {
    byte[] certs;
    try
    {
      final byte[] rawCerts = ConfigStorage.INSTANCE.readTrustedCerts();
      certs = ByteUtils.appendNullByte(rawCerts);
    }
    catch (IOException e)
    {
      int ltLine = 10018;
      LogHelper.LOG.tag(TAG).msg(ltLine).log();
      // On a read failure a single zero byte is passed, so nb_17 is still called and a proxy is
      // still created.
      certs = new byte[1];
    }
    final int port = sdk.nb_17(certs);
    final InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
    // Each attach replaces the stored proxy, so getProxy returns the one from the latest attach,
    // or null before any attach.
    proxy = new Proxy(Proxy.Type.HTTP, address);
  }

  public synchronized static void detachWebView(WebView view)
  {
    sdk.nb_20(view);
  }
}
