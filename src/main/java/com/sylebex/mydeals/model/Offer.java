/*
 * Fills a serializable offer from an ObjectStore of string values. Integer fields are parsed when
 * present, the redemption type and period are normalized, and description, disclaimer and terms
 * default to empty strings. active is derived from fakeDate.
 */
package com.sylebex.mydeals.model;

import android.text.Html;

import com.sylebex.mydeals.storage.ObjectStore;

import java.io.Serializable;
import java.net.URLDecoder;

public class Offer implements Serializable {
  public int offerIdentifier;
  public int locationIdentifier;
  public String startDate;
  public String endDate;
  public String offerType; 
  public String redemptionCode;
  public String redemptionType;
  public String redemptionPeriod; // 'day', 'week', 'month', 'year'
  public String description;
  public String disclaimer;
  public String terms;
  public String keywords;  
  public int redemptions;  
  public int fakeDate;  
  public boolean active;
  public String expressionType;
  public String award;
  public String dateExclusions;
  public void populate(ObjectStore object) {
    String s = (String)object.lookup("offerIdentifier");
    if (s != null)
      offerIdentifier = Integer.parseInt(s);
    s = (String)object.lookup("locationIdentifier");
    if (s != null)
      locationIdentifier = Integer.parseInt(s);
    startDate = (String)object.lookup("startDate");
    endDate = (String)object.lookup("endDate");
    offerType = (String)object.lookup("offerType");
    redemptionCode = (String)object.lookup("redemptionCode");
    redemptionType = (String)object.lookup("redemptionType");    
    // Strips every space, so "Per Visit" becomes "PerVisit". An absent type stays null.
    if (redemptionType != null)
      redemptionType = redemptionType.replaceAll(" ", "");
    redemptionPeriod = (String)object.lookup("redemptionPeriod");
    // Must follow the lookup above because it rewrites the field in place: lowercase for the four
    // known periods, "" when absent, and any other value unchanged.
    normalizeRedemptionPeriod();
    description = (String)object.lookup("description");
    if (description == null)
      description = "";    
    // Line-break tags are removed before decoding, so "a<br/>b" becomes "ab" with no space
    // between.
    description = description.replace("<br/>", "");
    description = description.replace("<br />", "");
    description = description.replace("<br>", "");

    // On a decoding error the later steps are skipped and the partly cleaned text is kept.
    try {
      description = URLDecoder.decode(description);
      description = description.replace("&amp;", "&");
      description = Html.fromHtml(description).toString();
    }
    catch (Exception ex)
    {}
    disclaimer = (String)object.lookup("disclaimer");
    if (disclaimer == null)
      disclaimer = ""; 
    // Turns each backslash-quote pair into an HTML entity, so \"x\" becomes &quot;x&quot;; terms
    // gets the same treatment below.
    disclaimer = disclaimer.replace("\\\"", "&quot;");
    terms = (String)object.lookup("terms");
    if (terms == null)
      terms = ""; 
    terms = terms.replace("\\\"", "&quot;");
    keywords = (String)object.lookup("keywords");
    s = (String)object.lookup("redemptions");
    if (s != null)
      redemptions = Integer.parseInt(s);
    s = (String)object.lookup("fakeDate");
    if (s != null)
      fakeDate = Integer.parseInt(s);
    expressionType = (String)object.lookup("expressionType");
    award = (String)object.lookup("award");
    // An offer is active only when fakeDate is 0, which includes an absent fakeDate.
    active = (fakeDate == 0);
    s = (String)object.lookup("dayExclusions");
    dateExclusions = (String)object.lookup("dateExclusions");
  }
    
    /**
     * Public, so it can run again after redemptionPeriod is set directly; equalsIgnoreCase makes
     * "Week" and "WEEK" both become "week".
     */
    public void normalizeRedemptionPeriod()
    {
        if (redemptionPeriod != null) {
            if (redemptionPeriod.equalsIgnoreCase("WEEK")) {
                redemptionPeriod = "week";
            } else if (redemptionPeriod.equalsIgnoreCase("YEAR")) {
                redemptionPeriod = "year";
            } else if (redemptionPeriod.equalsIgnoreCase("DAY")) {
                redemptionPeriod = "day";
            } else if (redemptionPeriod.equalsIgnoreCase("MONTH")) {
                redemptionPeriod = "month";
            }
        } else {
            redemptionPeriod = "";
        }
    }
}
