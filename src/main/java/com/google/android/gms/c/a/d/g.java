/*
 * Writes c, an account record, to a Parcel and rebuilds it in the safe-parcel layout. The record
 * holds a version, five strings, a Uri and a long. Field ids 1 to 8 run in one order both ways:
 * version, id, token, email, display name, photo Uri, auth code and expiry. Reading stops at the
 * recorded end, skips unknown ids and leaves missing fields null or 0.
 */
package com.google.android.gms.c.a.d;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

public final class g implements Parcelable.Creator {
    static void a(c accountInfo, Parcel dest, int flags) {
        int start = zzb.zzaq(dest);
        zzb.zzc(dest, 1, accountInfo.b);
        zzb.zza(dest, 2, accountInfo.c, false);
        zzb.zza(dest, 3, accountInfo.d, false);
        zzb.zza(dest, 4, accountInfo.e, false);
        zzb.zza(dest, 5, accountInfo.f, false);
        // flags go to the Uri, the only nested Parcelable in the record.
        zzb.zza(dest, 6, accountInfo.g_3, flags, false);
        zzb.zza(dest, 7, accountInfo.h, false);
        // The long at id 8 is written without a null flag, since a primitive cannot be null.
        zzb.zza(dest, 8, accountInfo.i);
        zzb.zzI(dest, start);
    }

    @Override
    public final Object[] newArray(int size) {
        return new c[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = zza.zzap(in);
        // Left at 0 when id 8 is missing, so 0 is what a missing expiry reads as.
        long expiry = 0;
        Uri photoUri = null;
        String displayName = null;
        String email = null;
        String token = null;
        String id = null;
        String authCode = null;
        int version = 0;
        while (in.dataPosition() < end) {
            int header = zza.zzao(in);
            switch (zza.zzbM(header)) {
                case 1:
                    version = zza.zzg(in, header);
                    break;
                case 2:
                    id = zza.zzp(in, header);
                    break;
                case 3:
                    token = zza.zzp(in, header);
                    break;
                case 4:
                    email = zza.zzp(in, header);
                    break;
                case 5:
                    displayName = zza.zzp(in, header);
                    break;
                case 6:
                    photoUri = (Uri) zza.zza(in, header, Uri.CREATOR);
                    break;
                case 7:
                    authCode = zza.zzp(in, header);
                    break;
                case 8:
                    expiry = zza.zzi(in, header);
                    break;
                default:
                    // Unknown ids are skipped whole, so the loop moves past fields it does not
                    // map.
                    zza.zzb(in, header);
                    break;
            }
        }
        if (in.dataPosition() == end) {
            // The constructor takes the values in id order, 1 through 8.
            return new c(version, id, token, email, displayName, photoUri, authCode, expiry);
        }
        // Reading past end means a field overran the declared size, so the read fails.
        throw new zza.zza_2("Overread allowed size end=" + end, in);
    }
}
