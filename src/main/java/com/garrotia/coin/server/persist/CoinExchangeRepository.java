package com.garrotia.coin.server.persist;

import java.util.List;
import java.util.Set;

import com.google.common.collect.Lists;
import com.samskivert.depot.DepotRepository;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.depot.PersistentRecord;

import com.garrotia.coin.server.CoinExOffer;

/**
 * Stores the offers and the last trade price of one server's coin exchange.
 */
public class CoinExchangeRepository extends DepotRepository
{
    public CoinExchangeRepository (PersistenceContext ctx, String serverId)
    {
        super(ctx);
        _serverId = serverId;
    }

    /**
     * Loads all of this server's offers.
     */
    public List<CoinExOffer> loadAll ()
    {
        List<CoinExOffer> offers = Lists.newArrayList();
        for (CoinExOfferRecord record : from(CoinExOfferRecord._R)
                 .where(CoinExOfferRecord.SERVER_ID.eq(_serverId)).select()) {
            offers.add(record.toOffer());
        }
        return offers;
    }

    /**
     * Stores a new offer under this server's id and fills in the offer's id and server id.
     */
    public void insert (CoinExOffer offer)
    {
        CoinExOfferRecord record = CoinExOfferRecord.fromOffer(offer);
        record.serverId = _serverId;
        insert(record);
        offer.offerId = record.offerId;
        offer.serverId = record.serverId;
    }

    /**
     * Stores the new volume of a partly filled offer.
     */
    public void update (CoinExOffer offer)
    {
        updatePartial(CoinExOfferRecord.getKey(offer.offerId), CoinExOfferRecord.VOLUME,
                      offer.volume);
    }

    /**
     * Deletes an offer.
     */
    public void remove (CoinExOffer offer)
    {
        delete(CoinExOfferRecord.getKey(offer.offerId));
    }

    /**
     * Returns this server's last trade price, or -1 if none is stored.
     */
    public short getLastPrice ()
    {
        LastExPriceRecord record = load(LastExPriceRecord.getKey(_serverId));
        return (record == null) ? -1 : record.lastPrice;
    }

    /**
     * Stores this server's last trade price.
     */
    public void setLastPrice (short lastPrice)
    {
        LastExPriceRecord record = new LastExPriceRecord();
        record.serverId = _serverId;
        record.lastPrice = lastPrice;
        store(record);
    }

    @Override // from DepotRepository
    protected void getManagedRecords (Set<Class<? extends PersistentRecord>> classes)
    {
        classes.add(CoinExOfferRecord.class);
        classes.add(LastExPriceRecord.class);
    }

    protected String _serverId;
}
