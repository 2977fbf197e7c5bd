// An example host: it stands in for the game server that subclasses CoinExchangeManager and is
// not part of this project. Each user's currency is an in-memory purse.
package com.garrotia.coin.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.collect.Maps;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.jdbc.ConnectionProvider;
import com.samskivert.jdbc.StaticConnectionProvider;
import com.samskivert.util.AuditLogger;
import com.samskivert.util.Invoker;
import com.samskivert.util.ResultListener;
import com.garrotia.coin.data.CoinExOfferInfo;
import com.garrotia.coin.server.CoinExOffer;
import com.garrotia.coin.server.CoinExchangeManager;
import com.garrotia.coin.server.CoinManager;
import com.garrotia.coin.server.persist.CoinTransaction;
import com.garrotia.presents.server.InvocationException;

/**
 * Drives the exchange from commands read from standard input, one a line, printing each
 * command's results before the next is read.
 */
public class ExampleServer extends CoinExchangeManager
{
    /**
     * The host's invoker. It counts the units posted to it so that {@link #settle} can tell when
     * all work, and all work that work started, is done.
     */
    public static class HostInvoker extends Invoker
    {
        public HostInvoker (Executor events)
        {
            super("invoker", events);
        }

        @Override
        public void postUnit (Unit unit)
        {
            _posted.incrementAndGet();
            super.postUnit(unit);
        }

        /**
         * Waits, off the events thread, until every unit posted has run and its result has been
         * handled on the events thread, including the units that those results post.
         */
        public void settle () throws InterruptedException
        {
            int before;
            do {
                before = _posted.get();
                final CountDownLatch done = new CountDownLatch(1);
                postUnit(new Unit() {
                    @Override public boolean invoke () {
                        return true;
                    }
                    @Override public void handleResult () {
                        done.countDown();
                    }
                });
                done.await();
            } while (_posted.get() != before + 1);
        }

        protected AtomicInteger _posted = new AtomicInteger();
    }

    public static void main (String[] args) throws Exception
    {
        Properties props = new Properties();
        try (FileReader in = new FileReader(args[0])) {
            props.load(in);
        }
        StaticConnectionProvider conprov = new StaticConnectionProvider(props);
        ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();
        HostInvoker invoker = new HostInvoker(events);
        invoker.start();
        CoinManager coinmgr = new CoinManager(
            new PersistenceContext("coindb", conprov, null), invoker);
        AuditLogger audit = new AuditLogger(new File(props.getProperty("audit.log")));
        ExampleServer server = new ExampleServer(
            conprov, props.getProperty("server.id"), Byte.parseByte(props.getProperty("fee")));
        int offersShown = Integer.parseInt(props.getProperty("offers.shown"));
        events.submit(() -> {
            server.seed(coinmgr, props.getProperty("seed.offers"));
            server.init(coinmgr, invoker, audit, offersShown);
            server.updatePublishedInfo(true, true, server._lastPrice);
        }).get();
        events.scheduleAtFixedRate(server::periodicDeleteOffers, PERIODIC_DELETE_START_INTERVAL,
                                   PERIODIC_DELETE_REPEAT_INTERVAL, TimeUnit.MILLISECONDS);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            String[] cmd = line.trim().split("\\s+");
            events.submit(() -> server.execute(cmd)).get();
            invoker.settle();
        }
        events.shutdownNow();
        invoker.shutdown();
        invoker.join();
        audit.close();
        conprov.shutdown();
    }

    public ExampleServer (ConnectionProvider conprov, String serverId, byte fee)
    {
        super(conprov, serverId);
        _fee = fee;
    }

    /**
     * Stores the seed offers, "buy|sell PRICE VOLUME" separated by commas, as the house's on a new
     * exchange: one that has never traded and holds no offers. An offer that crosses nothing is
     * refused, so a new book starts from these. A seeded sell's coins go to the server account,
     * which holds the escrow of sell offers; a seeded buy's currency is the host's.
     */
    public void seed (CoinManager coinmgr, String offers)
    {
        if (_coinExRepo.getLastPrice() != -1 || !_coinExRepo.loadAll().isEmpty()) {
            return;
        }
        for (String seed : offers.split(",")) {
            String[] args = seed.trim().split("\\s+");
            CoinExOffer offer = createOffer(args[0], "house", args[1], args[2]);
            if (!offer.buy) {
                coinmgr.getCoinRepository().addCoins(
                    "@@SERVER@@", offer.volume, CoinTransaction.SEEDING, "m.coinex_seeded");
            }
            _coinExRepo.insert(offer);
        }
    }

    /**
     * Runs one command on the events thread.
     */
    public void execute (String[] cmd)
    {
        Integer argc = ARGUMENTS.get(cmd[0]);
        boolean fillOrKill = cmd.length == 5 && cmd[0].matches("sell|buy") && cmd[4].equals("fok");
        if (argc == null || (cmd.length != argc && !fillOrKill)) {
            System.out.println(USAGE);
            return;
        }
        try {
            switch (cmd[0]) {
            case "grant":
                _coinmgr.getCoinRepository().addCoins(
                    cmd[1], number(cmd[2], 0), CoinTransaction.PURCHASE, "m.coins_purchased");
                _purses.put(cmd[1], getPurse(cmd[1]) + number(cmd[3], 0));
                show(cmd[1]);
                break;
            case "sell":
            case "buy":
                CoinExOffer offer = createOffer(cmd[0], cmd[1], cmd[2], cmd[3]);
                postOffer(cmd[1], offer, fillOrKill, new ResultListener<CoinExOfferInfo>() {
                    public void requestCompleted (CoinExOfferInfo info) {
                        System.out.println("  posted: " + (info == null ? "filled" : format(info)));
                    }
                    public void requestFailed (Exception cause) {
                        System.out.println("  failed: " + cause.getMessage());
                    }
                });
                break;
            case "cancel":
                System.out.println("  " + cancelOffer(cmd[1], Integer.parseInt(cmd[2])));
                break;
            case "delete":
                userWasDeleted(cmd[1]);
                break;
            case "expire":
                periodicDeleteOffers();
                break;
            default:
                show(cmd[1]);
                for (CoinTransaction tx : _coinmgr.getCoinRepository().getTransactions(cmd[1])) {
                    System.out.println("    " + tx.coins + " " + tx.desc + " (type " + tx.type + ")");
                }
            }
        } catch (NumberFormatException nfe) {
            System.out.println(USAGE);
        }
    }

    /**
     * Returns the purse of currency of the given user.
     */
    public int getPurse (String user)
    {
        return _purses.getOrDefault(user, 0);
    }

    @Override
    protected void reserveCurrency (Object user, int currency, ResultListener<Void> rl)
    {
        if (getPurse((String)user) < currency) {
            rl.requestFailed(new InvocationException("e.insufficient_funds"));
        } else {
            _purses.put((String)user, getPurse((String)user) - currency);
            rl.requestCompleted(null);
        }
    }

    @Override
    protected void distributeCurrency (CoinExOffer offer, int currency, String description)
    {
        _purses.put(offer.gameName, getPurse(offer.gameName) + currency);
        System.out.println("  " + offer.gameName + " receives " + currency + " " + description);
    }

    @Override
    protected byte getFee ()
    {
        return _fee;
    }

    @Override
    protected void updateUserCoins (String gameName, String accountName)
    {
        System.out.println("  " + gameName + " coins: " +
                           _coinmgr.getCoinRepository().getCoinCount(accountName));
    }

    @Override
    protected void updatePublishedInfo (boolean bids, boolean asks, int lastPrice)
    {
        if (bids) {
            printTopOffers("bids", _bids);
        }
        if (asks) {
            printTopOffers("asks", _asks);
        }
        if (lastPrice != -1) {
            System.out.println("  last price: " + lastPrice);
        }
    }

    protected void printTopOffers (String side, List<CoinExOffer> offers)
    {
        StringBuilder buf = new StringBuilder("  ").append(side).append(":");
        // the offers are sorted best first, so the first one not shown ends the shown ones
        for (CoinExOffer offer : offers) {
            if (!inTopOffers(offers, offer.price)) {
                break;
            }
            buf.append(" ").append(format(createInfo(offer)));
        }
        System.out.println(buf);
    }

    protected void show (String user)
    {
        System.out.println("  " + user + " coins: " +
                           _coinmgr.getCoinRepository().getCoinCount(user) +
                           ", purse: " + getPurse(user));
    }

    protected static String format (CoinExOfferInfo info)
    {
        return "#" + info.offerId + " " + info.volume + "@" + info.price;
    }

    /**
     * Creates an offer entered now; USER is both its game and its account name.
     */
    protected static CoinExOffer createOffer (String side, String user, String price, String volume)
    {
        CoinExOffer offer = new CoinExOffer();
        offer.gameName = offer.accountName = user;
        offer.buy = side.equals("buy");
        offer.price = number(price, 1);
        offer.volume = number(volume, 1);
        offer.entered = new Timestamp(System.currentTimeMillis());
        return offer;
    }

    protected static short number (String number, int least)
    {
        short value = Short.parseShort(number);
        if (value < least) {
            throw new NumberFormatException(number);
        }
        return value;
    }

    protected byte _fee;

    /** Each user's currency, by game name. */
    protected Map<String, Integer> _purses = Maps.newHashMap();

    protected static final Map<String, Integer> ARGUMENTS = Map.of(
        "grant", 4, "sell", 4, "buy", 4, "cancel", 3, "delete", 2, "expire", 1, "show", 2);

    protected static final String USAGE = "  usage: grant USER COINS CURRENCY | " +
        "sell|buy USER PRICE VOLUME [fok] | cancel USER OFFERID | delete USER | expire | show USER";
}
