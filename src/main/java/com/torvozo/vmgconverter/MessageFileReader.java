/*
 * Works out which of three message file formats a file holds and pulls single VMSG text blocks out
 * of an open reader. detectFileType runs three probes in a fixed order, and the first one that
 * matches picks the type code. The MMS probe looks at the extension and the first byte, the XML
 * probe at the start of the decoded text, and the VMG probe at every line. Each probe opens and
 * closes its own stream, so detection leaves no file open. readVmsgBlock shares no state with the
 * probes and works on a reader the caller supplies.
 */
package com.torvozo.vmgconverter;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class MessageFileReader
{
  /**
   * Returns 3 for Nokia MMS, 1 for MS XML, 2 for VMG and 0 otherwise, trying them in that order;
   * the binary MMS check comes first, so a .mms or .pdu file whose first byte is 0x8c never
   * reaches the text probes.
   */
  static int detectFileType(File file, String encoding) throws IOException
  {
    if (isNokiaMms(file))
    {
      Log.d("MessageFileReader", "File "+file+" is TYPE_NOKIAMMS");
      return 3;
    }
    else
    {
      if (isMsXml(file, encoding))
      {
        Log.d("MessageFileReader", "File "+file+" is TYPE_MSXML");
        return 1;
      }
      else
      {
        if (isVmgFile(file, encoding))
        {
          Log.d("MessageFileReader", "File "+file+" is TYPE_VMG");
          return 2;
        }
        else
        {
          Log.d("MessageFileReader", "File "+file+" is TYPE_UNKNOWN");
          return 0;
        }
      }
    }
  }
  
  /**
   * Consumes lines from the shared reader, so repeated calls yield successive blocks; lines before
   * BEGIN:VMSG are dropped, lines through the one containing END:VMSG are kept, each ending in
   * '\n', and null means the stream ended before a block closed.
   */
  static String readVmsgBlock(BufferedReader reader, String encoding) throws IOException
  {
    String inputline;
    StringBuilder b = new StringBuilder();
    boolean inVmsg = false;
    while ((inputline = reader.readLine()) != null)
    {
      if (inVmsg == false)
        if (inputline.contains("BEGIN:VMSG"))
        {
          // Begin parsing
          inVmsg = true;
        }
      if (inVmsg == true)
      {
        b.append(inputline);
        b.append('\n');
      }
      // Because of the inVmsg test, an END:VMSG line seen before any BEGIN is ignored, while a
      // single line holding both markers is returned alone as a one-line block.
      if (inVmsg == true && inputline.contains("END:VMSG"))
      {
        // Block complete
        return b.toString();
      }
    }
    return null;
  }
  
  private static boolean isNokiaMms(File file) throws IOException
  {
    // Check file extension and first byte
    if (file == null) return false;
    // The extension test lowercases the name, so ".MMS" and ".Pdu" qualify; on an empty file
    // read() gives -1, which is not 0x8c, so the result is false.
    if (file.getName().toLowerCase().endsWith(".mms") || file.getName().toLowerCase().endsWith(".pdu"))
    {
      FileInputStream instream = null;
      try
      {
        instream = new FileInputStream(file);
        // Check first byte
        if (instream.read() == 0x8c)
        {
          instream.close();
          return true;
        }
      }
      finally
      {
        if (instream!= null)
          instream.close();
      }
    }
    return false;  
  }
  
  private static boolean isMsXml(File file, String encoding) throws IOException
  {
    if (file == null) return false;
    // Check if the beginning of the file contains <?xml and an <ArrayOfMessage definition
    if (encoding.equals("UTF-8") == false) return false;
    InputStreamReader reader = null;
    try
    {
      reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
      char[] buffer = new char[512];
      int readCount;
      String retString = "";
      // The file is read in chunks of up to 512 chars, and the loop stops once 1024 or more chars
      // have been gathered; with full reads, both markers must fall within the first 1024 chars.
      while((readCount = reader.read(buffer)) != -1 && retString.length() < 1024)
      {
        retString += new String(buffer, 0, readCount); 
        if (retString.contains("<?xml") && retString.contains("<ArrayOfMessage"))
          return true;
      }
    }
    finally
    {
      if (reader != null)
        reader.close();
    }
    return false;
  }

  /**
   * Unlike the other probes this one reads the whole file in the caller's encoding until a line
   * containing BEGIN:VMSG appears, so a non-matching file is scanned to its end.
   */
  private static boolean isVmgFile(File file, String encoding) throws IOException
  {
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding), 1024);
      String line;
      while((line = reader.readLine()) != null)
      {
        if (line.contains("BEGIN:VMSG"))
          return true;
      }
    }
    finally
    {
      if (reader != null)
        reader.close();
    }
    return false;
  }
}
