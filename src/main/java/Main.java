/*
 * Starts the game as a MIDlet: on its first start it creates the canvas, shows it and runs it on a
 * new thread kept in GameCanvas.gameThread. Later starts only show the canvas again, and
 * destroyApp stops the sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

    public static Main instance;
    private GameCanvas canvas;

    protected void startApp() {
        // A null canvas marks the first start, so the game thread is started only once.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            GameCanvas.gameThread = new Thread(this.canvas);
            GameCanvas.gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    // The canvas pauses the game itself when it is hidden
    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        SoundPlayer.stop();
    }

    /**
     * Needs the static instance to be set before it is called.
     */
    public static void vibrate(int ms) {
        Display.getDisplay(instance).vibrate(ms);
    }
}
