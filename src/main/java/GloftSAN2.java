import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSAN2 extends MIDlet {
    public static GameWorld gameView;
    public static GloftSAN2 instance; 
    public GloftSAN2() {
        instance = this;
    }
    public final void startApp() {
        // startApp runs again after every resume, so the screen is built and bootstrapped only on
        // the first call; later calls go straight to resume().
        if (gameView == null)
        {        
            gameView = new GameWorld(this, Display.getDisplay(this));
            gameView.start();
            TouchRouter.init(instance, gameView, 640, 360);
        }
        gameView.resume();
    }
    public final void pauseApp() {
        MathUtil.pause();
    }
    public final void destroyApp(boolean unconditional) {
        if (gameView != null)
        {
            MathUtil.exitGame();
        }
    }
}
