package platform.api;

import javax.microedition.midlet.MIDlet;

import unnamed.BattleCanvas;
import unnamed.GameCanvas;

public class AppEntrance extends MIDlet {
    public static int startCount = 0;

    @Override
    public void startApp() {
        // startApp runs again after every pause. Only the first call builds the canvas and starts
        // its thread; later calls resume the running canvas instead of creating another.
        if (startCount == 0) {
            new BattleCanvas(this).startSplash();
            startCount++;
        } else {
            resume();
        }
    }

    @Override
    public void pauseApp() {
        GameCanvas.getInstance().pauseGame();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        GameCanvas.getInstance().stopRunning();
    }

    public void initHook() {
    }

    public void resume() {
        GameCanvas.getInstance().startOrResume(this);
    }

    public void onFirstStart() {
        initHook();
    }

    public void onResumeHook() {
        resume();
    }
}
