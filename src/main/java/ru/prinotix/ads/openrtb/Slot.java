package ru.prinotix.ads.openrtb;

import ru.prinotix.ads.AdsManager;

/**
 * A place for one ad, sent as one impression of a {@link BidRequest}.
 */
public abstract class Slot {

    /**
     * The impression that carries this slot; its ID is given when the slot is added to a request.
     */
    private Impression impression;

    void setImpression(Impression impression) {
        this.impression = impression;
    }

    Impression getImpression() {
        return impression;
    }

    /**
     * ID of this slot's impression, which a {@link Bid} names as its impression ID.
     */
    public String getId() {
        return impression.getId();
    }

    /**
     * Converts pixels to dp with the density of the application's screen, rounded to the nearest
     * dp.
     */
    int pxToDp(int px) {
        float density = AdsManager.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }

    /**
     * The impression is left out: subclasses compare its ID themselves, and the impression
     * compares its slot.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        return true;
    }
}
