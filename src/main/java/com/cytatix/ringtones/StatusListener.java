/*
 * Single callback through which a status loader hands over a parsed or empty status.
 */
package com.cytatix.ringtones;

/**
 * Receives the status a Shoutcast server has reported.
 */
public interface StatusListener {

    void onStatusReceived(ShoutcastStatus status);
}
