/*
 * Plain constants naming the stages of a playlist job, with no fields or methods.
 */
package com.cytatix.ringtones;

/**
 * The progress of a playlist read, write or build.
 */
public enum SerializerState {
    PENDING, RUNNING, DONE, ERROR, CANCELLED
}
