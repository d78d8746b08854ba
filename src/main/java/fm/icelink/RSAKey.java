/*
 * Holds the eight parts of an RSA key as byte arrays, each behind a getter and setter. Setters
 * store the array reference they are given and getters return that same reference, with no checks
 * on length, presence or consistency between the parts.
 */
package fm.icelink;

/**
 * An RSA key in its PKCS #1 parts, each a big-endian unsigned integer. A public key needs only
 * the modulus and the public exponent.
 */
public class RSAKey
{
    private byte[] _modulus;
    private byte[] _publicExponent;
    private byte[] _privateExponent;
    /**
     * Prime1 and prime2 are the two factors p and q of the modulus; exponent1 is d mod (p - 1),
     * exponent2 is d mod (q - 1), and the coefficient is the inverse of q mod p.
     */
    private byte[] _prime1;
    private byte[] _prime2;
    private byte[] _exponent1;
    private byte[] _exponent2;
    private byte[] _coefficient;

    public byte[] getModulus()
    {
        return _modulus;
    }

    public void setModulus(byte[] value)
    {
        _modulus = value;
    }

    public byte[] getPublicExponent()
    {
        return _publicExponent;
    }

    public void setPublicExponent(byte[] value)
    {
        _publicExponent = value;
    }

    public byte[] getPrivateExponent()
    {
        return _privateExponent;
    }

    public void setPrivateExponent(byte[] value)
    {
        _privateExponent = value;
    }

    public byte[] getPrime1()
    {
        return _prime1;
    }

    public void setPrime1(byte[] value)
    {
        _prime1 = value;
    }

    public byte[] getPrime2()
    {
        return _prime2;
    }

    public void setPrime2(byte[] value)
    {
        _prime2 = value;
    }

    public byte[] getExponent1()
    {
        return _exponent1;
    }

    public void setExponent1(byte[] value)
    {
        _exponent1 = value;
    }

    public byte[] getExponent2()
    {
        return _exponent2;
    }

    public void setExponent2(byte[] value)
    {
        _exponent2 = value;
    }

    public byte[] getCoefficient()
    {
        return _coefficient;
    }

    public void setCoefficient(byte[] value)
    {
        _coefficient = value;
    }
}
