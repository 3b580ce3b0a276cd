/*
 * Builds XML message exports as strings and writes them as .msg files. Each Message element
 * carries its timestamp in ticks and its attachments as Base64 text. The tests check the rows,
 * dates, ids and attachments the loader produces. Invalid Base64 in one message and a file cut off
 * mid-element both end in error rows.
 */
package com.torvozo.vmgconverter;

import android.util.Base64;

import com.torvozo.sms.VmgMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.torvozo.vmgconverter.AppDriver.*;
import static org.junit.Assert.*;

/** XML message exports with Base64 attachments. */
@RunWith(RobolectricTestRunner.class)
public class XmlLoadTest {

    /**
     * Seconds to milliseconds, plus a fixed millisecond offset, times 10000 for 100-nanosecond
     * units: 1404030000 becomes (1404030000000 + 11644473600000) * 10000 = 130485036000000000.
     */
    static String ticks(long unixSeconds) {
        return String.valueOf((unixSeconds * 1000 + 11644473600000L) * 10000);
    }

    static String message(boolean incoming, String recipients, String sender, long date, String body, String attachments) {
        // The attachments argument goes in as raw markup, so callers pass strings already built by
        // attachment.
        return "<Message><Recepients>" + recipients + "</Recepients><Body>" + body + "</Body><IsIncoming>" + incoming
                + "</IsIncoming><LocalTimestamp>" + ticks(date) + "</LocalTimestamp><Sender>" + sender + "</Sender>"
                + "<Attachments>" + attachments + "</Attachments></Message>\n";
    }

    static String attachment(String type, byte[] data) {
        // NO_WRAP keeps the Base64 on one line inside the element.
        return attachment(type, Base64.encodeToString(data, Base64.NO_WRAP));
    }

    static String attachment(String type, String base64) {
        return "<MessageAttachment><AttachmentContentType>" + type + "</AttachmentContentType>"
                + "<AttachmentDataBase64String>" + base64 + "</AttachmentDataBase64String></MessageAttachment>";
    }

    static String export(String... messages) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfMessage xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + String.join("", messages) + "</ArrayOfMessage>\n";
    }

    /**
     * Empty body, a UTF-16LE text part and a SMIL part; the row is expected to show the decoded
     * text part.
     */
    static final String MMS = message(true, "", "+4915100000009", 1404040000L, "", attachment("text/plain",
            "Picture attached".getBytes(StandardCharsets.UTF_16LE)) + attachment("application/smil", "<smil/>".getBytes(StandardCharsets.UTF_8)));

    @Test
    public void exportLoadsSmsAndMmsRows() throws Exception {
        // Appends a PNG as third attachment before the closing tag.
        String mms = MMS.replace("</Attachments>", attachment("image/png", MmsLoadTest.png()) + "</Attachments>");
        write("export.msg", export(
                message(true, "", "+4915100000001", 1404030000L, "Incoming text", ""),
                message(false, "<string>+4915100000002</string><string>+4915100000003</string>", "", 1404035000L, "Outgoing text", ""),
                mms), "UTF-8");

        MainActivity activity = start();

        assertEquals(String.format(activity.getString(R.string.intro_positive_noerrors), 3, storage().getAbsolutePath()),
                intro(activity).getText().toString());
        List<String> rows = rows(activity);
        assertTrue(rows.get(0), rows.get(0).startsWith("\u2190 +4915100000001 | "));
        assertTrue(rows.get(0), rows.get(0).endsWith(" | Incoming text |"));
        assertEquals(1404030000000L, item(activity, 0).getDate().getTime());
        // Several recipients come out joined by ';' in the row.
        assertTrue(rows.get(1), rows.get(1).startsWith("\u2192 +4915100000002;+4915100000003 | "));
        assertTrue(rows.get(1), rows.get(1).endsWith(" | Outgoing text |"));
        // Ids are the file name and the message's position in the export.
        assertEquals("export.msg:1", item(activity, 1).getMessageId());
        VmgMessage mmsMessage = item(activity, 2);
        assertEquals(3, mmsMessage.getAttachments().size());
        assertEquals(1404040000000L, mmsMessage.getDate().getTime());
        // After an empty column the row ends with the text part, a newline and the image
        // placeholder; the SMIL part is not shown.
        assertTrue(rows.get(2), rows.get(2).endsWith(" |  | Picture attached\n [image 2x2]"));
    }

    @Test
    public void badAttachmentsAndBrokenFilesAreErrorRows() throws Exception {
        // One undecodable attachment makes the whole message an error row, named with index 0.
        write("bad.msg", export(MMS.replace("</Attachments>", attachment("image/png", "%%%not base64%%%") + "</Attachments>")), "UTF-8");
        // Cut inside an element, the file fails as a whole and its error row has no index.
        write("broken.msg", "<?xml version=\"1.0\"?>\n<ArrayOfMessage><Message><Body>cut off</Bo", "UTF-8");

        MainActivity activity = start();

        List<String> rows = rows(activity);
        assertEquals(2, rows.size());
        assertEquals("Error |  | " + String.format(activity.getString(R.string.err_incompatible), "bad.msg:0") + " |", rows.get(0));
        assertEquals("Error |  | " + String.format(activity.getString(R.string.err_incompatible), "broken.msg") + " |", rows.get(1));
    }
}
