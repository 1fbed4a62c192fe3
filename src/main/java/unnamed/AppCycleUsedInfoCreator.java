/*
 * Rebuilds AppCycleUsedInfo objects from a parcel through their parcel constructor, and makes
 * typed arrays of them for the Parcelable framework.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.android.powerkit.adapter.AppCycleUsedInfo;

public class AppCycleUsedInfoCreator implements Parcelable.Creator<AppCycleUsedInfo> {
    @Override
    public AppCycleUsedInfo createFromParcel(Parcel parcel) {
        return new AppCycleUsedInfo(parcel);
    }

    @Override
    public AppCycleUsedInfo[] newArray(int size) {
        return new AppCycleUsedInfo[size];
    }
}
