/*
 * Parses Symbian-style VMG text into a VmgMessage. Marker lines set the direction and choose the
 * regex set handed to VmgParser.parseVMG: TYPE_100 for outgoing and TYPE_101 for incoming. With no
 * marker, both sets are tried, incoming first. After a successful parse, the date comes from the
 * X-NOK-DT tag, then from the message's dateText, or from the file name when parseFilename is set.
 * The message is marked parsed only when one of these dates is found.
 */
package com.torvozo.sms;

import android.util.Log;

import com.torvozo.vmgconverter.FileLogger;

import java.util.Calendar;

public class SymbianParser extends VmgParser {

	/**
	 * Null vmgData or message returns without touching anything; a null timeZone falls back to
	 * UTC.
	 */
	public static void parse(final String vmgData
			, final VmgMessage message
			, String timeZone
			, final boolean parseFilename) {
		if (vmgData == null) {
			return;
		}
		if (message == null) {
			return;
		}

		if (timeZone == null) {
			timeZone = "UTC";
		}

		boolean success = false;

		try {
			// direction 1 = outgoing (message type 100), 2 = incoming (message type 101), 0 = unknown
			if (vmgData.contains("\nX-MESSAGE-TYPE:SUBMIT\n")) {
				message.setDirection(1);
				success = VmgParser.getInstance().parseVMG(message, vmgData, RegExTypes.TYPE_100);
			} else if (vmgData.contains("\nX-MESSAGE-TYPE:DELIVER\n")) {
				message.setDirection(2);
				success = VmgParser.getInstance().parseVMG(message, vmgData, RegExTypes.TYPE_101);
			} else if (vmgData.contains("\nX-IRMC-BOX:SENT\n") || vmgData.contains("\nX-BOX:SENT\n")) {
				message.setDirection(1);
				success = VmgParser.getInstance().parseVMG(message, vmgData, RegExTypes.TYPE_100);
			} else if (vmgData.contains("\nX-IRMC-BOX:INBOX\n") || vmgData.contains("\nX-BOX:INBOX\n")) {
				message.setDirection(2);
				success = VmgParser.getInstance().parseVMG(message, vmgData, RegExTypes.TYPE_101);
			} else {
				// With no marker, the data is parsed as incoming first and, only if that fails, as
				// outgoing; whichever set succeeds fixes the direction.
				success = VmgParser.getInstance().parseVMG(message, vmgData, RegExTypes.TYPE_101);
				if (success) {
					message.setDirection(2);
				} else {
					success = VmgParser.getInstance().parseVMG(message, vmgData, RegExTypes.TYPE_100);

					if (success) {
						message.setDirection(1);
					} else {
						message.setDirection(0);
						Log.e("SymbianParser", "Unsupported or missing X-MESSAGE-TYPE or X-IRMC-BOX type and cannot parse to determine direction"
								+ ", file=" + message.getMessageId());
						FileLogger.getInstance().append("SymbianParser: Unsupported or missing X-MESSAGE-TYPE or X-IRMC-BOX type and cannot parse to determine direction"
								+ ", file=" + message.getMessageId());
					}
				}
			}
		} catch (final Exception e) {
			// An exception leaves success false, so the message goes to the unparsable branch
			// below.
			Log.e("SymbianParser", "Parser exception, file=" + message.getMessageId(), e);
			FileLogger.getInstance().append("SymbianParser: Parser exception, file=" + message.getMessageId()
					+ ", exception=" + e.getMessage());
		}

		if (success) {
			if (!parseFilename) {
				Calendar dateCal = null;
				String strDate = null;

				// Only the first X-NOK-DT: tag is used; exactly 16 characters after it are taken
				// as the date. With fewer than 16 left the dateText date below is used.
				final int dateIndex = vmgData.indexOf("X-NOK-DT:");
				// Example: with the tag at index 40, the value is characters 49 through 64, so the
				// data must be at least 65 characters long.
				if (dateIndex > -1 && vmgData.length() >= dateIndex + "X-NOK-DT:".length() + 16) {
					final char[] chars = new char[16];
					vmgData.getChars(dateIndex + "X-NOK-DT:".length(), dateIndex + "X-NOK-DT:".length() + 16, chars, 0);
					strDate = String.valueOf(chars);
				}

				if (strDate != null) {
					// The X-NOK-DT value is always read as UTC, unlike the dateText fallback, which
					// uses the caller's time zone.
					dateCal = VmgParser.getInstance().parseDate(strDate, "UTC");
					if (dateCal != null) {
						message.setDate(dateCal.getTime());
						message.setParsed(true);
						return;
					}
				}

				// fall back to the date held in the dateText field
				if (message.getDateText() != null) {
					dateCal = VmgParser.getInstance().parseDate(message.getDateText(), timeZone);
					if (dateCal != null) {
						message.setDate(dateCal.getTime());
						message.setParsed(true);
						return;
					}
				}

				// Reached when neither source gave a date; no error code is set and setParsed is
				// not called here.
				Log.e("SymbianParser", "Missing or unsupported date format, file=" + message.getMessageId());
				FileLogger.getInstance().append("SymbianParser: Missing or unsupported date format, file=" + message.getMessageId());
			} else {
				// The file name kept in messageId is read as a date in the caller's time zone.
				final Calendar dateCal = VmgParser.getInstance().parseDateTime(message.getMessageId(), timeZone);
				if (dateCal != null) {
					message.setDate(dateCal.getTime());
					message.setParsed(true);
					return;
				} else {
					// error code 1: date not readable from file name
					message.setErrorCode(1);
					Log.e("SymbianParser", "Cannot read date from file name, file=" + message.getMessageId());
					FileLogger.getInstance().append("SymbianParser: Cannot read date from file name, file=" + message.getMessageId());
				}
			}
		} else {
			// checking known reasons for being unparsable

			if (vmgData.length() == 0) {
				// error code 2: empty file
				message.setErrorCode(2);
				Log.e("SymbianParser", "Empty file: " + message.getMessageId());
				FileLogger.getInstance().append("SymbianParser: Empty file: " + message.getMessageId());
			} else {
				// Non-empty data that no regex set could parse is only logged, and errorCode keeps
				// its earlier value.
				Log.e("SymbianParser", "Could not parse file: " + message.getMessageId());
				FileLogger.getInstance().append("SymbianParser: Could not parse file: " + message.getMessageId());
			}
		}
	}
}
