package cn.jiguang.crash;

import android.content.Context;

import cn.jiguang.apps.ErrorCodes;
import cn.jiguang.apps.StringUtils2;
import cn.jiguang.log.Logger;
import cn.jiguang.report.cache.ReportCache;
import cn.jiguang.storage.SharedCache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TagSyncThread extends Thread
{
  private static final String[] strings;
  private static final Object runLock = new Object();
  private static final Object fileLock = new Object();
  private Context context;
  private String alias;

  static
  {
    // Each entry of the string table is decoded by XOR with a five-value key repeating over the char index.
    String[] arrayOfString = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    strings = new String[arrayOfString.length];
    for (int i = 0; i < arrayOfString.length; i++) {
      char[] arrayOfChar = arrayOfString[i].toCharArray();
      for (int j = 0; j < arrayOfChar.length; j++) {
        int k;
        switch (j % 5) {
          case 0:
            k = 1;
            break;
          case 1:
            k = 20;
            break;
          case 2:
            k = 17;
            break;
          case 3:
            k = 48;
            break;
          default:
            k = 104;
            break;
        }
        arrayOfChar[j] = (char)(arrayOfChar[j] ^ k);
      }
      strings[i] = new String(arrayOfChar).intern();
    }
  }

  public TagSyncThread(Context context, String alias)
  {
    this.context = context;
    this.alias = alias;
  }

  private static String readCacheFile(Context context)
  {
    if (context == null) {
      Logger.warn(strings[1], strings[6]);
      return null;
    }
    FileInputStream input = null;
    byte[] bytes;
    try
    {
      input = context.openFileInput(strings[4]);
      bytes = new byte[input.available() + 1];
      input.read(bytes);
    }
    catch (FileNotFoundException e)
    {
      Logger.debug(strings[1], strings[21] + e.getMessage());

      return null;
    }
    catch (IOException e)
    {
      Logger.debug(strings[1], strings[23] + e.getMessage());

      return null;
    }
    finally
    {
      ReportCache.closeQuietly(input);
    }
    String content;
    try
    {
      content = new String(bytes, strings[3]);
      if (!StringUtils2.isEmpty(content)) {
        return content;
      }
      Logger.debug(strings[1], strings[20]);
      return null;
    }
    catch (UnsupportedEncodingException e) {
      Logger.debug(strings[1], strings[22] + e.getMessage());
    }return null;
  }

  private static HashSet<String> parseTagSet(String content)
  {
    if (content != null) {
      content = content.replace("", "");
      String[] parts = content.split(strings[0]);
      HashSet<String> tags = new HashSet<>();
      int i = 0;
      int j = parts.length;
      while (i < j) {
        tags.add(parts[i]);
        i++;
      }
      return tags;
    }
    Logger.verbose(strings[1], strings[2]);

    return null;
  }

  private void saveRecords(ArrayList<SyncRecord> records)
  {
    if ((records == null) || (records.isEmpty())) {
      Logger.verbose(strings[1], strings[24]);
      return;
    }

    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < records.size(); i++) {
      builder.append(records.get(i).tag);
      if (i != records.size() - 1)
        builder.append(strings[0]);
    }
    Logger.debug(strings[1], strings[26] + builder.toString());

    if (writeCacheFile(this.context, builder.toString()))
      Logger.debug(strings[1], strings[25]);
  }

  private void syncTags(HashSet<String> tags)
  {
    if (this.context == null) {
      Logger.warn(strings[1], strings[6]);
      return;
    }
    if ((tags == null) || (tags.isEmpty())) {
      Logger.warn(strings[1], strings[18]);
      return;
    }
    Logger.debug(strings[1], strings[17] + tags.size());

    JSONArray reports = new JSONArray();
    ArrayList<SyncRecord> records = RecordStore.loadRecords(this.context, true);
    ArrayList<SyncRecord> newRecords = new ArrayList<>();
    newRecords.addAll(records);
    Iterator<SyncRecord> iterator = records.iterator();
    while (iterator.hasNext()) {
      SyncRecord record = iterator.next();
      if (tags.remove(record.tag))
        newRecords.remove(record);
      if ((!StringUtils2.isEmpty(this.alias)) && (record.tag.equals(this.alias)))
        newRecords.remove(record);
    }
    if (!StringUtils2.isEmpty(this.alias)) {
      tags.remove(this.alias);
    }
    Logger.debug(strings[1], strings[19] + tags.toString() + strings[16] + newRecords.toString());

    Iterator<String> remainingTags = tags.iterator();
    while (remainingTags.hasNext()) {
      String tag = remainingTags.next();
      JSONObject json = ErrorCodes.tagJson(tag);
      if (json == null)
        continue;
      reports.put(json);
    }
    Iterator<SyncRecord> remainingRecords = newRecords.iterator();
    while (remainingRecords.hasNext()) {
      SyncRecord record = remainingRecords.next();
      JSONObject json = ErrorCodes.recordJson(record.tag, record.data);
      if (json == null)
        continue;
      reports.put(json);
    }

    if (reports.length() > 0) {
      ReportCache.reportData(this.context, reports);
    }

    if ((reports.length() > 0) || (!StringUtils2.isEmpty(this.alias)))
      saveRecords(records);
  }

  private static boolean writeCacheFile(Context context, String content)
  {
    if (context == null) {
      Logger.warn(strings[1], strings[6]);
      return false;
    }
    synchronized (fileLock) {
      if (content == null) {
        Logger.debug(strings[1], strings[11]);
        return false;
      }
      try {
        Logger.verbose(strings[1], strings[9] + content);
      }
      catch (Exception e)
      {
        Logger.debugException(strings[1], strings[5], e);
      }
      FileOutputStream fos = null;
      try {
        fos = context.openFileOutput(strings[4], Context.MODE_PRIVATE);
        fos.write(content.getBytes(strings[3]));
      }
      catch (FileNotFoundException e)
      {
        Logger.debug(strings[1], strings[12] + e.getMessage());

        return false;
      }
      catch (UnsupportedEncodingException e)
      {
        Logger.debug(strings[1], strings[10] + e.getMessage());

        return false;
      }
      catch (IOException e) {
        Logger.debug(strings[1], strings[8] + e.getMessage());

        return false;
      }
      catch (NullPointerException e) {
        Logger.debug(strings[1], strings[7] + e.getMessage());

        return false;
      }
      finally {
        ReportCache.closeQuietly(fos);
      }
      return true;
    }
  }

  @Override
  public final void run()
  {
    try {
      synchronized (runLock) {
        if (this.context == null) {
          Logger.warn(strings[1], strings[6]);
          return;
        }
        String content = readCacheFile(this.context);
        Logger.debug(strings[1], strings[14] + content);

        if (content != null) {
          if (!SharedCache.shouldSync(this.context)) {
            return;
          }
          SharedCache.put(this.context, strings[13], Long.valueOf(System.currentTimeMillis()));
          syncTags(parseTagSet(content));
        } else {
          saveRecords(RecordStore.loadRecords(this.context, true));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      Logger.debug(strings[1], strings[15] + e.getMessage());
    }
  }
}
