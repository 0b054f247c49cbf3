/**
 * Runs a subclass's execute step, telling an optional listener when it begins and ends, or passing
 * any exception thrown by execute, onBegin or onEnd to onError.
 */
class TaskRunner
  implements Runnable
{
  public TaskRunner(AppLoader app)
  {
    this.app = app;
  }
  
  /**
   * Subclasses put their work here; the base does nothing.
   */
  protected void execute() {}
  
  public final void run()
  {
    try
    {
      if (this.listener != null) {
        this.listener.onBegin();
      }
      execute();
      if (this.listener != null) {
        this.listener.onEnd();
      }
    }
    catch (Exception error)
    {
      if (this.listener != null) {
        this.listener.onError(error);
      }
    }
  }
  
  public final void setListener(TaskListener listener)
  {
    this.listener = listener;
  }
  
  protected final AppLoader app;
  private TaskListener listener;
}
