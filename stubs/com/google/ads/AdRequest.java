// Stand-in for the AdMob SDK (com.google.ads, 6.x): an ad service, not rebuilt. Only what
// ru.prinotix.ads.AdNetwork calls; the targeting it is given is not sent anywhere.
package com.google.ads;

import android.location.Location;

import java.util.Calendar;
import java.util.Set;

/**
 * Targeting of one ad load.
 */
public class AdRequest {

    public enum Gender {
        UNKNOWN, MALE, FEMALE
    }

    public enum ErrorCode {
        NO_FILL
    }

    public void addKeywords(Set<String> keywords) {
    }

    public void addTestDevice(String testDevice) {
    }

    public void setBirthday(Calendar birthday) {
    }

    public void setGender(Gender gender) {
    }

    public void setLocation(Location location) {
    }
}
