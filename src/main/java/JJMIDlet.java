import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class JJMIDlet extends MIDlet implements Runnable 
{
    static GameCanvas engine;
    // threads that run the game loop (GameCanvas.run adds its own)
    static Vector threads = new Vector();

        protected void startApp() throws MIDletStateChangeException {
                if(null != engine)
                GameCanvas.setPaused(false);
                else
                new Thread(this).start();
        }

        protected void pauseApp() {
                if(null != engine)
                GameCanvas.setPaused(true);
        }

        protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
                if(null != engine)
                GameCanvas.stopGame();
        }

    public void run()
    {
        try
        {
                engine = new GameCanvas(this);
                GameCanvas.readAppProperties();
                GameCanvas.loadGameData();
                engine.startLoop();
        }
        catch( Exception exc )
        {
            exc.printStackTrace();
        }
    }

    /**
     * Ends the MIDlet. The game loop calls this with false after it has stopped and saved, so
     * destroyApp, which would stop and save again, runs only when destroy is true.
     */
    static void quit(boolean destroy)
    {
        try
        {
                if(destroy)
                ((JJMIDlet)GameCanvas.midlet).destroyApp(true);
        }
        catch( MIDletStateChangeException exc )
        {
        }
        GameCanvas.midlet.notifyDestroyed();
    }
}
