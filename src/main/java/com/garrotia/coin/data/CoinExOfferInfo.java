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
     * Compares this offer with another using price and the ID to make a unique decision. The ID
     * serves as a tie-breaker on equal prices.
     */
    @Override
    public int compareTo(CoinExOfferInfo that)
    {
        // best price first, as CoinExOffer sorts: bids highest first, asks lowest first
        int cmp = this.buy ? (that.price - this.price) : (this.price - that.price);
        return (cmp != 0) ? cmp : Comparators.compare(this.offerId, that.offerId);
    }
}
