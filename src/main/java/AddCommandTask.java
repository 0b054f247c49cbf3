/*
 * Adapts adding one command to the TaskListener callbacks: nothing happens at begin, the command
 * is added to the AppLoader at end, and any error is shown through it.
 */
import javax.microedition.lcdui.Command;

final class AddCommandTask
  implements TaskListener
{
  public AddCommandTask(AppLoader app, Command command)
  {
    this.app = app;
    this.command = command;
  }
  
  public final void onBegin() {}
  
  public final void onEnd()
  {
    this.app.addCommand(this.command);
  }
  
  public final void onError(Exception error)
  {
    this.app.showError(error);
  }
  
  private final AppLoader app;
  private final Command command;
}
