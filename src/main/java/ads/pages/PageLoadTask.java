package ads.pages;

import app.api.command.DemoApi;

/**
 * Runs one page's response through the owner's host. The whole response goes to registerTemplates
 * first, then to truncateCards with pageIndex.
 */
public class PageLoadTask implements Runnable {
    final public TangramJsBridge owner;
    final public DemoApi.DemoResponse request;
    final public int pageIndex;

    public PageLoadTask(TangramJsBridge owner, DemoApi.DemoResponse request, int pageIndex) {
        this.owner = owner;
        this.request = request;
        this.pageIndex = pageIndex;
    }

    @Override
    public void run() {
        // Any exception is printed and swallowed, so a failing page never escapes run().
        try {
            owner._host.registerTemplates(request.json);
            owner._host.truncateCards(pageIndex, request.json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
