/*
 * Holds one coin transaction record (amount, numeric type code, description and timestamp) and
 * sorts such records by timestamp. The type codes are the public int constants below, in three
 * separate ranges (1 to 22, 100 to 113 and 200 to 206).
 */
package com.garrotia.coin.server.persist;

import java.util.Date;

/**
 * Represents a single transaction record, either a spend or purchase.
 */
public class CoinTransaction implements Comparable<CoinTransaction>
{
    public int coins;
    public String desc;
    /**
     * Meant to hold one of the type constants below. The constructor does not check it, so any int
     * can be stored.
     */
    public int type;
    /**
     * Must be non-null on both records being compared, or compareTo throws a NullPointerException.
     */
    public Date time;

    public static final int PURCHASE = 1;
    public static final int PROMOTIONAL_GRANT = 2;
    public static final int COINEX_OFFER = 3;
    // for portrait commission
    public static final int PORTRAIT_COMMISSION_COST = 4;
    // for portrait printing
    public static final int PORTRAIT_PRINT_COST = 5;
    public static final int TOURNEY = 6;
    public static final int SEEDING = 7;
    // stall creation
    public static final int STALL_CREATION = 8;
    public static final int MAP = 9;
    // crew creation
    public static final int CREW_CREATION = 10;
    // flag creation
    public static final int FLAG_CREATION = 11;
    // bldg creation
    public static final int BLDG_CREATION = 12;
    // activating an item
    public static final int ITEM_ACTIVATION = 13;
    public static final int TRADED = 14;
    public static final int COIN_SHOP_PURCHASE = 15;
    public static final int OM_SPEND = 16;
    public static final int PRODUCT_PURCHASE = 17;
    public static final int TIPPED = 18;
    public static final int ACCESS_PURCHASE = 19;
    public static final int BULK_TIME = 20;
    public static final int ROOMS_PURCHASE = 21;
    public static final int ALLOWANCE = 22;

    /**
     * The codes jump from 22 to 100 and later to 200, so they cannot be used as dense array
     * indexes.
     */
    public static final int BIGSHOT_PURCHASE = 100;
    public static final int GOOD_PURCHASE = 101;
    public static final int LOOK_PURCHASE = 102;
    public static final int TICKET_PURCHASE = 103;
    public static final int HANDLE_CHANGE = 104;
    public static final int GANG_CREATION = 105;
    public static final int GANG_DONATION = 106;
    public static final int DUDS_PURCHASE = 107;
    public static final int CARD_PURCHASE = 108;
    public static final int SONG_PURCHASE = 109;
    public static final int GANG_OUTFIT_PURCHASE = 110;
    public static final int STAR_PURCHASE = 111;
    public static final int GANG_MEMBER_REIMBURSEMENT = 112;
    public static final int GANG_RENTAL = 113;

    public static final int ELEVATOR = 200;
    public static final int DOOR = 201;
    public static final int VENDING_MACHINE = 202;
    public static final int ENERGY_DEVICE = 203;
    public static final int CRAFTED = 204;
    public static final int GUILD_CREATION = 205;
    public static final int JOIN_PARTY = 206;

    /**
     * Stores the arguments as given, with no validation. The caller's Date object is kept by
     * reference, so changing it later also changes this record's sort position.
     */
    public CoinTransaction (int coins, int type, String desc, Date time)
    {
        this.coins = coins;
        this.type = type;
        this.desc = desc;
        this.time = time;
    }

    // orders transactions by time
    @Override
    public int compareTo (CoinTransaction oct)
    {
        // Delegates to Date ordering. A transaction at 10:00 compared with one at 11:00 returns a
        // negative value, so sorting a list puts the oldest first. Two transactions at the same
        // instant compare as 0.
        return time.compareTo(oct.time);
    }
}
