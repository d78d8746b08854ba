/*
 * Adapts a fixed X.509 certificate and RSA private key to the Certificate API: setCertFromDER
 * parses DER bytes into the certificate field, setKey rebuilds the private key from RSAKey
 * component arrays, and the getters read straight from those two objects. setCertFromDER must run
 * before any certificate getter, since each one dereferences that field. Regeneration,
 * auto-regeneration, signature algorithm and ASN.1 export throw UnsupportedOperationException, and
 * the expiry checks return false, so the certificate is used exactly as given. toX509 hands out
 * only the hex SHA-256 fingerprint.
 */
package fm.icelink;

import de.valvidex.sdk.Util_Log;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Date;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * <p>
 * IceLink Certificate backed by a fixed X.509 certificate and RSA private key.
 * </p>
 *
 */
public class IdnowCertificate extends Certificate {

    private final String LOGTAG = "IDNOW_IDNOW_CERTIFICATE";

    /**
     * Null until setCertFromDER or clone fills it; every certificate getter and both fingerprint
     * methods dereference it.
     */
    protected java.security.cert.X509Certificate certFromKeystore;

    /**
     * May stay null, in which case getKey returns null instead of an RSAKey.
     */
    protected RSAPrivateCrtKey keyFromKeystore;

    public IdnowCertificate() {
        IdnowX509Certificate.class.getName();
    }

    public void setCertFromDER(byte [] certificateDer) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // The factory returns a generic Certificate, so the cast expects X.509 content; a
            // mismatch throws here and is handled by the catch below.
            this.setCertFromKeystore((java.security.cert.X509Certificate)certFactory
                    .generateCertificate(new ByteArrayInputStream(certificateDer)));
            // The fingerprints are computed only after the field is stored, because both methods
            // read it.
            Util_Log.d(LOGTAG, String.format("Using fixed X509 certificate with fingerprint SHA1: %s / SHA256: %s",
                    this.byteArray2Hex(getSha1Fingerprint()),
                    this.byteArray2Hex(getSha256Fingerprint())));
        } catch (Exception ex) {
            String msg = String.format("Problem parsing X509 from DER representation: %s", ex.getMessage());
            Util_Log.e(LOGTAG, msg, ex);
            // Parsing failures become unchecked, so callers receive a RuntimeException wrapping
            // the original cause.
            throw new RuntimeException(ex);
        }

    }

    void setCertFromKeystore(java.security.cert.X509Certificate cert) {
        this.certFromKeystore = cert;
    }

    void setKeyFromKeystore(RSAPrivateCrtKey key) {
        this.keyFromKeystore = key;
    }

    @Override
    public Certificate clone() {
        // The copy shares the same certificate and key objects rather than parsing them again.
        IdnowCertificate ret = new IdnowCertificate();
        ret.setCertFromKeystore(this.certFromKeystore);
        ret.setKeyFromKeystore(this.keyFromKeystore);
        return ret;
    }

    @Override
    public boolean getAutoRegenerate() {
        // A fixed certificate cannot be regenerated, so this getter and the regenerate and
        // setAutoRegenerate methods throw instead of acting.
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getBytes() throws Exception {
        return this.certFromKeystore.getEncoded();
    }

    @Override
    public Date getEffectiveDate() {
        return this.certFromKeystore.getNotBefore();
    }

    @Override
    public Date getExpirationDate() {
        return this.certFromKeystore.getNotAfter();
    }

    @Override
    public boolean getIsExpired() {
        // Validity is not checked here; the certificate counts as current whatever
        // getExpirationDate returns.
        return false;
    }

    @Override
    public boolean getIsExpiring() {
        return false;
    }

    @Override
    public String getIssuerName() {
        // RFC 1779 form writes attributes as "CN=..., O=...", the shape getCnFromDn matches, and
        // only the common name is returned.
        return getCnFromDn(this.certFromKeystore.getIssuerX500Principal().getName(X500Principal.RFC1779));
    }

    /**
     * Returns the text after the last "CN=", up to the next comma or the end of the name. For
     * example, "CN=foo, O=Bar" gives "foo". A CN in final position is read to the end of the name.
     */
    protected String getCnFromDn(String dn) {

        String regExp = ".*CN=([^,]+)";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(dn);
        // A name with no CN attribute, such as "O=Bar", fails the match and throws.
        if (!m.find()) {
            throw new RuntimeException(String.format("Unable to retrieve CN from %s", dn));
        }

        return m.group(1);
    }

    @Override
    public RSAKey getKey() {

        RSAKey retVal;
        if (this.keyFromKeystore != null) {
            retVal = new RSAKey();
            // toByteArray gives big-endian two's-complement, so a component with its top bit set
            // gains a leading zero byte, e.g. 255 becomes {0x00, 0xFF}; setKey reads the arrays
            // back with new BigInteger(byte[]), keeping each value positive.
            retVal.setModulus(this.keyFromKeystore.getModulus().toByteArray());
            retVal.setPublicExponent(this.keyFromKeystore.getPublicExponent().toByteArray());
            retVal.setPrivateExponent(this.keyFromKeystore.getPrivateExponent().toByteArray());
            retVal.setPrime1(this.keyFromKeystore.getPrimeP().toByteArray());
            retVal.setPrime2(this.keyFromKeystore.getPrimeQ().toByteArray());
            retVal.setExponent1(this.keyFromKeystore.getPrimeExponentP().toByteArray());
            retVal.setExponent2(this.keyFromKeystore.getPrimeExponentQ().toByteArray());
            retVal.setCoefficient(this.keyFromKeystore.getCrtCoefficient().toByteArray());
        } else {
            retVal = null;
        }

        return retVal;
    }

    @Override
    byte[] getSerialNumber() {
        return this.certFromKeystore.getSerialNumber().toByteArray();
    }

    @Override
    public byte[] getSha1Fingerprint() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // Both fingerprints hash the full DER encoding, the same bytes getBytes returns.
        return md.digest(this.certFromKeystore.getEncoded());
    }

    @Override
    public byte[] getSha256Fingerprint() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(this.certFromKeystore.getEncoded());
    }

    @Override
    X509AlgorithmIdentifier getSignatureAlgorithm() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSubjectName() {
        return getCnFromDn(this.certFromKeystore.getSubjectX500Principal().getName(X500Principal.RFC1779));
    }

    @Override
    public void regenerate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void regenerate(Date from) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAutoRegenerate(boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setKey(RSAKey key) {
        try {
            // Each array is read as signed two's-complement, the form getKey produces, so a
            // component whose top bit is set needs a leading zero byte to stay positive.
            RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(new BigInteger(key.getModulus()),
                    new BigInteger(key.getPublicExponent()),
                    new BigInteger(key.getPrivateExponent()),
                    new BigInteger(key.getPrime1()),
                    new BigInteger(key.getPrime2()),
                    new BigInteger(key.getExponent1()),
                    new BigInteger(key.getExponent2()),
                    new BigInteger(key.getCoefficient()));

            KeyFactory fact = KeyFactory.getInstance("RSA");
            this.keyFromKeystore =
                    (RSAPrivateCrtKey) fact.generatePrivate(keySpec);

            Util_Log.d(LOGTAG, "Using fixed RSA key");
        } catch (Exception ex) {
            String msg = String.format("Problem creating new RSA key: %s", ex.getMessage());
            Util_Log.e(LOGTAG, msg, ex);
            // Any failure, including a null component array, surfaces as a RuntimeException
            // carrying the message.
            throw new RuntimeException(msg, ex);
        }
    }

    @Override
    ASN1Sequence toAsn1() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    X509Certificate toX509() throws Exception {
        IdnowX509Certificate ret = new IdnowX509Certificate();
        // The returned object carries only the SHA-256 fingerprint as lowercase hex, which callers
        // read through getSha256FingerprintString.
        ret.setSha256FingerprintStringIdnow(this.byteArray2Hex(this.getSha256Fingerprint()));
        return ret;
    }

    private String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // %02x prints a Byte as its unsigned value padded to two digits, so {0x0F, (byte)0xAB}
            // becomes "0fab".
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
    
}
