/*
 * Callback that reports whether cancelling a Request succeeded.
 */
package cn.minovel.lib.logic;

public interface CancelListener {
    void onCancelResult(final Request request, final boolean succeed);
}
