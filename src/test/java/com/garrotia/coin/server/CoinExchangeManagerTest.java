/*
 * Tests the exchange against a fresh in-memory HSQLDB for each test, with the real CoinManager and
 * repositories and a TestExchange supplying purses, a 10 percent fee and lists of payouts and
 * publications. Every exchange call is submitted to the single-threaded _events executor and
 * awaited, and HostInvoker.settle then waits until every database unit and the results it posts
 * have finished, so assertions see a quiet state. Helpers store seed offers straight into the
 * repository, open calls init with two prices shown per side, and post returns the resulting info
 * or the failure's message.
 */
package com.garrotia.coin.server;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.jdbc.StaticConnectionProvider;
import com.samskivert.util.AuditLogger;
import com.samskivert.util.IntResultListener;
import com.samskivert.util.ResultListener;
import com.garrotia.coin.data.CoinExOfferInfo;
import com.garrotia.coin.example.ExampleServer.HostInvoker;
import com.garrotia.coin.server.persist.CoinExchangeRepository;
import com.garrotia.coin.server.persist.CoinTransaction;
import com.garrotia.presents.server.InvocationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Drives the exchange as a host does: a subclass doing the host's part, the real CoinManager and
 * repositories on an in-memory database, and an invoker whose answers are awaited.
 */
public class CoinExchangeManagerTest
{
    /** The host's part: purses of currency, and a record of what was paid and published. */
    protected static class TestExchange extends CoinExchangeManager
    {
        /**
         * Each user's currency, by game name; a user never granted reads as 0 through purse.
         */
        public Map<String, Integer> purses = Maps.newHashMap();
        /**
         * One entry per distributeCurrency call, as "user amount description", in call order, so
         * tests can check both the amounts and the order of payouts.
         */
        public List<String> paid = Lists.newArrayList();
        /**
         * One entry per updatePublishedInfo call: the sides flagged, then the last price, which is
         * -1 when the call carries none.
         */
        public List<String> published = Lists.newArrayList();

        public TestExchange (PersistenceContext ctx)
        {
            super(ctx, "test");
        }

        public int purse (String user)
        {
            return purses.getOrDefault(user, 0);
        }

        /**
         * Fails without touching the purse when it holds less than asked, so a refused buy leaves
         * the buyer's currency whole.
         */
        @Override protected void reserveCurrency (Object user, int currency, ResultListener<Void> rl)
        {
            if (purse((String)user) < currency) {
                rl.requestFailed(new InvocationException("e.insufficient_funds"));
            } else {
                purses.put((String)user, purse((String)user) - currency);
                rl.requestCompleted(null);
            }
        }

        @Override protected void distributeCurrency (CoinExOffer offer, int currency, String desc)
        {
            purses.put(offer.gameName, purse(offer.gameName) + currency);
            paid.add(offer.gameName + " " + currency + " " + desc);
        }

        /**
         * A 10 percent fee: on a sale of 4 coins at 10 it is (400 + 99) / 100 = 4, leaving the
         * seller 36.
         */
        @Override protected byte getFee ()
        {
            return 10;
        }

        @Override protected void updateUserCoins (String gameName, String accountName)
        {
        }

        @Override protected void updatePublishedInfo (boolean bids, boolean asks, int lastPrice)
        {
            published.add((bids ? "bids " : "") + (asks ? "asks " : "") + lastPrice);
        }
    }

    @Rule public TemporaryFolder _folder = new TemporaryFolder();

    @Before
    public void setUp () throws Exception
    {
        Properties props = new Properties();
        props.setProperty("default.driver", "org.hsqldb.jdbcDriver");
        // The counter gives each test its own named in-memory database; a shared name would carry
        // rows from one test into the next.
        props.setProperty("default.url", "jdbc:hsqldb:mem:test" + (++_databases));
        props.setProperty("default.username", "SA");
        _ctx = new PersistenceContext("coinexchdb", new StaticConnectionProvider(props), null);
        // The invoker hands its results to the same single-thread executor the tests submit
        // exchange calls to, so exchange code and result handling never run at once.
        _invoker = new HostInvoker(_events);
        _invoker.start();
        _coinmgr = new CoinManager(_ctx, _invoker);
        _auditFile = _folder.newFile("audit.log");
        // The exchange is not initialised here; tests first store offers and then call open.
        _exchange = new TestExchange(_ctx);
    }

    @After
    public void tearDown ()
    {
        // Stops the invoker before the executor it posts results to.
        _invoker.shutdown();
        _events.shutdown();
    }

    @Test
    public void initLoadsStoredOffersAndLastPrice () throws Exception
    {
        CoinExOffer ask = store(false, "house", 10, 5, 0);
        CoinExOffer bid = store(true, "house", 8, 3, 0);
        // Stored before open so that init loads it along with the offers.
        _exchange._coinExRepo.setLastPrice((short)9);
        open();
        assertTrue(_exchange._active);
        assertEquals(List.of(ask), _exchange._asks);
        assertEquals(List.of(bid), _exchange._bids);
        assertEquals(9, _exchange._lastPrice);
    }

    @Test
    public void initStaysInactiveWhenServerAccountIsShort () throws Exception
    {
        store(false, "house", 10, 5, 0);
        // Seeding credited 5 coins; taking 1 leaves the server account short of the 5 escrowed by
        // the stored ask.
        _coinmgr.getCoinRepository().takeCoins("@@SERVER@@", 1);
        _exchange._coinExRepo.setLastPrice((short)9);
        open();
        assertFalse(_exchange._active);
        // An inactive exchange reports no last price even though 9 is stored.
        assertEquals(-1, _exchange._lastPrice);

        // and a deleted user's offers stay put while inactive
        _events.submit(() -> _exchange.userWasDeleted("house")).get();
        assertEquals(1, _exchange._asks.size());
        assertEquals(1, _exchange._coinExRepo.loadAll().size());
    }

    @Test
    public void sellMatchesBestBidsFirstAtTheSellersPrice () throws Exception
    {
        // Bids of 12, then two at 11 stored one after the other; a 4-coin sell at 10 crosses all
        // of them.
        store(true, "bob", 11, 3, 0);
        store(true, "carol", 12, 2, 0);
        CoinExOffer left = store(true, "dave", 11, 3, 0);
        open();
        grant("alice", 4, 0);
        // Null means the sell filled completely and nothing was left to rest.
        assertNull(post(false, "alice", 10, 4, false));

        // carol's 12 goes first, then bob's 11 before dave's equal but later one; each buyer gets
        // the difference from the seller's price back, and alice is paid 40 less the 10% fee
        assertEquals(List.of("carol 4 m.coins_remainder_poe", "bob 2 m.coins_remainder_poe",
                             "alice 36 m.coins_traded_poe"), _exchange.paid);
        assertEquals(List.of(2, 2, 0, 0, 0), List.of(coins("carol"), coins("bob"), coins("dave"),
                                                     coins("alice"), coins("@@SERVER@@")));
        // The head bid is the earlier 11 with 3 - 2 = 1 left; the later 11 stays untouched behind
        // it.
        assertEquals(1, _exchange._bids.get(0).volume);
        assertEquals(List.of(left), _exchange._bids.subList(1, 2));
        assertEquals(10, _exchange._lastPrice);
        assertEquals((short)10, _exchange._coinExRepo.getLastPrice());
        // The partial fill's new volume is written to the repository as well as to the book in
        // memory.
        assertEquals(1, _exchange._coinExRepo.loadAll().stream()
                     .filter(offer -> offer.gameName.equals("bob")).findAny().get().volume);

        // the coins went into the server account and out to the buyers, recorded on each side
        assertEquals(List.of("4 1 bought", "-4 3 m.coinex_offer_posted"), history("alice"));
        assertEquals(List.of("4 3 m.coinex_offer_received", "-2 3 m.coinex_offer_distrib",
                             "-2 3 m.coinex_offer_distrib"), history("@@SERVER@@"));
        assertEquals(List.of("2 3 m.coinex_offer_paid"), history("bob"));
    }

    @Test
    public void buyTakesAsksAndRestsItsRemainder () throws Exception
    {
        // Asks of 2 at 10 and 3 at 12; a buy of 4 at 11 reserves 44, takes the 2 at 10 and leaves
        // 2 to rest.
        store(false, "house", 10, 2, 0);
        CoinExOffer dear = store(false, "house", 12, 3, 0);
        open();
        grant("bob", 0, 100);
        CoinExOfferInfo info = (CoinExOfferInfo)post(true, "bob", 11, 4, false);

        // The seller gets 20 less a fee of (200 + 99) / 100 = 2; the buyer gets back 2 × (11 - 10)
        // for coins bought below the bid price.
        assertEquals(List.of("house 18 m.coins_traded_poe", "bob 2 m.coins_remainder_poe"),
                     _exchange.paid);
        assertEquals(2, coins("bob"));
        // 100 less the 44 reserved plus the 2 refunded is 58.
        assertEquals(100 - 44 + 2, _exchange.purse("bob"));
        assertEquals(2, info.volume);
        assertEquals(11, info.price);
        // the filled ask leaves the book, the remainder rests under its stored id
        assertEquals(List.of(dear), _exchange._asks);
        assertEquals(info.offerId, _exchange._bids.get(0).offerId);
        // The resting bid and the ask at 12.
        assertEquals(2, _exchange._coinExRepo.loadAll().size());
        String audit = new String(Files.readAllBytes(_auditFile.toPath()));
        // Ids start at 1 in the fresh database, so the filled first ask is offerId=1.
        assertTrue(audit, audit.contains("trade_completed price=10, volume=2, buyer=bob") &&
                   audit.contains("offer_closed offerId=1") && audit.contains("offer_posted"));
        // No audit entry carries a zero volume.
        assertFalse(audit, audit.contains("volume=0"));

        // the filled ask is gone for good: nothing is left at its price
        assertEquals("e.nomatch", post(true, "bob", 10, 1, false));
    }

    @Test
    public void postsThatCannotTradeReturnTheirEscrow () throws Exception
    {
        open();
        grant("alice", 2, 0);
        // Nothing is bid, so the sell fails and its 2 escrowed coins come back; the 3-coin post
        // then fails at the reservation, since only 2 are held, and adds no history entry.
        assertEquals("e.nomatch", post(false, "alice", 10, 2, false));
        assertEquals(2, coins("alice"));
        assertEquals("e.insufficient_coins", post(false, "alice", 10, 3, false));
        assertEquals(List.of("2 1 bought", "-2 3 m.coinex_offer_posted", "2 3 m.coinex_offer_cancelled"),
                     history("alice"));
    }

    @Test
    public void buysThatCannotTradeReturnTheirEscrow () throws Exception
    {
        store(false, "house", 10, 3, 0);
        store(false, "house", 12, 5, 0);
        open();
        grant("bob", 0, 100);
        // 9 is below the cheapest ask of 10.
        assertEquals("e.nomatch", post(true, "bob", 9, 1, false));
        // only the 3 coins at 10 are at an acceptable price
        assertEquals("e.fill_or_kill", post(true, "bob", 11, 4, true));
        // Neither failed buy took currency, changed the asks or published anything.
        assertEquals(100, _exchange.purse("bob"));
        assertEquals(8, _exchange._asks.get(0).volume + _exchange._asks.get(1).volume);
        assertEquals(List.of(), _exchange.published);
    }

    @Test
    public void feeThatTakesTheWholeSalePaysNothing () throws Exception
    {
        // A sale of 1 at 1 with a 10 percent fee of (10 + 99) / 100 = 1 leaves the seller nothing,
        // and no zero payout is recorded.
        store(false, "house", 1, 1, 0);
        open();
        grant("bob", 0, 1);
        assertNull(post(true, "bob", 1, 1, false));
        assertEquals(List.of(), _exchange.paid);
        assertEquals(1, coins("bob"));
    }

    @Test
    public void cancelOfferRefundsOnlyTheOwner () throws Exception
    {
        CoinExOffer bid = store(true, "bob", 10, 2, 0);
        open();
        // A cancel by someone other than the owner and a cancel of an unknown id both answer false
        // before the owner's cancel succeeds.
        assertFalse(_events.submit(() -> _exchange.cancelOffer("alice", bid.offerId)).get());
        assertFalse(_events.submit(() -> _exchange.cancelOffer("bob", bid.offerId + 1)).get());
        assertTrue(_events.submit(() -> _exchange.cancelOffer("bob", bid.offerId)).get());
        // The refund arrives through the invoker, so settle before checking payouts.
        _invoker.settle();
        // 2 coins bid at 10 return 20 of currency.
        assertEquals(List.of("bob 20 m.coins_cancelled_poe"), _exchange.paid);
        assertEquals(List.of(), _exchange._bids);
        assertEquals(List.of(), _exchange._coinExRepo.loadAll());
        assertTrue(new String(Files.readAllBytes(_auditFile.toPath())).contains("offer_cancelled"));
    }

    @Test
    public void periodicDeleteRemovesOnlyOffersOlderThanTenDays () throws Exception
    {
        // 11 days old is past the ten-day limit; 9 days old is not.
        store(false, "alice", 12, 2, 11);
        store(true, "bob", 10, 3, 11);
        CoinExOffer fresh = store(false, "carol", 13, 1, 9);
        open();
        _events.submit(() -> _exchange.periodicDeleteOffers()).get();
        _invoker.settle();
        // The old buy returns 3 × 10 = 30 of currency, while the old sell returns its 2 coins to
        // the seller's account instead.
        assertEquals(List.of("bob 30 m.coins_cancelled_poe"), _exchange.paid);
        assertEquals(2, coins("alice"));
        assertEquals(List.of(fresh), _exchange._asks);
        assertEquals(List.of(), _exchange._bids);
        assertEquals(List.of(fresh), _exchange._coinExRepo.loadAll());
    }

    @Test
    public void deletedUserGetsCoinsBackButNoCurrency () throws Exception
    {
        store(false, "alice", 12, 2, 0);
        store(true, "alice", 10, 3, 0);
        CoinExOffer other = store(true, "bob", 9, 1, 0);
        open();
        // Both of the deleted user's offers leave the book; the sell's coins come back to the coin
        // account, but the buy's currency is not paid out.
        _events.submit(() -> _exchange.userWasDeleted("alice")).get();
        _invoker.settle();
        assertEquals(2, coins("alice"));
        assertEquals(List.of(), _exchange.paid);
        assertEquals(List.of(other), _exchange._bids);
        assertEquals(List.of(), _exchange._asks);
    }

    @Test
    public void publishesOnlyChangesAmongTheShownPrices () throws Exception
    {
        // Asks at 10, 10, 11 and 12; with two prices shown, only 10 and 11 are visible.
        store(false, "house", 10, 1, 0);
        store(false, "house", 10, 1, 0);
        CoinExOffer second = store(false, "house", 11, 1, 0);
        CoinExOffer hidden = store(false, "house", 12, 1, 0);
        open();
        // two prices are shown: the 11 is the second though third in line, the 12 is not shown
        assertTrue(_events.submit(() -> _exchange.cancelOffer("house", hidden.offerId)).get());
        assertEquals(List.of(), _exchange.published);
        assertTrue(_events.submit(() -> _exchange.cancelOffer("house", second.offerId)).get());
        assertEquals(List.of("asks -1"), _exchange.published);

        // a trade republishes the side it took from, the remainder its own side
        grant("bob", 0, 100);
        // The buy of 3 at 10 takes both asks at 10, publishing asks with price 10, and the 1 left
        // rests as a bid.
        post(true, "bob", 10, 3, false);
        assertEquals(List.of("asks -1", "asks 10", "bids -1"), _exchange.published);
    }

    @Test
    public void offerInfosSortBestPriceFirst ()
    {
        for (boolean buy : new boolean[] { true, false }) {
            List<CoinExOfferInfo> infos = Lists.newArrayList();
            // For bids the best price is the highest, for asks the lowest.
            for (int price : new int[] { 10, 12, 11, 11 }) {
                infos.add(_exchange.createInfo(store(buy, "bob", price, 1, 0)));
            }
            // best price first, the older of the two 11s before the newer
            List<CoinExOfferInfo> best = buy ?
                List.of(infos.get(1), infos.get(2), infos.get(3), infos.get(0)) :
                List.of(infos.get(0), infos.get(2), infos.get(3), infos.get(1));
            Collections.sort(infos);
            assertEquals(best, infos);
        }
    }

    @Test
    public void unknownReservationFailsTheTransfer () throws Exception
    {
        Exception[] failure = new Exception[1];
        // Reservation 42 was never issued by this fresh manager, so the transfer fails before
        // anyone is credited.
        _coinmgr.transferReservation(
            42, "bob", CoinTransaction.COINEX_OFFER, "out", "in", new ResultListener<Void>() {
                public void requestCompleted (Void result) {}
                public void requestFailed (Exception cause) {
                    failure[0] = cause;
                }
            });
        _invoker.settle();
        assertNotNull(failure[0]);
        assertEquals(0, coins("bob"));
    }

    @Test
    public void repositoryKeepsEachServersOffersAndPrice ()
    {
        // A second repository on the same context under another server id checks that server ids
        // keep the two apart.
        CoinExchangeRepository other = new CoinExchangeRepository(_ctx, "other");
        CoinExOffer mine = store(false, "alice", 10, 2, 0);
        CoinExOffer theirs = offer(true, "bob", 9, 3, 0);
        other.insert(theirs);
        assertEquals(-1, other.getLastPrice());
        _exchange._coinExRepo.setLastPrice((short)10);
        // A second price replaces the first rather than adding to it.
        _exchange._coinExRepo.setLastPrice((short)11);
        other.setLastPrice((short)7);

        CoinExOffer loaded = _exchange._coinExRepo.loadAll().get(0);
        assertEquals(List.of(mine), _exchange._coinExRepo.loadAll());
        // Every stored field survives the round trip, with the server id filled in by insert.
        assertEquals(List.of("test", "alice", "alice", false, (short)10, (short)2, mine.entered),
                     List.of(loaded.serverId, loaded.gameName, loaded.accountName, loaded.buy,
                             loaded.price, loaded.volume, loaded.entered));
        assertEquals(List.of(theirs), other.loadAll());
        assertEquals("other", theirs.serverId);
        assertNotEquals(mine.offerId, theirs.offerId);
        assertEquals(11, _exchange._coinExRepo.getLastPrice());
        assertEquals(7, other.getLastPrice());
    }

    protected CoinExOffer offer (boolean buy, String user, int price, int volume, int daysOld)
    {
        CoinExOffer offer = new CoinExOffer();
        offer.gameName = offer.accountName = user;
        offer.buy = buy;
        offer.price = (short)price;
        offer.volume = (short)volume;
        // The 1000L makes the product a long, so large ages can't overflow an int.
        offer.entered = new Timestamp(System.currentTimeMillis() - daysOld * 24 * 60 * 60 * 1000L);
        return offer;
    }

    /** Stores an offer as a host seeds the exchange; a sell's coins go to the server account. */
    protected CoinExOffer store (boolean buy, String user, int price, int volume, int daysOld)
    {
        CoinExOffer offer = offer(buy, user, price, volume, daysOld);
        // Goes straight to the repository, bypassing postOffer, so no escrow is taken from the
        // user; a sell's coins are credited to the server account instead, where init checks for
        // them.
        _exchange._coinExRepo.insert(offer);
        if (!buy) {
            _coinmgr.getCoinRepository().addCoins(
                "@@SERVER@@", volume, CoinTransaction.SEEDING, "seeded");
        }
        return offer;
    }

    protected void open () throws Exception
    {
        // Two prices are shown per side, and the new AuditLogger writes to the per-test file that
        // tests read back.
        _events.submit(() -> _exchange.init(_coinmgr, _invoker, new AuditLogger(_auditFile), 2))
            .get();
    }

    protected void grant (String user, int coins, int currency)
    {
        _coinmgr.getCoinRepository().addCoins(user, coins, CoinTransaction.PURCHASE, "bought");
        // The purse is set, not added to, so a later grant replaces the earlier currency.
        _exchange.purses.put(user, currency);
    }

    /** Posts an offer and returns its info, or the failure's code. */
    protected Object post (boolean buy, String user, int price, int volume, boolean fillOrKill)
        throws Exception
    {
        Object[] result = new Object[1];
        ResultListener<CoinExOfferInfo> listener = new ResultListener<CoinExOfferInfo>() {
            public void requestCompleted (CoinExOfferInfo info) {
                result[0] = info;
            }
            public void requestFailed (Exception cause) {
                result[0] = cause.getMessage();
            }
        };
        CoinExOffer offer = offer(buy, user, price, volume, 0);
        // Waiting on the submitted task covers only the step on the events thread; settle then
        // waits for the coin units and the listener calls they lead to.
        _events.submit(() -> _exchange.postOffer(user, offer, fillOrKill, listener)).get();
        _invoker.settle();
        // Null when the offer filled completely.
        return result[0];
    }

    protected int coins (String user)
    {
        return _coinmgr.getCoinRepository().getCoinCount(user);
    }

    protected List<String> history (String user)
    {
        List<String> lines = Lists.newArrayList();
        for (CoinTransaction tx : _coinmgr.getCoinRepository().getTransactions(user)) {
            // One "coins type description" line per transaction, oldest first.
            lines.add(tx.coins + " " + tx.type + " " + tx.desc);
        }
        return lines;
    }

    /**
     * Static so that it keeps counting across the separate test instances.
     */
    protected static int _databases;
    protected ExecutorService _events = Executors.newSingleThreadExecutor();
    protected PersistenceContext _ctx;
    protected HostInvoker _invoker;
    protected CoinManager _coinmgr;
    protected File _auditFile;
    protected TestExchange _exchange;
}
