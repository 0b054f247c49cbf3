/*
 * A MIDlet extending GM that hands startup to AppLoader. The first startApp creates a loader,
 * attaches it and calls load; later calls reach super.startApp only while running is false. boot
 * creates the PetGame engine, clears running and re-enters startApp, while launch sets up a loader
 * for a given MIDlet and calls verify.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER
  extends GM
{
  public final void quitApp()
  {
    running = false;
    notifyDestroyed();
  }
  
  public static void launch(MIDlet midlet)
  {
    if (midlet instanceof WRAPPER)
    {
      running = true;
      AppLoader app = new AppLoader(midlet);
      app.setKey("APP_ID_PLACEHOLDER");
      app.attach((WRAPPER)midlet);
      app.verify();
    }
    else
    {
      midlet.notifyDestroyed();
    }
  }
  
  public void startApp()
  {
    if (initialized)
    {
      if (!running) {
        try
        {
          super.startApp();
        }
        catch (Exception e) {}
      }
    }
    else
    {
      running = true;
      initialized = true;
      AppLoader app = new AppLoader(this);
      app.setKey("APP_ID_PLACEHOLDER");
      app.attach(this);
      app.load();
    }
  }
  
  public final void boot()
  {
    running = false;
    try
    {
      instance = this;
      this.state = 0;
      this.engine = new PetGame();
    }
    catch (Exception e)
    {
      throw new Error(e.toString());
    }
    try
    {
      startApp();
    }
    catch (Exception e)
    {
      throw new Error(e.getMessage());
    }
  }
  
  private boolean initialized;
  private static boolean running;
}
