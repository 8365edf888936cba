package com.lanberio;

import com.lanberio.util.Logger;

import java.io.UnsupportedEncodingException;

public final class SystemUtils
{
  /**
   * Logs thread and memory statistics.
   *
   * @return long - the free memory as a percentage of the total memory.
   */
   public static long showMemoryStats() {
     long freeMem = Runtime.getRuntime().freeMemory();
     long totMem = Runtime.getRuntime().totalMemory();
     // Integer division truncates: 3,000,000 free of 8,000,000 total gives 37.
     long percent = ((freeMem * 100) / totMem);
     long threadCntr = Thread.activeCount();
     String threadName = Thread.currentThread().getName();
     Logger.verbose("M3StaticUtils:showMemoryStats: " +
                "threads=" + threadCntr +
                " Thread " + threadName +
                " totMem=" + totMem +
                ", freeMem=" + freeMem +
                "(" + percent + "%)");
     return percent;
   }

  /**
   * Finds the correct string encoding on this device/emulator.
   *
   * @return String -the supported encoding from the two choices typically
   * 'UTF-8' or 'UTF8'.
   */
  protected static String determineStringEncodeType() {
    // Tried in order. The first name that getBytes accepts is returned and the rest are not tried.
    String encodeType[] = {
                                               "UTF-8",
                                                 "UTF8"
                                               };
    String tmpString = "test";
    String encoding = null;
    for (int i = 0; i < encodeType.length; i++) {
      try
      {
        tmpString.getBytes(encodeType[i]);
        encoding = encodeType[i];
        Logger.trace("M3StaticUtils:determineStringEncodeType): " +
                         "found encoding format of "
                         + encoding + ".");
        break;
      }
      catch (UnsupportedEncodingException e)
      {
        Logger.trace("M3StaticUtils:determineStringEncodeType: encoding format of "
                         +
                         encodeType[i] + " is not available.");

      }

    }
    if (encoding == null)
    {
      Logger.warning("M3StaticUtils:determineStringEncodeType: failed to find a UTF encoding format!");
    }
    // Null when neither name is supported; callers must handle that.
    return encoding;
  }

}
