// Stand-in for the browser Java plug-in's LiveConnect class: the applet's handle on the
// JavaScript window of the page that holds it. Browser (stubs/) makes one for each applet.
package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;

public class JSObject {

    private static final Map<Applet, JSObject> windows = new HashMap<Applet, JSObject>();

    private final ScriptEngine page;

    public JSObject(Applet applet, ScriptEngine page) {
        this.page = page;
        windows.put(applet, this);
    }

    public static JSObject getWindow(Applet applet) {
        return windows.get(applet);
    }

    // the upload thread and the console share one page engine, so calls take turns
    public Object call(String name, Object... args) {
        synchronized (page) {
            try {
                return ((Invocable) page).invokeFunction(name, args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Object eval(String s) {
        synchronized (page) {
            try {
                return page.eval(s);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
