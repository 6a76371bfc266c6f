package utilities;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stopwatch for the phases of a run. start opens a labelled phase (phases nest), step prints the
 * time since the phase started or last stepped, and stop closes the innermost phase and prints
 * its total time.
 */
public class Timer {
    private static class Phase {
        final String label;
        final long started = System.currentTimeMillis();
        long lastStep = started;

        Phase(String label) {
            this.label = label;
        }
    }

    private final Deque<Phase> phases = new ArrayDeque<Phase>();

    public Timer() {
    }

    public void start(String label) {
        phases.push(new Phase(label));
        SystemOut.println("[Timer] " + label + " started");
    }

    public void step() {
        Phase p = phases.peek();
        if (p == null)
            return;
        long now = System.currentTimeMillis();
        SystemOut.println("[Timer] " + p.label + " step: " + (now - p.lastStep) + " ms");
        p.lastStep = now;
    }

    public void stop() {
        Phase p = phases.poll();
        if (p != null)
            SystemOut.println("[Timer] " + p.label + " took " + (System.currentTimeMillis() - p.started) + " ms");
    }
}
