/*
 * Holds an immutable record of a name, an int code, a long, a byte array and a tag string, plus a
 * version. The creator in e both writes it to a Parcel and rebuilds it from one, keyed by field
 * ids.
 */
package com.google.android.gms.c.a.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public final class b implements SafeParcelable {
    public static final Parcelable.Creator<b> CREATOR = new e();
    /**
     * Version number, written under field id 1000 instead of the 1 to 5 used by the data fields.
     */
    final int a;
    public final int c;
    public final String b;
    public final long d;
    public final byte[] e_3;
    public final String f;

    b(int version, String name, int code, long timestamp, byte[] payload, String tag) {
        this.a = version;
        this.b = name;
        this.c = code;
        this.d = timestamp;
        this.e_3 = payload;
        this.f = tag;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // e.a takes no flags because none of this class's fields is a nested Parcelable.
        e.a(this, dest);
    }
}
