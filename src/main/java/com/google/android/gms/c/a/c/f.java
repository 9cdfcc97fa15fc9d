/*
 * Writes c to a Parcel and rebuilds it in the same safe-parcel layout that e uses for b. The one
 * difference is that field 5 holds a Bundle instead of a String. Reading walks the tagged fields
 * up to the recorded end and skips unknown ids. Writing uses ids 1, 1000, 2, 3, 4 and 5 for k, j,
 * l, m, n and o.
 */
package com.google.android.gms.c.a.c;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

public final class f implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new c[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        // Absolute position where this object's fields end; the while loop stops there.
        int end = zza.zzap(in);
        String name = null;
        Bundle bundle = null;
        byte[] payload = null;
        long timestamp = 0;
        int code = 0;
        int version = 0;
        while (in.dataPosition() < end) {
            int header = zza.zzao(in);
            switch (zza.zzbM(header)) {
                case 1:
                    name = zza.zzp(in, header);
                    break;
                case 2:
                    code = zza.zzg(in, header);
                    break;
                case 3:
                    timestamp = zza.zzi(in, header);
                    break;
                case 4:
                    payload = zza.zzs(in, header);
                    break;
                case 5:
                    bundle = zza.zzr(in, header);
                    break;
                case 1000:
                    version = zza.zzg(in, header);
                    break;
                // Ids this reader does not know are skipped whole rather than failing the read.
                default:
                    zza.zzb(in, header);
                    break;
            }
        }
        if (in.dataPosition() == end) {
            // Fields absent from the parcel reach the constructor as defaults. For example, a
            // parcel with only id 1 gives a code of 0, a timestamp of 0 and a null payload and
            // bundle.
            return new c(version, name, code, timestamp, payload, bundle);
        }
        // Reaching past end means a field overran the declared size, so the read fails here.
        throw new zza.zza_2("Overread allowed size end=" + end, in);
    }

    static void a(c payload, Parcel dest) {
        // zzI must run last, since it fills in the length counted from start.
        int start = zzb.zzaq(dest);
        zzb.zza(dest, 1, payload.k, false);
        zzb.zzc(dest, 1000, payload.j);
        zzb.zzc(dest, 2, payload.l);
        zzb.zza(dest, 3, payload.m);
        zzb.zza(dest, 4, payload.n, false);
        zzb.zza(dest, 5, payload.o, false);
        zzb.zzI(dest, start);
    }
}
