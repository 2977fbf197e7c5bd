package com.garrotia.coin.server;

import java.util.Map;

import com.google.common.collect.Maps;
import com.samskivert.depot.DatabaseException;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.util.IntResultListener;
import com.samskivert.util.Invoker;
import com.samskivert.util.ResultListener;
import com.samskivert.util.Tuple;
import com.garrotia.coin.server.persist.CoinRepository;
import com.garrotia.presents.server.InvocationException;

/**
 * Manages coin accounts: coins are reserved out of one account and the reservation is then
 * transferred into another, with a transaction recorded on each side.
 */
public class CoinManager
{
    /**
     * Constructs the Coin Manager.
     *
     * @param ctx The persistence context used by the coin repository.
     * @param invoker The invoker on which all database work is done.
     */
    public CoinManager (PersistenceContext ctx, Invoker invoker)
    {
        _coinRepo = new CoinRepository(ctx);
        _invoker = invoker;
    }

    public CoinRepository getCoinRepository ()
    {
        return _coinRepo;
    }

    /**
     * Takes coins out of the account and answers the id of the reservation holding them, or fails
     * with "e.insufficient_coins", changing nothing, if the account holds fewer.
     */
    public void reserveCoins (
        final String accountName, final int coins, final IntResultListener listener)
    {
        _invoker.postUnit(new Invoker.Unit() {
            @Override
            public boolean invoke () {
                try {
                    if (_coinRepo.takeCoins(accountName, coins)) {
                        _reservationId = ++_lastReservationId;
                        _reservations.put(_reservationId, Tuple.newTuple(accountName, coins));
                    } else {
                        _error = new InvocationException("e.insufficient_coins");
                    }
                } catch (DatabaseException de) {
                    _error = de;
                }
                return true;
            }

            @Override
            public void handleResult () {
                if (_error != null) {
                    listener.requestFailed(_error);
                } else {
                    listener.requestCompleted(_reservationId);
                }
            }

            protected int _reservationId;
            protected Exception _error;
        });
    }

    /**
     * Pays the reserved coins into the target account, recording the transfer on the payer's
     * side with the first description and on the payee's with the second.
     *
     * @param type one of the type codes in CoinTransaction.
     */
    public void transferReservation (
        final int reservationId, final String targetAccount, final int type,
        final String payerDesc, final String payeeDesc, final ResultListener<Void> listener)
    {
        _invoker.postUnit(new Invoker.Unit() {
            @Override
            public boolean invoke () {
                Tuple<String, Integer> reservation = _reservations.remove(reservationId);
                if (reservation == null) {
                    _error = new InvocationException("e.no_such_reservation");
                    return true;
                }
                try {
                    _coinRepo.recordTransaction(
                        reservation.left, -reservation.right, type, payerDesc);
                    _coinRepo.addCoins(targetAccount, reservation.right, type, payeeDesc);
                } catch (DatabaseException de) {
                    _error = de;
                }
                return true;
            }

            @Override
            public void handleResult () {
                if (_error != null) {
                    listener.requestFailed(_error);
                } else {
                    listener.requestCompleted(null);
                }
            }

            protected Exception _error;
        });
    }

    protected CoinRepository _coinRepo;
    protected Invoker _invoker;

    /** The reservations not yet transferred, by id, as (account, coins); used on the invoker
     * thread only. */
    protected Map<Integer, Tuple<String, Integer>> _reservations = Maps.newHashMap();
    protected int _lastReservationId;
}
