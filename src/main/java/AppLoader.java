/*
 * Runs the launcher: a menu of MenuCommand entries drawn by a GameMenuCanvas, whose chosen entries
 * start or quit the game through the attached WRAPPER, open a login or help form, or pass the
 * community page to the platform. The commands vector is the shared state: verify rebuilds it with
 * Exit last, addCommand inserts before that last entry, and showMenu copies it into a new canvas.
 * Login reads the form on the event thread and runs signIn on a thread of its own, which posts the
 * key, user name and password and saves the id and token returned.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class AppLoader
  implements CommandListener
{
  public AppLoader(MIDlet midlet)
  {
    this.midlet = midlet;
    this.display = Display.getDisplay(midlet);
  }
  
  /**
   * The key becomes the first line of every sign-in body; if it is left unset, string
   * concatenation sends the text null.
   */
  public final void setKey(String key)
  {
    this.key = key;
  }
  
  /**
   * Start and Exit call this wrapper, so it must be attached before either entry is chosen.
   */
  public final void attach(WRAPPER wrapper)
  {
    this.wrapper = wrapper;
  }
  
  // First start: the launcher's menu.
  public final void load()
  {
    verify();
  }
  
  // The launcher's menu, with Community where a sign-in is saved.
  public final void verify()
  {
    // Clearing first lets verify run again without doubling entries; Exit is added last on every
    // path, which addCommand relies on.
    this.commands.removeAllElements();
    this.commands.addElement(new MenuCommand("cmd:start", "Start", Command.SCREEN, 1));
    this.commands.addElement(new MenuCommand("cmd:login", "Login", Command.SCREEN, 2));
    this.commands.addElement(new MenuCommand("cmd:help", "Help", Command.HELP, 3));
    // loadCredentials gives null unless the store exists and user name, id and token are all
    // non-empty, so Community needs a complete saved sign-in.
    if (StorageUtil.loadCredentials() != null) {
      this.commands.addElement(this.community);
    }
    this.commands.addElement(new MenuCommand("cmd:exit", "Exit", Command.EXIT, 5));
    showMenu();
  }
  
  public final void handleCommand(MenuCommand command)
  {
    String key = command.getCommandKey();
    if ("cmd:start".equals(key))
    {
      this.wrapper.boot();
    }
    else if ("cmd:exit".equals(key))
    {
      this.wrapper.quitApp();
    }
    else if ("cmd:login".equals(key))
    {
      this.loginForm = new Form("Login");
      this.userField = new TextField("User name", "", 32, TextField.ANY);
      this.passwordField = new TextField("Password", "", 32, TextField.PASSWORD);
      this.loginForm.append(this.userField);
      this.loginForm.append(this.passwordField);
      show(this.loginForm, this.ok);
    }
    else if ("cmd:help".equals(key))
    {
      Form help = new Form("Help");
      help.append(HELP);
      show(help, null);
    }
    else if ("cmd:community".equals(key))
    {
      try
      {
        this.midlet.platformRequest(COMMUNITY_URL);
      }
      catch (Exception e)
      {
        showError(e);
      }
    }
  }
  
  public final void commandAction(Command command, Displayable screen)
  {
    // Only OK on the current login form signs in; Back from the login or help form lands in the
    // else branch and returns to the latest menu canvas.
    if ((command == this.ok) && (screen == this.loginForm))
    {
      final String user = this.userField.getString();
      final String password = this.passwordField.getString();
      TaskRunner task = new TaskRunner(this)
      {
        protected void execute()
        {
          this.app.signIn(user, password);
        }
      };
      task.setListener(new ChainedTaskListener(this, new AddCommandTask(this, this.community)));
      // The blocking HTTP exchange and the save run on this new thread, not on the event thread
      // that delivered the command.
      new Thread(task).start();
    }
    else
    {
      this.display.setCurrent(this.menu);
    }
  }
  
  // Asks the sign-in service for the user's id and token and saves them.
  final void signIn(String user, String password)
  {
    HttpConnection connection = null;
    OutputStream out = null;
    InputStream in = null;
    try
    {
      connection = (HttpConnection)Connector.open(SIGNIN_URL);
      connection.setRequestMethod(HttpConnection.POST);
      out = connection.openOutputStream();
      // The body is three UTF-8 lines: key K, user ann and password pw go out as K, newline, ann,
      // newline, pw; a newline inside the user name would shift the lines.
      out.write((this.key + "\n" + user + "\n" + password).getBytes("UTF-8"));
      out.close();
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
        throw new Exception("Sign-in refused: " + connection.getResponseMessage());
      }
      in = connection.openInputStream();
      StringBuffer reply = new StringBuffer();
      int c;
      // Each byte becomes one char, so only single-byte replies come through unchanged.
      while ((c = in.read()) != -1) {
        reply.append((char)c);
      }
      in.close();
      String answer = reply.toString().trim();
      int comma = answer.indexOf(',');
      // The reply must read id,token: 42,abc splits at index 2 into 42 and abc; no comma (-1) or
      // an empty id (0) fails.
      if (comma <= 0) {
        throw new Exception("Sign-in failed");
      }
      SaveThread save = new SaveThread(StorageUtil.STORE, SIGNIN_URL, user, answer.substring(0, comma), "1", 
        answer.substring(comma + 1), this.key, answer.getBytes());
      save.start();
      // Joining makes signIn wait until the save has finished, so a save error is rethrown here.
      save.join();
      if (save.getError() != null) {
        throw save.getError();
      }
    }
    catch (Exception e)
    {
      // Every failure, refusals included, leaves as a RuntimeException carrying only the original
      // message.
      throw new RuntimeException(e.getMessage());
    }
    finally
    {
      try
      {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
        if (connection != null) {
          connection.close();
        }
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Inserts before the last entry, Exit, so [start, login, help, exit] becomes [start, login,
   * help, community, exit]. A command already listed is skipped, but the menu is still rebuilt. On
   * an empty vector the index -1 throws, so verify must have run first.
   */
  public final void addCommand(Command command)
  {
    if (!this.commands.contains(command)) {
      this.commands.insertElementAt(command, this.commands.size() - 1);
    }
    showMenu();
  }
  
  public final void showBusy()
  {
    Form busy = new Form("Please wait");
    busy.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
    this.display.setCurrent(busy);
  }
  
  public final void hideBusy()
  {
    this.display.setCurrent(this.menu);
  }
  
  public final void showError(Exception error)
  {
    Alert alert = new Alert("Error", error.getMessage(), null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    // queued like the menu before it, which then follows the alert
    this.display.setCurrent(alert);
  }
  
  public static void closeStore(RecordStore store)
  {
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e) {}
  }
  
  private void showMenu()
  {
    // The canvas gets a copy, so later changes to commands appear only after the next showMenu.
    MenuCommand[] items = new MenuCommand[this.commands.size()];
    this.commands.copyInto(items);
    this.menu = new GameMenuCanvas(this, items);
    this.display.setCurrent(this.menu);
  }
  
  private void show(Form form, Command command)
  {
    if (command != null) {
      form.addCommand(command);
    }
    form.addCommand(this.back);
    form.setCommandListener(this);
    this.display.setCurrent(form);
  }
  
  private static final String SIGNIN_URL = "https://www.game.example/community/signin.php";
  private static final String COMMUNITY_URL = "http://www.game.example/community/index.html";
  private static final String HELP = "Start plays the game; its Exit brings you back here. Login signs you in "
    + "with your user name and password (a new name is registered) and opens Community, the players' pages. "
    + "Keys: up and down (2, 8) move, fire (5) chooses.";
  private final MIDlet midlet;
  private final Display display;
  private final Vector commands = new Vector();
  /**
   * One shared instance with priority 4, between Help and Exit; reusing it lets addCommand's
   * contains check find it.
   */
  private final MenuCommand community = new MenuCommand("cmd:community", "Community", Command.SCREEN, 4);
  private final Command ok = new Command("OK", Command.OK, 1);
  private final Command back = new Command("Back", Command.BACK, 2);
  private String key;
  private WRAPPER wrapper;
  private GameMenuCanvas menu;
  private Form loginForm;
  private TextField userField;
  private TextField passwordField;
}
