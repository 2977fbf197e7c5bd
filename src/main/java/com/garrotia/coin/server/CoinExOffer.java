package com.garrotia.coin.server;

import java.sql.Timestamp;

/**
 * Describes an offer to buy or sell.
 */
public class CoinExOffer
    implements Comparable<CoinExOffer>
{
    public int offerId;
    public String serverId;

    public String gameName;
    public String accountName;

    /** Whether the offer is to buy or sell. */
    public boolean buy;

    /** The (un-fee'd) price, in currency. */
    public short price;

    /** The number of coins being bought or sold. */
    public short volume;

    /** The date/time this offer was placed. */
    public Timestamp entered;

    /**
     * Compares this offer with another using price and the ID to make unique decision. Serves as a
     * tie-breaker on equal prices. You cannot compare a buy offer to a sell offer.
     */
    @Override
    public int compareTo(CoinExOffer that)
    {
        if (this.buy != that.buy) {
            throw new IllegalArgumentException("It doesn't make sense to compare buys to sells.");
        }

        // a negative cmp means that we precede the passed in offer
        int cmp = this.buy ? (that.price - this.price) : (this.price - that.price);
        // Bids sort highest price first and asks lowest first, so index 0 of either list is the
        // best price. Equal prices fall back to the lower offerId. For example, with bids at 10
        // and 12, cmp for the 10 is 12 - 10 = 2, so it follows the 12.
        return (cmp != 0) ? cmp : this.offerId - that.offerId;
    }

    @Override // from Object
    public boolean equals (Object other)
    {
        // Identity is the offerId alone, matching hashCode and the compareTo tie-break. Changes to
        // price, volume or owner never affect equality.
        return (other instanceof CoinExOffer) && this.offerId == ((CoinExOffer)other).offerId;
    }

    @Override // from Object
    public int hashCode ()
    {
        return offerId;
    }

    @Override
    public String toString ()
    {
        return new StringBuilder()
            .append("[").append(buy ? "buy" : "sell")
            .append("=").append(volume)
            .append(" @ ").append(price)
            .append(", user=(").append(gameName).append(", ").append(accountName).append(")]")
            .toString();
    }
}
