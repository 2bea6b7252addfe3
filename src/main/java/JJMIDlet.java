import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class JJMIDlet extends MIDlet implements Runnable 
{
    static MathHelper engine;

        protected void startApp() throws MIDletStateChangeException {
                if(null != engine)
                MathHelper.setPaused(false);
                else
                new Thread(this).start();
        }

        protected void pauseApp() {
                if(null != engine)
                MathHelper.setPaused(true);
        }

        protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
                if(null != engine)
                MathHelper.shutdown();
        }

    public void run()
    {
        try
        {
                engine = new MathHelper(this);
                MathHelper.init();
                MathHelper.start();
                engine.runLoop();
        }
        catch( Exception exc )
        {
            exc.printStackTrace();
        }
    }
}
