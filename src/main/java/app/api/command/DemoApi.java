package app.api.command;

import org.json.JSONObject;
import org.liquidplayer.javascript.JSValue;

import java.util.Map;

import app.api.request.ApiCommand;
import app.api.request.ApiResult;

/**
 * Asks the backend script for a screen: request({"screenId": id}) calls the script's
 * SCREEN(args, done), whose answer is the screen's JSON (an object, or its text): "screenObject"
 * (app key -> screen id to load), "templates" (name -> base64 VirtualView template) and "data"
 * (Tangram cards). Ids that only make the script act (through its modules) answer an empty
 * object.
 */
public class DemoApi extends ApiCommand<DemoApi.DemoResponse> {

    public static final String FUNCTION = "SCREEN";

    /** The screen's JSON, or error. Responses are app.api.command.DemoResponse, so both names fit. */
    public static class DemoResponse extends ApiResult {
        public JSONObject json;
    }

    public DemoApi() {
        super(FUNCTION);
    }

    @Override
    protected DemoResponse newResult() {
        return new app.api.command.DemoResponse();
    }

    @Override
    protected void readAnswer(DemoResponse result, JSValue answer, Map<String, Object> args) throws Exception {
        if (answer == null || answer.isNull() || answer.isUndefined()) {
            throw new IllegalStateException("no screen for " + args.get("screenId"));
        }
        String text = answer.isString() ? answer.toString() : answer.toJSON();
        result.json = new JSONObject(text);
    }
}
