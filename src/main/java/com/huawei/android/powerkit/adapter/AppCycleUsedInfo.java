package com.huawei.android.powerkit.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.AppCycleUsedInfoCreator;

/**
 * used app info in cycle
 */
public class AppCycleUsedInfo implements Parcelable {
    /**
     * CREATOR Parcelable.Creator<AppCycleUsedInfo>
     */
    public static final Parcelable.Creator<AppCycleUsedInfo> CREATOR = new AppCycleUsedInfoCreator();
    /**
     * Both defaults are always overwritten, because the parcel constructor is the only constructor
     * and it sets every field.
     */
    private long usedTime = 0L;
    private int usedCount = 0;
    private String packageName;

    /**
     * Reads package name, used time and used count from the parcel.
     *
     * @param parcel Parcel
     */
    public AppCycleUsedInfo(Parcel parcel) {
        // Reads must follow writeToParcel's order (string, long, int); changing one side alone
        // shifts every later field.
        packageName = parcel.readString();
        usedTime = parcel.readLong();
        usedCount = parcel.readInt();
    }

    /**
     * Only a string, a long and an int are written, so there are no file descriptors to flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes package name, used time and used count to the parcel.
     *
     * @param parcel Parcel
     * @param flags int
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(packageName);
        parcel.writeLong(usedTime);
        parcel.writeInt(usedCount);
    }
}
