/*
 * Maps exchange offers to and from the COIN_EX_OFFER table. fromOffer copies an in-memory
 * CoinExOffer field by field into a record for storing, and toOffer copies a loaded record back
 * the same way. getKey and the column expressions let repository queries name an offer by its
 * generated id and filter or update single columns, such as the server id or the volume.
 */
package com.garrotia.coin.server.persist;

import java.sql.Timestamp;

import com.samskivert.depot.Key;
import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.annotation.GeneratedValue;
import com.samskivert.depot.annotation.Id;
import com.samskivert.depot.expression.ColumnExp;

import com.garrotia.coin.server.CoinExOffer;

/**
 * The persistent record for storing an offer on a given server's exchange.
 */
@Entity(name="COIN_EX_OFFER")
public class CoinExOfferRecord extends PersistentRecord
{
    /** The current schema version of this persistent object. */
    public static final int SCHEMA_VERSION = 1;

    /** Assigned by the database when the offer is inserted. */
    @Column(name="OFFER_ID")
    @Id @GeneratedValue
    public int offerId;

    /**
     * Names the exchange the offer belongs to, so one table can hold the offers of several
     * servers; CoinExchangeRepository sets it to its own id on insert and filters loads by it.
     */
    @Column(name="SERVER_ID", length=255)
    public String serverId;

    @Column(name="GAME_NAME", length=255)
    public String gameName;

    @Column(name="ACCOUNT_NAME", length=255)
    public String accountName;

    @Column(name="BUY")
    public boolean buy;

    /**
     * Price and volume are shorts, the same width as in CoinExOffer, so both copy methods assign
     * them without narrowing.
     */
    @Column(name="PRICE")
    public short price;

    @Column(name="VOLUME")
    public short volume;

    @Column(name="ENTERED")
    public Timestamp entered;

    /**
     * Creates a record holding each field of the supplied offer.
     */
    public static CoinExOfferRecord fromOffer (CoinExOffer offer)
    {
        CoinExOfferRecord record = new CoinExOfferRecord();
        // The id is copied too; for a new offer the database assigns the stored id when the record
        // is inserted.
        record.offerId = offer.offerId;
        record.serverId = offer.serverId;
        record.gameName = offer.gameName;
        record.accountName = offer.accountName;
        record.buy = offer.buy;
        record.price = offer.price;
        record.volume = offer.volume;
        record.entered = offer.entered;
        return record;
    }

    /**
     * Creates an offer holding each field of this record.
     */
    public CoinExOffer toOffer ()
    {
        CoinExOffer offer = new CoinExOffer();
        offer.offerId = offerId;
        offer.serverId = serverId;
        offer.gameName = gameName;
        offer.accountName = accountName;
        offer.buy = buy;
        offer.price = price;
        offer.volume = volume;
        offer.entered = entered;
        return offer;
    }

    /**
     * The offer id alone is the key, matching the single key field registered below.
     */
    public static Key<CoinExOfferRecord> getKey (int offerId)
    {
        return newKey(_R, offerId);
    }

    /** The record class and its column expressions. */
    public static final Class<CoinExOfferRecord> _R = CoinExOfferRecord.class;
    public static final ColumnExp OFFER_ID = colexp(_R, "offerId");
    public static final ColumnExp SERVER_ID = colexp(_R, "serverId");
    public static final ColumnExp GAME_NAME = colexp(_R, "gameName");
    public static final ColumnExp ACCOUNT_NAME = colexp(_R, "accountName");
    public static final ColumnExp BUY = colexp(_R, "buy");
    public static final ColumnExp PRICE = colexp(_R, "price");
    public static final ColumnExp VOLUME = colexp(_R, "volume");
    public static final ColumnExp ENTERED = colexp(_R, "entered");

    static {
        // Registers offerId as the key field, so keys built by getKey address exactly one offer.
        registerKeyFields(OFFER_ID);
    }
}
