/*
 * Base for parsed server responses. Subclasses set the result code and the success flag while they
 * parse, and callers only read them. Success starts false, and the result code passes through
 * StringUtils.nullToEmpty when read.
 */
package jp.co.dalvozo.newsstand.model;

import jp.co.dalvozo.newsstand.util.StringUtils;

public abstract class BaseResponse {
    private boolean success = false;
    private String resultCode = null;

    protected void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    protected void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResultCode() {
        return StringUtils.nullToEmpty(resultCode);
    }
}

// vim: set ts=4 sw=4 sts=0:
