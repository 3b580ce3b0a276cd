/*
 * Builds VmgMessage objects from three inputs: a binary MMS file, VMG text, and an XML file handed
 * to MsXmlParser. For MMS, the whole file is read into memory and decoded. Date, direction, the
 * first sender and the first recipient are then copied from the decoded Profile, and each entry's
 * bytes are saved as an attachment temp file. For VMG text, the charset name picks SymbianParser
 * or GenericParser, and that parser fills the message. Both message builders catch parse
 * exceptions and still return the message, so callers must check isParsed instead of expecting an
 * exception.
 */
package com.torvozo.sms;

import android.util.Log;

import com.a.a.Address;
import com.a.a.Blob;
import com.a.a.Decoder;
import com.a.a.Profile;
import com.torvozo.vmgconverter.FileLogger;
import com.torvozo.vmgconverter.VMGConverterApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class MessageFactory {

	/**
	 * Holds the same three names that charsetIndex accepts; any other charset passed to
	 * createMessageFromVmgString yields an unparsed message.
	 */
	public static final String[] SUPPORTED_CHARSETS = { "UTF-8", "UTF-16LE", "UTF-16" };

	public static VmgMessage createMessage(final String messageId) {
		return new VmgMessage(messageId);
	}

	/**
	 * Null arguments throw. Any failure while reading or decoding is caught, and the message
	 * returns with parsed false, keeping whatever fields and attachments were set before the
	 * failure.
	 */
	public static VmgMessage createMessageFromNokiaMMSFile(final String messageId, final File messageFile) {
		if (messageId == null) {
			throw new IllegalArgumentException("messageId cannot be null");
		}

		if (messageFile == null) {
			throw new IllegalArgumentException("messageFile cannot be null");
		}

		final VmgMessage msg = createMessage(messageId);

		Log.d("VMGMessageFactory", "createMessageFromNokiaMMSFile: messageId: " + messageId);

		final Decoder mmsDecoder = new Decoder();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(messageFile);
			// The file is gathered in 1024-byte blocks into one array because setBytes takes the
			// whole content at once; read returns -1 at end of file, which ends the loop.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final byte[] block = new byte[1024];
			int readLen;
			while ((readLen = fis.read(block)) != -1) {
				baos.write(block, 0, readLen);
			}
			mmsDecoder.setBytes(baos.toByteArray());
			mmsDecoder.decode();

			final Profile mmsProfile = mmsDecoder.getProfile();
			Log.d("VMGMessageFactory", "createMessageFromNokiaMMSFile: MMS VERSION: " + mmsProfile.getVersion());

			// get date
			msg.setDate(mmsProfile.getStartDate());
			Log.d("VMGMessageFactory", "createMessageFromNokiaMMSFile: DATE: " + msg.getDate());

			// get direction: 1 = outgoing, 2 = incoming, 0 = unknown
			if (mmsProfile.getMessageType() == -128) {
				msg.setDirection(1);
			} else if (mmsProfile.getMessageType() == -124) {
				msg.setDirection(2);
			} else {
				msg.setDirection(0);
			}

			// get from (optional)
			final Address fromAddress = mmsProfile.getPrimaryAddress();
			if (fromAddress != null) {
				msg.setSender(fromAddress.getValue());
				Log.d("VMGMessageFactory", "createMessageFromNokiaMMSFile: FROM: " + msg.getSender());
			} else {
				Log.e("VMGMessageFactory", "createMessageFromNokiaMMSFile: FROM entry is null");
			}

			// get to (optional)
			final Vector toVector = mmsProfile.getAddresses();
			// Only the first address in the vector becomes the recipient; any further addresses
			// are dropped.
			if (toVector != null && toVector.size() > 0) {
				final Address toAddress = (Address) toVector.elementAt(0);
				if (toAddress != null) {
					msg.setRecipient(toAddress.getValue());
					Log.d("VMGMessageFactory", "createMessageFromNokiaMMSFile: TO: " + msg.getRecipient());
				} else {
					Log.e("VMGMessageFactory", "createMessageFromNokiaMMSFile: TO entry is null");
				}
			} else {
				Log.e("VMGMessageFactory", "createMessageFromNokiaMMSFile: TO vector is null");
			}

			// get the parts
			final int numContents = mmsProfile.getEntryCount();
			Log.d("VMGMessageFactory", "createMessageFromNokiaMMSFile: num contents: " + numContents);
			for (int ii = 0; ii < numContents; ii++) {
				final Blob content = mmsProfile.getEntry(ii);
				Log.d("VMGMessageFactory", "createMessageFromNokiaMMSFile: content(" + ii + "): id=" + content.getContentId());
				Log.d("VMGMessageFactory", "createMessageFromNokiaMMSFile: content(" + ii + "): type=" + content.getContentType());

				// Every attachment is tagged UTF-8, whatever the entry's content type.
				final String charset = "UTF-8";

				final VmgMessage.Attachment attachment = new VmgMessage.Attachment();
				attachment.contentType = content.getContentType();
				attachment.charset = charset;
				// The boolean from saveToFile is not checked, so the attachment is added even when
				// its bytes could not be written; its openStream then returns null or an
				// incomplete file.
				attachment.saveToFile(VMGConverterApplication.getInstance().getApplicationContext(), content.getBytes());
				msg.getAttachments().add(attachment);

				Log.d("VMGMessageFactory", "createMessageFromNokiaMMSFile: added attachment: " + attachment.getContentType());
			}

			// Reached only when every entry was saved without an exception; a profile with zero
			// entries still counts as parsed.
			msg.setParsed(true);

		} catch (final Exception ex) {
			msg.setParsed(false);

			Log.e("VMGMessageFactory", "createMessageFromNokiaMMSFile: crash", ex);

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException ioe) {
					// ignored
				}
			}
		}

		return msg;
	}

	/**
	 * The charset only selects the parser, since vmgData is already a String.
	 */
	public static VmgMessage createMessageFromVmgString(final String messageId
			, final String vmgData
			, final String charset
			, final String timeZone
			, final boolean parseFilename) {
		if (messageId == null) {
			throw new IllegalArgumentException("messageId cannot be null");
		}

		if (vmgData == null) {
			throw new IllegalArgumentException("vmgData cannot be null");
		}

		final VmgMessage msg = createMessage(messageId);

		try {
			// For example "UTF-16LE" gives index 0 and SymbianParser, "UTF-8" gives 1 and
			// GenericParser, and "utf-8" gives -1, so no parser runs and the message stays
			// unparsed.
			final int charsetIndex = charsetIndex(charset);
			if (charsetIndex == 0) {
				Log.d("VMGMessageFactory", "Trying SymbianParser, file=" + msg.getMessageId());
				FileLogger.getInstance().append("VMGMessageFactory: Trying SymbianParser, file=" + msg.getMessageId());

				SymbianParser.parse(vmgData, msg, timeZone, parseFilename);

			} else if (charsetIndex == 1) {
				Log.d("VMGMessageFactory", "Trying GenericParser, file=" + msg.getMessageId());
				FileLogger.getInstance().append("VMGMessageFactory: Trying GenericParser, file=" + msg.getMessageId());

				GenericParser.parse(vmgData, msg, timeZone, parseFilename);
			} else {
				Log.e("VMGMessageFactory", "Unsupported VMG format, file=" + msg.getMessageId());
				FileLogger.getInstance().append("VMGMessageFactory: Unsupported VMG format, file=" + msg.getMessageId());
			}
		} catch (final Exception ex) {
			Log.e("VMGMessageFactory", "createMessageFromVMGString crash", ex);
			FileLogger.getInstance().append("VMGMessageFactory: createMessageFromVMGString crash, exception: " + ex.getMessage());
		}

		// The parsed flag is set by the chosen parser, so this line appears only when that parser
		// marked the message parsed.
		if (msg.isParsed()) {
			Log.d("VMGMessageFactory", "Successfully parsed file " + msg.getMessageId());
			FileLogger.getInstance().append("VMGMessageFactory: Successfully parsed file " + msg.getMessageId());
		}

		return msg;
	}

	/**
	 * If the MsXmlParser constructor throws, the file name goes to errorListener and nothing is
	 * parsed; otherwise parsing and its reporting are left to the parser, with the file name as
	 * its label.
	 */
	public static void parseXmlFile(final File xmlFile, final MessageListener listener, final ErrorListener errorListener) {
		MsXmlParser parser = null;
		try {
			parser = new MsXmlParser();
		} catch (final Exception ex) {
			Log.d("VMGMessageFactory", "failed to initialize XML parser", ex);
			errorListener.onError(xmlFile.getName());
			return;
		}
		parser.parse(xmlFile, xmlFile.getName(), listener, errorListener);
	}

	/**
	 * Matching is exact and case-sensitive; a null charset throws NullPointerException, which the
	 * caller's catch turns into an unparsed message.
	 */
	private static int charsetIndex(final String charset) {
		if (charset.equals("UTF-16LE") || charset.equals("UTF-16")) {
			return 0;
		} else if (charset.equals("UTF-8")) {
			return 1;
		}

		return -1;
	}
}
