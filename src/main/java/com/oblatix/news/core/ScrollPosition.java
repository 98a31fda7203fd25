package com.oblatix.news.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A list's scroll position: at the very top, or the row with the given database id shown at a
 * pixel offset. Kept in the list fragments' saved state.
 */
public final class ScrollPosition implements Parcelable {
    public final boolean isTop;
    public final long itemDbId;
    public final int offset;

    public ScrollPosition(boolean isTop, long itemDbId, int offset) {
        this.isTop = isTop;
        this.itemDbId = itemDbId;
        this.offset = offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as an int. createFromParcel must read the fields in this same order.
        dest.writeInt(isTop ? 1 : 0);
        dest.writeLong(itemDbId);
        dest.writeInt(offset);
    }

    public static final Parcelable.Creator<ScrollPosition> CREATOR = new Parcelable.Creator<ScrollPosition>() {
        @Override
        public ScrollPosition createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads follow the order written in
            // writeToParcel.
            return new ScrollPosition(source.readInt() != 0, source.readLong(), source.readInt());
        }

        @Override
        public ScrollPosition[] newArray(int size) {
            return new ScrollPosition[size];
        }
    };
}
