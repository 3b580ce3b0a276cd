/*
 * Pulls the name, number, date text and body out of SMS messages stored as VCARD/VENV/VBODY text
 * blocks, and turns date strings into Calendar values. The constructor fills three SparseArrays
 * once. patterns holds every compiled regex under a type id. fieldMaps says, for each message id,
 * which capture group holds which VMG field, and dateFieldMaps does the same for each date-format
 * id. parseVMG tries the message ids a caller passes, in that order, and copies the groups of the
 * first match into a VmgMessage, decoding them where the pattern captured parameters. parseDate
 * tries the date formats listed in RegExTypes.regExTypes and builds a Calendar in a given time
 * zone, parseDateTime reads a dashed yyyy-MM-dd form, and getInstance hands out one shared parser
 * so the patterns are compiled only once.
 */
package com.torvozo.sms;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class VmgParser
{
    /**
     * Created on the first getInstance call and kept for the life of the class; parseDateTime also
     * reads its two dashed-date patterns through it.
     */
    private static VmgParser instance;

    // yyyy-MM-dd_HH-mm-ss
    private Pattern dateTimePattern = Pattern.compile( "(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)_(\\d\\d)-(\\d\\d)-(\\d\\d)" );
    // yyyy-MM-dd
    private Pattern dateOnlyPattern = Pattern.compile( "(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)" );

    /**
     * Message ids (100 to 119) and date-format ids (200 to 213) share this one map, so a new id in
     * either group must not reuse a number from the other. TYPE_119 holds the same Pattern object
     * as TYPE_118; a Pattern is immutable and each call makes its own Matcher, so one object
     * serves both ids.
     */
    private SparseArray< Pattern > patterns         = new SparseArray< Pattern >();
    /**
     * Maps each message id to a SparseIntArray from VMG field key to capture group number. An
     * ENCODING_TYPE_* entry is never copied on its own; parseVMG only looks it up to find the
     * group holding the parameters of the matching value field. Every id with a pattern needs an
     * entry here, because parseVMG reads this map straight after a match.
     */
    private SparseArray< SparseIntArray > fieldMaps = new SparseArray< SparseIntArray >();
    /**
     * Same scheme for the date formats, with keys from the 400 range. SparseIntArray iterates its
     * keys in ascending order, so parseDate visits day, month and year before hour, minute, second
     * and AM/PM, whatever order the constructor used to put them.
     */
    private SparseArray< SparseIntArray > dateFieldMaps = new SparseArray< SparseIntArray >();

    // keys of the captured fields in fieldMaps and dateFieldMaps
    private static final class VMG
    {
        /**
         * SENDER is the smallest key, so in parseVMG's ascending walk it is set first and BODY
         * (310) last; a DecoderException while decoding the body therefore leaves the earlier
         * fields already set on the message.
         */
        static final int SENDER                    = 25;
        static final int ENCODING_TYPE_SENDER_NAME = 300;
        static final int SENDER_NAME               = 301;
        static final int ENCODING_TYPE_RECIPIENT_NAME = 302;
        static final int RECIPIENT_NAME            = 303;
        static final int ENCODING_TYPE_SENDER      = 304;
        static final int ENCODING_TYPE_RECIPIENT   = 306;
        static final int RECIPIENT                 = 307;
        static final int DATE                      = 308;
        static final int ENCODING_TYPE_BODY        = 309;
        static final int BODY                      = 310;

        static final int DAY_OF_MONTH_INTEGER      = 400;
        static final int MONTH_INTEGER             = 401;
        static final int YEAR_INTEGER              = 402;
        static final int MONTH_STRING              = 403;
        static final int HOUR12_INTEGER            = 404;
        static final int HOUR24_INTEGER            = 405;
        static final int MINUTE_INTEGER            = 406;
        static final int SECOND_INTEGER            = 407;
        static final int AMPM_STRING               = 408;
        static final int TIMEZONE_STRING           = 409;
    }

    /**
     * Ids that key patterns, fieldMaps and dateFieldMaps. The pairs 102/103, 104/105, 106/107,
     * 108/109 and 118/119 each use one identical regex, with the card fields mapped to the
     * recipient in the first id and to the sender in the second, so which meaning applies is
     * decided only by which id the caller lists first.
     */
    protected static class RegExTypes
    {
        // whole message
        public static final int TYPE_108 = 108; // happens if vcard has no "N=" info
        public static final int TYPE_110 = 110; // happens if vcard has no "TEL=" info
        public static final int TYPE_112 = 112; // happens if vcard has no "TEL=" and no "N=" info
        public static final int TYPE_114 = 114;
        public static final int TYPE_116 = 116;
        public static final int TYPE_118 = 118;
        public static final int TYPE_119 = 119; // Same pattern as 118, but the TEL line is the sender
        /**
         * The declaration order here carries no meaning; parseVMG tries message ids in the order
         * its caller passes them.
         */
        public static final int TYPE_106 = 106;
        public static final int TYPE_107 = 107;
        public static final int TYPE_109 = 109;
        public static final int TYPE_102 = 102;
        public static final int TYPE_103 = 103;
        public static final int TYPE_104 =104;
        public static final int TYPE_105 = 105;
        public static final int TYPE_100 = 100;
        public static final int TYPE_101 = 101;

        // date formats, tried in this order
        public static final int[] regExTypes =
                {
                		VmgParser.RegExTypes.DATE_dd_MM_yyyy_HH_mm_ss,
                		VmgParser.RegExTypes.DATE_yy_MM_dd_kk_mm_ss,
                		VmgParser.RegExTypes.DATE_MM_dd_yyyy_hh_mm_ssa,
                		VmgParser.RegExTypes.DATE_yyyy_MM_dd_HH_mm_ss,
                		VmgParser.RegExTypes.DATE_dd_MMM_yyyy_kk_mm_ss,
                		VmgParser.RegExTypes.DATE_dd_MMM_yyyy_hh_mm_ssa,
                		VmgParser.RegExTypes.DATE_MMM_dd_yyyy_hh_mm_ssa,
                		VmgParser.RegExTypes.DATE_hh_mm_ss_a_yyyy_MMM_dd,
                		VmgParser.RegExTypes.DATE_dd_MM_yyyy_hh_mm_ssa,
                		VmgParser.RegExTypes.DATE_yyyy_MM_dd_HH_mm_ssZ,
                		VmgParser.RegExTypes.DATE_yyyyMMdd_HHmmssZ,
                		VmgParser.RegExTypes.DATE_MMddyyyy_hh_mm_ssa,
                		VmgParser.RegExTypes.DATE_yyyy_MM_dd_hh_mm_ss,
                		VmgParser.RegExTypes.DATE_ccc_MM_dd_yyyy_hh_mm_ss_a
                };

        /**
         * Date-format ids; the order of trial comes from regExTypes above, not from these values.
         * They stay clear of the 100-range message ids because both groups key the same patterns
         * map.
         */
        public static final int DATE_dd_MM_yyyy_HH_mm_ss        = 200;
        public static final int DATE_yy_MM_dd_kk_mm_ss          = 201;
        public static final int DATE_MM_dd_yyyy_hh_mm_ssa       = 202;
        public static final int DATE_yyyy_MM_dd_HH_mm_ss        = 203;
        public static final int DATE_dd_MMM_yyyy_kk_mm_ss       = 204;
        public static final int DATE_dd_MMM_yyyy_hh_mm_ssa      = 205;
        public static final int DATE_MMM_dd_yyyy_hh_mm_ssa      = 206;
        public static final int DATE_hh_mm_ss_a_yyyy_MMM_dd     = 207;
        public static final int DATE_dd_MM_yyyy_hh_mm_ssa       = 208;
        public static final int DATE_yyyy_MM_dd_HH_mm_ssZ       = 209;
        public static final int DATE_yyyyMMdd_HHmmssZ           = 210;
        public static final int DATE_MMddyyyy_hh_mm_ssa			= 211;
        public static final int DATE_yyyy_MM_dd_hh_mm_ss        = 212;
        public static final int DATE_ccc_MM_dd_yyyy_hh_mm_ss_a  = 213;
    };

    /**
     * Builds every regex and its field map once. Most message patterns allow blank or
     * whitespace-only lines between block lines through [\s\n]*, while TYPE_100, TYPE_101 and
     * TYPE_118 accept only runs of newlines. Date patterns are anchored with ^ and $ and matched
     * against trimmed input, so the whole string must fit one format.
     */
    protected VmgParser()
    {

    	// The group after "Date:" and the last lazy group take the date and the body.
    	patterns.put(RegExTypes.TYPE_100, Pattern.compile("BEGIN:VENV\\nBEGIN:VCARD\\nVERSION:\\d\\.\\d(?:\\n+)N:(.*?)(?:\\n+)TEL:(.*?)(?:\\n+)END:VCARD(?:\\n+)(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD.+?END:VCARD\\n[\\s\\n]*)*BEGIN:VENV(?:\\n+)BEGIN:VBODY(?:.*?)(?:\\n+)Date:(.*?)(?:\\n+)(.*?)(?:\\n*)END:VBODY(?:\\n+)END:VENV(?:\\n+)END:VENV", Pattern.DOTALL));
        // TYPE_100 wants an outer BEGIN:VENV before the card and two END:VENV at the end, and
        // VERSION must directly follow BEGIN:VCARD. Its N and TEL lines carry no parameters and
        // the map has no encoding entries, so group 1 (name) and group 2 (number) go onto the
        // message exactly as captured.
        fieldMaps.put(RegExTypes.TYPE_100, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_100).put(VMG.RECIPIENT_NAME, 1);
        fieldMaps.get(RegExTypes.TYPE_100).put(VMG.RECIPIENT, 2);
        fieldMaps.get(RegExTypes.TYPE_100).put(VMG.DATE, 3);
        fieldMaps.get(RegExTypes.TYPE_100).put(VMG.BODY, 4);

        // Same layout as TYPE_100 without the outer envelope: the card opens the block and one
        // END:VENV closes it. The N and TEL values here fill the sender fields instead of the
        // recipient fields.
        patterns.put(RegExTypes.TYPE_101, Pattern.compile("BEGIN:VCARD(?:\\n+)VERSION:\\d\\.\\d(?:\\n+)N:(.*?)(?:\\n+)TEL:(.*?)(?:\\n+)END:VCARD(?:\\n+)(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD.+?END:VCARD\\n[\\s\\n]*)*BEGIN:VENV(?:\\n+)BEGIN:VBODY(?:.*?)(?:\\n+)Date:(.*?)(?:\\n+)(.*?)(?:\\n*)END:VBODY(?:\\n+)END:VENV", Pattern.DOTALL));
        fieldMaps.put(RegExTypes.TYPE_101, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_101).put(VMG.SENDER_NAME, 1);
        fieldMaps.get(RegExTypes.TYPE_101).put(VMG.SENDER, 2);
        fieldMaps.get(RegExTypes.TYPE_101).put(VMG.DATE, 3);
        fieldMaps.get(RegExTypes.TYPE_101).put(VMG.BODY, 4);

        // VCARD with N and TEL lines, body with a Date line
        patterns.put(RegExTypes.TYPE_102, Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*N(.*?):(.*?[^=])\\n[\\s\\n]*.*?TEL(.*?):(.*?)\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*?(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD.+?END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*Date(?:\\:|\\s)(.*?)\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        // Group 1 takes whatever sits between N and its colon, such as ';CHARSET=UTF-8', and
        // serves as the encoding string for the name; group 3 does the same for TEL. The name
        // group must end in a character other than '=', so a quoted-printable name broken with a
        // trailing '=' soft break runs on to the next line. Group 6 is the optional TEXT or
        // X-SMS;TYPE=TEXT prefix that decides the body decoding, and trailing X-NAME: lines after
        // the body are left out of group 7.
        fieldMaps.put(RegExTypes.TYPE_102, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_102).put(VMG.ENCODING_TYPE_RECIPIENT_NAME, 1);
        fieldMaps.get(RegExTypes.TYPE_102).put(VMG.RECIPIENT_NAME, 2);
        fieldMaps.get(RegExTypes.TYPE_102).put(VMG.ENCODING_TYPE_RECIPIENT, 3);
        fieldMaps.get(RegExTypes.TYPE_102).put(VMG.RECIPIENT, 4);
        fieldMaps.get(RegExTypes.TYPE_102).put(VMG.DATE, 5);
        fieldMaps.get(RegExTypes.TYPE_102).put(VMG.ENCODING_TYPE_BODY, 6);
        fieldMaps.get(RegExTypes.TYPE_102).put(VMG.BODY, 7);

        // The regex is character for character the one of TYPE_102; only the mapping differs,
        // sending the card's name and number to the sender fields. When a caller lists both ids,
        // the first listed always wins, since both match the same texts.
        patterns.put(RegExTypes.TYPE_103, Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*N(.*?):(.*?[^=])\\n[\\s\\n]*.*?TEL(.*?):(.*?)\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*?(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD.+?END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*Date(?:\\:|\\s)(.*?)\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        fieldMaps.put(RegExTypes.TYPE_103, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_103).put(VMG.ENCODING_TYPE_SENDER_NAME, 1);
        fieldMaps.get(RegExTypes.TYPE_103).put(VMG.SENDER_NAME, 2);
        fieldMaps.get(RegExTypes.TYPE_103).put(VMG.ENCODING_TYPE_SENDER, 3);
        fieldMaps.get(RegExTypes.TYPE_103).put(VMG.SENDER, 4);
        fieldMaps.get(RegExTypes.TYPE_103).put(VMG.DATE, 5);
        fieldMaps.get(RegExTypes.TYPE_103).put(VMG.ENCODING_TYPE_BODY, 6);
        fieldMaps.get(RegExTypes.TYPE_103).put(VMG.BODY, 7);

        // VCARD with TEL line, but no N line
        patterns.put(RegExTypes.TYPE_104, Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*.*?TEL(.*?):(.*?)\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD(?:.+?)END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*Date(?:\\:|\\s)(.*?)\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        // TYPE_104 has no N group. Under DOTALL the lazy .*? before TEL can cross lines, so a card
        // that does have an N line also matches here and its name is simply not captured; only
        // listing TYPE_102 earlier in the caller's ids gets the name.
        fieldMaps.put(RegExTypes.TYPE_104, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_104).put(VMG.ENCODING_TYPE_RECIPIENT, 1);
        fieldMaps.get(RegExTypes.TYPE_104).put(VMG.RECIPIENT, 2);
        fieldMaps.get(RegExTypes.TYPE_104).put(VMG.DATE, 3);
        fieldMaps.get(RegExTypes.TYPE_104).put(VMG.ENCODING_TYPE_BODY, 4);
        fieldMaps.get(RegExTypes.TYPE_104).put(VMG.BODY, 5);

        // Sender counterpart of TYPE_104 on the same regex. A TEL parameter such as ';CELL' makes
        // the encoding non-empty, so decodeValue treats the number as a ';'-separated list and
        // keeps its first non-empty piece.
        patterns.put(RegExTypes.TYPE_105, Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*.*?TEL(.*?):(.*?)\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD(?:.+?)END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*Date(?:\\:|\\s)(.*?)\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        fieldMaps.put(RegExTypes.TYPE_105, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_105).put(VMG.ENCODING_TYPE_SENDER, 1);
        fieldMaps.get(RegExTypes.TYPE_105).put(VMG.SENDER, 2);
        fieldMaps.get(RegExTypes.TYPE_105).put(VMG.DATE, 3);
        fieldMaps.get(RegExTypes.TYPE_105).put(VMG.ENCODING_TYPE_BODY, 4);
        fieldMaps.get(RegExTypes.TYPE_105).put(VMG.BODY, 5);

        // VCARD with N and TEL lines, body without a Date line
        patterns.put(RegExTypes.TYPE_106, Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*N(.*?):(.*?[^=]|)\\n[\\s\\n]*.*?TEL(.*?):(.*?)\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*?(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD.+?END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        // TYPE_106 has no Date line, so setDateText is not called and the message keeps whatever
        // date text it had. The name alternative (.*?[^=]|) also accepts an empty N value, which
        // TYPE_102 does not.
        fieldMaps.put(RegExTypes.TYPE_106, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_106).put(VMG.ENCODING_TYPE_RECIPIENT_NAME, 1);
        fieldMaps.get(RegExTypes.TYPE_106).put(VMG.RECIPIENT_NAME, 2);
        fieldMaps.get(RegExTypes.TYPE_106).put(VMG.ENCODING_TYPE_RECIPIENT, 3);
        fieldMaps.get(RegExTypes.TYPE_106).put(VMG.RECIPIENT, 4);
        fieldMaps.get(RegExTypes.TYPE_106).put(VMG.ENCODING_TYPE_BODY, 5);
        fieldMaps.get(RegExTypes.TYPE_106).put(VMG.BODY, 6);

        patterns.put(RegExTypes.TYPE_107, Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*N(.*?):(.*?[^=]|)\\n[\\s\\n]*.*?TEL(.*?):(.*?)\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*?(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD.+?END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        // Sender counterpart of TYPE_106 on the identical regex.
        fieldMaps.put(RegExTypes.TYPE_107, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_107).put(VMG.ENCODING_TYPE_SENDER_NAME, 1);
        fieldMaps.get(RegExTypes.TYPE_107).put(VMG.SENDER_NAME, 2);
        fieldMaps.get(RegExTypes.TYPE_107).put(VMG.ENCODING_TYPE_SENDER, 3);
        fieldMaps.get(RegExTypes.TYPE_107).put(VMG.SENDER, 4);
        fieldMaps.get(RegExTypes.TYPE_107).put(VMG.ENCODING_TYPE_BODY, 5);
        fieldMaps.get(RegExTypes.TYPE_107).put(VMG.BODY, 6);

        // VCARD with TEL line but no N line, body without a Date line
        patterns.put(RegExTypes.TYPE_108, Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*.*?TEL(.*?):(.*?)\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD(?:.+?)END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        // Only the number and the body are filled, together with the TEL parameters and the body
        // prefix used for decoding.
        fieldMaps.put(RegExTypes.TYPE_108, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_108).put(VMG.ENCODING_TYPE_RECIPIENT, 1);
        fieldMaps.get(RegExTypes.TYPE_108).put(VMG.RECIPIENT, 2);
        fieldMaps.get(RegExTypes.TYPE_108).put(VMG.ENCODING_TYPE_BODY, 3);
        fieldMaps.get(RegExTypes.TYPE_108).put(VMG.BODY, 4);

        patterns.put(RegExTypes.TYPE_109,Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*.*?TEL(.*?):(.*?)\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD(?:.+?)END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        // Sender counterpart of TYPE_108; the regex is the same.
        fieldMaps.put(RegExTypes.TYPE_109, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_109).put(VMG.ENCODING_TYPE_SENDER, 1);
        fieldMaps.get(RegExTypes.TYPE_109).put(VMG.SENDER, 2);
        fieldMaps.get(RegExTypes.TYPE_109).put(VMG.ENCODING_TYPE_BODY, 3);
        fieldMaps.get(RegExTypes.TYPE_109).put(VMG.BODY, 4);

        //  VCARD with N but no TEL line
        patterns.put(RegExTypes.TYPE_110, Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*N(.*?):(.*?[^=]|)\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*?(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD.+?END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*Date(?:\\:|\\s)(.*?)\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        // The lazy .*? before END:VCARD can swallow a TEL line, so this pattern also matches cards
        // that carry a number, which is then not captured.
        fieldMaps.put(RegExTypes.TYPE_110, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_110).put(VMG.ENCODING_TYPE_RECIPIENT_NAME, 1);
        fieldMaps.get(RegExTypes.TYPE_110).put(VMG.RECIPIENT_NAME, 2);
        fieldMaps.get(RegExTypes.TYPE_110).put(VMG.DATE, 3);
        fieldMaps.get(RegExTypes.TYPE_110).put(VMG.ENCODING_TYPE_BODY, 4);
        fieldMaps.get(RegExTypes.TYPE_110).put(VMG.BODY, 5);

        // VCARD with neither TEL nor N lines
        patterns.put(RegExTypes.TYPE_112, Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD(?:.+?)END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*Date(?:\\:|\\s)(.*?)\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        // Only the date text and the body are captured; name and number on the message are left as
        // they were.
        fieldMaps.put(RegExTypes.TYPE_112, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_112).put(VMG.DATE, 1);
        fieldMaps.get(RegExTypes.TYPE_112).put(VMG.ENCODING_TYPE_BODY, 2);
        fieldMaps.get(RegExTypes.TYPE_112).put(VMG.BODY, 3);

        // VCARD with an N line but no TEL line, body without a Date line
        patterns.put(RegExTypes.TYPE_114, Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*N(.*?[^=]|):(.*?)\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*?(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD.+?END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        // Here the [^=] rule sits on the parameter group rather than on the name, and the lazy
        // name group ends at the first line break, so a quoted-printable name continued with a
        // soft break keeps only its first line.
        fieldMaps.put(RegExTypes.TYPE_114, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_114).put(VMG.ENCODING_TYPE_RECIPIENT_NAME, 1);
        fieldMaps.get(RegExTypes.TYPE_114).put(VMG.RECIPIENT_NAME, 2);
        fieldMaps.get(RegExTypes.TYPE_114).put(VMG.ENCODING_TYPE_BODY, 3);
        fieldMaps.get(RegExTypes.TYPE_114).put(VMG.BODY, 4);

        // VCARD with no N or TEL lines, body without a Date line
        patterns.put(RegExTypes.TYPE_116, Pattern.compile("BEGIN:VCARD\\n[\\s\\n]*VERSION:\\s*\\d\\.\\d.*?\\n[\\s\\n]*.*?END:VCARD\\n[\\s\\n]*(?:BEGIN:VENV\\n[\\s\\n]*BEGIN:VCARD(?:.+?)END:VCARD\\n[\\s\\n]*)*BEGIN:VENV\\n[\\s\\n]*BEGIN:VBODY.*?\\n[\\s\\n]*((?:TEXT.*?|X-SMS;TYPE=TEXT.*?):)*(.*?)(?:\\n[\\s\\n]*X-[A-Z]+:.*?)*[\\s\\n]*END:VBODY\\n[\\s\\n]*END:VENV", Pattern.DOTALL));
        // Needs only a card and a body; as nothing but the body and its prefix is captured, any
        // card content matches.
        fieldMaps.put(RegExTypes.TYPE_116, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_116).put(VMG.ENCODING_TYPE_BODY, 1);
        fieldMaps.get(RegExTypes.TYPE_116).put(VMG.BODY, 2);

        // VCARD with only a TEL or FROMTEL line, followed directly by the body
        patterns.put(RegExTypes.TYPE_118, Pattern.compile("BEGIN:VCARD\\n(?:FROMTEL|TEL):(.*?)\\n+END:VCARD\\n+BEGIN:VBODY(?:.*?)(?:\\n+)Date(?:\\:|\\s)(.*?)(?:\\n+)(Subject.*?:)*(.*?)(?:\\n*)END:VBODY(?:\\n+)", Pattern.DOTALL));
        // TYPE_118 differs from the others: the card holds exactly one FROMTEL or TEL line right
        // after BEGIN:VCARD, with no VERSION line, and BEGIN:VBODY follows END:VCARD with no VENV
        // around it. Group 3, an optional 'Subject...:' prefix, is used as the body's encoding
        // string, so a Subject line carrying ENCODING=QUOTED-PRINTABLE gets the body decoded.
        fieldMaps.put(RegExTypes.TYPE_118, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_118).put(VMG.RECIPIENT, 1);
        fieldMaps.get(RegExTypes.TYPE_118).put(VMG.DATE, 2);
        fieldMaps.get(RegExTypes.TYPE_118).put(VMG.ENCODING_TYPE_BODY, 3);
        fieldMaps.get(RegExTypes.TYPE_118).put(VMG.BODY, 4);

        // Same pattern as TYPE_118, but the TEL line is the sender
        patterns.put(RegExTypes.TYPE_119, patterns.get(RegExTypes.TYPE_118));
        // Only the mapping is new: group 1 fills the sender instead of the recipient.
        fieldMaps.put(RegExTypes.TYPE_119, new SparseIntArray());
        fieldMaps.get(RegExTypes.TYPE_119).put(VMG.SENDER, 1);
        fieldMaps.get(RegExTypes.TYPE_119).put(VMG.DATE, 2);
        fieldMaps.get(RegExTypes.TYPE_119).put(VMG.ENCODING_TYPE_BODY, 3);
        fieldMaps.get(RegExTypes.TYPE_119).put(VMG.BODY, 4);


        //===================== Date format fields ==========================

        //13.04.2013 12:46:53
        patterns.put(RegExTypes.DATE_dd_MM_yyyy_HH_mm_ss, Pattern.compile("^(\\d{1,2})\\.(\\d{1,2})\\.((?:\\d\\d){1,2}) (\\d{1,2})\\:(\\d{1,2})\\:(\\d{1,2})$",Pattern.CASE_INSENSITIVE));
        // Year groups written (?:\d\d){1,2} take two or four digits, and parseDate widens
        // two-digit years. Each other part takes one or two digits, so '1.4.13 9:5:7' also fits
        // and gives 1 April 2013 09:05:07.
        dateFieldMaps.put(RegExTypes.DATE_dd_MM_yyyy_HH_mm_ss, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_HH_mm_ss).put(VMG.DAY_OF_MONTH_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_HH_mm_ss).put(VMG.MONTH_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_HH_mm_ss).put(VMG.YEAR_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_HH_mm_ss).put(VMG.HOUR24_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_HH_mm_ss).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_HH_mm_ss).put(VMG.SECOND_INTEGER, 6);

        //2013.04.11.17.08.54
        patterns.put(RegExTypes.DATE_yy_MM_dd_kk_mm_ss, Pattern.compile("^((?:\\d\\d){1,2})\\.(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})$",Pattern.CASE_INSENSITIVE));
        // Year first and every part dot-separated with no space, so a day-first dotted date with a
        // time after a space never matches here. '13.04.11.17.08.54' fits with a two-digit year
        // and gives 11 April 2013 17:08:54.
        dateFieldMaps.put(RegExTypes.DATE_yy_MM_dd_kk_mm_ss, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_yy_MM_dd_kk_mm_ss).put(VMG.YEAR_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_yy_MM_dd_kk_mm_ss).put(VMG.MONTH_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_yy_MM_dd_kk_mm_ss).put(VMG.DAY_OF_MONTH_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_yy_MM_dd_kk_mm_ss).put(VMG.HOUR24_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_yy_MM_dd_kk_mm_ss).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_yy_MM_dd_kk_mm_ss).put(VMG.SECOND_INTEGER, 6);

        //04/27/13 17.48.50 PM
        patterns.put(RegExTypes.DATE_MM_dd_yyyy_hh_mm_ssa, Pattern.compile("^(\\d{1,2})/(\\d{1,2})/((?:\\d\\d){1,2}) (\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})(?:\\s*)(AM|PM)$",Pattern.CASE_INSENSITIVE));
        // Month comes first here, unlike the dotted day-first formats, and the time uses dots. For
        // '04/27/13 ...' the year 13 widens to 2013 and the month 04 becomes April.
        dateFieldMaps.put(RegExTypes.DATE_MM_dd_yyyy_hh_mm_ssa, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_MM_dd_yyyy_hh_mm_ssa).put(VMG.MONTH_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_MM_dd_yyyy_hh_mm_ssa).put(VMG.DAY_OF_MONTH_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_MM_dd_yyyy_hh_mm_ssa).put(VMG.YEAR_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_MM_dd_yyyy_hh_mm_ssa).put(VMG.HOUR12_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_MM_dd_yyyy_hh_mm_ssa).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_MM_dd_yyyy_hh_mm_ssa).put(VMG.SECOND_INTEGER, 6);
        dateFieldMaps.get(RegExTypes.DATE_MM_dd_yyyy_hh_mm_ssa).put(VMG.AMPM_STRING, 7);

        //2014-08-29 15:42:20
        patterns.put(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ss, Pattern.compile("^((?:\\d\\d){1,2})-(\\d{1,2})-(\\d{1,2}) (\\d{1,2})\\:(\\d{1,2})\\:(\\d{1,2})$",Pattern.CASE_INSENSITIVE));
        // Dashes in the date, colons in the time, separated by a space, unlike parseDateTime's
        // underscore form. HOUR24 is set directly, so '2014-08-29 15:42:20' gives 15:42:20 with no
        // AM/PM involved.
        dateFieldMaps.put(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ss, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ss).put(VMG.YEAR_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ss).put(VMG.MONTH_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ss).put(VMG.DAY_OF_MONTH_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ss).put(VMG.HOUR24_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ss).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ss).put(VMG.SECOND_INTEGER, 6);

        //17 Sep 2013 19:33:56
        patterns.put(RegExTypes.DATE_dd_MMM_yyyy_kk_mm_ss, Pattern.compile("^(\\d{1,2}) (Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) ((?:\\d\\d){1,2}) (\\d{1,2}):(\\d{1,2}):(\\d{1,2})$",Pattern.CASE_INSENSITIVE));
        // Month names are limited to the twelve English three-letter forms, matched
        // case-insensitively, so 'sep' or 'SEP' fit and parseMonth maps them by their first three
        // letters.
        dateFieldMaps.put(RegExTypes.DATE_dd_MMM_yyyy_kk_mm_ss, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_kk_mm_ss).put(VMG.DAY_OF_MONTH_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_kk_mm_ss).put(VMG.MONTH_STRING, 2);
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_kk_mm_ss).put(VMG.YEAR_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_kk_mm_ss).put(VMG.HOUR24_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_kk_mm_ss).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_kk_mm_ss).put(VMG.SECOND_INTEGER, 6);

        //17 Sep 2013 07:33:56 PM
        patterns.put(RegExTypes.DATE_dd_MMM_yyyy_hh_mm_ssa, Pattern.compile("^(\\d{1,2}) (Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) ((?:\\d\\d){1,2}) (\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\s*)(AM|PM)$",Pattern.CASE_INSENSITIVE));
        // Tried after the 24-hour variant; the $ after the seconds there rejects a trailing AM/PM,
        // so this format is the one that takes '17 Sep 2013 07:33:56 PM'. The space before AM/PM
        // is optional.
        dateFieldMaps.put(RegExTypes.DATE_dd_MMM_yyyy_hh_mm_ssa, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_hh_mm_ssa).put(VMG.DAY_OF_MONTH_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_hh_mm_ssa).put(VMG.MONTH_STRING, 2);
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_hh_mm_ssa).put(VMG.YEAR_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_hh_mm_ssa).put(VMG.HOUR12_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_hh_mm_ssa).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_hh_mm_ssa).put(VMG.SECOND_INTEGER, 6);
        dateFieldMaps.get(RegExTypes.DATE_dd_MMM_yyyy_hh_mm_ssa).put(VMG.AMPM_STRING, 7);

        //Jan 17, 2014 07:33:56 PM
        patterns.put(RegExTypes.DATE_MMM_dd_yyyy_hh_mm_ssa, Pattern.compile("^(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) (\\d{1,2}), ((?:\\d\\d){1,2}) (\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\s*)(AM|PM)$",Pattern.CASE_INSENSITIVE));
        // Month name first and a comma after the day. 'Jan 17, 2014 07:33:56 PM' gives 17 January
        // 2014, hour 7 with PM, so 19:33:56.
        dateFieldMaps.put(RegExTypes.DATE_MMM_dd_yyyy_hh_mm_ssa, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_MMM_dd_yyyy_hh_mm_ssa).put(VMG.MONTH_STRING, 1);
        dateFieldMaps.get(RegExTypes.DATE_MMM_dd_yyyy_hh_mm_ssa).put(VMG.DAY_OF_MONTH_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_MMM_dd_yyyy_hh_mm_ssa).put(VMG.YEAR_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_MMM_dd_yyyy_hh_mm_ssa).put(VMG.HOUR12_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_MMM_dd_yyyy_hh_mm_ssa).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_MMM_dd_yyyy_hh_mm_ssa).put(VMG.SECOND_INTEGER, 6);
        dateFieldMaps.get(RegExTypes.DATE_MMM_dd_yyyy_hh_mm_ssa).put(VMG.AMPM_STRING, 7);

        //20:33 PM, 2014 Sep 17
        patterns.put(RegExTypes.DATE_hh_mm_ss_a_yyyy_MMM_dd, Pattern.compile("^(\\d{1,2}):(\\d{1,2})(?:\\s*)(AM|PM), ((?:\\d\\d){1,2}) (Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) (\\d{1,2})$",Pattern.CASE_INSENSITIVE));
        // Only hour, minute and AM/PM come before the date. For '20:33 PM, 2014 Sep 17' the hour
        // 20 becomes 20 % 12 = 8, and PM turns it into 20:33 on 17 September 2014.
        dateFieldMaps.put(RegExTypes.DATE_hh_mm_ss_a_yyyy_MMM_dd, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_hh_mm_ss_a_yyyy_MMM_dd).put(VMG.HOUR12_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_hh_mm_ss_a_yyyy_MMM_dd).put(VMG.MINUTE_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_hh_mm_ss_a_yyyy_MMM_dd).put(VMG.AMPM_STRING, 3);
        dateFieldMaps.get(RegExTypes.DATE_hh_mm_ss_a_yyyy_MMM_dd).put(VMG.YEAR_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_hh_mm_ss_a_yyyy_MMM_dd).put(VMG.MONTH_STRING, 5);
        dateFieldMaps.get(RegExTypes.DATE_hh_mm_ss_a_yyyy_MMM_dd).put(VMG.DAY_OF_MONTH_INTEGER, 6);

        //09.07.2014 10:35:33 AM
        patterns.put(RegExTypes.DATE_dd_MM_yyyy_hh_mm_ssa, Pattern.compile("^(\\d{1,2})\\.(\\d{1,2})\\.((?:\\d\\d){1,2}) (\\d{1,2})\\:(\\d{1,2})\\:(\\d{1,2})(?:\\s*)(AM|PM)$",Pattern.CASE_INSENSITIVE));
        // Format 200 is tried first, but its $ after the seconds rejects the AM/PM suffix, so this
        // one takes '09.07.2014 10:35:33 AM' as 9 July 2014 10:35:33.
        dateFieldMaps.put(RegExTypes.DATE_dd_MM_yyyy_hh_mm_ssa, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_hh_mm_ssa).put(VMG.DAY_OF_MONTH_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_hh_mm_ssa).put(VMG.MONTH_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_hh_mm_ssa).put(VMG.YEAR_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_hh_mm_ssa).put(VMG.HOUR12_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_hh_mm_ssa).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_hh_mm_ssa).put(VMG.SECOND_INTEGER, 6);
        dateFieldMaps.get(RegExTypes.DATE_dd_MM_yyyy_hh_mm_ssa).put(VMG.AMPM_STRING, 7);

        //2014.06.19.20.36.05Z
        patterns.put(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ssZ, Pattern.compile("^((?:\\d\\d){1,2})\\.(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})Z$",Pattern.CASE_INSENSITIVE));
        // The trailing Z must be present ('z' also fits, as the pattern is case-insensitive) and
        // is matched as text only; the fields are read in the timeZone argument of parseDate.
        dateFieldMaps.put(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ssZ, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ssZ).put(VMG.YEAR_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ssZ).put(VMG.MONTH_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ssZ).put(VMG.DAY_OF_MONTH_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ssZ).put(VMG.HOUR24_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ssZ).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_HH_mm_ssZ).put(VMG.SECOND_INTEGER, 6);

        //yyyyMMdd'T'HHmmssZ   -- example:   20140629T083051Z
        patterns.put(RegExTypes.DATE_yyyyMMdd_HHmmssZ, Pattern.compile("^(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)T(\\d\\d)(\\d\\d)(\\d\\d)Z$"));
        // Fixed two-digit fields and no CASE_INSENSITIVE flag, so the T and Z must be upper case.
        // '20140629T083051Z' gives 29 June 2014 08:30:51 in the given time zone.
        dateFieldMaps.put(RegExTypes.DATE_yyyyMMdd_HHmmssZ, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_yyyyMMdd_HHmmssZ).put(VMG.YEAR_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_yyyyMMdd_HHmmssZ).put(VMG.MONTH_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_yyyyMMdd_HHmmssZ).put(VMG.DAY_OF_MONTH_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_yyyyMMdd_HHmmssZ).put(VMG.HOUR24_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_yyyyMMdd_HHmmssZ).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_yyyyMMdd_HHmmssZ).put(VMG.SECOND_INTEGER, 6);

        //09/17/2014 07:33:56 PM
        patterns.put(RegExTypes.DATE_MMddyyyy_hh_mm_ssa, Pattern.compile("^(\\d{1,2})/(\\d{1,2})/((?:\\d\\d){1,2}) (\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\s*)(AM|PM)$",Pattern.CASE_INSENSITIVE));
        // Like format 202 but with colons in the time; the two never match the same text, because
        // 202 requires dots there.
        dateFieldMaps.put(RegExTypes.DATE_MMddyyyy_hh_mm_ssa, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_MMddyyyy_hh_mm_ssa).put(VMG.MONTH_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_MMddyyyy_hh_mm_ssa).put(VMG.DAY_OF_MONTH_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_MMddyyyy_hh_mm_ssa).put(VMG.YEAR_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_MMddyyyy_hh_mm_ssa).put(VMG.HOUR12_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_MMddyyyy_hh_mm_ssa).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_MMddyyyy_hh_mm_ssa).put(VMG.SECOND_INTEGER, 6);
        dateFieldMaps.get(RegExTypes.DATE_MMddyyyy_hh_mm_ssa).put(VMG.AMPM_STRING, 7);

        //yyyy/MM/dd HH:mm:ss
        patterns.put(RegExTypes.DATE_yyyy_MM_dd_hh_mm_ss, Pattern.compile("^(\\d\\d\\d\\d)/(\\d\\d)/(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d)$"));
        // Fixed widths: a four-digit year and two digits for every other field, read as a 24-hour
        // clock. '2015/06/21 19:22:57' gives 21 June 2015 19:22:57.
        dateFieldMaps.put(RegExTypes.DATE_yyyy_MM_dd_hh_mm_ss, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_hh_mm_ss).put(VMG.YEAR_INTEGER, 1);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_hh_mm_ss).put(VMG.MONTH_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_hh_mm_ss).put(VMG.DAY_OF_MONTH_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_hh_mm_ss).put(VMG.HOUR24_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_hh_mm_ss).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_yyyy_MM_dd_hh_mm_ss).put(VMG.SECOND_INTEGER, 6);

        // EEE, MMMM  d, yyyy HH:mm:ss an GMTZ  -- example:  Sun, June 21, 2015 7:22:57 PM GMT+0:00
        patterns.put(RegExTypes.DATE_ccc_MM_dd_yyyy_hh_mm_ss_a, Pattern.compile("^(?:.+?), (January|February|March|April|May|June|July|August|September|October|November|December) (\\d{1,2}), ((?:\\d\\d){1,2}) (\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\s*)(AM|PM) GMT(.+)$",Pattern.CASE_INSENSITIVE));
        // The weekday before the first comma is skipped by a non-capturing group. Full month names
        // go to MONTH_STRING, which parseMonth resolves by their first three letters, so 'June'
        // becomes Calendar.JUNE; group 8 takes the text after 'GMT'.
        dateFieldMaps.put(RegExTypes.DATE_ccc_MM_dd_yyyy_hh_mm_ss_a, new SparseIntArray());
        dateFieldMaps.get(RegExTypes.DATE_ccc_MM_dd_yyyy_hh_mm_ss_a).put(VMG.MONTH_STRING, 1);
        dateFieldMaps.get(RegExTypes.DATE_ccc_MM_dd_yyyy_hh_mm_ss_a).put(VMG.DAY_OF_MONTH_INTEGER, 2);
        dateFieldMaps.get(RegExTypes.DATE_ccc_MM_dd_yyyy_hh_mm_ss_a).put(VMG.YEAR_INTEGER, 3);
        dateFieldMaps.get(RegExTypes.DATE_ccc_MM_dd_yyyy_hh_mm_ss_a).put(VMG.HOUR12_INTEGER, 4);
        dateFieldMaps.get(RegExTypes.DATE_ccc_MM_dd_yyyy_hh_mm_ss_a).put(VMG.MINUTE_INTEGER, 5);
        dateFieldMaps.get(RegExTypes.DATE_ccc_MM_dd_yyyy_hh_mm_ss_a).put(VMG.SECOND_INTEGER, 6);
        dateFieldMaps.get(RegExTypes.DATE_ccc_MM_dd_yyyy_hh_mm_ss_a).put(VMG.AMPM_STRING, 7);
        dateFieldMaps.get(RegExTypes.DATE_ccc_MM_dd_yyyy_hh_mm_ss_a).put(VMG.TIMEZONE_STRING, 8);

    }

    /**
     * Turns a 1-based month number into Calendar's 0-based constant, so 4 becomes Calendar.APRIL
     * (3). Any value outside 1 to 12, such as 0 or 13 from a two-digit group, gives -1.
     */
    private static int monthIndex(int monthInt)
    {
    	switch(monthInt){
    	case 1:
    		return Calendar.JANUARY;
    	case 2:
    		return Calendar.FEBRUARY;
	    case 3:
	    	return Calendar.MARCH;
	    case 4:
	    	return Calendar.APRIL;
	    case 5:
	    	return Calendar.MAY;
	    case 6:
	    	return Calendar.JUNE;
	    case 7:
	    	return Calendar.JULY;
	    case 8:
	    	return Calendar.AUGUST;
	    case 9:
	    	return Calendar.SEPTEMBER;
	    case 10:
	    	return Calendar.OCTOBER;
	    case 11:
	    	return Calendar.NOVEMBER;
	    case 12:
	    	return Calendar.DECEMBER;
    	}
    	/* should not happen */
    	return -1;
    }

    /**
     * Upper-cases with Locale.US so the comparison does not depend on the device language, then
     * maps AM to Calendar.AM and PM to Calendar.PM. The date patterns only capture AM or PM in any
     * letter case, so parseDate never gets the -1 result from them.
     */
    private int parseAmPm(String ampmString){
    	if (ampmString!=null && ampmString.toUpperCase( Locale.US ).equals( "AM" )){
    		return Calendar.AM;
    	} else if (ampmString!=null && ampmString.toUpperCase( Locale.US ).equals( "PM" )) {
    		return Calendar.PM;
    	} else {
    		// shouldn't happen
    		return -1;
    	}
    }

    /**
     * Creates the parser on first use, which compiles all patterns; later calls return the same
     * object.
     */
    public static VmgParser getInstance()
    {
        if (instance == null) instance = new VmgParser();
        return instance;
    }

    /**
     * Decodes one captured field using the parameter text captured beside it. With a null or empty
     * encoding the value comes back exactly as captured, escapes included; so 'N:Smith;John' keeps
     * 'Smith;John', while 'N;CHARSET=UTF-8:Smith;John' with delimiter '[;]' yields 'Smith'.
     * Quoted-printable decoding runs only when the encoding text contains
     * 'ENCODING=QUOTED-PRINTABLE' in exactly that case.
     */
    private static String decodeValue(String line, String encoding, String delimiterRegEx) throws DecoderException
    {
        String result = line;
        Log.d( "VMGParser.decode", String.format( "decode: string=%s, params=%s", result, encoding ) );

        if (result != null && encoding != null && encoding.length() > 0){
            if (delimiterRegEx != null && delimiterRegEx.length() > 0 ){
            	// ';;Smith' gives 'Smith' because leading empty pieces are skipped. A value made
            	// only of delimiters, such as ';;', leaves result null after the loop, and null is
            	// what the setter then receives.
            	String [] splits = result.split( delimiterRegEx );
            	// use the first non-empty part
            	result = null;
            	for (String next: splits){
            		if (next.length() > 0){
            			result = next;
            			break;
            		}
            	}
            }

            // Skipped for a null or empty result, so the escape replacements below also apply only
            // to non-empty text.
            if (result != null && result.length()>0 ){
	            if (encoding.contains( "ENCODING=QUOTED-PRINTABLE" )){
	            	// drop soft line breaks before decoding
	            	result = decodeQuotedPrintable( result.replace( "=\n", "" ) );
	            }

	            // These replacements run after quoted-printable decoding, so a backslash sequence
	            // that only appears once decoded is also turned into a newline, semicolon or
	            // comma. Each escape is the two-character text, backslash plus letter or sign, not
	            // a control character.
	            result = result
	            		.replace( "\\n", "\n" ) // newlines
                        .replace( "\\N", "\n" ) // newlines
	                    .replace( "\\;", ";" ) // semicolons
	                    .replace( "\\,", "," ); // commas
            }
        }

        return result;
    }

    /**
     * Matches on the first three letters after upper-casing with Locale.US, so 'Sep', 'SEP' and
     * 'September' all give Calendar.SEPTEMBER (8). Null or an unrecognised name returns -1.
     */
    private static int parseMonth( String inputMonth )
    {
    	String month = null;
    	int monthInt = -1;
    	if (inputMonth != null){
    		month = inputMonth.toUpperCase( Locale.US );
    		if (month.startsWith( "JAN" )){ monthInt = Calendar.JANUARY; } else
    			if (month.startsWith( "FEB" )){ monthInt = Calendar.FEBRUARY; } else
    				if (month.startsWith( "MAR" )){ monthInt = Calendar.MARCH; } else
    					if (month.startsWith( "APR" )){ monthInt = Calendar.APRIL; } else
    						if (month.startsWith( "MAY" )){ monthInt = Calendar.MAY; } else
    							if (month.startsWith( "JUN" )){ monthInt = Calendar.JUNE;}else
    								if (month.startsWith( "JUL" )){ monthInt = Calendar.JULY;} else
    									if (month.startsWith( "AUG" )){ monthInt = Calendar.AUGUST; }else
    										if (month.startsWith( "SEP" )){ monthInt = Calendar.SEPTEMBER; } else
    											if (month.startsWith( "OCT" )){ monthInt = Calendar.OCTOBER;} else
    												if (month.startsWith( "NOV" )){ monthInt = Calendar.NOVEMBER;}else
    													if (month.startsWith( "DEC" )){ monthInt = Calendar.DECEMBER;}
    	}
    	return monthInt;
    }

    /**
     * Expects non-null text; decodeValue only calls it with a non-empty value. The text is turned
     * into bytes with the platform default charset, the codec turns each =XX into one byte, and
     * the bytes are read back as UTF-8, so '=C3=A9' becomes a single 'é'. A DecoderException from
     * the codec passes up through decodeValue and parseVMG.
     */
    private static String decodeQuotedPrintable(String quotedPrintable) throws DecoderException {
    	// a trailing "=" is a soft line break without following data
		String converted = quotedPrintable;
    	if (converted != null && converted.endsWith( "=" )){
    		converted = converted.substring( 0,  converted.length()-1 );
    	}

        byte[] decoded = QuotedPrintableCodec.decodeQuotedPrintable( converted.getBytes() );
        try {
            converted = new String(decoded, "UTF-8");
        } catch ( UnsupportedEncodingException e )
        {
           // keep the undecoded text
        }
        return converted;
    }

    /**
     * Tries each format id in RegExTypes.regExTypes order and stops at the first that matches the
     * trimmed text; returns null when d is null or no format fits. Every group read here holds
     * digits, a month name or AM/PM, so Integer.parseInt only sees digits. An unknown timeZone id
     * makes TimeZone.getTimeZone return GMT.
     */
    protected Calendar parseDate( String d, String timeZone ){
    	Calendar calendar = null;

    	if (d!= null){
	    	String input = d.trim();
	    	for (int nextRegularExpressionType : RegExTypes.regExTypes){
	    		Pattern pattern = patterns.get( nextRegularExpressionType, null );
	    		if (pattern != null){
	    			Matcher m = pattern.matcher( input );
	    			if (m != null && m.find()){
	    				Log.d( "VMGParser.parseDate", "Match: RegExType="+nextRegularExpressionType+", input="+input );
	                    SparseIntArray fieldMap = dateFieldMaps.get( nextRegularExpressionType );
	                    // Fields the pattern does not capture are cleared, so a format without
	                    // seconds, such as the hh:mm a form, reads as second 0 and no date
	                    // carries milliseconds.
	                    calendar = Calendar.getInstance();
	                    calendar.clear();
	                    calendar.setTimeZone( TimeZone.getTimeZone(timeZone) ); // the fields are read in the given time zone
	    				// Keys come out in ascending order; since Calendar computes the time only
	    				// when it is read, the order of the set calls does not change the result.
	    				for (int i = 0; i < fieldMap.size(); i++){
	    					int key = fieldMap.keyAt( i );
	    					Log.d( "VMGParser.parseDate", "FIELD_KEY="+key );
	    					String value = m.group( fieldMap.get( key ) );
	    					switch(key){
	    						case VMG.YEAR_INTEGER:
	    							Log.d( "VMGParser.parseDate", "YEAR_INTEGER="+value );
	    							int yearInt = Integer.parseInt( value );
	    							// Two-digit years pivot at 70: 0 to 69 become 2000 to 2069 and
	    							// 70 to 99 become 1970 to 1999, so '13' gives 2013 and '85'
	    							// gives 1985. Four-digit years pass unchanged.
	    							if (yearInt<100){
	    								if (yearInt<70){
	    									yearInt = 2000 + yearInt;
	    								} else {
	    									yearInt = 1900 + yearInt;
	    			    				}
	    			    			}
	    			    			calendar.set( Calendar.YEAR, yearInt);
	    			    			break;
	    			    		case VMG.MONTH_INTEGER:
	    			    			Log.d( "VMGParser.parseDate", "MONTH_INTEGER="+value );
	    			    			// '04' parses to 4 and monthIndex turns it into
	    			    			// Calendar.APRIL.
	    			    			int monthInt = monthIndex( Integer.parseInt( value ) );
	    			    			calendar.set( Calendar.MONTH, monthInt);
	    			    			break;
	    			    		case VMG.MONTH_STRING:
	    			    			Log.d( "VMGParser.parseDate", "MONTH_STRING="+value );
	    			    			// Reuses monthInt declared in the case above; parseMonth maps
	    			    			// the month name.
	    			    			monthInt = parseMonth( value );
	    			    			calendar.set( Calendar.MONTH, monthInt);
	    			    			break;
	    			    		// Works together with the AM_PM case: Calendar derives the hour of
	    			    		// day as HOUR plus 12 for PM, so '07:33:56 PM' ends as 19:33:56.
	    			    		case VMG.HOUR12_INTEGER:
	    			    			Log.d( "VMGParser.parseDate", "HOUR12_INTEGER="+value );
	    			    			int hourInt = Integer.parseInt( value );
	    			    			// HOUR takes 0..11: 12 AM is hour 0, and the dotted form's
	    			    			// "17.48.50 PM" gives 5 PM.
	    			    			calendar.set( Calendar.HOUR, hourInt % 12);
	    			    			break;
	    			    		case VMG.HOUR24_INTEGER:
	    			    			Log.d( "VMGParser.parseDate", "HOUR24_INTEGER="+value );
	    			    			hourInt = Integer.parseInt( value );
	    			    			// Used by the 24-hour formats; the value 0 to 23 goes in
	    			    			// unchanged and no AM_PM field is set.
	    			    			calendar.set( Calendar.HOUR_OF_DAY, hourInt);
	    			    			break;
	    			    		case VMG.AMPM_STRING:
	    			    			Log.d( "VMGParser.parseDate", "AMPM_STRING="+value );
	    			    			int ampm = parseAmPm( value );
	    			    			// Calendar.AM is 0 and Calendar.PM is 1, the values Calendar
	    			    			// takes for AM_PM.
	    			    			calendar.set( Calendar.AM_PM, ampm);
	    			    			break;
	    			    		case VMG.DAY_OF_MONTH_INTEGER:
	    			    			Log.d( "VMGParser.parseDate", "DAY_OF_MONTH_INTEGER="+value );
	    			    			int dayInt = Integer.parseInt( value );
	    			    			calendar.set( Calendar.DAY_OF_MONTH, dayInt);
	    			    			break;
	    			    		case VMG.MINUTE_INTEGER:
	    			    			Log.d( "VMGParser.parseDate", "MINUTE_INTEGER="+value );
	    			    			int minuteInt = Integer.parseInt( value );
	    			    			calendar.set( Calendar.MINUTE, minuteInt);
	    			    			break;
	    			    		case VMG.SECOND_INTEGER:
	    			    			Log.d( "VMGParser.parseDate", "SECOND_INTEGER="+value );
	    			    			int secondInt = Integer.parseInt( value );
	    			    			calendar.set( Calendar.SECOND, secondInt);
	    			    			break;
	    			   }
	    			}
	    			// Leaves the format loop after the first match, so a later format is never
	    			// tried even if it would also fit.
	    			break;
	    			} else {
	    				Log.d( "VMGParser.parseDate", "No match: RegExType="+nextRegularExpressionType+", input="+input );
	    			}
	    		} else {
	    			Log.e( "VMGParser.parseDate", "Missing RegEx: RegExType="+nextRegularExpressionType );
	    		}
	    	}
    	}
    	return calendar;
    }

    /**
     * Tries each given message id in the order passed and fills message from the first pattern
     * that finds a match, returning true. Returns false when message or vmg is null, when no ids
     * are passed, or when none match. Fields the matched map does not list are not touched, so a
     * message reused across calls keeps earlier values in them; the date stays raw text until a
     * separate parseDate call.
     */
    protected boolean parseVMG( VmgMessage message, String vmg, int... regularExpressionTypes ) throws DecoderException
    {
        boolean matched = false;

        if (message != null && vmg != null)
        {
        	for (int nextRegularExpressionType : regularExpressionTypes){
        		// An id with no pattern is logged as an error and skipped instead of ending the
        		// search.
        		Pattern pattern = patterns.get( nextRegularExpressionType, null );
        		if (pattern != null){
        			Matcher m = pattern.matcher( vmg );
        			// The message patterns are not anchored, so a match may start anywhere in the
        			// vmg text; DOTALL lets ".*?" cross line ends.
        			if (m != null && m.find()){
        				Log.d( "VMGParser.parseVMG", "Match: RegExType="+nextRegularExpressionType );
	                    SparseIntArray fieldMap = fieldMaps.get( nextRegularExpressionType );

		                for (int i = 0; i < fieldMap.size(); i++)
		                {
		                    int key = fieldMap.keyAt( i );
		                    String value = m.group( fieldMap.get( key ) );
		                    switch (key){
		                    	case VMG.BODY:
		                    		// Looks up the group of the body's prefix; that group can be
		                    		// null when the TEXT or Subject prefix is absent, and
		                    		// decodeValue then returns the body as captured. Bodies get no
		                    		// delimiter, so their semicolons stay.
		                    		int encoding = fieldMap.get( VMG.ENCODING_TYPE_BODY, -1 );
		                    		if (encoding!=-1){
		                    			message.setBody(decodeValue(value, m.group( encoding ), null));
		                    		} else {
		                    			message.setBody( value );
		                    		}
		                    		break;
		                    	case VMG.RECIPIENT_NAME:
		                    		encoding = fieldMap.get( VMG.ENCODING_TYPE_RECIPIENT_NAME, -1 );
		                    		if (encoding!=-1){
		                    			// Names and numbers are split on ';' once parameters are
		                    			// present, keeping the first non-empty component; with a
		                    			// structured name that is the part before the first
		                    			// semicolon.
		                    			message.setRecipientName(decodeValue(value, m.group( encoding ), "[;]"));
		                    		} else {
		                    			message.setRecipientName( value );
		                    		}
		                    		break;
		                    	case VMG.DATE:
		                    		// Stored as captured; date formats are only interpreted by
		                    		// parseDate.
		                    		message.setDateText( value );
		                    		break;
		                    	case VMG.SENDER:
		                    		// Same lookup as the other fields under a different variable
		                    		// name.
		                    		int encodingType = fieldMap.get( VMG.ENCODING_TYPE_SENDER, -1 );
		                    		if (encodingType!=-1){
		                    			message.setSender(decodeValue(value, m.group( encodingType ), "[;]"));
		                    		} else {
		                    			message.setSender( value );
		                    		}
		                    		break;
		                    	case VMG.SENDER_NAME:
		                    		encoding = fieldMap.get( VMG.ENCODING_TYPE_SENDER_NAME, -1 );
		                    		if (encoding!=-1){
		                    			message.setSenderName(decodeValue(value, m.group( encoding ), "[;]"));
		                    		} else {
		                    			message.setSenderName( value );
		                    		}
		                    		break;
		                    	case VMG.RECIPIENT:
		                    		encoding = fieldMap.get( VMG.ENCODING_TYPE_RECIPIENT, -1 );
		                    		if (encoding!=-1){
		                    			message.setRecipient(decodeValue(value, m.group( encoding ), "[;]"));
		                    		} else {
		                    			message.setRecipient( value );
		                    		}
		                    		break;
		                    }
		                }
		                // The break ends the search at the first matching id, even if later ids
		                // would match too.
		                matched=true;
		                break;
        			} else {
        				Log.d( "VMGParser.parseVMG", "No match: RegExType="+nextRegularExpressionType );
        			}
        		} else {
        			Log.e( "VMGParser.parseVMG", "Missing RegEx: RegExType="+nextRegularExpressionType );
        		}

        	}
        }

        return matched;
    }

    /**
     * Reads a date of the form yyyy-MM-dd_HH-mm-ss, or yyyy-MM-dd alone, anywhere in input, since
     * find is used without anchors; surrounding text, as in 'sms_2014-08-29_15-42-20.vmg', is
     * ignored. '2014-08-29_15-42-20' gives 29 August 2014 15:42:20 in the given time zone, and
     * input with neither form returns null. input must not be null, as it goes straight to the
     * matcher.
     */
    protected Calendar parseDateTime( String input, String timeZone ) {
    	Calendar outputDate = Calendar.getInstance();
    	outputDate.clear();
    	outputDate.setTimeZone( TimeZone.getTimeZone( timeZone ) );// the fields are read in the given time zone
		int year, month, day, hour, minute, second;
    	// The patterns come from the shared instance returned by getInstance, which is created
    	// here if needed, rather than from this object's own fields.
    	Matcher m  = getInstance().dateTimePattern.matcher( input );
    	if (m.find()){
	    	year = m.group( 1 ) != null ? Integer.valueOf( m.group( 1 ) ):0;
	    	month = m.group( 2 ) != null ? Integer.valueOf( m.group( 2 ) ):0;
	    	day = m.group( 3 ) != null ? Integer.valueOf( m.group( 3 ) ):0;
	    	hour = m.group( 4 ) != null ? Integer.valueOf( m.group( 4 ) ):0;
	    	minute = m.group( 5 ) != null ? Integer.valueOf( m.group( 5 ) ):0;
	    	second = m.group( 6 ) != null ? Integer.valueOf( m.group( 6 ) ):0;
  		} else {
  			// fall back to a date without time, which means midnight
  			m  = getInstance().dateOnlyPattern.matcher( input );
  			if (m.find()){
		    	year = m.group( 1 ) != null ? Integer.valueOf( m.group( 1 ) ):0;
		    	month = m.group( 2 ) != null ? Integer.valueOf( m.group( 2 ) ):0;
		    	day = m.group( 3 ) != null ? Integer.valueOf( m.group( 3 ) ):0;
		    	hour = 0;
		    	minute = 0;
		    	second = 0;
  			} else {
  				return null;
  			}
  		}

		outputDate.set( Calendar.YEAR, year );
		// The month is 1-based in the text, so monthIndex converts it; '08' becomes
		// Calendar.AUGUST (7).
		outputDate.set( Calendar.MONTH, monthIndex(month) );
		outputDate.set( Calendar.DAY_OF_MONTH, day );
		// HOUR_OF_DAY takes the two-digit hour directly as a 24-hour value.
		outputDate.set( Calendar.HOUR_OF_DAY, hour );
		outputDate.set( Calendar.MINUTE, minute );
		outputDate.set( Calendar.SECOND, second );
    	return outputDate;
    }
}
