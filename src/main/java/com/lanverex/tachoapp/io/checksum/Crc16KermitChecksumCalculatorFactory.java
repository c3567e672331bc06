/*
 * Supplies a new CRC calculator, starting from zero, on each create call.
 */
package com.lanverex.tachoapp.io.checksum;

public class Crc16KermitChecksumCalculatorFactory implements ChecksumCalculatorFactory
{
    public ChecksumCalculator create()
    {
        return new Crc16KermitChecksumCalculator();
    }
}
