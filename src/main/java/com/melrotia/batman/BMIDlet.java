/*
 * Starts the application once: it reads two app properties, shows a new GameCanvas and hands a new
 * thread to run, which loads the splash and then starts GameEngine with a deadline. In engine
 * mode, startApp resumes the engine timer and destroyApp stops it.
 */
package com.melrotia.batman;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.GameEngine;

public class BMIDlet extends MIDlet implements Runnable {
    public static String version;
    public static String melrotiaLogo;
    
    public GameCanvas canvas;
    public boolean started=false;
    public Thread thread;
    public boolean engineMode;

    public final void startApp() throws MIDletStateChangeException {
        // startApp can run again after a pause, so this flag keeps the setup below to a single
        // pass; in engine mode the call goes on to resume the engine.
        if(started && !engineMode) return;
        
        started = true;
        version = getAppProperty("MIDlet-Version");
        
        melrotiaLogo = getAppProperty("MIDlet-MelrotiaLogo");

        if(!engineMode) {
            // The null check under the lock keeps this to one canvas and one thread, even if
            // startApp is entered twice.
            synchronized(this) {
                if(thread == null) {
                    canvas = new GameCanvas(this);
                    Display display = Display.getDisplay(this);

                    display.setCurrent(canvas);

                    thread = new Thread(this);
                    thread.start();
                }
            }
        } else {
            GameEngine.resumeTimer();
        }
    }

    public final void pauseApp() {};

    
    public final void destroyApp(boolean unconditional) {
        if(engineMode) GameEngine.stopTimer(unconditional);
    }

    public final void quit() {
        // notifyDestroyed does not call destroyApp, so quit calls it first to stop the engine
        // timer.
        destroyApp(true);
        Thread.yield();
        notifyDestroyed();
    }
    public final void run() {
        // This replaces the 2500 ms default, so the deadline below falls 50 ms after the splash is
        // drawn.
        GameCanvas.splashMillis=50;
        Thread.yield();
        System.gc();
        canvas.loadSplash();
        // This is taken after loadSplash returns, and that call waits for the paint, so the 50 ms
        // count from when the splash is on screen.
        long deadline = System.currentTimeMillis() + GameCanvas.splashMillis;
        Thread.yield();
        
        GameEngine.start(this, canvas, deadline);
    }
}
