/*
 * Parcelable creator that rebuilds an AudioCacheMap from a Parcel and allocates typed
 * AudioCacheMap arrays during unparceling.
 */
package com.cytatix.ringtones;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioCacheMapCreator implements Parcelable.Creator {
   AudioCacheMapCreator() {
   }

   @Override
   public final Object createFromParcel(Parcel in) {
      return new AudioCacheMap(in);
   }

   @Override
   public final Object[] newArray(int size) {
      return new AudioCacheMap[size];
   }
}
