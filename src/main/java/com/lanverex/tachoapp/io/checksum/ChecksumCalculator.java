/*
 * Incremental checksum: bytes go in through the update overloads, getResult reports the value as
 * text, reset starts over.
 */
package com.lanverex.tachoapp.io.checksum;

public interface ChecksumCalculator
{
    public String getResult();
    public void reset();
    public void update(byte[] buffer, int offset, int count);
    public void update(byte[] buffer);
    public void update(byte value);
}
