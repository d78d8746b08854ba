package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Checks the mapped native library file: its last 256 bytes are an RSA block whose decrypted tail
 * must equal the SHA-256 of every byte before it.
 */
public class LibraryVerifier {

    static {
        LogHelper.init(LibraryVerifier.class);
    }

    // encoded public key necessary to check digital signature
    private static byte[] publicKeyEncoded = new byte[] {
            /* X.509-encoded RSA public key placeholder */
    };

    static {
        NativeCheck.check();
    }

    /**
     * find path to the native library
     *
     * @param mapsFile
     *            list of all librarys currently mapped into memory
     * @return
     *            path to the library (libnb.so)
     * @throws IOException
     */
    private static String findLibraryPath(File mapsFile) throws IOException {
        FileReader inputReader = new FileReader(mapsFile);
        String line;
        String result = "";
        BufferedReader bufInputReader = new BufferedReader(inputReader);

        while ((line = bufInputReader.readLine()) != null) {
            // The first maps line that ends in "libnb.so" and contains this app's package name
            // wins. With no match the empty path is returned, and the existence check in
            // verifySignature then throws.
            if (line.endsWith("libnb.so") && line.contains(AppContext.INSTANCE.getContext().getPackageName())) {
                bufInputReader.close();
                // The path is the last space-separated field of the maps line.
                return line.substring(line.lastIndexOf(" ") + 1, line.length());
            }
        }

        bufInputReader.close();

        return result;
    }

    public static boolean verifySignature() throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        //find the paths to the maps file which has information about all mapped files
        File mapsFile = new File("/proc/self/maps");

        if (!mapsFile.exists()) {
            throw new IOException("Could not find proc maps file");
        }


        String nblibPath = findLibraryPath(mapsFile);
        File nblib = new File(nblibPath);

        if (!nblib.exists()) {
            throw new IOException("Could not find libnb file");
        }

        // read public key
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            // Falls back to the "BC" provider if the default one has no RSA KeyFactory. If that
            // provider is absent too, NoSuchProviderException propagates.
            keyFactory = KeyFactory.getInstance("RSA", "BC");
        }

        X509EncodedKeySpec x509PublicKey = new X509EncodedKeySpec(publicKeyEncoded);
        PublicKey publicKey = keyFactory.generatePublic(x509PublicKey);

        // verify to prevent manipulation
        InputStream libraryData = new FileInputStream(nblib);
        byte[] calculatedHash;
        byte[] encryptedHash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA256");

            // The trailing 256 bytes (a 2048-bit RSA block) are the signature and are excluded from
            // the hash. For a 10,000-byte file, 9,744 bytes are hashed in chunks of 8,192 and 1,552. A
            // file under 256 bytes skips hashing, and readFully below then throws.
            long remainingLength = nblib.length() - 256L;

            // let's calculate the library hash without the signature part, because hash and signature will be compared at the end
            while (remainingLength > 0) {
                long localBufferSize = Math.min(remainingLength, 8192L);
                byte[] data = readFully(libraryData, (int) localBufferSize);
                digest.update(data);
                remainingLength -= localBufferSize;
            }

            calculatedHash = digest.digest();
            // The stream now sits exactly at the start of the signature block.
            encryptedHash = readFully(libraryData, 256);
        } finally {
            libraryData.close();
        }

        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] libraryHash = cipher.doFinal(encryptedHash);
        byte[] decodedHash = new byte[32];

        // Only the last 32 bytes, the SHA-256 length, are compared, so any padding or digest
        // prefix before them is ignored. A decrypted block shorter than 32 bytes makes this copy
        // throw.
        System.arraycopy(libraryHash, libraryHash.length - 32, decodedHash, 0,
                decodedHash.length);

        return Arrays.equals(calculatedHash, decodedHash);
    }

    /**
     * A single read may return fewer bytes than asked, hence the loop. If the stream ends early
     * this throws, so callers never get a partly filled array.
     */
    private static byte[] readFully(InputStream data, int length) throws IOException {
        byte[] result = new byte[length];
        int offset = 0;

        while (offset < result.length) {
            int read = data.read(result, offset, result.length - offset);
            if (read < 0) {
                break;
            }
            offset += read;
        }

        if (offset < result.length) {
            throw new IOException("read failed");
        }

        return result;
    }


    /**
     * Processes the data with the block cipher in CTR mode, so this mode works exactly
     * the same for encryption and decryption.
     *
     * @param key
     *          cipher key
     * @param iv
     *          Initialization vector / counter
     * @param file
     *          Data which should be processed
     */
    public static byte[] aesCtr(byte[] key, byte[] iv, byte[] file) {
        // CTR mode XORs the data with encrypted counter blocks, so one call both encrypts and
        // decrypts. The counter is a copy, so iv is left unchanged.
        BlockCipher cipher = new BlockCipher();
        cipher.init(key);

        // for each block
        byte[] counter = java.util.Arrays.copyOf(iv, iv.length);
        byte[] result = new byte[file.length];

        for (int i = 0; i <= file.length; i += 16) {
            byte[] encCounter = new byte[16];
            cipher.encryptBlock(counter, encCounter);

            // for each byte in a block
            int limit = (i + 16 > result.length ? result.length - i : 16);

            for (int j = 0; j < limit; j++) {
                result[i + j] = (byte) (file[i + j] ^ encCounter[j]);
            }

            // raise the counter
            int counterIndex = counter.length - 1;

            // Big-endian increment: a byte that wraps to 0 carries into the byte before it. A
            // carry out of index 0 is dropped, so the counter wraps around.
            while (true) {
                counter[counterIndex]++;
                if (counter[counterIndex] != 0 || counterIndex == 0) {
                    break;
                }
                counterIndex--;
            }
        }

        return result;
    }


    public static byte[] aesCtrDecrypt(byte[] key, byte[] iv, byte[] file) {
        return aesCtr(key, iv, file);
    }
}
