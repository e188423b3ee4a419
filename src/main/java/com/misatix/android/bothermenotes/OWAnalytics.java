/*
 * Holds one run of phone number and SMS verification steps as public flags plus a free-text log
 * message. Other code sets the fields directly, and toString packs them into a short string.
 */
package com.misatix.android.bothermenotes;

public class OWAnalytics {

	public boolean askUserForAuthcode;
	public boolean getAuthCode;
	public boolean authcodeEntered;
	public boolean askUserForAuthcodeCanceled;
	public boolean smsReceived;
	public boolean smsVerSuccess;
	public boolean saveNumberFromSMSVerification;
	public String logMsg="";
    public boolean userCanceledSMSDialog;
    public boolean smsSent;
    public boolean smsSendingFailed;
    public boolean smsSendingCanceled;
	public boolean hasSIM;
	/**
	 * proposedNumber and proposedPrefix are not part of the toString output.
	 */
	public String proposedNumber;
	public String proposedPrefix;
	public boolean gotNumberFromSIM;
	public boolean gotNumberFromMeProfile;
	public boolean userChangedNumberType;
	public boolean userChangedPredial;
	public boolean userChangedNumber;
	public boolean syncContactsAndStartXmpp;

	public OWAnalytics() {
	}
	
	@Override
	public String toString() {

		// Each flag gives one fixed position, a letter when true and '_' when false, followed by
		// '-' and logMsg. With only hasSIM and smsSent set and an empty logMsg the result is
		// "s______U__________-".
		return
				""
						+ (hasSIM ? "s" : "_")
						+ (gotNumberFromSIM ? "S" : "_")
						+ (gotNumberFromMeProfile ? "M" : "_")

						+ (userChangedNumberType ? "T" : "_")
						+ (userChangedPredial ? "P" : "_")
						+ (userChangedNumber ? "N" : "_")

						+ (userCanceledSMSDialog ? "C" : "_")
						+ (smsSent ? "U" : "_")
						+ (smsSendingFailed ? "R" : "_")
						+ (smsSendingCanceled ? "L" : "_")

						+ (askUserForAuthcode ? "A" : "_")
						+ (authcodeEntered ? "E" : "_")
						+ (askUserForAuthcodeCanceled ? "X" : "_")

						+ (smsReceived ? "D" : "_")
						+ (getAuthCode ? "G" : "_")
						+ (saveNumberFromSMSVerification ? "B" : "_")
                        + (smsVerSuccess ? "V" : "_")
                        + (syncContactsAndStartXmpp ? "Z" : "_")
                        + ("-")
						+ logMsg
				;

	}
}
