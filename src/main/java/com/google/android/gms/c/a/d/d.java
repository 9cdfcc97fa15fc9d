/*
 * Sign-in options made of a scope list, an optional Account, three flags and a server client id
 * string, plus a version. They are compared, hashed and parceled through i. A shared default d_3
 * is built once in the static block from a fresh a_2. Its scope set holds only the openid scope,
 * so the default asks for openid with no account, all flags false and a null id. Scope comparisons
 * ignore order in both equals and hashCode.
 */
package com.google.android.gms.c.a.d;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class d implements Api.ApiOptions.Optional, SafeParcelable {
    public static final Scope a = new Scope("profile");
    public static final Scope b = new Scope("email");
    public static final Scope c = new Scope("openid");
    public static final d d_3;
    public static final Parcelable.Creator<d> CREATOR;
    /**
     * Version code; objects built from a scope set always get 1.
     */
    final int e;
    /**
     * Stored scopes; a() hands out copies rather than this list.
     */
    private final ArrayList<Scope> k;
    Account f;
    boolean g;
    final boolean h;
    final boolean i_2;
    String j;

    static {
        a_2 builder = new a_2();
        // The builder's fields map by position: d_3 goes to idTokenRequested (g), b to
        // offlineAccess (h), c to forceCodeRefresh (i_2) and e to serverClientId (j).
        d_3 = new d(builder.a, builder.f, builder.d_3, builder.b, builder.c, builder.e, (byte) 0);
        CREATOR = new i();
    }

    @Override
    public final boolean equals(Object other) {
        boolean z = true;
        if (other != null) {
            try {
                d signInOptions = (d) other;
                // Scopes match by size plus containsAll, so order is ignored. A null j and an
                // empty j count as the same. The version e is not compared.
                if (this.k.size() == signInOptions.a().size() && this.k.containsAll(signInOptions.a()) && (this.f == null ? signInOptions.f == null : this.f.equals(signInOptions.f)) && (TextUtils.isEmpty(this.j) ? TextUtils.isEmpty(signInOptions.j) : this.j.equals(signInOptions.j)) && this.i_2 == signInOptions.i_2 && this.g == signInOptions.g && this.h == signInOptions.h) {
                    return z;
                }
                z = false;
                return z;
            } catch (ClassCastException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        List names = new ArrayList();
        Iterator it = this.k.iterator();
        while (it.hasNext()) {
            names.add(((Scope) it.next()).zznG());
        }
        // Sorting the names makes the hash independent of the scope order; sorting a new list
        // leaves k itself untouched.
        Collections.sort(names);
        // Folds the sorted names, account, id and the three flags into one value, read from the
        // field b of the helper.
        return new com.google.android.gms.c.a.d.a.d().a(names).a(this.f).a(this.j).a(this.i_2).a(this.g).a(this.h).b;
    }

    d(int versionCode, ArrayList<Scope> scopes, Account account, boolean idTokenRequested, boolean offlineAccess, boolean forceCodeRefresh, String serverClientId) {
        this.e = versionCode;
        this.k = scopes;
        this.f = account;
        this.g = idTokenRequested;
        this.h = offlineAccess;
        this.i_2 = forceCodeRefresh;
        this.j = serverClientId;
    }

    private d(Set<Scope> scopes, Account account, boolean idTokenRequested, boolean offlineAccess, boolean forceCodeRefresh, String serverClientId) {
        // Copies the set into a list and fixes the version at 1.
        this(1, new ArrayList(scopes), account, idTokenRequested, offlineAccess, forceCodeRefresh, serverClientId);
    }

    // The trailing byte only tells this overload apart from the others.
    private d(Set scopes, Account account, boolean idTokenRequested, boolean offlineAccess, boolean forceCodeRefresh, String serverClientId, byte unused) {
        this(scopes, account, idTokenRequested, offlineAccess, forceCodeRefresh, serverClientId);
    }

    public final ArrayList<Scope> a() {
        return new ArrayList(this.k);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        i.a(this, out, flags);
    }

    /**
     * Holds the values read once by the static block; every field except the scope set starts
     * false or null.
     */
    public static final class a_2 {
        boolean b;
        boolean c;
        boolean d_3;
        String e;
        Account f;
        /**
         * Starts as a mutable HashSet holding only the openid scope.
         */
        Set<Scope> a = new HashSet(Arrays.asList(new Scope[]{d.c}));
    }
}
