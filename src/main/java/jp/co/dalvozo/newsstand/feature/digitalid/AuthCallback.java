/*
 * Receives the outcome of applying a digital ID response: on success, the result code with the
 * parsed issue lists; on failure, an error code string.
 */
package jp.co.dalvozo.newsstand.feature.digitalid;

import java.util.List;

public interface AuthCallback {
    void onSuccess(String resultCode, List<DigitalIdResponse.IssueEntry> issues, List<DigitalIdResponse.IssueEntry> overdownloaded);
    void onError(String errorCode);
}
