package games.my.mrgs.billing;

/**
 * Billing through the MyGames web shop.
 */
public abstract class MRGSMyGamesBilling extends MRGSBilling {
}
