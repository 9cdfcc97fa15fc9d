/*
 * Writes a_2 to a Parcel and rebuilds it in the safe-parcel layout. The object carries a version,
 * two Uri values and a string. Both directions use ids 1 to 4 in the order version, Uri, string,
 * Uri. Unlike the classes in package c, the version sits at id 1 rather than 1000.
 */
package com.google.android.gms.c.a.d;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

public final class e implements Parcelable.Creator {
    /**
     * flags go to the two Uri fields, which are written as nested Parcelables.
     */
    static void a(a_2 options, Parcel dest, int flags) {
        // zzI needs this start position to write the final length, so it must stay the last call.
        int start = zzb.zzaq(dest);
        zzb.zzc(dest, 1, options.a);
        zzb.zza(dest, 2, options.b, flags, false);
        zzb.zza(dest, 3, options.c, false);
        zzb.zza(dest, 4, options.d, flags, false);
        zzb.zzI(dest, start);
    }

    @Override
    public final Object[] newArray(int size) {
        return new a_2[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        // Position where this object's data ends, taken from its header.
        int end = zza.zzap(in);
        int version = 0;
        Uri uri = null;
        String text = null;
        Uri otherUri = null;
        while (in.dataPosition() < end) {
            int header = zza.zzao(in);
            switch (zza.zzbM(header)) {
                case 1:
                    version = zza.zzg(in, header);
                    break;
                case 2:
                    uri = (Uri) zza.zza(in, header, Uri.CREATOR);
                    break;
                case 3:
                    text = zza.zzp(in, header);
                    break;
                case 4:
                    otherUri = (Uri) zza.zza(in, header, Uri.CREATOR);
                    break;
                // Unknown ids are skipped, leaving the matching locals at their 0 or null
                // defaults.
                default:
                    zza.zzb(in, header);
                    break;
            }
        }
        if (in.dataPosition() == end) {
            // The arguments follow the field ids: version, first Uri, text, second Uri.
            return new a_2(version, uri, text, otherUri);
        }
        // Passing end means a field claimed more bytes than the object holds, so the read fails.
        throw new zza.zza_2("Overread allowed size end=" + end, in);
    }
}
