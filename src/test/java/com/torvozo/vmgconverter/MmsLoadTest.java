/*
 * Assembles binary MMS PDUs byte by byte and checks how the loaded messages and their list rows
 * come out. One PDU is received with a sender and one is sent with a recipient, and each carries a
 * text, an image and a SMIL part. The text helper writes null-terminated strings, part prefixes
 * each part with its lengths, and pdu strings headers and parts together. The second test cuts a
 * valid PDU short to get an error row.
 */
package com.torvozo.vmgconverter;

import com.torvozo.sms.VmgMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static com.torvozo.vmgconverter.AppDriver.*;
import static org.junit.Assert.*;

/** Binary MMS files, decoded by com.a.a. */
@RunWith(RobolectricTestRunner.class)
public class MmsLoadTest {

    /**
     * Unix seconds written into the PDUs; the loaded dates are expected as these values times
     * 1000.
     */
    static final long RECEIVED = 1404030651L;
    static final long SENT = 1404032400L;

    /**
     * Writes the UTF-8 bytes followed by a 0 byte that ends the string.
     */
    private static void text(ByteArrayOutputStream out, String text) {
        out.write(text.getBytes(StandardCharsets.UTF_8), 0, text.getBytes(StandardCharsets.UTF_8).length);
        out.write(0);
    }

    /**
     * Lays out one part as a one-byte header length, so headers stay under 256 bytes, then the
     * data length in two 7-bit groups with the top bit set on the first, then both blocks. A
     * length of 300 gives 0x82 (300 >> 7 = 2) and 0x2C (300 & 0x7F = 44); only lengths below 16384
     * fit in two groups.
     */
    private static void part(ByteArrayOutputStream out, byte[] headers, byte[] data) {
        out.write(headers.length);
        out.write(data.length >> 7 | 0x80);
        out.write(data.length & 0x7F);
        out.write(headers, 0, headers.length);
        out.write(data, 0, data.length);
    }

    /**
     * A blank 2x2 image, the size the rows report as "[image 2x2]".
     */
    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** An m-retrieve-conf (received, with From) or an m-send-req (sent, From inserted, with To). */
    static byte[] pdu(boolean received, String body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x8C, (byte) (received ? 0x84 : 0x80), (byte) 0x98}, 0, 3);
        text(out, "T1");
        out.write(new byte[]{(byte) 0x8D, (byte) 0x92, (byte) 0x85, 4}, 0, 4);
        long date = received ? RECEIVED : SENT;
        // The date follows its length byte of 4 as four big-endian bytes: RECEIVED, 1404030651,
        // becomes 0x53 0xAF 0xCE 0xBB.
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write((int) (date >> shift) & 0xFF);
        }
        if (received) {
            out.write(0x89);
            // The length byte counts the byte after it, the 24 address characters and the
            // terminator, giving 26; the sender is expected without the /TYPE=PLMN suffix.
            out.write(2 + "+4915112345678/TYPE=PLMN".length());
            out.write(0x80);
            text(out, "+4915112345678/TYPE=PLMN");
        } else {
            out.write(new byte[]{(byte) 0x89, 1, (byte) 0x81}, 0, 3);
            out.write(0x97);
            text(out, "+4915187654321/TYPE=PLMN");
        }
        // headers the decoder skips: an application header, Expiry with a value-length, Message-Class
        text(out, "X-Custom");
        text(out, "value");
        out.write(new byte[]{(byte) 0x88, 5, (byte) 0x81, 3, 1, 0x51, (byte) 0x80, (byte) 0x8A, (byte) 0x80}, 0, 9);
        out.write(0x96);
        text(out, "Subject");
        // Content-Type: multipart.related with a type parameter
        out.write(new byte[]{(byte) 0x84, 19, (byte) 0xB3, (byte) 0x89}, 0, 4);
        text(out, "application/smil");
        // Number of parts that follow, one per part call below.
        out.write(3);
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        headers.write(0x83);
        headers.write(0xC0);
        text(headers, "\"<text>");
        part(out, headers.toByteArray(), body.getBytes(StandardCharsets.UTF_8));
        headers.reset();
        headers.write(0xA0);
        headers.write(0x8E);
        text(headers, "pic.png");
        part(out, headers.toByteArray(), png());
        headers.reset();
        // The 17 bytes of the terminated string plus the two bytes after it make this length of
        // 19.
        headers.write(19);
        text(headers, "application/smil");
        headers.write(new byte[]{(byte) 0x81, (byte) 0xEA}, 0, 2);
        part(out, headers.toByteArray(), "<smil/>".getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    @Test
    public void binaryMmsFilesLoadWithTheirParts() throws Exception {
        write(storage(), "in.mms", pdu(true, "Hello MMS"));
        write(storage(), "out.pdu", pdu(false, "Sent MMS"));

        MainActivity activity = start();

        assertEquals(2, list(activity).getCount());
        VmgMessage in = item(activity, 0);
        assertTrue(in.isParsed());
        assertEquals(2, in.getDirection());
        assertEquals("+4915112345678", in.getSender());
        assertEquals(RECEIVED * 1000, in.getDate().getTime());
        List<String> types = new ArrayList<>();
        for (VmgMessage.Attachment attachment : in.getAttachments()) {
            types.add(attachment.getContentType());
        }
        // Sorting makes the check independent of the order the parts are stored in.
        types.sort(null);
        assertEquals(Arrays.asList("application/smil", "image/png", "text/plain"), types);
        String row = rows(activity).get(0);
        assertTrue(row, row.startsWith("\u2190 +4915112345678 | "));
        assertTrue(row, row.contains("Hello MMS"));
        assertTrue(row, row.contains("[image 2x2]"));
        // The SMIL part is kept as an attachment but not shown in the row.
        assertFalse(row, row.contains("smil"));

        VmgMessage out = item(activity, 1);
        assertEquals(1, out.getDirection());
        // The sent PDU's From field holds no address, so no sender is set; the number comes from
        // the To field.
        assertNull(out.getSender());
        assertEquals("+4915187654321", out.getRecipient());
        assertEquals(SENT * 1000, out.getDate().getTime());
        assertTrue(rows(activity).get(1).contains("Sent MMS"));
    }

    @Test
    public void truncatedMmsIsAnErrorRow() throws Exception {
        byte[] whole = pdu(true, "Hello MMS");
        // The last part takes 30 bytes (1 header-length byte, 2 data-length bytes, 20 header
        // bytes, 7 data bytes), so removing 40 drops it and the final 10 bytes of the image data.
        write(storage(), "cut.mms", Arrays.copyOf(whole, whole.length - 40));

        MainActivity activity = start();

        assertEquals(1, list(activity).getCount());
        assertFalse(item(activity, 0).isParsed());
        // A file that fails as a whole is named without a ":index" suffix in its error row.
        assertEquals("Error |  | " + String.format(activity.getString(R.string.err_incompatible), "cut.mms") + " |",
                rows(activity).get(0));
    }
}
