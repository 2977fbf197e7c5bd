package com.garrotia.coin.data;

import com.samskivert.util.Comparators;
import com.garrotia.io.SimpleStreamableObject;

/**
 * Contains public information on an offer to buy or sell.
 */
public class CoinExOfferInfo extends SimpleStreamableObject
    implements Comparable<CoinExOfferInfo>
{
    public int offerId;
    public boolean buy;
    public short price;
    public short volume;

    /**
     * Compares this offer with another using the ID to make a unique decision. Serves as a
     * tie-breaker on equal prices.
     */
    @Override
    public int compareTo(CoinExOfferInfo that)
    {
        // Orders by offerId alone, so price and side play no part; callers wanting price order
        // must sort by price first.
        return Comparators.compare(this.offerId, that.offerId);
    }
}
