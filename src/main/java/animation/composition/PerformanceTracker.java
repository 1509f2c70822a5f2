package animation.composition;

/**
 * Held by every composition. Nothing records timings into it.
 */
public class PerformanceTracker {
}
