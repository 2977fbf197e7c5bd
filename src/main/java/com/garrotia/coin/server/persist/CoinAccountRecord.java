package com.garrotia.coin.server.persist;

import com.samskivert.depot.Key;
import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.annotation.Id;
import com.samskivert.depot.expression.ColumnExp;

/**
 * The persistent record for storing the coins held in an account.
 */
@Entity(name="COIN_ACCOUNT")
public class CoinAccountRecord extends PersistentRecord
{
    /** The current schema version of this persistent object. */
    public static final int SCHEMA_VERSION = 1;

    @Column(name="ACCOUNT_NAME", length=255)
    @Id
    public String accountName;

    @Column(name="COINS")
    public int coins;

    public static Key<CoinAccountRecord> getKey (String accountName)
    {
        return newKey(_R, accountName);
    }

    /** The record class and its column expressions. */
    public static final Class<CoinAccountRecord> _R = CoinAccountRecord.class;
    public static final ColumnExp ACCOUNT_NAME = colexp(_R, "accountName");
    public static final ColumnExp COINS = colexp(_R, "coins");

    static {
        registerKeyFields(ACCOUNT_NAME);
    }
}
