package com.garrotia.coin.server;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.samskivert.depot.DatabaseException;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.jdbc.ConnectionProvider;
import com.samskivert.util.AuditLogger;
import com.samskivert.util.ChainedResultListener;
import com.samskivert.util.ComparableArrayList;
import com.samskivert.util.IntResultListener;
import com.samskivert.util.Invoker;
import com.samskivert.util.ResultListener;
import com.garrotia.coin.Log;
import com.garrotia.coin.data.CoinExOfferInfo;
import com.garrotia.coin.server.persist.CoinExchangeRepository;
import com.garrotia.coin.server.persist.CoinTransaction;
import com.garrotia.coin.util.TransferUtil;
import com.garrotia.presents.data.InvocationCodes;
import com.garrotia.presents.server.InvocationException;

import java.util.Iterator;
import java.util.List;

/**
 * Manages the Coin Exchange.
 */
public abstract class CoinExchangeManager
    implements InvocationCodes
{
    /** The delay before we first clean up out of date offers. */
    public static final long PERIODIC_DELETE_START_INTERVAL = 5 * 60 * 1000L;

    /** The interval between cleanups of out of date offers. */
    public static final long PERIODIC_DELETE_REPEAT_INTERVAL = 60 * 60 * 1000L;

    /**
     * Constructs the Coin Exchange Manager.
     *
     * @param ctx The persistence context used by the exchange repository.
     * @param serverId This server's unique identifier in the database.
     */
    public CoinExchangeManager (PersistenceContext ctx, String serverId)
    {
        _coinExRepo = new CoinExchangeRepository(ctx, serverId);
    }

    /**
     * Constructs the Coin Exchange Manager.
     *
     * @param conprov The connection provider used to establish JDBC connections for all users of
     * this repository.
     * @param serverId This server's unique identifier in the database.
     */
    public CoinExchangeManager (ConnectionProvider conprov, String serverId)
    {
        this(new PersistenceContext("coinexchdb", conprov, null), serverId);
    }

    /**
     * Must run before trading. It loads every stored offer into the sorted lists without
     * publishing. If the server account holds fewer coins than the open sell offers escrow, it
     * disables the exchange and leaves _lastPrice at -1.
     */
    public void init (CoinManager coinmgr, Invoker invoker, AuditLogger audit, int offersShown)
    {
        _invoker = invoker;
        _audit = audit;
        _coinmgr = coinmgr;
        _offersShown = offersShown;

        // determine how many coins should exist in total, by totalling up all the sell offers
        int totalCoins = 0;
        for (CoinExOffer offer : _coinExRepo.loadAll()) {
            mapOffer(offer, false);
            if (!offer.buy) {
                // Sell offers' coins sit in the server account until matched or cancelled, so
                // their sum is the least that account must hold. For example, asks of 5 and 7
                // coins need at least 12.
                totalCoins += offer.volume;
            }
        }

        // now verify that the coinmgr thinks the server account has at least this many coins
        int totalOut = _coinmgr.getCoinRepository().getCoinCount("@@SERVER@@");

        // Offers stay mapped even when disabling. Within this class only userWasDeleted consults
        // _active.
        if (totalOut < totalCoins) {
            Log.log.warning("Christofilus! The coin exchange is writing checks that it can't " +
                            "cash! Disabling.", "totalOut", totalOut, "totalCoins", totalCoins);
            _active = false;
            return;
        }

        // otherwise we're cool
        _active = true;

        // load in the last transacted price
        _lastPrice = _coinExRepo.getLastPrice();
    }

    /**
     * Periodic deletion of any offers that are out of date.
     */
    public void periodicDeleteOffers ()
    {
        // Removes offers entered more than MAX_LIFETIME before now. Sellers get their coins back
        // and buyers their escrowed currency.
        final long oldest = System.currentTimeMillis() - MAX_LIFETIME;
        serverDeleteOffers(true, new Predicate<CoinExOffer>() {
            public boolean apply (CoinExOffer offer) {
                return offer.entered.getTime() < oldest;
            }
        });
    }

    /**
     * Called back on the distributed object thread when a user is deleted and their offers need
     * to be yanked from the market.
     */
    public void userWasDeleted (final String gameName)
    {
        // While inactive, the deleted user's offers stay in memory and in the repository.
        if (!_active) {
            Log.log.warning("Could not cope with deleted user, we're inactive.", "user", gameName);
            return;
        }

        // since the user is deleted, we dump all their offers without refunding the currency
        // escrowed for their buy offers
        serverDeleteOffers(false, new Predicate<CoinExOffer>() {
            public boolean apply (CoinExOffer offer) {
                return offer.gameName.equals(gameName);
            }
        });
    }

    public void postOffer (
        final Object user, final CoinExOffer offer, boolean fillOrKill,
        final ResultListener<CoinExOfferInfo> listener)
    {
        ResultListener<Void> rl = new ChainedResultListener<Void, CoinExOfferInfo>(listener) {
            public void requestCompleted (Void result) {
                updateUserCoins(offer.gameName, offer.accountName);
                // The balance is refreshed before matching so the user sees the escrow. _target is
                // the caller's listener handed to the chained listener.
                postOffer2(user, offer, fillOrKill, _target);
            }
        };

        // A buy escrows its full face value. For example, 4 coins at 25 reserves 100. Two shorts
        // multiplied always fit in an int.
        if (offer.buy) {
            // if this is a buy offer, reserve its face value from the buyer's currency
            reserveCurrency(user, offer.price * offer.volume, rl);

        } else {
            // if we're posting a sell offer, reserve the coins in the user's account
            _coinmgr.reserveCoins(offer.accountName, offer.volume, new IntResultListener() {
                // Moves the reserved coins into the server account, where they stay escrowed until
                // matched or cancelled.
                public void requestCompleted (int result) {
                    _coinmgr.transferReservation(
                        result, "@@SERVER@@", CoinTransaction.COINEX_OFFER,
                        "m.coinex_offer_posted", "m.coinex_offer_received", rl);
                }
                public void requestFailed (Exception cause) {
                    rl.requestFailed(cause);
                }
            });
        }
    }

    /**
     * Called on the dobj thread to cancel out an offer. The offer's user replicas will be
     * refreshed.
     *
     * @return true if the specified offer for the specified user actually existed and was
     * cancelled, false if no such offer existed.
     */
    public boolean cancelOffer (final String gameName, final int offerId)
    {
        // Matching on both id and gameName means an id owned by another user removes nothing and
        // returns false. Escrowed currency is refunded.
        int found = serverDeleteOffers(true, new Predicate<CoinExOffer>() {
            public boolean apply (CoinExOffer offer) {
                return (offer.offerId == offerId) && offer.gameName.equals(gameName);
            }
        });
        if (found > 0) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * The continuation of {@link #postOffer}.
     */
    protected void postOffer2 (
        Object user, CoinExOffer offer, boolean fillOrKill,
        final ResultListener<CoinExOfferInfo> listener)
    {
        // shallow clone the list so that we can spin through it while we're updating offers
        List<CoinExOffer> candidates;

        // make sure it's not a stupid offer
        String failure = null;
        if (offer.buy) {
            candidates = Lists.newArrayList(_asks);
            // The first ask is the lowest price. If even that exceeds the bid, nothing can match.
            // For example, a buy at 10 against a best ask of 11 fails.
            if (candidates.isEmpty() || (offer.price < candidates.get(0).price)) {
                failure= "e.nomatch";
            }

        } else {
            candidates = Lists.newArrayList(_bids);
            // The first bid is the highest price. A sell above it can match nothing.
            if (candidates.isEmpty() || (offer.price > candidates.get(0).price)) {
                failure = "e.nomatch";
            }

        }
        // Sums volume at acceptable prices, best first, until the offer is covered. For example, a
        // buy of 10 at 20 against asks 4@18, 5@19 and 3@21 finds only 9 and fails.
        if (failure == null && fillOrKill) {
            int available = 0;
            boolean enough = false;
            for (CoinExOffer cand : candidates) {
                // The list is sorted best first, so the first unacceptable price ends the scan.
                if (offer.buy && offer.price < cand.price) {
                    break;
                }
                if (!offer.buy && offer.price > cand.price) {
                    break;
                }
                available += cand.volume;
                if (available >= offer.volume) {
                    enough = true;
                    break;
                }
            }
            if (!enough) {
                failure = "e.fill_or_kill";
            }
        }

        // if the offer can be matched, go on and perform the trades
        if (failure == null) {
            postOffer3(candidates, offer, fillOrKill, listener);
            return;
        }

        // if it's stupid, return any escrow and fail
        if (offer.buy) {
            // Returns the escrow made in postOffer as serverDeleteOffers does: price times volume
            // of currency for a buy, the coins from the server account for a sell.
            distributeCurrency(offer, offer.price * offer.volume, "m.coins_cancelled_poe");
        } else {
            distributeCoins(offer, offer.volume, true);
        }
        listener.requestFailed(new InvocationException(failure));
    }

    /**
     * An offer has been posted and some stupid validation has been performed on it that confirms
     * that we've got matches and the fill-or-kill restrictions have been met.
     */
    protected void postOffer3 (
        List<CoinExOffer> candidates, CoinExOffer newOffer, boolean fillOrKill,
        ResultListener<CoinExOfferInfo> listener)
    {
        // keep track of the offers that we modify or destroy
        List<CoinExOffer> destroyed = Lists.newArrayList();
        // At most one old offer is left partly filled. If an old offer survives, the new one was
        // exhausted and the loop stops.
        CoinExOffer modified = null;

        // track the amount of currency or coins owed to the new offer and any price remainder
        int newOfferValue = 0;
        // Only a new buy accrues a remainder, from paying more than an ask's price.
        int newOfferRemainder = 0;

        // look for matching offers
        for (Iterator<CoinExOffer> it = candidates.listIterator(); it.hasNext(); ) {

            CoinExOffer oldOffer = it.next();
            CoinExOffer buyer;
            CoinExOffer seller;
            if (newOffer.buy) {
                buyer = newOffer;
                seller = oldOffer;
            } else {
                seller = newOffer;
                buyer = oldOffer;
            }

            // if the potential buyer's offer is too low, break (this price plus all worse prices
            // fail)
            if (buyer.price < seller.price) {
                break;
            }

            // ok! we have a match
            int vol = Math.min(buyer.volume, seller.volume);
            // Trades always execute at the seller's price. For example, a bid of 5@12 against an
            // ask of 3@10 gives vol 3 and remainder (12 - 10) * 3 = 6. The seller receives 30 less
            // the fee.
            int sellerFee = TransferUtil.calculateFee(seller.price, vol, getFee());
            int sellerReturn = (seller.price * vol) - sellerFee;
            int remainder = (buyer.price - seller.price) * vol;

            // tell them about their good fortune
            tradeCompleted(seller.price, vol, seller.accountName, buyer.accountName, buyer.gameName);

            // the buyer always gets their coins and possibly a remainder
            if (oldOffer == buyer) {
                // An old buyer escrowed its own full price, so the price difference is refunded at
                // once. The new seller's proceeds accumulate and are paid once after the loop.
                distributeCoins(buyer, vol, false);
                if (remainder > 0) {
                    // if there's a difference between the buy price and the sell price, refund
                    // the buyer that difference right away
                    distributeCurrency(buyer, remainder, "m.coins_remainder_poe");
                }
                newOfferValue += sellerReturn;

            } else {
                // Skips a transfer when the fee has consumed the whole sale.
                if (sellerReturn > 0) {
                    distributeCurrency(seller, sellerReturn);
                }
                // The new buyer's coins and remainder accumulate and are paid once after the loop.
                newOfferValue += vol;
                newOfferRemainder += remainder;
            }
            _lastPrice = seller.price; // this is public info

            // Mutates the new offer in place. Whatever volume remains is what postOffer4 inserts
            // and maps.
            newOffer.volume -= vol;
            oldOffer.volume -= vol;
            if (oldOffer.volume == 0) {
                _audit.log("offer_closed offerId=" + oldOffer.offerId);
                it.remove();
                // candidates is a copy, so take the filled offer off the book too
                (newOffer.buy ? _asks : _bids).remove(oldOffer);
                destroyed.add(oldOffer);

            } else {
                modified = oldOffer;
            }

            if (newOffer.volume == 0) {
                break;
            }
        }

        // dish out the currency or coins owed to the new offer
        if (newOfferValue > 0) {
            if (newOffer.buy) {
                distributeCoins(newOffer, newOfferValue, false);
                if (newOfferRemainder > 0) {
                    distributeCurrency(newOffer, newOfferRemainder, "m.coins_remainder_poe");
                }
            } else {
                distributeCurrency(newOffer, newOfferValue);
            }
        }

        // if we modified or destroyed anything, update the published lists
        if (modified != null || !destroyed.isEmpty()) {
            // Matched offers lie on the opposite side, so only that side is republished. A resting
            // new offer publishes its own side later through mapOffer.
            updatePublishedInfo(!newOffer.buy, newOffer.buy, _lastPrice);
            if (modified != null) {
                offerModified(modified);
            }
            if (!destroyed.isEmpty()) {
                offersDestroyed(destroyed);
            }
        }

        // The volume check in postOffer4 decides whether the new offer rests on the book.
        postOffer4(newOffer, modified, destroyed, listener);
    }

    /**
     * Persists the posting of an offer on the invoker thread and then completes the supplied
     * listener.
     */
    protected void postOffer4 (
        final CoinExOffer offer, final CoinExOffer modified, final List<CoinExOffer> destroyed,
        final ResultListener<CoinExOfferInfo> listener)
    {
        // Repository writes run in invoke, off the calling thread. Failures are only logged, and
        // the listener completes regardless.
        _invoker.postUnit(new Invoker.Unit() {
            @Override
            public boolean invoke () {
                // persist changes to any modified offer
                if (modified != null) {
                    try {
                        _coinExRepo.update(modified);
                    } catch (DatabaseException de) {
                        Log.log.warning("Could not save modified offer " + modified + ".", de);
                    }
                }

                // delete any old offers that were matched with the new offer
                for (int ii = 0; ii < destroyed.size(); ii++) {
                    CoinExOffer destroyedOffer = destroyed.get(ii);
                    try {
                        _coinExRepo.remove(destroyedOffer);
                    } catch (DatabaseException de) {
                        // there is nothing we can do here
                        Log.log.warning(
                            "Could not remove destroyed offer " + destroyedOffer + ".", de);
                    }
                }

                // if there is some amount of remainder, write it to the database
                if (offer.volume > 0) {
                    try {
                        _coinExRepo.insert(offer);
                    } catch (DatabaseException de) {
                        // there is nothing we can do here
                        Log.log.warning("Could not add new offer: " + offer + ".", de);
                    }
                }

                // update the last price
                if (modified != null || !destroyed.isEmpty()) {
                    try {
                        // The last price is written only when a trade occurred.
                        _coinExRepo.setLastPrice(_lastPrice);
                    } catch (DatabaseException de) {
                        Log.log.warning("Could not save last price", de);
                    }
                }
                return true;
            }

            @Override
            public void handleResult () {
                // if the offer was fully eaten, then we simply return "null" as the offer info
                if (offer.volume == 0) {
                    // A null result tells the caller the offer was completely filled.
                    listener.requestCompleted(null);

                } else {
                    // otherwise it's time to map the offer and return an info record
                    mapOffer(offer, true);
                    _audit.log("offer_posted " + offer);
                    listener.requestCompleted(createInfo(offer));
                }
            }
        });
    }

    /**
     * Deletes all offers matching the supplied predicate, returning the escrowed coins of sell
     * offers and, if requested, the escrowed currency of buy offers. If we need to update
     * replicas, we do so synchronously so that the client gets instant feedback on their puny
     * user-interface actions.
     *
     * @return the number of offers deleted.
     */
    protected int serverDeleteOffers (boolean refundCurrency, Predicate<CoinExOffer> pred)
    {
        final List<CoinExOffer> toRemove = Lists.newArrayList();
        // Index 0 covers _bids and index 1 covers _asks.
        boolean[] publish = new boolean[2];
        for (int ii = 0; ii < publish.length; ii++) {
            List<CoinExOffer> offers = (ii == 0) ? _bids : _asks;
            boolean first = true; // so we can make visibility decisions on the first match
            boolean update = false;
            for (int jj = 0, nn = offers.size(); jj < nn; jj++) {
                CoinExOffer off = offers.get(jj);
                if (pred.apply(off)) {
                    if (first) {
                        // whether or not we need to publish changes is dependent on the first
                        // hit, since the lists are sorted best offer first
                        first = false;
                        // A later match has a worse or equal price and a larger index. If the
                        // first match is not visible, none are.
                        update = ((jj < _offersShown) || inTopOffers(offers, off.price));
                    }
                    offers.remove(jj);
                    toRemove.add(off);
                    nn--;
                    // Steps back so the element shifted into slot jj is tested next.
                    jj--;
                }
            }
            if (update) {
                publish[ii] = true;
            }
        }

        // update the published arrays if needed
        if (publish[0] || publish[1]) {
            // -1 is passed when no trade occurred.
            updatePublishedInfo(publish[0], publish[1], -1);
        }

        // notify the users of the removal and move on
        if (!toRemove.isEmpty()) {
            // Offers leave memory and listeners are told at once. Repository deletes and refunds
            // follow on the invoker.
            offersDestroyed(toRemove);
        }

        _invoker.postUnit(new Invoker.Unit() {
            @Override public boolean invoke () {
                for (int ii = 0, nn = toRemove.size(); ii < nn; ii++) {
                    try {
                        _coinExRepo.remove(toRemove.get(ii));
                    } catch (DatabaseException de) {
                        Log.log.warning("Crimminy! Unable to delete offer: " + de);
                    }
                }
                return true;
            }

            // Refunds run even if a repository delete failed.
            @Override public void handleResult () {
                for (int ii = 0, nn = toRemove.size(); ii < nn; ii++) {
                    CoinExOffer offer = toRemove.get(ii);

                    // if this is a sell, then the escrowed coins go back to the seller
                    if (!offer.buy) {
                        // Sellers always get their coins back. Buyers get price times volume only
                        // when refundCurrency is set, and userWasDeleted passes false.
                        distributeCoins(offer, offer.volume, true);

                    // otherwise, potentially return funds to the user
                    } else if (refundCurrency) {
                        distributeCurrency(offer, offer.price * offer.volume, "m.coins_cancelled_poe");
                    }
                    _audit.log("offer_cancelled " + offer);
                }
            }
        });

        // The count reflects in-memory removal only and is returned before persistence.
        return toRemove.size();
    }

    /**
     * Maps an offer into our internal tables and, if necessary, updates the published table.
     */
    protected void mapOffer (CoinExOffer offer, boolean publish)
    {
        // insert the offer into the appropriate sorted list
        ComparableArrayList<CoinExOffer> list = offer.buy ? _bids : _asks;
        int index = list.insertSorted(offer);

        // republish if the offer lands among the visible offers
        if (publish && ((index < _offersShown) || inTopOffers(list, offer.price))) {
            // Publishes the offer's own side: bids for a buy, asks for a sell.
            updatePublishedInfo(offer.buy, !offer.buy, -1);
        }

        // let subclasses know about the new offer
        offerModified(offer);
    }

    /**
     * Checks to see if a price falls within the top offers we publish for a list.
     */
    protected boolean inTopOffers (List<CoinExOffer> list, short price)
    {
        // Counts distinct prices, best first. With _offersShown 2 and prices 15, 15, 14, 12, price
        // 14 is visible but 12 is not. An empty list yields false. With _offersShown 0 the whole
        // list is searched.
        int lastPrice = -1, pricesSeen = 0;
        for (int ii = 0, nn = list.size(); ii < nn; ii++) {
            // keep track of how many distinct prices we've seen
            int oprice = list.get(ii).price;
            if (lastPrice != oprice) {
                if (oprice == price) {
                    // we've found the price before running out of the visible offers
                    return true;
                }
                // count this price and stop once we're past the visible ones
                if (++pricesSeen == _offersShown) {
                    return false;
                }
                lastPrice = oprice;
            }
        }
        return false;
    }

    /**
     * Creates a public offer info object for the supplied offer.
     */
    protected CoinExOfferInfo createInfo (CoinExOffer offer)
    {
        // Copies only what may be shown publicly. Names, serverId and entry time stay server-side.
        CoinExOfferInfo info = new CoinExOfferInfo();
        info.offerId = offer.offerId;
        info.buy = offer.buy;
        info.price = offer.price;
        info.volume = offer.volume;
        return info;
    }

    /**
     * Called when a trade has been completed between two users. The default implementation
     * records the trade in the audit log.
     */
    protected void tradeCompleted (int price, int vol, String seller, String buyer, String buyerGame)
    {
        // The buyerGame argument is not logged by this default.
        _audit.log("trade_completed price=" + price + ", volume=" + vol + ", buyer=" + buyer +
                   ", seller=" + seller);
    }
    /**
     * Called when the bid or ask offers have been modified and <em>must</em> be republished.
     */
    protected abstract void updatePublishedInfo (boolean bids, boolean asks, int lastPrice);

    /**
     * Called when the specified offers have been destroyed. The default implementation does
     * nothing.
     */
    protected void offersDestroyed (List<CoinExOffer> destroyed)
    {
    }

    /**
     * Called when the specified offer has been modified or created. The default implementation
     * does nothing.
     */
    protected void offerModified (CoinExOffer modified)
    {
    }

    /**
     * Called to establish an escrow of the specified buyer's currency when that buyer has placed
     * a buy order. The escrow can be resolved using {@link #distributeCurrency}.
     */
    protected abstract void reserveCurrency (Object user, int currency, ResultListener<Void> rl);

    /**
     * Returns the percentage fee we charge (0-100).
     */
    protected abstract byte getFee ();

    /**
     * Called on the dobj thread when a user's Coin balance needs must be updated.
     */
    protected abstract void updateUserCoins (String gameName, String accountName);

    /**
     * Transfers currency from escrow to the specified user with the supplied description.
     */
    protected abstract void distributeCurrency (CoinExOffer offer, int currency, String description);

    /**
     * Transfers currency from escrow to the specified user with the default "coins sold" blurb.
     */
    protected void distributeCurrency (CoinExOffer offer, int currency)
    {
        distributeCurrency(offer, currency, "m.coins_traded_poe");
    }

    /**
     * Distributes coin from escrow to the account of the specified user.
     */
    protected void distributeCoins (final CoinExOffer offer, final int coins, final boolean cancel)
    {
        final ResultListener<Void> rl = new ResultListener<Void>() {
            public void requestCompleted (Void result) {
                updateUserCoins(offer.gameName, offer.accountName);
            }
            public void requestFailed (Exception cause) {
                Log.log.warning("Unable to distribute coins to trader [offer=" + offer +
                    ", coins=" + coins + "].", cause);
            }
        };

        IntResultListener irl = new IntResultListener() {
            public void requestCompleted (int result) {
                // The cancel flag selects only the transfer description.
                String destDesc = cancel ? "m.coinex_offer_cancelled" : "m.coinex_offer_paid";
                _coinmgr.transferReservation(result, offer.accountName,
                    CoinTransaction.COINEX_OFFER, "m.coinex_offer_distrib", destDesc, rl);
            }
            public void requestFailed (Exception cause) {
                Log.log.warning("Unable to distribute coins to trader [offer=" + offer +
                                ", coins=" + coins + "].", cause);
            }
        };
        // Coins leave the server account's escrow via a reservation, then go to the trader, whose
        // balance is then refreshed. A failure at either step is only logged and not retried.
        _coinmgr.reserveCoins("@@SERVER@@", coins, irl);
    }

    protected boolean _active;

    protected CoinExchangeRepository _coinExRepo;

    /** We use this for accessing, transferring and reserving out in coins. */
    protected CoinManager _coinmgr;

    protected Invoker _invoker;
    protected AuditLogger _audit;
    /**
     * The number of top positions and distinct prices published per side.
     */
    protected int _offersShown;
    /**
     * Stays -1 until loaded in init or set by a trade.
     */
    protected short _lastPrice = -1;

    /**
     * Per CoinExOffer.compareTo, _bids is sorted highest price first and _asks lowest first, ties
     * by offerId.
     */
    protected ComparableArrayList<CoinExOffer> _bids = new ComparableArrayList<CoinExOffer>();
    protected ComparableArrayList<CoinExOffer> _asks = new ComparableArrayList<CoinExOffer>();

    /**
     * Ten days, 864,000,000 ms.
     */
    protected static final long MAX_LIFETIME = 10*24*60*60*1000L;
}
