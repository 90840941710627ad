/*
 * Runs a Request, or cancels one and reports the outcome.
 */
package cn.minovel.lib.logic;

public interface Processor {
    void process(final Request request);
    void cancel(final Request request, final CancelListener listener);
}
