import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSAN2 extends MIDlet {
    public static GameScreen gameView;
    public static GloftSAN2 app; 
    public GloftSAN2() {
        app = this;
    }
    public final void startApp() {
        // startApp runs again after every resume, so the screen is built and bootstrapped only on
        // the first call; later calls go straight to w().
        if (gameView == null)
        {        
            gameView = new GameScreen(this, Display.getDisplay(this));
            gameView.start();
            Bootstrap.a(app, gameView, 320, 240);
        }
        gameView.resume();
    }
    public final void pauseApp() {
        MathUtil.pause();
    }
    public final void destroyApp(boolean flag) {
        if (gameView != null)
        {
            MathUtil.exitGame();
        }
    }
}
