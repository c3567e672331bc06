/*
 * Computes a 16-bit CRC one bit at a time, least significant bit first, with the reflected
 * polynomial 0x8408 and a start value of zero; the result is lowercase hex without leading zeros.
 */
package com.lanverex.tachoapp.io.checksum;

public class Crc16KermitChecksumCalculator implements ChecksumCalculator
{
    protected static final int REVERSED_POLYNOMIAL = 0x8408;

    protected int checksum = 0;

    public String getResult()
    {
        // The mask keeps 16 bits; a checksum of 0x0a1b gives "a1b", not "0a1b".
        return Long.toHexString(this.checksum & 0xFFFFL);
    }

    public void reset()
    {
        this.checksum = 0;
    }

    public void update(byte[] buffer, int offset, int count)
    {
        for (; count > 0; --count) {
            update(buffer[offset++]);
        }
    }

    public void update(byte[] buffer)
    {
        update( buffer, 0, buffer.length );
    }

    public void update(byte value)
    {
        // The mask stops a negative byte from sign-extending into the upper bits.
        checksum ^= value & 0xFF;

        for (int ii = 0; ii < 8; ++ii)
        {
            short lsb = ( short ) (checksum & 0x01);
            checksum >>= 1;
            if ( lsb == 0x01 )
            {
                checksum ^= REVERSED_POLYNOMIAL;
            }
        }
    }
}
