package animation.composition;

/**
 * Held by every composition. Nothing in this slice records timings into it yet.
 */
public class PerformanceTracker {
}
