/*
 * Binds a list of VmgMessage objects to list rows, reusing inflated rows through a ViewHolder
 * stored as the row's tag. Each bind stores the row position in the checkbox tag; a listener
 * created once per inflated row reads that tag to write the checked state back to the message in
 * the shared list. Parsed messages show a coloured direction arrow with number and name, a
 * localized date, the body and one child view per MMS attachment. Unparsed messages show an error
 * string picked by error code, with the date hidden and the checkbox cleared.
 */
package com.torvozo.vmgconverter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvozo.sms.VmgMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;

public class MessageListAdapter extends ArrayAdapter<VmgMessage>
{
  /**
   * Caches a row's child views so findViewById runs only when a row is first inflated, not on
   * every bind.
   */
  static class ViewHolder
  {
    protected TextView nameAndNumber;
    protected TextView date;
    protected TextView message;
    protected LinearLayout mmsItems;
    protected CheckBox selected;
  }
  
  /**
   * The same list is handed to the superclass; the checkbox listener indexes this field by
   * position, so both must refer to one list.
   */
  private ArrayList<VmgMessage> messages;
  private Typeface typeface;

  public MessageListAdapter(final Context context, final int resourceId, final ArrayList<VmgMessage> messages, final Typeface tf)
  {
    super(context, resourceId, messages);
    this.messages = messages;
    this.typeface = tf;
  }

  @SuppressLint({ "InflateParams", "ViewTag", "SetTextI18n" }) 
  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent)
  {
    View rowView = convertView;
    // Reuse views
    if (rowView == null)
    {
      LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.listitem, null);
      // Configure view holder
      final ViewHolder viewHolder = new ViewHolder();
      viewHolder.nameAndNumber = (TextView) rowView.findViewById(R.id.name_and_number);
      viewHolder.date = (TextView) rowView.findViewById(R.id.date);
      viewHolder.message = (TextView) rowView.findViewById(R.id.message);
      viewHolder.selected = (CheckBox) rowView.findViewById(R.id.cbselected);
      // Only parsed messages can be selected; for an unparsed one the message is deselected and
      // the box is forced back to unchecked.
      viewHolder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {
          VmgMessage element= MessageListAdapter.this.messages.get((Integer)buttonView.getTag());
          if (element != null && element.isParsed() == true)
            element.setSelected(isChecked);
          else {
            if (element != null)
              element.setSelected(false);
            buttonView.setChecked(false);
          }
        }
      });
      viewHolder.mmsItems = (LinearLayout) rowView.findViewById(R.id.mmsitems);
      rowView.setTag(viewHolder);
      rowView.setTag(R.id.date, viewHolder.date);
      rowView.setTag(R.id.message, viewHolder.message);
      rowView.setTag(R.id.name_and_number, viewHolder.nameAndNumber);
      rowView.setTag(R.id.cbselected, viewHolder.selected);
    }
    
    // Fill data
    ViewHolder holder = (ViewHolder)rowView.getTag();
    // Must be set before any setChecked below, because setChecked fires the listener, which reads
    // this tag; on a recycled row a stale tag would update the message at the row's previous
    // position.
    holder.selected.setTag(position);
    if (typeface != null) {
      holder.nameAndNumber.setTypeface(typeface);
      holder.date.setTypeface(typeface);
      holder.message.setTypeface(typeface);
    }
    VmgMessage vmgMessage = MessageListAdapter.this.messages.get(position);
    if (vmgMessage != null)
    {
      // Direction 2 shows the sender with a green left arrow, direction 1 the recipient with a red
      // right arrow; a bogus recipient number is shown in orange instead of white, and a name,
      // when non-empty, follows in parentheses.
      if (vmgMessage.isParsed() == true)
      {
        // Fill contents
        if (vmgMessage.getDirection() == 2)
        {
          // Show sender
          if (vmgMessage.getSenderName() != null && vmgMessage.getSenderName().length() > 0)
            holder.nameAndNumber.setText(Html.fromHtml("<font color=\"#00FF00\">\u2190</font> <font color=\"#FFFFFF\">"+vmgMessage.getSender()+"</font> <font color=\"#FFFFFF\">("+vmgMessage.getSenderName()+")</font>"));
          else
            holder.nameAndNumber.setText(Html.fromHtml("<font color=\"#00FF00\">\u2190</font> <font color=\"#FFFFFF\">"+vmgMessage.getSender()+"</font>"));
        }
        else if (vmgMessage.getDirection() == 1)
        {
          // Show recipient
          if (vmgMessage.getRecipientName() != null && vmgMessage.getRecipientName().length() > 0)
            if (vmgMessage.isBogusNumber() == true)
              holder.nameAndNumber.setText(Html.fromHtml("<font color=\"#FF0000\">\u2192</font> <font color=\"#FF7F00\">"+vmgMessage.getRecipient()+"</font> <font color=\"#FFFFFF\">("+vmgMessage.getRecipientName()+")</font>"));
            else
              holder.nameAndNumber.setText(Html.fromHtml("<font color=\"#FF0000\">\u2192</font> <font color=\"#FFFFFF\">"+vmgMessage.getRecipient()+"</font> <font color=\"#FFFFFF\">("+vmgMessage.getRecipientName()+")</font>"));
          else 
            if (vmgMessage.isBogusNumber() == true)
            holder.nameAndNumber.setText(Html.fromHtml("<font color=\"#FF0000\">\u2192</font> <font color=\"#FF7F00\">"+vmgMessage.getRecipient()+"</font>"));
          else
            holder.nameAndNumber.setText(Html.fromHtml("<font color=\"#FF0000\">\u2192</font> <font color=\"#FFFFFF\">"+vmgMessage.getRecipient()+"</font>"));
          
        }
        // A bogus date is shown in orange (255,127,0) and any other date in grey (153,153,153),
        // formatted in the device's default date-time style.
        if (vmgMessage.getDate() != null)
        {
          // If date can be parsed, convert it to locale format
          DateFormat df = DateFormat.getDateTimeInstance();
          holder.date.setText(df.format(vmgMessage.getDate()));
          holder.date.setVisibility(View.VISIBLE);
          
          // Messages with a bogus date get an orange date, others grey.
          if (vmgMessage.isBogusDate())
            holder.date.setTextColor(Color.argb(255, 255, 127, 0));
          else
            holder.date.setTextColor(Color.argb(255, 153, 153, 153));
        }
        // Set body text
        holder.message.setText(vmgMessage.getBody());
        // Set checkbox
        holder.selected.setChecked(vmgMessage.isSelected());
        
        // Add view for each MMS attachment
        holder.mmsItems.removeAllViews();
        // Recycled rows keep the previous message's attachment views, which is why the container
        // is emptied before the loop.
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // Images and plain text fall through to the shared addView at the end, while video, SMIL
        // and unknown types either add their own placeholder or add nothing and move on to the
        // next attachment.
        for (VmgMessage.Attachment attachment : vmgMessage.getAttachments())
        {
          View itemView = null;
          if (attachment.getContentType().toLowerCase().startsWith("image/"))
          {
            // Decode stream to image bitmap
            try
            {
              ImageView imageView = (ImageView) inflater.inflate(R.layout.mmsimageitem, holder.mmsItems, false);
              itemView = imageView;
              InputStream is = attachment.openStream();
              Bitmap origimage = BitmapFactory.decodeStream(is);
              imageView.setImageBitmap(origimage);
              is.close();
            }
            catch (Exception e)
            {
              // An exception while opening or decoding skips the attachment, so no image view is
              // added for it.
              continue;
            }
          }
          else if (attachment.getContentType().toLowerCase().startsWith("video/"))
          {
            TextView textItem = (TextView) inflater.inflate(R.layout.mmstextitem, holder.mmsItems, false);
            textItem.setText("(MMS video attachment not shown. Try importing to view content inside system messenger.)");
            holder.mmsItems.addView(textItem);
            continue;
          }
          else if ("text/plain".equals(attachment.getContentType()))
          {
            // Show text as-is
            BufferedReader reader = null;
            try
            {
              TextView textItem = (TextView) inflater.inflate(R.layout.mmstextitem, holder.mmsItems, false);
              itemView = textItem;
              if (typeface != null) textItem.setTypeface(typeface);
              StringBuilder text = new StringBuilder();
              reader =new BufferedReader(new InputStreamReader(attachment.openStream(), attachment.getCharset()));
              String line;
              while ((line = reader.readLine()) != null)
                  text.append(line).append("\n");
              textItem.setText(text.toString());
              reader.close();
            }
            catch (Exception e)
            {
              continue;
            }
            finally
            {
              if (reader != null)
                try { reader.close(); } catch (IOException e) { /* ignore */ }
            }
          }
          else if (attachment.getContentType().equals("application/smil"))
          {
            // Do not show anything, hidden smil
            continue;
          }
          else
          {
            TextView textItem = (TextView) inflater.inflate(R.layout.mmstextitem, holder.mmsItems, false);
            itemView = textItem;
            if (typeface != null) textItem.setTypeface(typeface);
            holder.mmsItems.addView(textItem);
            textItem.setText("(MMS attachment with type '"+attachment.getContentType()+"' not shown. Try importing to view content in system messenger.)");
            continue;
          }
          try
          {
            // Only image and text/plain attachments get here; every other branch ends with
            // continue.
            holder.mmsItems.addView(itemView);
          }
          catch (Exception e)
          {
            continue;
          }
        }
      }
      else
      {
        // Message is not parsed
        holder.nameAndNumber.setText(Html.fromHtml("<font color=\"#FF0000\">Error</font>"));
        holder.date.setVisibility(View.GONE);
        String messageString;
        switch (vmgMessage.getErrorCode())
        {
          case 1:
          {
            // Date cannot be parsed
            messageString = getContext().getString(R.string.err_filedate);
            holder.message.setText(String.format(messageString,vmgMessage.getMessageId()));
            break;
          }
          case 2:
          {
            // Empty file
            messageString = getContext().getString(R.string.err_emptyfile);
            holder.message.setText(String.format(messageString,vmgMessage.getMessageId()));
            break;
          }
          default:
          {
            // Incompatible field
            messageString = getContext().getString(R.string.err_incompatible);
            holder.message.setText(String.format(messageString,vmgMessage.getMessageId()));
            break;
          }
        }
        // This fires the listener too, which for an unparsed message also calls
        // setSelected(false).
        holder.selected.setChecked(false);
      }
      // Required for OnCheckedChangeListener to get holder position
      holder.selected.setTag(position);
    }
    return rowView;
  }
}
