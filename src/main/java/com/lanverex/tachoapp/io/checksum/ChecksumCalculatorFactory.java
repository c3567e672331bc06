/*
 * Creates a calculator per call, so each checksum run has its own state.
 */
package com.lanverex.tachoapp.io.checksum;

public interface ChecksumCalculatorFactory
{
    ChecksumCalculator create();
}
