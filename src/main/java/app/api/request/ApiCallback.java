package app.api.request;

/**
 * Receives the answer of one ApiCommand request, on the worker thread (or the thread the script
 * answered on). Java callers name the response type (ApiCallback&lt;DemoApi.DemoResponse&gt;);
 * Kotlin callers that take any response write ApiCallback&lt;ApiResult&gt;.
 */
public interface ApiCallback<T extends ApiResult> {
    void onResult(T result);
}
