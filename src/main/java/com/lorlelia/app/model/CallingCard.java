/*
 * Models a calling card and turns a user-dialed number into the full string to dial. buildNumber
 * appends, in order, the access number, one comma per pause, each option value with its own pause
 * commas, the dialed number rewritten by the longest matching prefix rule, and the suffix.
 * buildNumberForTurboDialing applies only the prefix rewrite. The option, prefix and ignore lists
 * start empty, so a card with none of them still builds. Each int overload of a flag setter treats
 * any nonzero value as true.
 */
package com.lorlelia.app.model;

import com.lorlelia.app.enumandconstants.Enums;
import com.lorlelia.app.utils.Log;

import java.util.ArrayList;

public class CallingCard {
    
    private long id;
    private String callingCardName;
    private String accessNumber;
    private int numberofPausesAfterAccessNumber;
    private String suffix;
    private boolean isEnabled;
    /**
     * The lists begin empty rather than null. The setters replace the list reference, so setting
     * null would make buildNumber throw a NullPointerException when it loops over that list.
     */
    private ArrayList<CallingCardPrefix> prefixes = new ArrayList<CallingCardPrefix>();
    private ArrayList<CallingCardOption> options = new ArrayList<CallingCardOption>();
    private ArrayList<CallingCardNumberToIgnore> numbersToIgnore = new ArrayList<CallingCardNumberToIgnore>();
    private boolean enableVoicemail;
    private boolean VonageRestored;
    
    
    public static final String TABLE_NAME = "CallingCard";
    
    public static final String ID_COLUMN_NAME = "_id";
    public static final String CALLING_CARD_NAME_COLUMN_NAME = "CallingCardName";
    public static final String ACCESS_NUMBER_COLUMN_NAME = "AccessNumber";
    public static final String NUMBER_OF_PAUSES_AFTER_ACCESS_NUMBER_COLUMN_NAME = "NumberofPausesAfterAccessNumber";
    public static final String SUFFIX_COLUMN_NAME = "Suffix";
    public static final String IS_ENABLED_COLUMN_NAME = "IsEnabled";
    public static final String IS_ENABLED_VOICEMAIL_COLUMN_NAME = "EnableVoicemail";
    public static final String IS_VONAGE_RESTORED_COLUMN_NAME = "RestoreVonage";

    /**
     * No field in this class corresponds to this column.
     */
    public static final String VONAGE_PASSWORD_COLUMN_NAME = "VonagePassword";
    
    public String getName() {
        return callingCardName;
    }
    public void setName(String callingCardName) {
        this.callingCardName = callingCardName;
    }

    public String getAccessNumber() { 
        return accessNumber; 
    } 
    
    public void setAccessNumber(String accessNumber) { 
        this.accessNumber = accessNumber; 
    }
    
    public int getNumberofPausesAfterAccessNumber() {
        return numberofPausesAfterAccessNumber;
    }

    public void setNumberofPausesAfterAccessNumber(int numberofPausesAfterAccessNumber) {
        this.numberofPausesAfterAccessNumber = numberofPausesAfterAccessNumber;
    }
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public String getSuffix() {
        return suffix;
    }
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
    /**
     * This overload takes the stored integer form of the flag. A value of 0 means disabled, and
     * any other value, such as 1 or -1, means enabled.
     */
    public void setIsEnabled(int isEnabledValue) {
        this.isEnabled = (isEnabledValue != 0);
    }

    public boolean getIsEnabled() {
        return this.isEnabled;
    }

    public void setIsEnabled(boolean isEnabledValue) {
        this.isEnabled = isEnabledValue;
    }

    /**
     * Always returns GENERIC_CALLING_CARD for this class.
     */
    public Enums.EnumCallingCardType getCallingCardType() {
        return Enums.EnumCallingCardType.GENERIC_CALLING_CARD;
    }

    /**
     * Returns the list held by the card, not a copy. A caller that adds to or removes from it
     * changes what buildNumber and buildNumberForTurboDialing use.
     */
    public ArrayList<CallingCardPrefix> getPrefixes() {
        return prefixes;
    }

    public void setPrefixes(ArrayList<CallingCardPrefix> prefixes) {
        this.prefixes = prefixes;
    }

    public ArrayList<CallingCardOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<CallingCardOption> options) {
        this.options = options;
    }

    public ArrayList<CallingCardNumberToIgnore> getNumbersToIgnore() {
        return numbersToIgnore;
    }

    public void setNumbersToIgnore(ArrayList<CallingCardNumberToIgnore> numbersToIgnore) {
        this.numbersToIgnore = numbersToIgnore;
    }

    /**
     * Example: access "18005550100", 2 pauses, one option with value "1" and pause 1, a prefix
     * "011" rewritten to "00", suffix "#", and dialed "0114412345". The access part gives
     * "18005550100,,", the option makes it "18005550100,,1,", the prefix adds "00" plus "4412345",
     * and the suffix ends it, giving "18005550100,,1,004412345#".
     */
    public String buildNumber(String dialedNumber) {
        String number = this.accessNumber;

        // Each pause is one comma. A count of zero or less appends nothing.
        for (int i = 0; i<this.numberofPausesAfterAccessNumber; i++) {
            number += ",";
        }
        
        // Options are appended in list order. Each option's value is followed immediately by its
        // own pause commas.
        for (CallingCardOption option : this.options) {
            number += option.getOptionValue();
            for (int i = 0; i<option.getPauseValue(); i++) {
                number += ",";
            }
        }

        // pick the longest matching prefix
        CallingCardPrefix prefix = null;

        // A later matching prefix replaces the current one only if it is strictly longer, so among
        // matches of equal length the first in the list wins. For dialed "0114412345" with
        // prefixes "0" and "011", "011" is chosen. A null dialed number throws here if any prefix
        // is present.
        for (CallingCardPrefix p : this.prefixes) {
            if (dialedNumber.startsWith(p.getStartingWith()))
                if (prefix == null)
                        prefix = p;
                    else
                    {
                        if ((prefix != null) && 
                                (p.getStartingWith().length() > prefix.getStartingWith().length())) 
                                    prefix = p;
                    }
        }

        if (prefix != null)
        {
            // Only the matched leading part is swapped out. For "011" to "00", dialed "0114412345"
            // becomes "004412345".
            number += prefix.getReplaceWith() + dialedNumber.substring(prefix.getStartingWith().length());
        }
        else {
                    // With no matching prefix, the dialed number is appended unchanged.
                    number += dialedNumber;
        }
        // A null or empty suffix adds nothing.
        if ((this.suffix != null) && (this.suffix.length() > 0))
                number += this.suffix;
        
        Log.debug("The number built is "+number);
        
        return number;
    }

    /**
     * Uses the same longest-prefix selection as buildNumber but adds no access number, pauses,
     * options or suffix. With prefix "011" to "00", dialed "0114412345" returns "004412345", and
     * an unmatched number is returned as given.
     */
    public String buildNumberForTurboDialing(String dialedNumber) {
        String number = "";

        CallingCardPrefix prefix = null;

        for (CallingCardPrefix p : this.prefixes) {
            if (dialedNumber.startsWith(p.getStartingWith()))
                if (prefix == null)
                    prefix = p;
                else
                {
                    if ((prefix != null) && 
                            (p.getStartingWith().length() > prefix.getStartingWith().length())) 
                                prefix = p;
                }
        }

        if (prefix != null)
        {
            number += prefix.getReplaceWith() + dialedNumber.substring(prefix.getStartingWith().length());
        }
        else {
            number += dialedNumber;
        }
        
        Log.debug("The number for turbo dialing built is "+number);
        
        return number;
    }

    public void setEnableVoicemail(boolean enable) {
        this.enableVoicemail = enable;
    }
    /**
     * Any nonzero value enables voicemail, and 0 disables it.
     */
    public void setEnableVoicemail(int value) {
        this.enableVoicemail = (value != 0);
    }
    public boolean getIsEnableVoicemail() {
        return this.enableVoicemail;
    }
    public void setVonageRestored(boolean restore) {
        this.VonageRestored = restore;
    }
    /**
     * Any nonzero value sets the restored flag, and 0 clears it.
     */
    public void setVonageRestored(int value) {
        this.VonageRestored = (value != 0);
    }
    public boolean getIsVonageRestored() {
        return this.VonageRestored;
    }

}
