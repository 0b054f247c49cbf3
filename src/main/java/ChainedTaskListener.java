/**
 * Toggles the app's busy indicator around a task's begin, end and error events and forwards each
 * event to the wrapped listener; with none wrapped, the app shows the error itself.
 */
final class ChainedTaskListener
  implements TaskListener
{
  public ChainedTaskListener(AppLoader app, TaskListener inner)
  {
    this.app = app;
    this.next = inner;
  }
  
  public final void onBegin()
  {
    this.app.showBusy();
    if (this.next != null) {
      this.next.onBegin();
    }
  }
  
  public final void onEnd()
  {
    this.app.hideBusy();
    if (this.next != null) {
      this.next.onEnd();
    }
  }
  
  public final void onError(Exception error)
  {
    this.app.hideBusy();
    if (this.next != null) {
      this.next.onError(error);
    } else {
      this.app.showError(error);
    }
  }
  
  private final AppLoader app;
  private final TaskListener next;
}
