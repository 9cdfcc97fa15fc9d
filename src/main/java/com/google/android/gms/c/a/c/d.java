/*
 * Holds a status code, an optional PendingIntent, a request code, an extras Bundle and a byte
 * array, with a version. The creator in g writes and rebuilds it.
 */
package com.google.android.gms.c.a.c;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public final class d implements SafeParcelable {
    public static final Parcelable.Creator<d> CREATOR = new g();
    final Bundle e;
    public final PendingIntent c;
    public final int b;
    public final byte[] f;
    final int a;
    public final int d;

    /**
     * The argument order differs from the wire ids used in g: status is id 1, resolution id 2,
     * request code id 3, extras id 4, data id 5 and version id 1000.
     */
    d(int version, int statusCode, PendingIntent resolution, int requestCode, Bundle extras, byte[] data) {
        this.a = version;
        this.b = statusCode;
        this.d = requestCode;
        this.e = extras;
        this.f = data;
        this.c = resolution;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Flags are passed on because g writes the PendingIntent as a nested Parcelable.
        g.a(this, dest, flags);
    }
}
