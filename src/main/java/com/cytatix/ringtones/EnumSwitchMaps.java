package com.cytatix.ringtones;

/**
 * Maps enum ordinals to case indexes for the switch statements over these enums.
 */
final class EnumSwitchMaps {
    /**
     * Each array is indexed by enum ordinal and holds the switch case number, starting at 1.
     * Entries left at 0 match no case.
     */
    static final int[] $SwitchMap$com$cytatix$ringtones$PlaybackOrder = new int[PlaybackOrder.values().length];
    static final int[] $SwitchMap$com$cytatix$ringtones$PlaylistStatus;
    static final int[] $SwitchMap$com$cytatix$ringtones$PlayerState;
    static final int[] $SwitchMap$com$cytatix$ringtones$RepeatMode;

    static {
        // If a constant no longer exists, NoSuchFieldError is swallowed and its entry stays 0, so
        // a switch over it takes the default branch.
        try {
            $SwitchMap$com$cytatix$ringtones$PlaybackOrder[PlaybackOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$cytatix$ringtones$PlaybackOrder[PlaybackOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$cytatix$ringtones$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$cytatix$ringtones$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$cytatix$ringtones$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$cytatix$ringtones$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Example: PlayerState.Paused maps to 4, whatever its ordinal is.
        $SwitchMap$com$cytatix$ringtones$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$cytatix$ringtones$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$cytatix$ringtones$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$cytatix$ringtones$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$cytatix$ringtones$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // The case numbers follow the order of the assignments here, not the enum's declared
        // order.
        $SwitchMap$com$cytatix$ringtones$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$cytatix$ringtones$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$cytatix$ringtones$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$cytatix$ringtones$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
