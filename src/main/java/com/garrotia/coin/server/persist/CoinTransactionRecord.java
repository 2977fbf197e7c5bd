package com.garrotia.coin.server.persist;

import java.sql.Timestamp;

import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.annotation.GeneratedValue;
import com.samskivert.depot.annotation.Id;
import com.samskivert.depot.expression.ColumnExp;

/**
 * The persistent record for storing one side of a coin transaction.
 */
@Entity(name="COIN_TRANSACTION")
public class CoinTransactionRecord extends PersistentRecord
{
    /** The current schema version of this persistent object. */
    public static final int SCHEMA_VERSION = 1;

    @Column(name="TRANSACTION_ID")
    @Id @GeneratedValue
    public int transactionId;

    @Column(name="ACCOUNT_NAME", length=255)
    public String accountName;

    /** Positive when coins came into the account, negative when they went out. */
    @Column(name="COINS")
    public int coins;

    /** One of the type codes in {@link CoinTransaction}. */
    @Column(name="TYPE")
    public int type;

    @Column(name="DESCRIPTION", length=255)
    public String description;

    @Column(name="TIME")
    public Timestamp time;

    /**
     * Creates the transaction that this record stores.
     */
    public CoinTransaction toCoinTransaction ()
    {
        return new CoinTransaction(coins, type, description, time);
    }

    /** The record class and its column expressions. */
    public static final Class<CoinTransactionRecord> _R = CoinTransactionRecord.class;
    public static final ColumnExp TRANSACTION_ID = colexp(_R, "transactionId");
    public static final ColumnExp ACCOUNT_NAME = colexp(_R, "accountName");
    public static final ColumnExp COINS = colexp(_R, "coins");
    public static final ColumnExp TYPE = colexp(_R, "type");
    public static final ColumnExp DESCRIPTION = colexp(_R, "description");
    public static final ColumnExp TIME = colexp(_R, "time");

    static {
        registerKeyFields(TRANSACTION_ID);
    }
}
