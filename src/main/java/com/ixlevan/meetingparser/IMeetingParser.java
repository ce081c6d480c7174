package com.ixlevan.meetingparser;

import java.util.ArrayList;
import java.util.List;

/**
 * What an event's description and location offer to join its meeting: a join link, dial-in
 * numbers with their access code, or a number to call.
 */
public interface IMeetingParser {
    boolean canJoin(String platform, String version);

    boolean canDialIn();

    boolean canMakeCall();

    ArrayList<String> getJoinOpenUriArray(String platform, String version);

    String getMatchedTypeName();

    String getMeetingAppName();

    /** The DTMF suffix that enters the access code after a dial-in number, e.g. ",,123456#". */
    String getDialInPostfix();

    /** The dial-in or call numbers in E.164 form. */
    List<String> getCallNumbers();

    /** The same numbers as they stand in the event, for display. */
    List<String> getDialInfos();
}
