import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameAppBase extends MIDlet {
	
	private GameCanvas gameCanvas;

	protected void pauseApp() {
	}

	protected void startApp() {
	    // Reuses the canvas on resume so game state survives a pause and restart instead of being
	    // rebuilt.
	    if (gameCanvas == null) {
	        gameCanvas = new GameCanvas(this);
	    }
	    Display.getDisplay(this).setCurrent(gameCanvas);
	    gameCanvas.start();
	}

	protected void destroyApp(boolean unconditional) {
	    // Clearing the canvas's thread ends its render loop at the next check.
	    gameCanvas.thread = null;
	    gameCanvas = null;
	}
}
