package com.ixlevan.wtl.client.media;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * @class - Codec
 * This class keeps all the required details for setting Codec priorities and enabling/disabling.
 * There are defaults for narrow-band and wideband for all the codecs.
 */
public class Codec implements Serializable
{
    public static final int DISABLED  = 0;
    public static final int MAX_PRIORITY = 255;
    public static final int MIN_PRIORITY = 0;
    private static final long serialVersionUID = 4669588656258038813L;

    private final String title; // the title of a Codec
    private final int id; // an id associated with the codec
    private final int sampleRate; // the sample rate of codec
    private final int wideBandPriority; // wide band priority of the codec
    private final int narrowBandPriority; // narrow band priority of the codec
    /**
     * Starts at 0, the same as DISABLED, until one of the default-list builders or a caller sets
     * it.
     */
    private int currentPriority; // initialize it with 0 (means disable)
    private String payload;

    /**
     * These shared instances are mutable. currentPriority and payload are changed in place, so
     * every holder of iLBC, PCMU, PCMA, G722 or OPUS sees the latest value.
     */
    public static final Codec iLBC = new Codec(1, "iLBC", 8000, 50, 50);
    public static final Codec PCMU = new Codec(2, "PCMU", 8000, 200, 200);
    public static final Codec PCMA = new Codec(3, "PCMA", 8000, 150, 150);
    /**
     * A priority of 0 equals DISABLED. G722 is not placed in either default list.
     */
    public static final Codec G722 = new Codec(4, "G722", 8000, 0, 0);
    public static final Codec OPUS = new Codec(5, "OPUS", 16000, 1, 1);

    /**
     * @constructor
     * @title - the title of the Codec
     * @id    - unique id of the each codec
     * @sampleRate - sample rate of specific Codec
     * @narrowBandPriority - pre-determined priority of narrow band
     * @wideBandPriority - pre-determined priority of wide band
     * */
    public Codec(int id, String title, int sampleRate, int narrowBandPriority,
            int wideBandPriority)
    {
        this.title = title;
        this.sampleRate = sampleRate;
        this.id = id;
        this.wideBandPriority = wideBandPriority;
        this.narrowBandPriority = narrowBandPriority;
    }

    /**
     * @return the Title of the Codec
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return the sampleRate of the Codec
     */
    public int getSampleRate()
    {
        return sampleRate;
    }

    /**
     * @return the priority of wide band Codec
     */
    public int getWideBandPriority()
    {
        return wideBandPriority;
    }

    /**
     * @return the priority of narrow band Codec
     */
    public int getNarrowBandPriority()
    {
        return narrowBandPriority;
    }

    /**
     * @return the ID of the Codec
     */
    public int getId()
    {
        return id;
    }

    /**
     * @param o the Codec to compared with the caller codec
     * @return comparison result
     */
    public boolean equals(Object o)
    {
        // Two codecs are equal when their titles match ignoring case and their sample rates match.
        // Id, priorities and payload are ignored.
        return (o != null && o instanceof Codec) ? ((Codec) o).title
                .toLowerCase().equals(this.title.toLowerCase())
                && ((Codec) o).sampleRate == sampleRate
                : false;
    }

    /**
     * @return hash code consistent with equals (title ignoring case and sample rate)
     */
    public int hashCode()
    {
        return 31 * (title == null ? 0 : title.toLowerCase().hashCode()) + sampleRate;
    }


    /**
     * @return the default list which is used for wide band
     */
    public static Codec[] getDefaultsForWideBand()
    {
        Codec[] c;

        // OPUS gets a fourth slot only when MediaSettings.useopus() is true. The check further
        // down must agree with this one, or the array size and the filled slots will not match.
        if (MediaSettings.useopus())
            c = new Codec[4];
        else
            c = new Codec[3];

        // Each call writes into the shared static codecs, so the most recent wide or narrow band
        // call decides currentPriority for all users. With the values above the sorted result is
        // PCMU 200, PCMA 150, iLBC 50, then OPUS 1 if enabled.
        c[0] = PCMU;
        c[0].setCurrentPriority(PCMU.getWideBandPriority());
        c[1] = PCMA;
        c[1].setCurrentPriority(PCMA.getWideBandPriority());
        c[2] = iLBC;
        c[2].setCurrentPriority(iLBC.getWideBandPriority());
        if (MediaSettings.useopus()) {
            c[3] = OPUS;
            c[3].setCurrentPriority(OPUS.getWideBandPriority());
        }

        // sort the list to make active list shows the ordered elements
        // based on the priorities
        Arrays.sort(c, new CodecInfoComparator());
        return c;
    }

    /**
     * @return the default list which is used for narrow band
     */
    public static Codec[] getDefaultsForNarrowBand()
    {
        Codec[] c;

        if (MediaSettings.useopus())
            c = new Codec[4];
        else
            c = new Codec[3];

        // Narrow band values equal the wide band ones here, so both lists currently sort the same
        // way.
        c[0] = PCMU;
        c[0].setCurrentPriority(PCMU.getNarrowBandPriority());
        c[1] = PCMA;
        c[1].setCurrentPriority(PCMA.getNarrowBandPriority());
        c[2] = iLBC;
        c[2].setCurrentPriority(iLBC.getNarrowBandPriority());
        if (MediaSettings.useopus()) {
            c[3] = OPUS;
            c[3].setCurrentPriority(OPUS.getNarrowBandPriority());
        }

        // sort the list to make active list shows the ordered elements
        // based on the priorities
        Arrays.sort(c, new CodecInfoComparator());
        return c;
    }

    /**
     * @return return the current priority  of the codec
     */
    public int getCurrentPriority()
    {
        return currentPriority;
    }

    /**
     * @param priority the current priority to be set for the codec
     * */
    public void setCurrentPriority(int priority)
    {
        currentPriority = priority;
    }

    /**
     * @return return the payload of the codec
     */
    public String getPayload()
    {
        return payload;
    }

    /**
     * @param pt the payload to be set for the codec
     */
    public void setPayload(String pt)
    {
        payload = pt;
    }

    /**
     * @override toString() function of the Object Class
     * @return title of the Codec
     */
    public String toString()
    {
        return this.title;
    }

    /* Comparator class to order codecs by descending current priority */
    public static class CodecInfoComparator implements Comparator<Codec>
    {
        public int compare(Codec codec_1, Codec codec_2)
        {
            // Sorts in descending order. For example, PCMU 200 against iLBC 50 gives 50 - 200 =
            // -150, so PCMU comes first. The subtraction cannot overflow while priorities stay
            // within MIN_PRIORITY..MAX_PRIORITY, but setCurrentPriority does not enforce that
            // range.
            int result = codec_2.getCurrentPriority()
                    - codec_1.getCurrentPriority();
            return result;
        }
    }
}
