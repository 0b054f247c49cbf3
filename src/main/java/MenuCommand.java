/*
 * A command that carries a lookup key and an optional argument besides its displayed label; the
 * short constructor passes null for both tag and argument.
 */
import javax.microedition.lcdui.Command;

final class MenuCommand
  extends Command
{
  public MenuCommand(String commandKey, String label, int type, int priority)
  {
    this(null, type, priority, commandKey, null, label);
  }
  
  /**
   * The tag parameter is accepted but not stored.
   */
  public MenuCommand(String tag, int type, int priority, String commandKey, String argument, String label)
  {
    super(label, type, priority);
    this.commandKey = commandKey;
    this.argument = argument;
  }
  
  public final String getExtraKey()
  {
    return this.extraKey;
  }
  
  public final String getArgument()
  {
    return this.argument;
  }
  
  public final String getCommandKey()
  {
    return this.commandKey;
  }
  
  /**
   * No constructor assigns this, so getExtraKey always returns null.
   */
  private final String extraKey = null;
  private final String argument;
  private final String commandKey;
}
