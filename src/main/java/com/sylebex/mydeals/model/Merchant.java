/*
 * Fills a serializable merchant location from an ObjectStore whose values are strings. Numeric
 * keys are parsed only when present, so missing ones keep their current values (0 on a new
 * object). Encoded text fields are URL-decoded, and the comma-separated photos string is split
 * into photoList.
 */
package com.sylebex.mydeals.model;

import android.text.Html;

import com.sylebex.mydeals.storage.ObjectStore;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Merchant implements Serializable {
  public int brandId;
  public int merchantIdentifier;
  public String merchantName;
  /**
   * populate never sets rank, so it stays 1 unless assigned elsewhere.
   */
  public int rank = 1;
  public int locationIdentifier;
  public String locationName;
  public String phoneNumber;
  public String streetLine1;
  public String streetLine2; 
  public String city;
  public String state;
  public String postalCode;
  public String country;
  /**
   * Coordinates and distance are kept as the raw strings from the store, not parsed.
   */
  public String latitude;
  public String longitude;
  public String locationUrl;
  public String serviceArea;
  public String locationDescription;
  public String locationLogoName;
  public String distance;
  public String bestOffer;
  public int numDiscounts;
  public int numRewards;
  public int numOffers;
  public String photos;
  public String favoriteDate;
  public ArrayList<String> photoList;
  public String showcaseIdentifier;
  public int likeStatus;
  public int likeTotal;
  public void populate(ObjectStore object) {
    // A present value must be an integer string; a non-numeric value throws NumberFormatException
    // out of populate.
    String s = (String)object.lookup("brandIdentifier");
    if (s != null)
      brandId = Integer.parseInt(s);
    s = (String)object.lookup("merchantIdentifier");
    if (s != null)
      merchantIdentifier = Integer.parseInt(s);
    merchantName = (String)object.lookup("merchantName");
    s = (String) object.lookup("locationIdentifier");
    if (s != null)
      locationIdentifier = Integer.parseInt(s);
    locationName = (String) object.lookup("locationName");
    // Falls back to merchantName, which may itself be null.
    if (locationName == null)
      locationName = merchantName;
    phoneNumber = (String) object.lookup("phoneNumber");
    streetLine1 = (String) object.lookup("streetLine1");
    streetLine2 = (String) object.lookup("streetLine2"); 
    city = (String) object.lookup("city");               
    state = (String) object.lookup("state");               
    postalCode = (String) object.lookup("postalCode");               
    country = (String) object.lookup("country");               
    phoneNumber = (String) object.lookup("phoneNumber");                   
    serviceArea = (String) object.lookup("serviceArea");
    latitude = (String) object.lookup("latitude");
    longitude = (String) object.lookup("longitude");
    locationUrl = (String) object.lookup("locationUrl");
    locationDescription = (String) object.lookup("locationDescription");
    // Decoding turns each '+' into a space, so "A+B" becomes "A B"; a malformed escape is
    // swallowed and the raw text kept.
    try {
  	  if (locationDescription != null)
  		  locationDescription = URLDecoder.decode(locationDescription);
    }
    catch (Exception ex)
    {}
    locationLogoName = (String) object.lookup("locationLogoName");
    distance = (String) object.lookup("distance");
    s = (String)object.lookup("numOffers");
    if (s != null)
      numOffers = Integer.parseInt(s);
    bestOffer = (String) object.lookup("bestOffer");
    // The order is URL-decode, then unescape &amp;, then strip HTML. Changing it would leave
    // escaped entities in the text. An absent bestOffer stays null.
    try {
  	  if (bestOffer != null)
  		  bestOffer = URLDecoder.decode(bestOffer);
	    bestOffer = bestOffer.replace("&amp;", "&");
	    bestOffer = Html.fromHtml(bestOffer).toString();
    }
    catch (Exception ex)
    {}
    s = (String)object.lookup("numDiscounts");
    if (s != null)
      numDiscounts = Integer.parseInt(s);
    s = (String)object.lookup("numRewards");
    if (s != null)
      numRewards = Integer.parseInt(s);                                               
    s = (String)object.lookup("likeStatus");
    if (s != null)
      likeStatus = Integer.parseInt(s);
    s = (String)object.lookup("likeTotal");
    if (s != null)
      likeTotal = Integer.parseInt(s);          
    photos = (String)object.lookup("photos");
    // Cleared first so a merchant without photos does not keep a list from an earlier populate.
    // For example, "a.jpg,b.jpg" gives two entries, and "a.jpg," gives one because Pattern.split
    // drops trailing empty strings.
    photoList = null;
    if (photos != null) {
      Pattern pat = Pattern.compile(",");
      String[] photoArray = pat.split(photos);
      photoList = new ArrayList<String>();
      for (int i = 0; i < photoArray.length; i++) {
        photoList.add(photoArray[i]);
      }
    }
    favoriteDate = (String)object.lookup("favoriteDate");
    // showcaseIdentifier is read only when a logo name is present; otherwise it keeps its previous
    // value.
    if (locationLogoName != null) {
     showcaseIdentifier = (String) object.lookup("showcaseIdentifier");
    }
  }
}
