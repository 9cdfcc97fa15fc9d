/*
 * Writes b to a Parcel and rebuilds it in the safe-parcel layout: a header, then fields each
 * tagged with an id, then a length fix-up. createFromParcel reads field headers until the recorded
 * end, routes each one by id into a local variable and skips unknown ids, so any field missing
 * from the parcel keeps its 0 or null default. a writes the same ids: name 1, version 1000, code
 * 2, timestamp 3, payload 4 and tag 5.
 */
package com.google.android.gms.c.a.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

public final class e implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new b[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        // Position where this object's data ends; the loop below never reads past it on purpose.
        int end = zza.zzap(in);
        long timestamp = 0;
        byte[] payload = null;
        String tag = null;
        int code = 0;
        String name = null;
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
                    tag = zza.zzp(in, header);
                    break;
                case 1000:
                    version = zza.zzg(in, header);
                    break;
                // Unknown ids are skipped by their own header length, so extra fields do not break
                // reading.
                default:
                    zza.zzb(in, header);
                    break;
            }
        }
        // Ending exactly at end means every field stayed within the object's declared size; ending
        // past it throws instead of returning an object.
        if (in.dataPosition() == end) {
            return new b(version, name, code, timestamp, payload, tag);
        }
        throw new zza.zza_2("Overread allowed size end=" + end, in);
    }

    static void a(b data, Parcel dest) {
        // start marks the object header; zzI patches the final length from it, so it must come
        // after every field write.
        int start = zzb.zzaq(dest);
        zzb.zza(dest, 1, data.b, false);
        zzb.zzc(dest, 1000, data.a);
        zzb.zzc(dest, 2, data.c);
        zzb.zza(dest, 3, data.d);
        zzb.zza(dest, 4, data.e_3, false);
        zzb.zza(dest, 5, data.f, false);
        zzb.zzI(dest, start);
    }
}
