/*
 * Callback that receives the Response produced for a processed Request.
 */
package cn.minovel.lib.logic;

public interface ResponseListener {
    void onProcessResult(final Request request, final Response response);
}
