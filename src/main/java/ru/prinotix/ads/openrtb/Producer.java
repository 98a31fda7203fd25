package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Producer of the content; the OpenRTB producer object has the fields of a {@link Publisher}.
 */
public class Producer extends Publisher {

    /**
     * Its own CREATOR makes a parcelled Producer read back as a Producer rather than a Publisher.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Producer> CREATOR = new Parcelable.Creator<Producer>() {
        @Override
        public Producer createFromParcel(Parcel in) {
            return new Producer(in);
        }

        @Override
        public Producer[] newArray(int size) {
            return new Producer[size];
        }
    };

    Producer() {
    }

    /**
     * Producer parcels no fields of its own; it reads exactly what Publisher wrote.
     */
    private Producer(Parcel in) {
        super(in);
    }
}
