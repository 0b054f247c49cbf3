/*
 * Forwards MIDlet lifecycle calls to the game engine, with state 0 before the first start, 1 while
 * paused and 2 while running.
 */
import javax.microedition.midlet.MIDlet;

public class GM extends MIDlet
{
  public static GM instance;
  public PetGame engine;
  public byte state;
  
  public void startApp()
  {
    if (state == 0)
    {
      engine.startGame();
    }
    engine.resumeGame();
    state = 2;
  }
  
  public void pauseApp()
  {
    state = 1;
    engine.pauseGame();
  }
  
  public void destroyApp(boolean unconditional) {}
}
