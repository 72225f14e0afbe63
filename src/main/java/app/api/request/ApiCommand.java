package app.api.request;

import android.os.Handler;

import org.liquidplayer.javascript.JSContext;
import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ads.pages.BridgeObject;
import app.api.command.DemoApi;
import live.coconut.Application;

/**
 * A request to the backend script, answered through an ApiCallback with a T.
 *
 * <p>Script contract. The backend serves one script, {@link #getBackendUrl()} + scriptPath
 * ("app.js"). A command fetches it on its first request and evaluates it once in its own
 * JSContext, in which the global BACKEND_URL holds the backend URL (ending in "/") and each module
 * added with addModule is a global under its name (NATIVE, PLAYER, DATABASE, ...). Each request
 * then calls the script's global function named by the command (DemoApi: SCREEN, PlayerApi:
 * TRACK) as {@code fn(args, done)}, args being the request's map as a script object. The function
 * answers by returning a value, or by returning undefined and calling {@code done(value)} once
 * later (for instance from a module's callback); {@code done(null, message)} reports a failure.
 * The subclass reads the answer into its response (readAnswer). A thrown error, a failed script
 * load, a failing answer, an error in a later callback of the script, or no answer within
 * {@link #timeoutMillis} give a response whose error is set; the callback (which may be null) gets
 * every response.
 *
 * <p>Requests run on Application.instance.workerHandler (a private worker thread when there is no
 * Application yet).
 */
public abstract class ApiCommand<T extends ApiResult> {

    /** System property that sets the backend URL when {@link #backendUrl} is not set. */
    public static final String BACKEND_URL_PROPERTY = "app.backend.url";
    /** The backend stand-in (stubs/server/BackendServer) on this machine. */
    public static final String DEFAULT_BACKEND_URL = "http://127.0.0.1:8765/";

    /** The backend URL; null means the system property, else DEFAULT_BACKEND_URL. Tests set it. */
    public static volatile String backendUrl;
    /** How long a request waits for a script that answers through done(). */
    public static volatile long timeoutMillis = 30_000;

    /** The script file every command loads, relative to the backend URL. */
    public static final String DEFAULT_SCRIPT_PATH = "app.js";

    /** The command's JavaScript context; bridges are made on scriptContext.jsContext. */
    public static class ScriptContext {
        public final JSContext jsContext = new JSContext();
    }

    public final ScriptContext scriptContext = new ScriptContext();

    private final String functionName;
    private final String scriptPath;
    private final Object loadLock = new Object();
    private boolean scriptLoaded;
    private final List<Pending> pending = new ArrayList<>();

    private static DemoApi shared;

    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ApiCommand");
            t.setDaemon(true);
            return t;
        }
    };
    private static ExecutorService fallbackWorker;
    private static ScheduledExecutorService timer;

    /** functionName: the script function this command calls (see the contract above). */
    protected ApiCommand(String functionName) {
        this(functionName, DEFAULT_SCRIPT_PATH);
    }

    protected ApiCommand(String functionName, String scriptPath) {
        this.functionName = functionName;
        this.scriptPath = scriptPath;
        scriptContext.jsContext.setExceptionHandler(new JSContext.IJSExceptionHandler() {
            @Override
            public void handle(JSException exception) {
                // An error in a script callback run later (not inside a request's call): the
                // requests still waiting for done() can't be trusted to get an answer.
                exception.printStackTrace();
                failPending("script error: " + exception.getMessage());
            }
        });
        addContextModules();
    }

    /**
     * The one place where a command registers the bridges that need only a JSContext (DATABASE,
     * DATABASE2, FIREBASE, OLDDATA, PLAYER); bridges that need a TangramHost (NATIVE, INTERAD,
     * GIN) are added by TangramHost. Runs in the constructor, on the constructing thread.
     */
    protected void addContextModules() {
        JSContext context = scriptContext.jsContext;
        addModule(new ads.pages.DatabaseBridge(context));
        addModule(new ads.pages.DatabaseBridgeBatch(context));
        addModule(new ads.pages.FirebaseBridge(context));
        addModule(new ads.pages.OldDataBridge(context));
        addModule(new ads.pages.PlayerBridge(context));
    }

    /** The command the card loaders share: a screen command with the context modules. */
    public static synchronized DemoApi getInstance() {
        if (shared == null) {
            shared = new DemoApi();
        }
        return shared;
    }

    public static String getBackendUrl() {
        String url = backendUrl;
        if (url == null) {
            url = System.getProperty(BACKEND_URL_PROPERTY, DEFAULT_BACKEND_URL);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /** Makes module a global of this command's script under its name (BridgeObject.name). */
    public void addModule(BridgeObject module) {
        addModule(module.getName(), module);
    }

    /** Makes module a global of this command's script under name. */
    public void addModule(String name, JSObject module) {
        scriptContext.jsContext.property(name, module);
    }

    /** Sends args to the script's function on the worker thread; callback may be null. */
    public void request(Map<String, ?> args, final ApiCallback<? super T> callback) {
        final Map<String, Object> copy = args == null ? new HashMap<String, Object>() : new HashMap<String, Object>(args);
        worker().execute(new Runnable() {
            @Override
            public void run() {
                perform(copy, callback);
            }
        });
    }

    /**
     * Runs a piece of script (a cell's action) in this command's context on the worker thread,
     * after the command's script has been loaded; a failure is only printed.
     */
    public void evaluate(final String script) {
        worker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadScript();
                    scriptContext.jsContext.evaluateScript(script, "action", 1);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** A response not yet filled in. */
    protected abstract T newResult();

    /**
     * Fills result from the script's answer (a JSValue of this command's context, or of a
     * string); throws, with a message for the response's error, when the answer is not usable.
     */
    protected abstract void readAnswer(T result, JSValue answer, Map<String, Object> args) throws Exception;

    private void perform(final Map<String, Object> args, ApiCallback<? super T> callback) {
        final Pending request = new Pending(args, callback);
        try {
            loadScript();
            JSFunction done = new JSFunction(scriptContext.jsContext, "done", new JSFunction.Body() {
                @Override
                public Object call(JSValue thisObject, JSValue[] arguments) {
                    JSValue value = arguments.length > 0 ? arguments[0] : null;
                    JSValue error = arguments.length > 1 ? arguments[1] : null;
                    if (error != null && !error.isNull() && !error.isUndefined()) {
                        request.fail(error.toString());
                    } else {
                        request.answer(value);
                    }
                    return null;
                }
            });
            synchronized (pending) {
                pending.add(request);
            }
            JSValue result = scriptContext.jsContext.callFunction(functionName, args, done);
            if (!result.isUndefined()) {
                request.answer(result);
            } else if (!request.isDone()) {
                timer().schedule(new Runnable() {
                    @Override
                    public void run() {
                        worker().execute(new Runnable() {
                            @Override
                            public void run() {
                                request.fail(functionName + " gave no answer within " + timeoutMillis + " ms");
                            }
                        });
                    }
                }, timeoutMillis, TimeUnit.MILLISECONDS);
            }
        } catch (Throwable e) {
            request.fail(describe(e));
        }
    }

    private void loadScript() throws Exception {
        synchronized (loadLock) {
            if (scriptLoaded) {
                return;
            }
            String base = getBackendUrl();
            String url = base + scriptPath;
            String text;
            try {
                text = ScriptLoader.load(NetworkHelper.instance.createHttpClient(null), url, url);
            } catch (IOException e) {
                throw new IOException("could not load the script " + url + ": " + describe(e), e);
            }
            scriptContext.jsContext.property("BACKEND_URL", base);
            scriptContext.jsContext.evaluateScript(text, url, 1);
            scriptLoaded = true;
        }
    }

    private void failPending(String message) {
        List<Pending> waiting;
        synchronized (pending) {
            waiting = new ArrayList<>(pending);
        }
        for (Pending p : waiting) {
            p.fail(message);
        }
    }

    private static String describe(Throwable e) {
        String message = e.getMessage();
        if (e instanceof JSException) {
            return "script error: " + message;
        }
        return message == null ? e.toString() : message;
    }

    /** One request until it is answered; answers after the first are ignored. */
    private final class Pending {
        private final Map<String, Object> args;
        private final ApiCallback<? super T> callback;
        private final AtomicBoolean done = new AtomicBoolean();

        Pending(Map<String, Object> args, ApiCallback<? super T> callback) {
            this.args = args;
            this.callback = callback;
        }

        boolean isDone() {
            return done.get();
        }

        void answer(JSValue value) {
            if (!done.compareAndSet(false, true)) {
                return;
            }
            T result = newResult();
            try {
                readAnswer(result, value, args);
            } catch (Throwable e) {
                result = newResult();
                result.error = describe(e);
            }
            deliver(result);
        }

        void fail(String message) {
            if (!done.compareAndSet(false, true)) {
                return;
            }
            T result = newResult();
            result.error = message == null ? "request failed" : message;
            deliver(result);
        }

        private void deliver(T result) {
            synchronized (pending) {
                pending.remove(this);
            }
            if (callback == null) {
                return;
            }
            try {
                callback.onResult(result);
            } catch (RuntimeException e) {
                // a failing callback must not take the worker thread down
                e.printStackTrace();
            }
        }
    }

    private static Executor worker() {
        Application app = Application.instance;
        final Handler handler = app == null ? null : app.workerHandler;
        if (handler != null) {
            return new Executor() {
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            };
        }
        synchronized (ApiCommand.class) {
            if (fallbackWorker == null) {
                fallbackWorker = Executors.newSingleThreadExecutor(DAEMON);
            }
            return fallbackWorker;
        }
    }

    private static synchronized ScheduledExecutorService timer() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(DAEMON);
        }
        return timer;
    }
}
