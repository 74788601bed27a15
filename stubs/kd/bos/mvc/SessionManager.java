// Stand-in for the platform's SessionManager: the open views of the (single, JVM-wide) session by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Registers an open view under its page id (the host's part when a page opens). */
    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }
}
