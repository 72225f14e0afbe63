package app.api.command;

/**
 * The class of every DemoApi response, so that callers naming app.api.command.DemoResponse and
 * callers naming DemoApi.DemoResponse both receive it. Prefer DemoApi.DemoResponse.
 */
public class DemoResponse extends DemoApi.DemoResponse {
}
