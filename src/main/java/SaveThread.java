/*
 * Writes a set of login fields and a data block to a named RecordStore on a background thread,
 * using StorageUtil.writeField for slots 1 to 7. Nothing is written when enabled is "0". Failures
 * are not thrown; run keeps the exception for getError, and the store is closed however run ends.
 */
import javax.microedition.rms.RecordStore;

final class SaveThread
  extends Thread
{
  public SaveThread(String recordName, String url, String userName, String userId, String enabled, String token, String appKey, byte[] data)
  {
    this.recordName = recordName;
    this.url = url;
    this.userName = userName;
    this.userId = userId;
    this.enabled = enabled;
    this.token = token;
    this.appKey = appKey;
    this.data = data;
  }
  
  public final void run()
  {
    if ("0".equals(this.enabled)) {
      return;
    }
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(this.recordName, true);
      Thread.yield();
      StorageUtil.writeField(store, 1, this.url);
      StorageUtil.writeField(store, 2, this.userName);
      StorageUtil.writeField(store, 3, this.userId);
      StorageUtil.writeField(store, 4, this.enabled);
      StorageUtil.writeField(store, 5, this.token);
      StorageUtil.writeField(store, 6, this.appKey);
      Thread.yield();
      StorageUtil.writeField(store, 7, this.data);
      // The data reference is dropped after writing, so the thread object no longer holds the
      // array.
      this.data = null;
    }
    catch (Exception e)
    {
      this.error = e;
    }
    finally
    {
      AppLoader.closeStore(store);
    }
  }
  
  public final Exception getError()
  {
    return this.error;
  }
  
  private String recordName;
  private String url;
  String userName;
  String userId;
  String enabled;
  String token;
  String appKey;
  byte[] data;
  /**
   * Stays null unless a write fails; read it after the thread has finished.
   */
  private Exception error;
}
