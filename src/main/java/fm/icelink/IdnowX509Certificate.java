package fm.icelink;

/**
 * Class to provide a SHA256 fingerprint for IceLink, even though the Certificate is not of class X509Certificate
 *
 */
class IdnowX509Certificate extends X509Certificate {

    protected String idnowSha256Fingerprint;

     /**
     * Set the SHA256 fingerprint string.
     * 
     * @param sha256FingerprintString the fixed Sha256Fingerprint String
     */
    public void setSha256FingerprintStringIdnow(String sha256FingerprintString) {
        this.idnowSha256Fingerprint = sha256FingerprintString;
    }

    /**
     * A string representation of the SHA-256 fingerprint.
     * 
     * @return the fingerprint.
     */
    @Override
    public String getSha256FingerprintString() throws Exception {
        // Returns null until a value is set. IdnowCertificate.toX509 sets it as lowercase hex
        // without separators.
        return this.idnowSha256Fingerprint;
    }

}
