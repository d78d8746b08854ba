/*
 * Encrypts and decrypts data with AES in counter mode, using one class-wide key and a 16-byte
 * counter seeded from the device challenge. Each encrypt or decrypt uses the current counter and
 * then advances it by the number of blocks processed, so both ends must handle the same lengths in
 * the same order.
 */
package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.SdkException;

import java.util.Arrays;

public class SecureChannel {
  private static final String TAG = "HW/" + LogHelper.getTag(SecureChannel.class);

  // 32-byte key; insert the real key material here
  private static final byte[] KEY = new byte[32];

  private byte[] iv;

  /**
   * Throws SdkException unless the initial counter is exactly 16 bytes.
   */
  public SecureChannel(final ComponentType componentId, final byte[] i) throws SdkException {
    if (i.length != 16) {
      LogHelper.LOG.tag(TAG).appendValue(ErrorCode.ERROR_CRYPTOGUARD_INVALID_IV_LENGTH.toString())
                .append(10678).appendValue(i.length).log();
      throw new SdkException(componentId, ErrorCode.ERROR_CRYPTOGUARD_INVALID_IV_LENGTH.code);
    }
    this.iv = i;
  }

  private void advanceCounter(final int length) {
    // Blocks are ceil(length / 16): 20 bytes gives 2, 0 gives 0. Each step adds one to the counter
    // read as a big-endian number; for example …00 ff becomes …01 00. A counter that is all ff
    // throws IllegalArgumentException.
    int nrOfBlocks = length % 16 == 0 ? length / 16 : (length / 16) + 1;

    nextBlock:
    for (int i = 0; i < nrOfBlocks;) {
      byte[] oldValue = this.iv;
      byte[] newValue = oldValue.clone();

      for (int k = oldValue.length - 1; k >= 0; k--) {
        int bt = oldValue[k] & 0xff;
        if (bt != 0xff) {
          newValue[k] = (byte) (bt + 1);

          Arrays.fill(newValue, k + 1, oldValue.length, (byte) 0);

          this.iv = newValue;
          
          ++i;
          
          continue nextBlock;
        }
      }

      throw new IllegalArgumentException(Arrays.toString(oldValue)); // counter overflow: all bytes are ff
    }
  }

  protected static final byte[] requestChallenge() {
    new MessageBuffer(null);
    return MessageBuffer.buildRequest(VrRequestType.SCSI_VR_REQUEST_IN, VrRequest.VR_GET_CHALLENGE, 16, 3);
  }

  protected final byte[] encrypt(final byte[] data) {
    byte[] result = LibraryVerifier.aesCtr(KEY, this.iv, data);
    advanceCounter(data.length);
    return result;
  }

  protected final byte[] decrypt(final byte[] data) {
    byte[] result = LibraryVerifier.aesCtrDecrypt(KEY, this.iv, data);
    advanceCounter(data.length);
    return result;
  }

}
