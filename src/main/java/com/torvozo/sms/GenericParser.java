/*
 * Classifies a VMG-style text by its X-BOX, X-IRMC-BOX or X-MESSAGE-TYPE line as incoming
 * (direction 2) or outgoing (direction 1). It then picks RegExTypes patterns according to which N,
 * Date and TEL fields are present, and lets VmgParser.parseVMG fill the message from them. After a
 * successful match it assigns the date in one of three ways: from the dateText field through
 * parseDate, from the current UTC time when the file has no date field, or from the message id
 * through parseDateTime when parseDateFromFileName is set. The message is marked parsed where a
 * date is assigned. Failures are logged to both Log and FileLogger, and some of them set error
 * codes 1 or 2.
 */
package com.torvozo.sms;

import android.util.Log;

import com.torvozo.vmgconverter.FileLogger;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Only a static entry point is defined here; the pattern matching and date parsing go through the
 * VmgParser singleton.
 */
public class GenericParser extends VmgParser {
    /**
     * Heuristics to parse the file content.
     */
    public static void parse(String content, VmgMessage message, String timeZoneId,
            boolean parseDateFromFileName) {
        // A null content or a null message returns at once and leaves the message untouched.
        if (content == null) {
            return;
        }

        if (message == null) {
            return;
        }

        // parsed holds the parseVMG result. warning marks an outgoing file without a TEL field.
        // missingDate selects the current-time fallback further down.
        boolean parsed = false;
        boolean warning = false;
        boolean missingDate = false;

        // Both parseDate and parseDateTime below receive this zone, so a null caller value means
        // the date text is read as UTC.
        if (timeZoneId == null) {
            timeZoneId = "UTC";
        }

        try {

            // Each presence test needs the field name right after a newline, so a field on the
            // very first line of content is not counted. The ";" forms cover fields that carry
            // parameters.
            boolean hasName =
                    content.contains("\nN:") || content.contains("\nN;");
            boolean hasDate =
                    content.contains("\nDate:") || content.contains("\nDate ");
            boolean hasRecipient =
                    content.contains("\nTEL:") || content.contains("\nTEL;");

            // Box matching is exact and case-sensitive for each spelling listed, and the value
            // must be followed directly by "\n". A line ending in "\r\n" or with trailing spaces
            // falls through to the unsupported branch.
            if (content.contains("\nX-BOX:INBOX\n")) {

                message.setDirection(2);

                // Two pattern types are passed in this branch, and the boolean result decides
                // whether the date handling below runs.
                parsed = VmgParser.getInstance().parseVMG(message, content,
                        new int[]{RegExTypes.TYPE_119, RegExTypes.TYPE_101});

            } else if (content.contains("\nX-BOX:Draft\n") ||
                    content.contains("\nX-BOX:DRAFT\n") ||
                    content.contains("\nX-BOX:SENDBOX\n")) {

                message.setDirection(1);

                parsed = VmgParser.getInstance().parseVMG(message, content,
                        new int[]{RegExTypes.TYPE_118, RegExTypes.TYPE_100});

            } else if (content.contains("\nX-IRMC-BOX:INBOX\n") ||
                    content.contains("\nX-IRMC-BOX:Inbox\n") ||
                    content.contains("\nX-IRMC-BOX:InBox\n") ||
                    content.contains("\nX-MESSAGE-TYPE:DELIVER\n")) {

                message.setDirection(2);

                // In this incoming branch only N and Date choose the pattern; TEL is not checked.
                // The two branches without Date set missingDate so the current time is used later.
                if (hasName && hasDate) {
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_103, RegExTypes.TYPE_101});
                } else if (hasDate && !hasName) {
                    // name missing
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_105});
                } else if (!hasDate && hasName) {
                    // date missing
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_107});
                    missingDate = true;
                } else {
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_109});
                    missingDate = true;
                }
            } else if (content.contains("\nX-IRMC-BOX:DRAFT\n") ||
                    content.contains("\nX-IRMC-BOX:Draft\n") ||
                    content.contains("\nX-IRMC-BOX:SENTBOX\n") ||
                    content.contains("\nX-IRMC-BOX:SENT\n") ||
                    content.contains("\nX-IRMC-BOX:Sentbox\n") ||
                    content.contains("\nX-IRMC-BOX:SentBox\n") ||
                    content.contains("\nX-IRMC-BOX:Sent\n") ||
                    content.contains("\nX-IRMC-BOX:OUTBOX\n") ||
                    content.contains("\nX-IRMC-BOX:Outbox\n") ||
                    content.contains("\nX-IRMC-BOX:OutBox\n") ||
                    content.contains("\nX-MESSAGE-TYPE:SUBMIT\n")) {

                message.setDirection(1);

                // All eight combinations of TEL, N and Date are covered. Every branch without TEL
                // sets warning, and every branch without Date sets missingDate. For example, a
                // file with N and Date but no TEL uses TYPE_110 with warning true and missingDate
                // false.
                if (hasRecipient && hasName && hasDate) {
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_102, RegExTypes.TYPE_100});
                } else if (hasRecipient && hasDate && !hasName) {
                    // name missing
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_104});
                } else if (hasRecipient && !hasDate && hasName) {
                    // date missing
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_106});
                    missingDate = true;
                } else if (hasRecipient && !hasDate && !hasName) {
                    // name and date missing
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_108});
                    missingDate = true;
                } else if (!hasRecipient && hasName && hasDate) {
                    // recipient missing
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_110});
                    warning = true;
                } else if (!hasRecipient && hasDate && !hasName) {
                    // recipient and name missing
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_112});
                    warning = true;
                } else if (!hasRecipient && !hasDate && hasName) {
                    // recipient and date missing
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_114});
                    warning = true;
                    missingDate = true;
                } else {
                    parsed = VmgParser.getInstance().parseVMG(message, content,
                            new int[]{RegExTypes.TYPE_116});
                    warning = true;
                    missingDate = true;
                }

            } else {

                // With no recognised box line, parsed stays false, so the message ends in the
                // empty-file or could-not-parse branch below.
                message.setDirection(0); // still unknown
                Log.e("GenericParser", "Unsupported or missing X-IRMC-BOX/X-BOX type, file=" +
                        message.getMessageId());
                FileLogger.getInstance()
                        .append("GenericParser: Unsupported or missing X-IRMC-BOX/X-BOX type, file=" +
                                message.getMessageId());
            }

        } catch (Exception e) {
            Log.e("GenericParser", "Parser exception, file=" + message.getMessageId(), e);
            FileLogger.getInstance()
                    .append("GenericParser: Parser exception, file=" + message.getMessageId() +
                            ", exception=" + e.getMessage());
            // An exception thrown by parseVMG skips the assignment and leaves parsed false.
            // Clearing the flags keeps them from acting on a message that was not matched.
            warning = false;
            missingDate = false;
        }

        if (parsed) {

            if (warning) {
                // No TEL field found
                Log.w("GenericParser", "Warning: no TEL field is present, file=" +
                        message.getMessageId());
                FileLogger.getInstance()
                        .append("GenericParser: Warning: no TEL field is present, file=" +
                                message.getMessageId());
                // A message with no TEL field gets the recipient "DRAFT" and the bogus-number flag.
                message.setRecipient("DRAFT");
                message.setBogusNumber(true);
            }

            // When the file-name option is set, any date field and missingDate are ignored, and
            // the date comes only from the message id.
            if (!parseDateFromFileName) {

                // When the file has no date field, the current UTC time is used and the message is
                // flagged with setBogusDate(true).
                if (missingDate) {

                    // No date field, use the current time

                    Calendar calendar =
                            Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);

                    message.setDate(calendar.getTime());
                    message.setBogusDate(true);
                    message.setParsed(true);

                    Log.w("GenericParser",
                            "Warning: no date field is present, file=" + message.getMessageId());
                    FileLogger.getInstance()
                            .append("GenericParser: Warning: no date field is present, file=" +
                                    message.getMessageId());
                } else {
                    // If dateText is null or parseDate returns null, the date-format error is
                    // logged. This code then neither marks the message parsed nor sets an error
                    // code.
                    Calendar calendar = null;
                    // When a date field is present, its text is expected in the dateText field and
                    // is parsed in timeZoneId. The timezone defaults to UTC when null.
                    if (message.getDateText() != null) {
                        calendar = VmgParser.getInstance().parseDate(message.getDateText(),
                                timeZoneId);
                    }

                    if (calendar != null) {
                        message.setDate(calendar.getTime());
                        message.setParsed(true);
                    } else {
                        Log.e("GenericParser",
                                "Unsupported date format, file=" + message.getMessageId());
                        FileLogger.getInstance()
                                .append("GenericParser: Unsupported date format, file=" +
                                        message.getMessageId());
                    }
                }
            } else // Try to extract the time and date from the filename
            {
                // The message id is handed to parseDateTime as the file name. A null result sets
                // error code 1, and the message is not marked parsed here.
                Calendar calendar = VmgParser.getInstance().parseDateTime(message.getMessageId(),
                        timeZoneId);

                if (calendar != null) {
                    message.setDate(calendar.getTime());
                    message.setParsed(true);
                } else {
                    message.setErrorCode(1);
                    Log.e("GenericParser",
                            "Cannot read date from file name, file=" + message.getMessageId());
                    FileLogger.getInstance()
                            .append("GenericParser: Cannot read date from file name, file=" +
                                    message.getMessageId());
                }
            }
        } else // still not parsed
        {
            // Only empty content gets error code 2. Any other unmatched or unsupported file is
            // logged without an error code.
            if (content.length() == 0) {
                message.setErrorCode(2);
                Log.e("GenericParser", "Empty file: " + message.getMessageId());
                FileLogger.getInstance()
                        .append("GenericParser: Empty file: " + message.getMessageId());
            } else {
                Log.e("GenericParser", "Could not parse file: " + message.getMessageId());
                FileLogger.getInstance()
                        .append("GenericParser: Could not parse file: " + message.getMessageId());
            }
        }

    }
}
