/*
 * Groups the option enums for audio processing: echo cancellation, AECM, AGC and noise suppression
 * modes, RTP direction and device echo-cancellation mode. It also holds an immutable AGC
 * configuration.
 */
package com.ixlevan.webrtc;

public class DigitalSoundProcessing {
    public enum EcModes {
        CONFERENCE,
        AEC,
        AECM,
        /**
         * COUNT's ordinal, 3, equals the number of constants before it.
         */
        COUNT
    };
    public enum AecmModes {
        QUIET_EARPIECE_OR_HEADSET,
        EARPIECE,
        LOUD_EARPIECE,
        SPEAKERPHONE,
        LOUD_SPEAKERPHONE
    };
    public enum AgcModes {
        ADAPTIVE_DIGITAL,
        FIXED_DIGITAL,
        ADAPTIVE_ANALOG
    };
    public enum NsModes {
        CONFERENCE,
        LOW_SUPPRESSION,
        MODERATE_SUPPRESSION,
        HIGH_SUPPRESSION,
        VERY_HIGH_SUPPRESSION,
        /**
         * As in EcModes, COUNT's ordinal, 5, equals the number of suppression constants that
         * precede it.
         */
        COUNT
    };
    /**
     * The fields and constructor are package-private, so only classes in com.ixlevan.webrtc can
     * build or read an AgcConfig. All three values are fixed at construction.
     */
    public static class AgcConfig {
        final int targetLevelDbOv;
        final int digitalCompressionGaindB;
        final boolean limiterEnable;

        AgcConfig(int targetLevelDbOv, int digitalCompressionGaindB, boolean limiterEnable) {
            this.targetLevelDbOv = targetLevelDbOv;
            this.digitalCompressionGaindB = digitalCompressionGaindB;
            this.limiterEnable = limiterEnable;
        }
    };

    public enum RtpDirections {
        INCOMING,
        OUTGOING
    };

    /**
     * Each trailing number equals the constant's ordinal, so inserting or reordering constants
     * shifts those values for any code that relies on ordinals.
     */
    public enum DeviceEchoCancellationMode {
        DEVICE_BUILT_IN,          // 0
        WTL_AEC_VOIP_CALL,        // 1
        WTL_AEC_MEDIA,            // 2
        WTL_AECM_VOIP_CALL,       // 3
        WTL_AECM_MEDIA,           // 4
        LG_G3_AECM,               // 5
        GOOGLE_NEXUS_AECM,        // 6
        WTL_DEVICE_AEC_UNKNOWN   // 7
        };
}
