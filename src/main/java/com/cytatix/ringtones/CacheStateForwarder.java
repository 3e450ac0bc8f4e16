/*
 * Relays each cache state change to the service's broadcast, and then to the service's listener
 * when one is set.
 */
package com.cytatix.ringtones;

final class CacheStateForwarder implements CacheStateListener {
   CacheStateForwarder(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public final void onStateChanged(String url, CacheState newState) {
      this.service.broadcastStatusChange(url, newState);
      if(this.service.listener != null) {
         this.service.listener.onStateChanged(url, newState);
      }

   }

   final AudioCacheService service;
}
