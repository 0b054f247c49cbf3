import javax.microedition.rms.RecordStore;

final class StorageUtil
{
  // Record n of the store holds field n; missing records up to it are added empty.
  public static void writeField(RecordStore store, int field, byte[] value)
    throws Exception
  {
    if (value == null) {
      value = new byte[0];
    }
    while (store.getNextRecordID() <= field) {
      store.addRecord(null, 0, 0);
    }
    store.setRecord(field, value, 0, value.length);
  }
  
  public static void writeField(RecordStore store, int field, String value)
    throws Exception
  {
    writeField(store, field, value == null ? null : value.getBytes("UTF-8"));
  }
  
  // The saved sign-in as user name, user id and token; null when there is none.
  public static String[] loadCredentials()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(STORE, false);
      String[] cols = { readField(store, 2), readField(store, 3), readField(store, 5) };
      for (int i = 0; i < cols.length; i++) {
        if (cols[i].length() == 0) {
          return null;
        }
      }
      return cols;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      AppLoader.closeStore(store);
    }
  }
  
  private static String readField(RecordStore store, int field)
    throws Exception
  {
    byte[] data = store.getRecord(field);
    return data == null ? "" : new String(data, "UTF-8");
  }
  
  static final String STORE = "signin";
}
