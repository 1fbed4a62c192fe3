package com.huawei.android.pushagent.core.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One binder message between a client app and the service, both ways: the uri names the request,
 * the header carries the caller's details (a reply's result code), the body the entity's fields.
 * Parcel layout: uri, version, header, body.
 */
public class DataBuffer implements Parcelable {
    public static final Parcelable.Creator<DataBuffer> CREATOR = new Parcelable.Creator<DataBuffer>() {
        @Override
        public DataBuffer createFromParcel(Parcel parcel) {
            DataBuffer dataBuffer = new DataBuffer(parcel.readString(), parcel.readInt());
            dataBuffer.header = parcel.readBundle(DataBuffer.class.getClassLoader());
            dataBuffer.body = parcel.readBundle(DataBuffer.class.getClassLoader());
            return dataBuffer;
        }

        @Override
        public DataBuffer[] newArray(int size) {
            return new DataBuffer[size];
        }
    };

    public String uri;

    public int version;

    public Bundle header;

    public Bundle body;

    public DataBuffer(String uri, int version) {
        this.uri = uri;
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.uri);
        parcel.writeInt(this.version);
        parcel.writeBundle(this.header);
        parcel.writeBundle(this.body);
    }
}
