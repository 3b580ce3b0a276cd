/*
 * Reads an XML message export with SAX. The handler builds one VmgMessage per message element and
 * passes it to the MessageListener as soon as that element closes. The constructor creates one
 * SAXParser, which parse resets and reuses for each file. Before each run, parse stores the id
 * prefix and the listener in the shared handler. If the whole parse fails, the ErrorListener gets
 * the id prefix; messages delivered before the failure stay delivered.
 */
package com.torvozo.sms;

import android.util.Log;

import com.torvozo.vmgconverter.VMGConverterApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser for XML message exports.
 */
class MsXmlParser {
    /**
     * SAX handler that builds one VmgMessage per <message> element and hands it to messageListener
     * when that element closes. The timestamp text is gathered in dateText and the body text in
     * body. Element names are matched case-insensitively, "recepients" included.
     */
    private XmlHandlerBase xmlHandler = new XmlHandlerBase() {

        // Each flag marks an element whose text characters() should collect. When several are set,
        // the first matching branch in characters() wins.
        private boolean inIsIncoming, inBody, inRecipients, inRecipientItem, inSender,
                inTimestamp, inAttachments, inAttachmentType, inAttachmentData;
        private String directionText;
        private VmgMessage.Attachment currentAttachment;
        private VmgMessage message;
        // The counter is never reset, so ids keep counting across every file parsed by the same
        // instance.
        private long messageCounter;

        // A parse that failed mid-element leaves its flags set, so each document starts clear.
        @Override
        public void startDocument() {
            inIsIncoming = inBody = inRecipients = inRecipientItem = inSender = inTimestamp =
                    inAttachments = inAttachmentType = inAttachmentData = false;
            currentAttachment = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            Log.d("MSXMLParser", "startElement: " + qName);

            if (qName.equalsIgnoreCase("arrayofmessage")) {
                // root
            } else if (qName.equalsIgnoreCase("message")) {
                // Each message starts as outgoing with empty strings, so characters() can append
                // to them. setParsed(true) is the default, which a failed attachment decode later
                // clears.
                message = new VmgMessage(idPrefix + ":" + messageCounter++); // ID prefix
                message.setDirection(1);
                message.setSender("");
                message.setRecipient("");
                message.setBody("");
                message.setDateText("");
                message.setParsed(true); // assume the parsing is successful
            } else if (qName.equalsIgnoreCase("isincoming")) {
                inIsIncoming = true;
                directionText = "";
            } else if (qName.equalsIgnoreCase("recepients")) {
                inRecipients = true;
            } else if (qName.equalsIgnoreCase("sender")) {
                inSender = true;
            } else if (qName.equalsIgnoreCase("localtimestamp")) {
                inTimestamp = true;
            } else if (qName.equalsIgnoreCase("body")) {
                inBody = true;
            } else if (qName.equalsIgnoreCase("Attachments")) {
                inAttachments = true;
            } else if (inAttachments && qName.equalsIgnoreCase("MessageAttachment")) {
                currentAttachment = new VmgMessage.Attachment();
                // Attachments default to UTF-16LE. MessageSaver passes this charset to its text
                // reader when storing text parts.
                currentAttachment.charset = "UTF-16LE";
            } else if (inAttachments && currentAttachment != null &&
                    qName.equalsIgnoreCase("AttachmentContentType")) {
                inAttachmentType = true;
                currentAttachment.contentType = "";
            } else if (inAttachments && currentAttachment != null &&
                    qName.equalsIgnoreCase("AttachmentDataBase64String")) {
                inAttachmentData = true;
                currentAttachment.base64Data = "";
            } else if (inRecipients) {
                inRecipientItem = true;
                if (message.getRecipient().length() > 0) {
                    message.setRecipient(message.getRecipient() + ";");
                }
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            Log.d("MSXMLParser", "endElement: " + qName);

            if (qName.equalsIgnoreCase("message")) {
                // The listener receives the message at its closing tag. The next message start
                // creates a new object, so the handler does not reuse the delivered one.
                messageListener.onMessage(message);
            } else if (qName.equalsIgnoreCase("isincoming")) {
                // Only the exact, case-sensitive text "true" makes the message incoming (2);
                // "True" or padded text leaves it outgoing.
                if (directionText.equals("true")) {
                    message.setDirection(2);
                }
                inIsIncoming = false;
            } else if (qName.equalsIgnoreCase("recepients")) {
                inRecipients = false;
            } else if (qName.equalsIgnoreCase("sender")) {
                inSender = false;
            } else if (qName.equalsIgnoreCase("localtimestamp")) {
                try {
                    // The timestamp counts 100 ns ticks from an epoch 11644473600000 ms before
                    // 1970. Dividing by 10000 gives milliseconds. For example, 116444736000000000
                    // becomes 11644473600000, minus the offset, which gives 0, the Unix epoch. Bad
                    // text flags the message with setBogusDate(true) instead of failing the parse.
                    message.setDate(new Date(
                            Long.parseLong(message.getDateText()) / 10000 - 11644473600000L));
                } catch (Exception e) {
                    Log.e("MSXMLParser", "invalid date: " + message.getDateText());
                    message.setBogusDate(true);
                }
                inTimestamp = false;
            } else if (qName.equalsIgnoreCase("body")) {
                inBody = false;
            } else if (inRecipients && inRecipientItem) {
                inRecipientItem = false;
            } else if (inAttachmentType) {
                inAttachmentType = false;
            } else if (inAttachmentData) {
                inAttachmentData = false;
                // A failed decode marks the message unparsed, which makes MessageSaver.save refuse
                // it.
                if (!currentAttachment.decodeToFile(VMGConverterApplication.getInstance()
                        .getApplicationContext())) {
                    message.setParsed(false); // parsing may be incomplete
                }
            } else if (currentAttachment != null) {
                message.attachments.add(currentAttachment);
                currentAttachment = null;
            } else if (inAttachments) {
                inAttachments = false;
            }
        }

        // SAX may split one text node across several calls, so every field is appended to rather
        // than replaced.
        @Override
        public void characters(char[] ch, int start, int length) {
            // in XML terms: ELEMENT content

            String s = new String(ch, start, length);

            if (inIsIncoming) {
                directionText += s;
            } else if (inRecipients && inRecipientItem) {
                message.setRecipient(message.getRecipient() + s);
            } else if (inSender) {
                message.setSender(message.getSender() + s);
            } else if (inTimestamp) {
                message.setDateText(message.getDateText() + s);
            } else if (inBody) {
                message.setBody(message.getBody() + s);
            } else if (inAttachmentType) {
                currentAttachment.contentType += s;
            } else if (inAttachmentData) {
                currentAttachment.base64Data += s;
            }

        }
    };

    MsXmlParser() throws ParserConfigurationException, SAXException {
        // Read the xml document using sax parser
        SAXParserFactory factory = SAXParserFactory.newInstance();
        parser = factory.newSAXParser();
    }

    void parse(File file, String idPrefix, MessageListener messageListener,
            ErrorListener errorListener) {
        try {
            if (parser != null) {
                xmlHandler.idPrefix = idPrefix;
                xmlHandler.messageListener = messageListener;

                // Resetting before each file lets the single parser be reused for the next parse.
                parser.reset();
                FileInputStream in = new FileInputStream(file);
                try {
                    parser.parse(in, xmlHandler);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            Log.e("MSXMLParser", "parse", e);
            // The id prefix identifies the failed file to the error listener.
            errorListener.onError(idPrefix);
        }
    }

    private SAXParser parser;

    /**
     * Carries the per-call id prefix and listener that parse sets before each run.
     */
    private static class XmlHandlerBase extends DefaultHandler {
        String idPrefix;
        MessageListener messageListener;

        // External entities are never loaded
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // An empty source replaces each external entity with empty text instead of reading its
            // system id.
            return new InputSource(new StringReader(""));
        }
    }

}
