// Stand-in for the AdMob SDK (com.google.ads, 6.x): an ad service, not rebuilt. Only what
// ru.prinotix.ads.AdNetwork calls.
package com.google.ads;

/**
 * An ad that reports to an {@link AdListener}.
 */
public interface Ad {
}
