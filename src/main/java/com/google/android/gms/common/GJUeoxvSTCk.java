package com.google.android.gms.common;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import parcelio.ParcelReader;

public final class GJUeoxvSTCk implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new ConnectionResult[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        int versionCode = 0;
        String message = null;
        PendingIntent pendingIntent = null;
        int statusCode = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            ParcelReader.skipUnknownField(parcel, header);
                        } else {
                            message = ParcelReader.readString(parcel, header);
                        }
                    } else {
                        pendingIntent = (PendingIntent) ParcelReader.readParcelable(parcel, header, PendingIntent.CREATOR);
                    }
                } else {
                    statusCode = ParcelReader.readInt(parcel, header);
                }
            } else {
                versionCode = ParcelReader.readInt(parcel, header);
            }
        }
        ParcelReader.finishObjectHeader(parcel, end);
        ConnectionResult connectionResult = new ConnectionResult(versionCode, statusCode, pendingIntent, message);
        return connectionResult;
    }
}
