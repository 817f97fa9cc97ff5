/*
 * Carries progress reports and cooperative cancellation; range maps a sub-step's 0..1 progress
 * into its parent's lo..hi slice and forwards check upward.
 */
package mh.core;

/** 进度回调 + 协作式取消（progress 在 0..1，indeterminate 为负）。 */
abstract class Meter {
    static final Meter NONE = new Meter() {
        void report(double p, String m) {}
    };

    abstract void report(double progress, String message)
            throws Job.CancelledException;

    void check() throws Job.CancelledException {}

    /** 子任务在总进度 lo..hi 区间内的映射。 */
    Meter range(double lo, double hi, String label) {
        Meter parent = this;
        return new Meter() {
            void report(double p, String m) throws Job.CancelledException {
                // With lo 0.4 and hi 0.8, p 0.5 reports 0.6, p 2 is capped at 0.8, and any
                // negative p stays -1.
                parent.report(p < 0 ? -1 : lo + (hi - lo) * Math.min(1, p),
                        m != null ? m : label);
            }
            void check() throws Job.CancelledException { parent.check(); }
        };
    }
}
