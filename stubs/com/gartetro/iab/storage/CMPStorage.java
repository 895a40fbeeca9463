// Stand-in for the consent-management platform (CMP) SDK behind com.gartetro.iab (not served): the
// answer kept in the app's default preferences, under the IAB TCF v2 keys where the TCF names one.
// The plain dialog asks once for everything: accepting grants all ten purposes and every vendor.
package com.gartetro.iab.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

public final class CMPStorage {

    private static final int PURPOSES_COUNT = 10;

    private final SharedPreferences prefs;

    public CMPStorage(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean hasAnswer() {
        return prefs.contains("gartetro_consent_given");
    }

    public boolean isConsentGiven() {
        return prefs.getBoolean("gartetro_consent_given", false);
    }

    public boolean isGooglePersonalized() {
        return prefs.getBoolean("gartetro_google_personalized", false);
    }

    public String getConsentString() {
        return prefs.getString("IABTCF_TCString", "");
    }

    /**
     * One character per purpose from purpose 1, '1' when granted; empty before the answer.
     */
    public String getPurposesString() {
        return prefs.getString("IABTCF_PurposeConsents", "");
    }

    public boolean isPurposeConsentGivenForPurposeId(int purposeId) {
        String purposes = getPurposesString();
        return purposeId >= 1 && purposeId <= purposes.length() && purposes.charAt(purposeId - 1) == '1';
    }

    public boolean isVendorConsentGivenForVendorId(int vendorId) {
        return isConsentGiven();
    }

    public void save(boolean accepted, boolean googlePersonalized) {
        String purposes = new String(new char[PURPOSES_COUNT]).replace('\0', accepted ? '1' : '0');
        prefs.edit()
                .putBoolean("gartetro_consent_given", accepted)
                .putBoolean("gartetro_google_personalized", googlePersonalized)
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_TCString", tcString(purposes))
                .apply();
    }

    /**
     * The TCF v2 core string of the answer: its time, language "IT", the purposes, no vendor
     * list and no publisher restrictions.
     */
    private static String tcString(String purposes) {
        long deciseconds = System.currentTimeMillis() / 100;
        StringBuilder bits = new StringBuilder();
        append(bits, 2, 6);                        // version
        append(bits, deciseconds, 36);             // created
        append(bits, deciseconds, 36);             // last updated
        append(bits, 0, 12 + 12);                  // CMP id, CMP version
        append(bits, 1, 6);                        // consent screen
        append(bits, ('I' - 'A') << 6 | ('T' - 'A'), 12); // consent language
        append(bits, 0, 12);                       // vendor list version
        append(bits, 2, 6);                        // TCF policy version
        append(bits, 0b10, 2);                     // service specific, non-standard texts
        append(bits, 0, 12);                       // special features
        bits.append(purposes).append("00000000000000"); // purposes consent, 24 bits
        append(bits, 0, 24 + 1);                   // purposes legitimate interest, purpose one treatment
        append(bits, ('I' - 'A') << 6 | ('T' - 'A'), 12); // publisher country
        append(bits, 0, 17 + 17 + 12);             // vendor consents, vendor interests, restrictions
        while (bits.length() % 8 != 0) {
            bits.append('0');
        }
        byte[] bytes = new byte[bits.length() / 8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static void append(StringBuilder bits, long value, int width) {
        for (int i = width - 1; i >= 0; i--) {
            bits.append((value >> i & 1) == 1 ? '1' : '0');
        }
    }
}
