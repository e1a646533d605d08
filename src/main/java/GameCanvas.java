/*
 * Runs the game on a full-screen canvas with its own thread. The constructor builds the four
 * screens, makes the loading screen current and sets the GameScreen statics that the screens
 * share. run repaints the current screen about 25 times a second. Key events are mapped to a small
 * set of codes and passed to that screen's handleInput. A pause flag, set when the canvas is
 * hidden, blocks input and normal painting until the OK code arrives. randomInt supplies the rolls
 * used by the battle formulas.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    private GameAppBase midlet;
    
    Thread thread = null;
    private long elapsedTime;
    private long startTime;
    
    public int frameCount = 0;
    
    private static int screenHeight;
    private static int screenWidth;
    
    public GameScreen currentScreen = null;
    
    ArmyScreen mapScene = null;
	BattleScreen battleScreen = null;
	SaveMenuScreen saveMenuScreen = null;
	LoadingScreen loadingScreen = null;
	
    private boolean paused = false;
    
    private static Random random = new Random();
    /**
     * Folds a negative draw to positive, then reduces it modulo the range size, so randomInt(90,
     * 110) returns a value from 90 to 110 inclusive.
     */
    public static int randomInt(int min, int max) {
        int i;
        if ((i = random.nextInt()) < 0) i = -i;
        return i%(max+1-min)+min;
    }
    
    boolean exitRequested = false;

    protected GameCanvas(GameAppBase midlet) {
        setFullScreenMode(true);
	    
	    this.midlet = midlet;
	    
	    // Screen size is copied into GameScreen before any screen is built.
	    GameScreen.screenWidth = screenWidth = getWidth();
        GameScreen.screenHeight = screenHeight = getHeight();
        
        mapScene = new ArmyScreen();
        saveMenuScreen = new SaveMenuScreen();
        battleScreen = new BattleScreen();
        loadingScreen = new LoadingScreen();
        
        GameScreen.game = this;
        
    	currentScreen = loadingScreen;
    	GameScreen.idleTicks = 0;
        loadingScreen.setStateLimit((byte) 4);
        loadingScreen.setTotal((byte) 10);
        loadingScreen.enter(null, (byte)0, (byte)0, (byte)-101);
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
    	// While paused, paint shows only the resume prompt (the loading screen, whose panels may
    	// not be loaded, keeps painting) and keys wait for OK.
    	paused = true;
    	GameScreen.repaint = true;
    }

    protected final void paint(Graphics graphics) {
    	// Screens draw through this static, so it is refreshed on every paint before rendering.
    	GameScreen.graphics = graphics;
        if (this.paused && currentScreen != loadingScreen) {
        	currentScreen.drawTitle("確定鍵回到遊戲");
        }
        else { 
			currentScreen.render();
        }
    }

    public final void start() {
    	// Backdating startTime by elapsedTime lets time measured from it resume where the last run
    	// stopped.
    	startTime = System.currentTimeMillis() - elapsedTime;
        thread = new Thread(this);
        thread.start();
    }

    protected final void keyPressed(int numpad) {
    	GameScreen.repaint = true;
    	GameScreen.idleTicks = 0;
    	// The OK code comes from -5, -6, '*' or '5'. It resumes a paused game and is then
    	// consumed, replaying lastSound when sound is on.
    	if(mapKey(numpad) == -6 && paused) {
    		paused = false;
    		if(GameScreen.soundEnabled) {
    			currentScreen.playSound(GameScreen.lastSound);
    		}
    		
    		return;
    	}
        if(!paused) {
        	currentScreen.handleInput(mapKey(numpad));
        }
    }
    
    /**
     * Held keys never resume a pause; only keyPressed does.
     */
    protected final void keyRepeated(int numpad) {
        if(!paused) {
        	currentScreen.handleInput(mapKey(numpad));
        }
    }
    
    protected final void keyReleased(int numpad) {
    }
    
    // maps device and numpad keys to the direction and soft-key codes
    private static int mapKey(int n) {
        int numpad = n;
        // Numpad '2', '4', '6' and '8' become -1, -3, -4 and -2, while '5' and '*' become -6 and
        // '#' becomes -7, so handlers only test these codes; other keys pass through unchanged.
        switch (n) {
	        case -1:
	            numpad = -1;
	            break;
	        case -2:
	            numpad = -2;
	            break;
	        case -3:
	            numpad = -3;
	            break;
	        case -4:
	            numpad = -4;
	            break;
	        case -5:
        	case -6:
	            numpad = -6;
	            break;
	        case -7:
	            numpad = -7;
	            break;
	        case 42:
	            numpad = -6;
	            break;
	        case 35:
	            numpad = -7;
	            break;
	        case 50:
	            numpad = -1;
	            break;
	        case 52:
	            numpad = -3;
	            break;
	        case 53:
	            numpad = -6;
	            break;
	        case 54:
	            numpad = -4;
	            break;
	        case 56:
	            numpad = -2;
	            break;
        }
        return numpad;
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();
        try {
            // Clearing thread, as destroyApp or an exit request does, ends the loop at its next
            // check.
            while (currentThread == this.thread) {
            	// Advanced once per pass, even while no screen is set.
            	GameScreen.seed++;
                
            	long currentTimeMillis = System.currentTimeMillis();
            	
                if (currentScreen != null) { 
                    repaint(0, 0, screenWidth, screenHeight);
                    serviceRepaints();
                    
                    // Stores the run time, stops the loop and tells the platform the MIDlet is
                    // finished.
                    if (exitRequested) {
                        elapsedTime = System.currentTimeMillis() - startTime;
                        thread = null;
                        ((MIDlet) midlet).notifyDestroyed();
                    }
                    frameCount++;
                   // Resets the counter once it reaches Integer.MAX_VALUE.
                   if(frameCount >= Integer.MAX_VALUE)
                       frameCount = 0;
                }
                long millis;
                // 40 ms per frame
                if ((millis = System.currentTimeMillis() - currentTimeMillis) < 1000 / 25) {
                    synchronized (this) {
                        wait(1000 / 25 - millis);
                    }
                } else {
                    //  yield() 方法只是简单让出CPU
                    Thread.yield();
                }
            }
        }
        catch (InterruptedException ex) {
        }
    }
}
