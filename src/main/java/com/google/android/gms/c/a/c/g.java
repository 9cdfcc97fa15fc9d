/*
 * Writes d to a Parcel and rebuilds it in the safe-parcel layout. Status is field 1, the
 * PendingIntent field 2, the request code field 3, the extras Bundle field 4, the byte array field
 * 5 and the version field 1000. createFromParcel loops over tagged fields until the end returned
 * by the header read, so fields may come in any order. Missing fields stay 0 or null, and unknown
 * ids are skipped.
 */
package com.google.android.gms.c.a.c;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

public final class g implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new d[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = zza.zzap(in);
        int version = 0;
        PendingIntent pendingIntent = null;
        int requestCode = 0;
        Bundle bundle = null;
        byte[] data = null;
        int statusCode = 0;
        while (in.dataPosition() < end) {
            int header = zza.zzao(in);
            switch (zza.zzbM(header)) {
                case 1:
                    statusCode = zza.zzg(in, header);
                    break;
                case 2:
                    // The PendingIntent is a nested Parcelable, so it is read through its own
                    // CREATOR.
                    pendingIntent = (PendingIntent) zza.zza(in, header, PendingIntent.CREATOR);
                    break;
                case 3:
                    requestCode = zza.zzg(in, header);
                    break;
                case 4:
                    bundle = zza.zzr(in, header);
                    break;
                case 5:
                    data = zza.zzs(in, header);
                    break;
                case 1000:
                    version = zza.zzg(in, header);
                    break;
                default:
                    zza.zzb(in, header);
                    break;
            }
        }
        // Only an exact stop at end is accepted; the constructor's argument order is version,
        // status, intent, request code, bundle, data.
        if (in.dataPosition() == end) {
            return new d(version, statusCode, pendingIntent, requestCode, bundle, data);
        }
        throw new zza.zza_2("Overread allowed size end=" + end, in);
    }

    static void a(d result, Parcel dest, int flags) {
        int start = zzb.zzaq(dest);
        zzb.zzc(dest, 1, result.b);
        zzb.zzc(dest, 1000, result.a);
        // flags are forwarded to the PendingIntent's own writing, the only nested Parcelable here.
        zzb.zza(dest, 2, result.c, flags, false);
        zzb.zzc(dest, 3, result.d);
        zzb.zza(dest, 4, result.e, false);
        zzb.zza(dest, 5, result.f, false);
        zzb.zzI(dest, start);
    }
}
