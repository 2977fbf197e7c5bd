package com.garrotia.coin.server.persist;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.google.common.collect.Lists;
import com.samskivert.depot.DepotRepository;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.depot.PersistentRecord;

/**
 * Stores coin balances by account name and the transactions that changed them.
 */
public class CoinRepository extends DepotRepository
{
    public CoinRepository (PersistenceContext ctx)
    {
        super(ctx);
    }

    /**
     * Returns the coins held in the account, 0 for an account never credited.
     */
    public int getCoinCount (String accountName)
    {
        CoinAccountRecord record = load(CoinAccountRecord.getKey(accountName));
        return (record == null) ? 0 : record.coins;
    }

    /**
     * Takes coins out of the account if it holds at least that many.
     *
     * @return false, changing nothing, if the account holds fewer.
     */
    public boolean takeCoins (String accountName, int coins)
    {
        int held = getCoinCount(accountName);
        if (held < coins) {
            return false;
        }
        storeCoins(accountName, held - coins);
        return true;
    }

    /**
     * Credits coins to the account and records the transaction. The host credits coins it has
     * sold with the type {@link CoinTransaction#PURCHASE}.
     */
    public void addCoins (String accountName, int coins, int type, String description)
    {
        storeCoins(accountName, getCoinCount(accountName) + coins);
        recordTransaction(accountName, coins, type, description);
    }

    /**
     * Records a transaction on the account: coins is positive when they came in, negative when
     * they went out.
     */
    public void recordTransaction (String accountName, int coins, int type, String description)
    {
        CoinTransactionRecord record = new CoinTransactionRecord();
        record.accountName = accountName;
        record.coins = coins;
        record.type = type;
        record.description = description;
        record.time = new Timestamp(System.currentTimeMillis());
        insert(record);
    }

    /**
     * Returns the account's transactions, oldest first.
     */
    public List<CoinTransaction> getTransactions (String accountName)
    {
        List<CoinTransaction> history = Lists.newArrayList();
        for (CoinTransactionRecord record : from(CoinTransactionRecord._R)
                 .where(CoinTransactionRecord.ACCOUNT_NAME.eq(accountName))
                 .ascending(CoinTransactionRecord.TRANSACTION_ID).select()) {
            history.add(record.toCoinTransaction());
        }
        // the sort is stable, so transactions made in the same instant stay in the order made
        Collections.sort(history);
        return history;
    }

    protected void storeCoins (String accountName, int coins)
    {
        CoinAccountRecord record = new CoinAccountRecord();
        record.accountName = accountName;
        record.coins = coins;
        store(record);
    }

    @Override // from DepotRepository
    protected void getManagedRecords (Set<Class<? extends PersistentRecord>> classes)
    {
        classes.add(CoinAccountRecord.class);
        classes.add(CoinTransactionRecord.class);
    }
}
