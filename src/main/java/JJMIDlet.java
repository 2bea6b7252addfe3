import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class JJMIDlet extends MIDlet implements Runnable 
{
    static GameCanvas engine;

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
                GameCanvas.shutdown();
        }

    public void run()
    {
        try
        {
                engine = new GameCanvas(this);
                GameCanvas.init();
                GameCanvas.start();
                engine.runLoop();
        }
        catch( Exception exc )
        {
            exc.printStackTrace();
        }
    }
}
