package app.api.command;

import org.json.JSONObject;
import org.liquidplayer.javascript.JSValue;

import java.util.Map;

import app.api.request.ApiCommand;
import app.api.request.ApiResult;

/**
 * Asks the backend script for a track's stream: request({"id": trackId}) calls the script's
 * TRACK(args, done), whose answer is the stream URL (a string, or an object with "url").
 */
public class PlayerApi extends ApiCommand<PlayerApi.PlayerResponse> {

    public static final String FUNCTION = "TRACK";

    /** The track's stream URL, or error. */
    public static class PlayerResponse extends ApiResult {
        public String url;
    }

    public PlayerApi() {
        super(FUNCTION);
    }

    @Override
    protected PlayerResponse newResult() {
        return new PlayerResponse();
    }

    @Override
    protected void readAnswer(PlayerResponse result, JSValue answer, Map<String, Object> args) throws Exception {
        String url = null;
        if (answer != null && answer.isString()) {
            url = answer.toString();
        } else if (answer != null && answer.isObject()) {
            Object value = new JSONObject(answer.toJSON()).opt("url");
            url = value instanceof String ? (String) value : null;
        }
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("no stream url for track " + args.get("id"));
        }
        result.url = url;
    }
}
