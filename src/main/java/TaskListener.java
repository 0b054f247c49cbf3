abstract interface TaskListener
{
  public abstract void onError(Exception error);
  
  public abstract void onEnd();
  
  public abstract void onBegin();
}
