package app.activation;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.AstMessagingListener;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * This static class handles callbacks from native library.
 * Through the use of several static classes the messaging callbacks
 * will be dispatched.
 */
public class MessagingCallbacks {

  /**
   * The log tag.
   */
  private static final String LOG_TAG = LogHelper.tagOf(MessagingCallbacks.class);

  /**
   * AstMessagingListener Impl to report callbacks back to ui.
   */
  static AstMessagingListener listener;

  /**
   * Constructor
   *
   * @param listener
   *     {@link MessagingCallbacks#listener}
   */
  public MessagingCallbacks(final AstMessagingListener listener) {
    super();
    // The field is static, so each new instance replaces the listener for every dispatcher, and
    // the latest instance receives all callbacks. Until one is built the field is null. The
    // resulting NullPointerException is caught in each dispatch and raised as an alert.
    MessagingCallbacks.listener = listener;
  }

  /**
   * Fetches the pending messaging data from the native library and passes it
   * to every messaging dispatcher.
   */
  public static void dispatchEvents() {

    final SdkInterface sdk = new SdkInterface();
    final int result = sdk.nb_15();

    /*
     Nothing to dispatch.
     */
    if (result != -1) {
      return;
    }

    // All five dispatchers receive the same entry. info[0] is the status and info[1] to info[3]
    // are data blocks. Each dispatcher takes as many blocks as its callback needs.
    final Object[] info = sdk.nb_12(0);
    final Integer returnInt = (Integer) info[0];
    final byte[] returnBytes1 = (byte[]) info[1];
    final byte[] returnBytes2 = (byte[]) info[2];

    // Each dispatch catches its own Throwable, so a listener that throws does not stop the
    // remaining callbacks.
    MessagingCallbacks.CreateIdentityCallback.dispatch(returnInt, returnBytes1, returnBytes2);
    MessagingCallbacks.ExportIdentityCallback.dispatch(returnInt, returnBytes1);
    MessagingCallbacks.GetCertificatesCallback.dispatch(returnInt, returnBytes1, returnBytes2, (byte[]) info[3]);
    MessagingCallbacks.ImportEndCallback.dispatch(returnInt);
    MessagingCallbacks.DeleteIdentityCallback.dispatch(returnInt);
  }

  /**
   * This method lists all callback classes.
   *
   * @return one entry per callback class
   */
  public static Object[][] listCallbackClasses() {

    final List<Object> result = new ArrayList<Object>();

    // Entries are listed in the same order in which dispatchEvents calls the dispatchers.
    result.add(ClassNames.describe(CreateIdentityCallback.class));
    result.add(ClassNames.describe(ExportIdentityCallback.class));
    result.add(ClassNames.describe(GetCertificatesCallback.class));
    result.add(ClassNames.describe(ImportEndCallback.class));
    result.add(ClassNames.describe(DeleteIdentityCallback.class));

    // toArray fills this exactly sized array in place. Every describe result must be an Object[]
    // or null, otherwise toArray throws ArrayStoreException.
    final Object[][] cls = new Object[result.size()][];
    result.toArray(cls);

    return cls;
  }

  /**
   * This static class for delete identity callback.
   */
  public static class DeleteIdentityCallback {

    /**
     * Helper method to dispatch the callback.
     *
     * @param returnInt
     *     the status code indicates the result
     */
    public static void dispatch(final int returnInt) {
      LogHelper.LOG.tag(MessagingCallbacks.LOG_TAG)
          .code(10545)
          .log();
      // Listener exceptions are never rethrown to the caller. They are logged and reported through
      // doAlert with a code specific to this callback.
      try {
        MessagingCallbacks.listener.onDeleteIdentityEnd(AstStatus.findOrMiss(returnInt));
      } catch (final Throwable exception) {
        LogHelper.LOG.tag(LOG_TAG)
            .code(10546)
            .error(exception)
            .code(10547)
            .log();
        new SdkInterface().doAlert(AstDeviceType.VIRTUALDEVICE.getKey(),
            ComponentType.JNI_MESSAGING_LISTENER.getCode(),
            UncheckedExceptionCode.UNCHECKED_EXCEPTION_ON_DELETE_IDENTITY_END.code);
      }
    }
  }

  /**
   * This static class for import end callback.
   */
  public static class ImportEndCallback {

    /**
     * Helper method to dispatch the callback.
     *
     * @param returnInt
     *     the status code indicates the result
     */
    public static void dispatch(final int returnInt) {
      LogHelper.LOG.tag(MessagingCallbacks.LOG_TAG)
          .code(10542)
          .log();
      // As with the other dispatchers, a throwing listener is logged and alerted with the
      // import-end code.
      try {
        MessagingCallbacks.listener.onImportEnd(AstStatus.findOrMiss(returnInt));
      } catch (final Throwable exception) {
        LogHelper.LOG.tag(LOG_TAG)
            .code(10543)
            .error(exception)
            .code(10544)
            .log();
        new SdkInterface().doAlert(AstDeviceType.VIRTUALDEVICE.getKey(),
            ComponentType.JNI_MESSAGING_LISTENER.getCode(),
            UncheckedExceptionCode.UNCHECKED_EXCEPTION_ON_IMPORT_END.code);
      }
    }
  }

  /**
   * This static class for get certificates callback.
   */
  public static class GetCertificatesCallback {

    /**
     * Helper method to dispatch the callback.
     *
     * @param returnInt
     *     the status code indicates the result
     * @param returnBytes1
     *     the first data block
     * @param returnBytes2
     *     the second data block
     * @param returnBytes3
     *     the third data block
     */
    public static void dispatch(final int returnInt,
        final byte[] returnBytes1,
        final byte[] returnBytes2,
        final byte[] returnBytes3) {

      LogHelper.LOG.tag(MessagingCallbacks.LOG_TAG)
          .code(10539)
          .log();
      // All three data blocks are passed through as given; null blocks are not replaced.
      try {
        MessagingCallbacks.listener.onGetCertificatesEnd(AstStatus.findOrMiss(returnInt),
            returnBytes1,
            returnBytes2,
            returnBytes3);
      } catch (final Throwable exception) {
        LogHelper.LOG.tag(LOG_TAG)
            .code(10540)
            .error(exception)
            .code(10541)
            .log();
        new SdkInterface().doAlert(AstDeviceType.VIRTUALDEVICE.getKey(),
            ComponentType.JNI_MESSAGING_LISTENER.getCode(),
            UncheckedExceptionCode.UNCHECKED_EXCEPTION_ON_GET_CERTIFICATES_END.code);
      }
    }
  }

  /**
   * This static class for export identity callback.
   */
  public static class ExportIdentityCallback {

    /**
     * Helper method to dispatch the callback.
     *
     * @param returnInt
     *     the status code indicates the result
     * @param returnBytes1
     *     the exported data
     */
    public static void dispatch(final int returnInt, final byte[] returnBytes1) {

      LogHelper.LOG.tag(MessagingCallbacks.LOG_TAG)
          .code(10535)
          .status(AstStatus.find(returnInt))
          .code(10536)
          .log();
      // The log above uses find, while the listener gets findOrMiss. A throwing listener is
      // alerted with the export code.
      try {
        MessagingCallbacks.listener.onExportIdentityEnd(AstStatus.findOrMiss(returnInt), returnBytes1);
      } catch (final Throwable exception) {
        LogHelper.LOG.tag(LOG_TAG)
            .code(10537)
            .error(exception)
            .code(10538)
            .log();
        new SdkInterface().doAlert(AstDeviceType.VIRTUALDEVICE.getKey(),
            ComponentType.JNI_MESSAGING_LISTENER.getCode(),
            UncheckedExceptionCode.UNCHECKED_EXCEPTION_ON_EXPORT_IDENTITY_END.code);
      }
    }
  }

  /**
   * This static class for create identity callback.
   */
  public static class CreateIdentityCallback {

    /**
     * Helper method to dispatch the callback.
     *
     * @param returnInt
     *     the status code indicates the result
     * @param returnBytes1
     *     the first data block
     * @param returnBytes2
     *     the second data block
     */
    public static void dispatch(final int returnInt, final byte[] returnBytes1, final byte[] returnBytes2) {
      LogHelper.LOG.tag(MessagingCallbacks.LOG_TAG)
          .code(10532)
          .log();
      // A throwing listener is logged and alerted with the create-identity code.
      try {
        MessagingCallbacks.listener.onCreateIdentityEnd(AstStatus.findOrMiss(returnInt), returnBytes1, returnBytes2);
      } catch (final Throwable exception) {
        LogHelper.LOG.tag(LOG_TAG)
            .code(10533)
            .error(exception)
            .code(10534)
            .log();
        new SdkInterface().doAlert(AstDeviceType.VIRTUALDEVICE.getKey(),
            ComponentType.JNI_MESSAGING_LISTENER.getCode(),
            UncheckedExceptionCode.UNCHECKED_EXCEPTION_ON_CREATE_IDENTITY_END.code);
      }
    }
  }
}
