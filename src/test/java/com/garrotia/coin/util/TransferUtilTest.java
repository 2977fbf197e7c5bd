/*
 * Checks that the expected fees equal the three arguments multiplied and divided by 100, with any
 * fraction rounded up, from zero up to the full amount.
 */
package com.garrotia.coin.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TransferUtilTest
{
    @Test
    public void feeIsRoundedUpAndSpansZeroToAll ()
    {
        assertEquals(2, TransferUtil.calculateFee((short)9, 4, (byte)5)); // 1.8 rounds up
        // 1*1*5/100 is only 0.05 but still becomes 1, so a nonzero rate never yields zero.
        assertEquals(1, TransferUtil.calculateFee((short)1, 1, (byte)5));
        assertEquals(3, TransferUtil.calculateFee((short)10, 3, (byte)10)); // exact, not rounded
        assertEquals(0, TransferUtil.calculateFee((short)10, 3, (byte)0));
        assertEquals(30, TransferUtil.calculateFee((short)10, 3, (byte)100));
    }
}
