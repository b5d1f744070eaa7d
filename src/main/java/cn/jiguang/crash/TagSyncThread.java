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

  public TagSyncThread(Context paramContext, String paramString)
  {
    this.context = paramContext;
    this.alias = paramString;
  }

  private static String readCacheFile(Context paramContext)
  {
    if (paramContext == null) {
      Logger.warn(strings[1], strings[6]);
      return null;
    }
    FileInputStream localFileInputStream = null;
    byte[] arrayOfByte;
    try
    {
      localFileInputStream = paramContext.openFileInput(strings[4]);
      arrayOfByte = new byte[localFileInputStream.available() + 1];
      localFileInputStream.read(arrayOfByte);
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      Logger.debug(strings[1], strings[21] + localFileNotFoundException.getMessage());

      return null;
    }
    catch (IOException localIOException)
    {
      Logger.debug(strings[1], strings[23] + localIOException.getMessage());

      return null;
    }
    finally
    {
      ReportCache.closeQuietly(localFileInputStream);
    }
    String str;
    try
    {
      str = new String(arrayOfByte, strings[3]);
      if (!StringUtils2.isEmpty(str)) {
        return str;
      }
      Logger.debug(strings[1], strings[20]);
      return null;
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException) {
      Logger.debug(strings[1], strings[22] + localUnsupportedEncodingException.getMessage());
    }return null;
  }

  private static HashSet<String> parseTagSet(String paramString)
  {
    if (paramString != null) {
      paramString = paramString.replace("", "");
      String[] arrayOfString = paramString.split(strings[0]);
      HashSet localHashSet = new HashSet();
      int i = 0;
      int j = arrayOfString.length;
      while (i < j) {
        String str = arrayOfString[i];
        localHashSet.add(str);
        i++;
      }
      return localHashSet;
    }
    Logger.verbose(strings[1], strings[2]);

    return null;
  }

  private void saveRecords(ArrayList<SyncRecord> paramArrayList)
  {
    if ((paramArrayList == null) || (paramArrayList.isEmpty())) {
      Logger.verbose(strings[1], strings[24]);
      return;
    }

    StringBuilder localStringBuilder = new StringBuilder();
    for (int i = 0; i < paramArrayList.size(); i++) {
      localStringBuilder.append(((SyncRecord)paramArrayList.get(i)).tag);
      if (i != paramArrayList.size() - 1)
        localStringBuilder.append(strings[0]);
    }
    Logger.debug(strings[1], strings[26] + localStringBuilder.toString());

    if (writeCacheFile(this.context, localStringBuilder.toString()))
      Logger.debug(strings[1], strings[25]);
  }

  private void syncTags(HashSet<String> paramHashSet)
  {
    if (this.context == null) {
      Logger.warn(strings[1], strings[6]);
      return;
    }
    if ((paramHashSet == null) || (paramHashSet.isEmpty())) {
      Logger.warn(strings[1], strings[18]);
      return;
    }
    Logger.debug(strings[1], strings[17] + paramHashSet.size());

    JSONArray localJSONArray = new JSONArray();
    ArrayList localArrayList = RecordStore.loadRecords(this.context, true);
    ArrayList localArrayList1 = new ArrayList();
    localArrayList1.addAll(localArrayList);
    Iterator localIterator = localArrayList.iterator();
    while (localIterator.hasNext()) {
      SyncRecord localSyncRecord = (SyncRecord)localIterator.next();
      if (paramHashSet.remove(localSyncRecord.tag))
        localArrayList1.remove(localSyncRecord);
      if ((!StringUtils2.isEmpty(this.alias)) && (localSyncRecord.tag.equals(this.alias)))
        localArrayList1.remove(localSyncRecord);
    }
    if (!StringUtils2.isEmpty(this.alias)) {
      paramHashSet.remove(this.alias);
    }
    Logger.debug(strings[1], strings[19] + paramHashSet.toString() + strings[16] + localArrayList1.toString());

    Iterator localIterator1 = paramHashSet.iterator();
    while (localIterator1.hasNext()) {
      String str = (String)localIterator1.next();
      JSONObject localJSONObject1 = ErrorCodes.tagJson(str);
      if (localJSONObject1 == null)
        continue;
      localJSONArray.put(localJSONObject1);
    }
    localIterator1 = localArrayList1.iterator();
    while (localIterator1.hasNext()) {
      SyncRecord localSyncRecord = (SyncRecord)localIterator1.next();
      JSONObject localJSONObject2 = ErrorCodes.recordJson(localSyncRecord.tag, localSyncRecord.data);
      if (localJSONObject2 == null)
        continue;
      localJSONArray.put(localJSONObject2);
    }

    if (localJSONArray.length() > 0) {
      ReportCache.reportData(this.context, localJSONArray);
    }

    if ((localJSONArray.length() > 0) || (!StringUtils2.isEmpty(this.alias)))
      saveRecords(localArrayList);
  }

  private static boolean writeCacheFile(Context paramContext, String paramString)
  {
    if (paramContext == null) {
      Logger.warn(strings[1], strings[6]);
      return false;
    }
    synchronized (fileLock) {
      if (paramString == null) {
        Logger.debug(strings[1], strings[11]);
        return false;
      }
      try {
        Logger.verbose(strings[1], strings[9] + paramString);
      }
      catch (Exception localException)
      {
        Logger.debugException(strings[1], strings[5], localException);
      }
      FileOutputStream fos = null;
      try {
        fos = paramContext.openFileOutput(strings[4], 0);
        fos.write(paramString.getBytes(strings[3]));
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        Logger.debug(strings[1], strings[12] + localFileNotFoundException.getMessage());

        return false;
      }
      catch (UnsupportedEncodingException localUnsupportedEncodingException)
      {
        Logger.debug(strings[1], strings[10] + localUnsupportedEncodingException.getMessage());

        return false;
      }
      catch (IOException localIOException) {
        Logger.debug(strings[1], strings[8] + localIOException.getMessage());

        return false;
      }
      catch (NullPointerException localNullPointerException) {
        Logger.debug(strings[1], strings[7] + localNullPointerException.getMessage());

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
        String str = readCacheFile(this.context);
        Logger.debug(strings[1], strings[14] + str);

        if (str != null) {
          if (!SharedCache.shouldSync(this.context)) {
            return;
          }
          SharedCache.put(this.context, strings[13], Long.valueOf(System.currentTimeMillis()));
          syncTags(parseTagSet(str));
        } else {
          saveRecords(RecordStore.loadRecords(this.context, true));
        }
      }
    } catch (Exception localException) {
      localException.printStackTrace();
      Logger.debug(strings[1], strings[15] + localException.getMessage());
    }
  }
}
