package com.garrotia.coin.server.persist;

import com.samskivert.depot.Key;
import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.annotation.Id;
import com.samskivert.depot.expression.ColumnExp;

/**
 * The persistent record for storing the last exchange price for a given
 * server.
 */
@Entity(name="LAST_PRICE")
public class LastExPriceRecord extends PersistentRecord
{
    /** The current schema version of this persistent object. */
    public static final int SCHEMA_VERSION = 1;

    @Column(name="SERVER_ID", length=255)
    @Id
    public String serverId;
    
    /**
     * Stored as a short, so the price must lie between -32768 and 32767.
     */
    @Column(name="LAST_PRICE")
    public short lastPrice; 
    

    /**
     * Builds the key from the server id alone, matching the single field registered below.
     */
    public static Key<LastExPriceRecord> getKey (String serverId)
    {
        return newKey(_R, serverId);
    }

    /** The record class and its column expressions. */
    public static final Class<LastExPriceRecord> _R = LastExPriceRecord.class;
    /**
     * These must stay above the static block, because static initializers run in text order and
     * SERVER_ID would still be null when registered.
     */
    public static final ColumnExp SERVER_ID = colexp(_R, "serverId");
    public static final ColumnExp LAST_PRICE = colexp(_R, "lastPrice");

    static {
        registerKeyFields(SERVER_ID);
    }
}
