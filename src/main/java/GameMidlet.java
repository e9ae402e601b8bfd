/*
 * Runs the game as a MIDlet, with the display and game canvas kept in static fields that every
 * lifecycle method uses. The constructor builds the canvas and starts its thread. Pause and resume
 * toggle the canvas's hidden flag, and destroy stops the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
  extends MIDlet
{
  private static GameScreen gameCanvas;
  private static Display display;
  
  public final void startApp()
  {
    // Calls setCurrent only when the canvas is not already shown.
    if (display.getCurrent() != gameCanvas) {
      display.setCurrent(gameCanvas);
    }
    GameScreen.isHidden = false;
  }
  
  public final void pauseApp()
  {
    gameCanvas.hideNotify();
    notifyPaused();
    GameScreen.isHidden = true;
  }
  
  public final void destroyApp(boolean unconditional)
  {
    // The canvas is null here if the constructor threw before creating it.
    if (gameCanvas != null) {
      GameScreen.stopGame();
    }
    gameCanvas = null;
    if (display != null) {
      display.setCurrent(null);
    }
    display = null;
    notifyDestroyed();
  }
  
  public GameMidlet()
  {
    display = Display.getDisplay(this);
    try
    {
      gameCanvas = new GameScreen(this);
      GameScreen.gameThread.start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
