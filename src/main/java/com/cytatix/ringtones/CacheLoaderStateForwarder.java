/*
 * Forwards each cache state change to the receiver's owning service, which broadcasts it first and
 * then passes it to the service's listener when one is set.
 */
package com.cytatix.ringtones;

final class CacheLoaderStateForwarder implements CacheStateListener {
   CacheLoaderStateForwarder(AudioCacheService.AudioCacheLoaderReceiver receiver) {
      this.receiver = receiver;
   }

   @Override
   public final void onStateChanged(String url, CacheState newState) {
      this.receiver.service.broadcastStatusChange(url, newState);
      if(this.receiver.service.listener != null) {
         this.receiver.service.listener.onStateChanged(url, newState);
      }

   }

   final AudioCacheService.AudioCacheLoaderReceiver receiver;
}
