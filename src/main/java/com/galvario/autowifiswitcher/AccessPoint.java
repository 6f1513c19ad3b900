package com.galvario.autowifiswitcher;

public class AccessPoint {
    //Stores individual stats and details about an access point
    private String mSSID;
    private String mBSSID;
    private String mBand;
    private int mStrength;
    private int mStrengthRating;
    private boolean mPreferred;

    public AccessPoint(String name, String bssid, int frequency, int strength, int strengthRating, boolean preferred) {
        mSSID = name;
        mBSSID = bssid;
        // Frequencies of 5000 MHz and above are labelled 5GHz and everything lower 2.4GHz, e.g.
        // 5180 gives "5GHz" and 2437 gives "2.4GHz".
        mBand = frequency >= 5000 ? "5GHz" : "2.4GHz";
        mStrength = strength;
        mStrengthRating = strengthRating;
        mPreferred = preferred;
    }

    //Returns the SSID
    public String getSSID() {
        // An empty SSID is reported as "NO_SSID" so the list never shows a blank title.
        if(mSSID.equals("")) return "NO_SSID";
        return mSSID;
    }

    //Returns the BSSID
    public String getBSSID() {
        return mBSSID;
    }

    //Returns the signal strength in decibels
    public int getStrength() {
        return mStrength;
    }

    //Returns a number between 0-4 for the signal strength icon
    public int getStrengthRating() {
        return mStrengthRating;
    }

    //Returns true if given the preferred router
    public boolean isPreferred() {
        return mPreferred;
    }

    //Returns the 2.4GHz or 5GHz band
    public String getBand() {
        return mBand;
    }
}
