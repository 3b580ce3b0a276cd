/*
 * Collects the settings of one message profile. Setters store each value and raise a matching *Set
 * flag, address strings are parsed into Address objects kept in three lists plus a primary one,
 * and Blob entries sit in a Hashtable keyed by content id. The constructor creates the table and
 * the lists, and every add method relies on that. Entries are read back by position in the table's
 * enumeration order, not in the order they were added.
 */
package com.a.a;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Profile implements Serializable
{
	private Date     startDate = null;
	private Date     endDate = null;
	private Date     expiryDate = null;
	private byte     mode;
	private byte     priority;
	private byte     messageType;
	/**
	 * Each *Set flag turns true once its setter or add method runs and is never cleared;
	 * setActive, setHidden and setSuffix raise no flag.
	 */
	private boolean  noteSet = false;
	private boolean  tertiarySet = false;
	private boolean  secondarySet = false;
	private boolean  codeSet = false;
	private boolean  startDateSet = false;
	private boolean  flaggedSet = false;
	private boolean  expiryDateSet = false;
	private boolean  hidden = false;
	private boolean  endDateSet = false;
	private boolean  active = false;
	private boolean  primarySet = false;
	private boolean  categorySet = false;
	private boolean  labelSet = false;
	private boolean  messageTypeSet = false;
	private boolean  versionSet = false;
	private boolean  modeSet = false;
	private boolean  enabledSet = false;
	private boolean  subtypeSet = false;
	private boolean  prioritySet = false;
	private boolean  signatureSet = false;
	private boolean  addressesSet = false;
	private boolean  ownerSet = false;
	private String   owner = "";
	private String   label = "";
	private byte     version = 0;
	private Vector   addresses = null;
	private Vector   secondaryAddresses = null;
	private Vector   tertiaryAddresses = null;
	private Address  primaryAddress = null;
	private String   signature = "";
	private byte     category = 0;
	private boolean  flagged = false;
	private boolean  enabled = false;
	private byte     subtype = 0;
	private String   code = "";
	private String   note = "";
	private String   suffix = "";

	/** Entries keyed by their content id. **/
	private Hashtable entries = null;
	
	public Profile() {
		entries = new Hashtable();
		addresses = new Vector();
		secondaryAddresses = new Vector();
		tertiaryAddresses = new Vector();
	}
	
	private Address parseAddress(String address) {
		String value = new String(address);
		byte type    = 0;
		int idx = address.indexOf('/');
		if (idx != -1) {
			value = address.substring(0, idx);
			if (address.endsWith("PLMN"))
				type = 1;
			else if (address.endsWith("IPv4"))
				type = 2;
			else if (address.endsWith("IPv6"))
				type = 3;
		} else if (value.indexOf('@') != -1) {
			type = 4;
		}

		return new Address(value, type);
	}

	public byte getMessageType() {
		return this.messageType;
	}
	
	/**
	 * Takes target + 1 elements, so target 0 gives the first; a target past the end gives the last
	 * element, and an empty table or a negative target gives null.
	 */
	public Blob getEntry(int target) {
		int count = 0;
		Enumeration e = this.entries.elements();
		Blob curr = null;
		while (e.hasMoreElements() && count <= target) {
			curr = (Blob) e.nextElement();
			count++;
		}

		return curr;
	}
	
	public void setMessageType(byte messageType) {
		this.messageType    = messageType;
		this.messageTypeSet = true;
	}

	/**
	 * Same content id replaces the earlier entry. Blobs left at the default "" share one key. A
	 * null content id throws.
	 */
	public void addEntry(Blob blob) {
		this.entries.put(blob.getContentId(), blob);
	}
	
	public void setLabel(String label) {
		this.label    = label;
		this.labelSet = true;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate    = startDate;
		this.startDateSet = true;
	}	
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Major is bits 4 to 6 and minor is bits 0 to 3, each sign-extended by the byte cast: version
	 * 0x25 gives (byte)0x4A >> 5 = 2 and (byte)0x50 >> 4 = 5, so "2.5"; a set bit 3 makes minor
	 * negative.
	 */
	public String getVersion() {
		int major = (byte) (version << 1) >> 5;
		int minor = (byte) (version << 4) >> 4;
		return major + "." + minor;
	}

	public void setPriority(byte priority) {
		this.priority    = priority;
		this.prioritySet = true;
	}
	
	public void setOwner(String owner) {
		this.owner    = owner;
		this.ownerSet = true;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate    = endDate;
		this.endDateSet = true;
	}
	
	public void setFlagged(boolean flagged) {
		this.flagged    = flagged;
		this.flaggedSet = true;
	}
	
	/**
	 * Returns the live list, so changes the caller makes to it show up here.
	 */
	public Vector getAddresses() {
		return this.addresses;
	}
	
	public void setVersion(byte version) {
		this.version    = version;
		this.versionSet = true;
	}
	
	public void addAddress(String address) {
		Address a = parseAddress(address);
		this.addresses.add(a);
		this.addressesSet = true;
	}
	
	public void setExpiryDate(Date expiryDate) {
		this.expiryDate    = expiryDate;
		this.expiryDateSet = true;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled    = enabled;
		this.enabledSet = true;
	}
	
	public Date getStartDate() {
		return this.startDate;
	}
	
	public void setCategory(byte category) {
		this.category    = category;
		this.categorySet = true;
	}
	
	public void addSecondaryAddress(String address) {
		Address a = parseAddress(address);
		this.secondaryAddresses.add(a);
		this.secondarySet = true;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public Address getPrimaryAddress() {
		return this.primaryAddress;
	}
	
	public void setSubtype(byte subtype) {
		this.subtype    = subtype;
		this.subtypeSet = true;
	}
	
	public void addTertiaryAddress(String address) {
		Address a = parseAddress(address);
		this.tertiaryAddresses.add(a);
		this.tertiarySet = true;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public void setMode(byte mode) {
		this.mode    = mode;
		this.modeSet = true;
	}
	
	/**
	 * The parsed Address is copied once more by the copy constructor before it is stored.
	 */
	public void setPrimaryAddress(String address) {
		this.primaryAddress = new Address(parseAddress(address));
		this.primarySet     = true;
	}

	public int getEntryCount() {
		return this.entries.size();
	}
	
	/**
	 * new String throws on a null signature, unlike plain-assigning setters such as setLabel.
	 */
	public void setSignature(String signature) {
		this.signature    = new String(signature);
		this.signatureSet = true;
	}
	
	public void setCode(String code) {
		this.code    = new String(code);
		this.codeSet = true;
	}
	
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	public void setNote(String note) {
		this.noteSet = true;
		this.note    = note;
	}
}
