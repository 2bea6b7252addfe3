/*
 * Counts down three minutes on a java.util.Timer that ticks every second, keeps the time in static
 * fields that formatTime shows as m:ss, and calls GameCanvas.resetGameState when the time runs
 * out. pause only clears running, so a later start resumes the count; stop discards the timer, so
 * the next start builds a new task that resets the time to 3:00.
 */
import java.util.Timer;
import java.util.TimerTask;

public final class CountdownTimer
  extends TimerTask
{
  public static int ticksLeft = 0;
  public static int minutes = 0;
  public static int seconds = 0;
  public static boolean running = false;
  public static boolean wasStarted = false;
  public static Timer timer = null;
  
  private CountdownTimer(int aTimeInMinutes) {
    ticksLeft = 180;
    minutes = 3;
    seconds = 0;
  }
  
  public final void run() {
    if (running) {
	    ticksLeft -= 1;
	    if (ticksLeft > 0)
	    {
	      seconds -= 1;
        // When seconds drops below zero a minute is borrowed, so 3:00 becomes 2:59.
        if (seconds >= 0) return;        
	      if (minutes > 0)
	      {
	        seconds = 59;
	        minutes -= 1;
	      }
	      else
	      {
	        seconds = 0;
	        minutes = 0;
	      }
	    } else {
          seconds = 0;
          minutes = 0;
          GameCanvas.resetGameState();
          return;
      }
    }
  }
  
  public static void start() {
    if (timer == null) {
      timer = new Timer();
      timer.schedule(new CountdownTimer(3), 0L, 1000L);
      wasStarted = true;
    }
    running = true;
  }
  
  public static void stop() {
    running = false;
    wasStarted = false;
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
  
  public static void pause() {
    running = false;
  }
  
  public static String formatTime()
  {
    String v_formattedTime = minutes + ":";
    // Pads seconds to two digits, so 2 minutes 5 seconds gives 2:05.
    if (seconds < 10) {
      v_formattedTime = v_formattedTime + "0" + seconds;
    } else {
      v_formattedTime = v_formattedTime + seconds;
    }
    return v_formattedTime;
  }
}
