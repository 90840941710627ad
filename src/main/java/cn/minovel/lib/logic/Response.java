/*
 * Mutable holder for a request's outcome: an integer result code, a description and an arbitrary
 * data object, filled by setters after the no-argument constructor, which leaves the code 0 and
 * the rest null.
 */
package cn.minovel.lib.logic;

/**
 * 请求结果
 */
public class Response {

    private int resultCode;

    private String resultDesc;

    private Object resultData;

    public Response() {
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public Object getResultData() {
        return resultData;
    }

    public void setResultData(Object resultData) {
        this.resultData = resultData;
    }
}
