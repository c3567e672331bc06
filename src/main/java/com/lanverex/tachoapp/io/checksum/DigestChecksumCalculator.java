/*
 * Adapts a MessageDigest to the calculator interface and reports the digest as zero-padded
 * lowercase hex.
 */
package com.lanverex.tachoapp.io.checksum;

import java.math.BigInteger;
import java.security.MessageDigest;

public class DigestChecksumCalculator implements ChecksumCalculator
{
    protected final MessageDigest digest;
    protected final String format;

    public DigestChecksumCalculator(MessageDigest digest)
    {
        this.digest = digest;
        // Two hex digits per digest byte: a 32-byte digest gives "%1$064x", which keeps leading
        // zero bytes.
        this.format = "%1$0" + (2 * digest.getDigestLength()) + "x";
    }

    public String getResult()
    {
        // digest() also resets the MessageDigest, so a second call reports the digest of no input;
        // signum 1 keeps the BigInteger non-negative.
        return String.format(this.format, new BigInteger( 1, digest.digest() ));
    }

    public void reset()
    {
        digest.reset();
    }

    public void update(byte[] buffer, int offset, int count)
    {
        digest.update(buffer, offset, count);
    }

    public void update(byte[] buffer)
    {
        digest.update(buffer);
    }

    public void update(byte value)
    {
        digest.update(value);
    }
}
