/*
 * Holds one converted message: addresses and names, date and raw date text, direction, body, state
 * flags and a list of attachments. MessageFactory and the parsers fill it through setters and by
 * adding to the list from getAttachments. Messages sort by date, or by messageId when either date
 * is missing. Each Attachment spools its bytes, raw or Base64-decoded, into a temp file in the app
 * cache and reads them back through openStream.
 */
package com.torvozo.sms;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VmgMessage implements Comparable {

	private boolean imported;

	private Date date;

	/**
	 * 1 is outgoing, 2 incoming and 0 unknown, as set by MessageFactory and SymbianParser; it
	 * starts at 0.
	 */
	private int direction;

	private String senderName;

	private String sender;

	/**
	 * SymbianParser parses this text in the caller's time zone when no X-NOK-DT date is found.
	 */
	private String dateText;

	private String recipientName;

	private String recipient;

	/**
	 * Holds the file name given to the constructor; SymbianParser reads the date from it when
	 * parseFilename is set.
	 */
	private String messageId;

	private boolean selected;

	/**
	 * Starts false; MessageFactory and SymbianParser set it true only after a successful parse,
	 * and SymbianParser also requires a date.
	 */
	private boolean parsed;

	private boolean bogusDate;

	private boolean bogusNumber;

	/**
	 * 0 by default; SymbianParser sets 1 when the file name holds no readable date and 2 for empty
	 * data.
	 */
	private int errorCode;

	private String body;

	/**
	 * getAttachments returns this list itself, so callers add attachments straight into it.
	 */
	List<VmgMessage.Attachment> attachments;

	public VmgMessage(final String filename) {
		super();

		messageId = filename;
		selected = false;
		parsed = false;
		imported = false;
		bogusDate = false;
		errorCode = 0;
		attachments = new ArrayList<>();
	}

	public int getDirection() {
		return direction;
	}

	/**
	 * Dates are compared when both are present, otherwise ids when both are present, otherwise the
	 * result is 0. So a dated message against an undated one is ordered by id.
	 */
	public int compareByDateOrId(final VmgMessage other) {
		if (getDate() != null && other.getDate() != null) {
			return getDate().compareTo(other.getDate());
		} else if (getMessageId() != null && other.getMessageId() != null) {
			return getMessageId().compareTo(other.getMessageId());
		}
		return 0;
	}

	public void setDirection(final int direction) {
		this.direction = direction;
	}

	public void setSenderName(final String senderName) {
		this.senderName = senderName;
	}

	public void setDate(final Date date) {
		this.date = date;
	}

	public void setImported(final boolean imported) {
		this.imported = imported;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setErrorCode(final int errorCode) {
		this.errorCode = errorCode;
	}

	public void setSender(final String sender) {
		this.sender = sender;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public String getSender() {
		return sender;
	}

	public void setBody(final String body) {
		this.body = body;
	}

	public void setParsed(final boolean parsed) {
		this.parsed = parsed;
	}

	/**
	 * The raw Comparable parameter is cast, so an argument that is not a VmgMessage throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(final Object other) {
		return compareByDateOrId((VmgMessage) other);
	}

	public String getMessageId() {
		return messageId;
	}

	public void setDateText(final String dateText) {
		this.dateText = dateText;
	}

	public void setBogusDate(final boolean bogusDate) {
		this.bogusDate = bogusDate;
	}

	public String getBody() {
		return body;
	}

	public void setRecipientName(final String recipientName) {
		this.recipientName = recipientName;
	}

	public void setBogusNumber(final boolean bogusNumber) {
		this.bogusNumber = bogusNumber;
	}

	public String getDateText() {
		return dateText;
	}

	public void setRecipient(final String recipient) {
		this.recipient = recipient;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public String getRecipient() {
		return recipient;
	}

	public Date getDate() {
		return date;
	}

	public boolean isImported() {
		return imported;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isParsed() {
		return parsed;
	}

	public boolean isBogusDate() {
		return bogusDate;
	}

	public boolean isBogusNumber() {
		return bogusNumber;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public static class Attachment {

		/**
		 * Set only by createTempFile, and null until a save or decode has at least created the
		 * file.
		 */
		private File tempFile;

		String contentType;

		String charset;

		String base64Data;

		/**
		 * Uses the external cache when getExternalCacheDir returns non-null, and the internal
		 * cache otherwise. Each call makes a new file and repoints tempFile, so an earlier file is
		 * no longer referenced here.
		 */
		private void createTempFile(final Context context) throws IOException {
			final File cacheDir = context.getExternalCacheDir();
			tempFile = File.createTempFile("mms", ".tmp", cacheDir != null ? cacheDir : context.getCacheDir());
		}

		/**
		 * Returns null when no file was created or it cannot be opened; the caller must close the
		 * returned stream.
		 */
		public InputStream openStream() {
			if (tempFile == null) {
				return null;
			}
			try {
				return new FileInputStream(tempFile);
			} catch (final Exception e) {
				return null;
			}
		}

		/**
		 * Decodes the Base64 text in base64Data into a temp file. base64Data is cleared even on failure, so a
		 * second call has nothing to decode.
		 */
		boolean decodeToFile(final Context context) {
			FileOutputStream outStream = null;
			try {
				// Decoding runs before the temp file exists, so malformed Base64 fails without
				// leaving a file behind.
				final byte[] byteData = Base64.decode(base64Data, Base64.DEFAULT);

				createTempFile(context);

				outStream = new FileOutputStream(tempFile);
				outStream.write(byteData);

				return true;
			} catch (final Exception e) {
				Log.e("MMSAttachment", "attachment decoding failed (" + contentType + ")", e);
				return false;
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (final IOException e) {
						// ignore
					}
				}
				base64Data = null;
			}
		}

		/**
		 * A null rawData makes the write throw after the temp file was created, leaving an empty
		 * file and returning false.
		 */
		boolean saveToFile(final Context context, final byte[] rawData) {
			FileOutputStream outStream = null;
			try {
				createTempFile(context);

				outStream = new FileOutputStream(tempFile);
				outStream.write(rawData);

				return true;
			} catch (final Exception e) {
				Log.e("MMSAttachment", "attachment save failed (" + contentType + ")", e);
				return false;
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (final IOException e) {
						// ignore
					}
				}
			}
		}

		public String getContentType() {
			return contentType;
		}

		public String getCharset() {
			return charset;
		}
	}
}
