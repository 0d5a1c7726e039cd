/*
 * Builds a favorite record from an ObjectStore: a nested merchant, the date it was favorited, a
 * redeem count and a list of coupons, each coupon built by Offer.populate.
 */
package com.sylebex.mydeals.model;

import com.sylebex.mydeals.storage.ObjectStore;

import java.util.ArrayList;
import java.util.Date;

public class Favorite {
  public Merchant merchant = null;
  public Date favoriteDate = null;
  public int redeemCount = 0;
  public ArrayList<Offer> coupons = new ArrayList<Offer>();
  public void populate(ObjectStore object) {
    merchant = new Merchant();
    ObjectStore store = (ObjectStore)object.lookup("merchant");
    merchant.populate(store);
    favoriteDate = (Date)object.lookup("favoriteDate");
    // Expects a decimal string; parseInt throws NumberFormatException on null or non-numeric text.
    redeemCount = Integer.parseInt((String)object.lookup("redeemCount"));
    ArrayList offers = (ArrayList)object.lookup("coupons");
    // Reset before the null check, so a missing coupons entry leaves an empty list rather than
    // earlier contents.
    coupons = new ArrayList<Offer>();
    if (offers == null)
      return;
    for (int i = 0; i < offers.size(); i++) {
      ObjectStore offerObject = (ObjectStore)offers.get(i);
      Offer coupon = new Offer();
      coupon.populate(offerObject);
      coupons.add(coupon);
    }
  }
}
