package com.garrotia.coin.util;

/**
 * Utility methods for coin transfers.
 */
public class TransferUtil
{
    /**
     * Returns the fee of feePercent percent (0-100) on price times volume, rounded up so that
     * the house never loses its fee to rounding. For example, 5% of 1 coin at 1 is a fee of 1.
     */
    public static int calculateFee (short price, int volume, byte feePercent)
    {
        return (int)(((long)price * volume * feePercent + 99) / 100);
    }
}
