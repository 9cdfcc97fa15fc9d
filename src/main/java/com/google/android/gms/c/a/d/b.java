/*
 * Holds a list of scope strings with an optional Intent and a version, and it is parceled through
 * f. Equality and hashing look only at the scope list, ignoring its order.
 */
package com.google.android.gms.c.a.d;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.Collections;

public final class b implements SafeParcelable {
    public static final Parcelable.Creator<b> CREATOR = new f();
    private final ArrayList<String> c;
    Intent b;
    final int a;

    public b() {
        // The default is version 1, with no Intent and an empty list.
        this(1, null, new ArrayList());
    }

    b(int version, Intent intent, ArrayList<String> scopes) {
        this.a = version;
        this.b = intent;
        this.c = scopes;
    }

    /**
     * Returns a copy, so callers cannot change the stored list; f writes from this copy.
     */
    public final ArrayList<String> a() {
        return new ArrayList(this.c);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object other) {
        boolean z = false;
        if (other != null) {
            try {
                b scopeList = (b) other;
                // Equal when the sizes match and this list contains every entry of the other, so
                // order is ignored. The Intent and version are not compared. For example, [x, x,
                // y] and [x, y, y] both have size 3 and contain each other's entries.
                if (this.c.size() == scopeList.a().size() && this.c.containsAll(scopeList.a())) {
                    z = true;
                }
            } catch (ClassCastException e) {
            }
        }
        return z;
    }

    @Override
    public final int hashCode() {
        // Sorts the stored list in place so that the same entries in a different order hash alike;
        // this changes the order of c on each call.
        Collections.sort(this.c);
        return this.c.hashCode();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        f.a(this, out, flags);
    }
}
