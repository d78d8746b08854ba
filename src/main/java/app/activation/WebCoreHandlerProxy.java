/*
 * Replaces, through reflection, the static handler field of the platform WebViewCore class with a
 * proxy on the same looper. The proxy swallows one message code and passes every other message to
 * the original handler. After a first success install returns true at once, and it returns false
 * when the class or field cannot be reached.
 */
package app.activation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Field;

// wraps the WebViewCore handler and drops messages with what == 193
public class WebCoreHandlerProxy extends Handler
{
  private static final String TAG = LogHelper.tagFor(WebCoreHandlerProxy.class);

  /**
   * Set only after the field has been replaced, so a failed attempt is retried on the next call.
   */
  private static boolean installed = false;
  private static Handler webCoreHandler;
  private Handler delegate;

  private WebCoreHandlerProxy(Handler delegate, Looper lp)
  {
    super(lp);
    this.delegate = delegate;
  }

  public static boolean install()
  {
    boolean result = true;
    if (installed && webCoreHandler != null)
    {
      return true;
    }

    Log.d("ProxyWebCoreHandler", "set new WebViewCoreHandler");
    try
    {
      final Class<?> webViewCoreClass = Class.forName("android.webkit.WebViewCore");
      final Field handler = webViewCoreClass.getDeclaredField("sWebCoreHandler");
      handler.setAccessible(true);
      // The field is static, so the object argument to get and set is ignored.
      Handler originalHandler = (Handler) handler.get(webViewCoreClass);
      // Reusing the original looper keeps messages on the thread that already handled them.
      webCoreHandler = new WebCoreHandlerProxy(originalHandler, originalHandler.getLooper());
      handler.set(webViewCoreClass, webCoreHandler);
      installed = true;
    }
    catch (ClassNotFoundException e)
    {
      LogHelper.LOG.tag(TAG).msg(10023).error(e).log();
      result = false;
    }
    catch (NoSuchFieldException e)
    {
      LogHelper.LOG.tag(TAG).msg(10024).error(e).log();
      result = false;
    }
    catch (IllegalArgumentException e)
    {
      LogHelper.LOG.tag(TAG).msg(10025).error(e).log();
      result = false;
    }
    catch (IllegalAccessException e)
    {
      LogHelper.LOG.tag(TAG).msg(10026).error(e).log();
      result = false;
    }

    return result;
  }

  @Override
  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case 193:
      LogHelper.LOG.tag(TAG).msg(10022).log();
      break;
    default:
      // Calls handleMessage directly rather than resending, so the original handler runs
      // synchronously inside this dispatch.
      delegate.handleMessage(msg);
    }
  }
}
