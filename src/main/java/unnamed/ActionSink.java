/*
 * Runs a scripted sequence of step commands through a ScriptRunner, one step at a time. Steps and
 * gating conditions are added first; select prepares a step, and checkConditions or activate sets
 * the ready flag. While ready, run executes steps and moves to the next one each time the runner
 * marks the current step dirty. On every run pass, draw and input dispatch, the pending commands
 * are passed to the runner before the current step. When the last step completes, done is set,
 * ready is cleared and the sequence rewinds to step 0.
 */
package unnamed;

import java.util.Vector;

public final class ActionSink {
    private EventCondition engine = null;
    private ScriptRunner runner = null;
    private Vector steps = null;
    /**
     * Extra commands handled alongside the current step; emptied when the sequence completes.
     */
    private Vector pending = null;
    private Vector conditions = null;

    private int index = 0;
    private boolean ready = false;

    /**
     * Set when the last step completes; isReady then reports false until clearDone is called.
     */
    public boolean done = false;
    
    public ActionSink(EventCondition engine, ScriptRunner interpreter) {
        this.engine = engine;
        this.runner = interpreter;
        this.steps = new Vector();
        this.pending = new Vector();
        this.conditions = new Vector();
    }

    public final void addStep(short[] command) {
        steps.addElement(command);
    }

    public final void addCondition(short[] condition) {
        conditions.addElement(condition);
    }

    public final void select(int index) {
        this.index = index;
        runner.prepare((short[])steps.elementAt(this.index));
    }

    public final void activate() {
        ready = true;
    }

    public final boolean isReady() {
        if (!ready || done) {
            return false;
        }
        return true;
    }

    public final void clearDone() {
        done = false;
    }
    
    public final void dispatchInput() {
        if (!ready) {
            return;
        }
        
        if (!pending.isEmpty()) {
            for (int i = 0; i < pending.size(); ++i) {
                runner.handleInput((short[])pending.elementAt(i));
            }
        }

        runner.handleInput((short[])steps.elementAt(index));
    }

    public final void checkConditions() {
        // With no conditions the ready flag is left as it was, so activate alone governs it.
        if (conditions.size() < 1) {
            return;
        }
        for (int i = 0; i < conditions.size(); ++i) {
            // The first condition that evaluates false clears ready and stops the scan; ready is
            // set only if every condition passes.
            if (!engine.evaluate((short[])conditions.elementAt(i))) {
                ready = false;
                return;
            }
        }
        ready = true;
    }

    public final void addPending(short[] param) {
        pending.addElement(param);
    }

    public final void removePending(int position) {
        // Positions outside the list are ignored.
        if (position >= 0 && position < pending.size()) {
            pending.removeElementAt(position);
        }
    }

    public final void finishCurrent() {
        runner.finish((short[])steps.elementAt(index));
    }
    
    public final void cancelCurrent() {
        runner.cancel((short[])steps.elementAt(index));
    }

    public final boolean tryConsumeCurrent() {
        return runner.tryConsume((short[])steps.elementAt(index));
    }

    public final boolean isCurrentConfirm() {
        return ScriptRunner.isConfirmOp((short[])steps.elementAt(index));
    }

    public final void run() {
        if (!ready) {
            return;
        }

        boolean completed = false;
        while (!completed) {
            boolean aborted = false;
            
            if (!pending.isEmpty()) {
                for (int i = 0; i < pending.size(); ++i) {
                    runner.advanceFrame((short[])pending.elementAt(i));
                }
            }

            runner.runCommand(this, (short[])steps.elementAt(index));
            
            // A step that leaves runner.dirty false is not finished: the loop stops and the same
            // index runs again on the next call.
            if (!runner.dirty) {
                aborted = true;
            } else {
                ++index;
                
                // Example with 3 steps: after step 2 completes, index becomes 3, so the sequence
                // ends and index returns to 0.
                if (index >= steps.size()) {
                    completed = true;
                    done = true;
                    ready = false;
                    
                    index = 0;
                    pending.removeAllElements();
                } else {
                    // The next step is prepared before the loop runs it in the following pass, so
                    // several finished steps can complete in one call.
                    runner.prepare((short[])steps.elementAt(index));
                }
            }
            
            if (aborted) {
                break;
            }
        }

    }

    public final void draw(Painter gg) {
        if (!ready) {
            return;
        }

        if (!pending.isEmpty()) {
            for (int i = 0; i < pending.size(); ++i) {
                runner.draw(gg, (short[])pending.elementAt(i));
            }
        }

        runner.draw(gg, (short[])steps.elementAt(index));
    }
    
}
