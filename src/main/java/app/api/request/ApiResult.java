package app.api.request;

/** The answer to an ApiCommand request; error is set (and the rest left empty) when it failed. */
public class ApiResult {
    public String error;
}
