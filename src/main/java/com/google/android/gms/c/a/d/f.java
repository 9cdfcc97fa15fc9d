/*
 * Writes b, the scope list, to a Parcel and rebuilds it in the safe-parcel layout. The version is
 * field 1, the optional Intent is field 2 and the scope strings are field 3. Reading loops over
 * tagged fields up to the recorded end and skips unknown ids.
 */
package com.google.android.gms.c.a.d;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

import java.util.ArrayList;

public final class f implements Parcelable.Creator {
    static void a(b scopeList, Parcel dest, int flags) {
        int start = zzb.zzaq(dest);
        zzb.zzc(dest, 1, scopeList.a);
        // flags reach the Intent, which is written as a nested Parcelable.
        zzb.zza(dest, 2, scopeList.b, flags, false);
        // Writes the copy returned by a() as a string list, which zzD reads back on the other
        // side.
        zzb.zzb(dest, 3, scopeList.a(), false);
        zzb.zzI(dest, start);
    }

    @Override
    public final Object[] newArray(int size) {
        return new b[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = zza.zzap(in);
        int version = 0;
        Intent intent = null;
        // Stays null if field 3 never appears in the parcel.
        ArrayList list = null;
        while (in.dataPosition() < end) {
            int header = zza.zzao(in);
            switch (zza.zzbM(header)) {
                case 1:
                    version = zza.zzg(in, header);
                    break;
                case 2:
                    intent = (Intent) zza.zza(in, header, Intent.CREATOR);
                    break;
                case 3:
                    list = zza.zzD(in, header);
                    break;
                default:
                    zza.zzb(in, header);
                    break;
            }
        }
        // Only an exact stop at end builds the object; otherwise the read fails on overrun.
        if (in.dataPosition() == end) {
            return new b(version, intent, list);
        }
        throw new zza.zza_2("Overread allowed size end=" + end, in);
    }
}
