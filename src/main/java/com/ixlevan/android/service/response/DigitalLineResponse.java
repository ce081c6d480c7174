/*
 * The nested classes mirror the JSON levels, and each getter returns exactly what gson set.
 * Reading a number therefore means checking records, phoneLines and phoneInfo for null in turn.
 */
package com.ixlevan.android.service.response;

import java.util.List;

/**
 * The extension's devices: {"records":[{"emergencyServiceAddress":{..},"phoneLines":[{"phoneInfo":{"phoneNumber":..}}]}]}.
 */
public class DigitalLineResponse extends AbstractResponse {

    public static class PhoneInfo {
        private String phoneNumber;

        public String getPhoneNumber() {
            return phoneNumber;
        }
    }

    public static class PhoneLine {
        private PhoneInfo phoneInfo;

        public PhoneInfo getPhoneInfo() {
            return phoneInfo;
        }
    }

    public static class DigitalLine {
        /**
         * Typed as Object, so gson keeps the address in its generic form of maps and lists rather
         * than in a dedicated class.
         */
        private Object emergencyServiceAddress;
        private List<PhoneLine> phoneLines;

        public Object getEmergencyServiceAddress() {
            return emergencyServiceAddress;
        }

        public List<PhoneLine> getPhoneLines() {
            return phoneLines;
        }
    }

    private List<DigitalLine> records;

    public List<DigitalLine> getRecords() {
        return records;
    }
}
