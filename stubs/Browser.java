// Stand-in for the web browser with the Java plug-in that hosts the applet. Started as
// `Browser <page.html>`: reads the page's <applet code width height> and <param name value>
// tags, shows the applet in a window, hands it its params, calls init() and start(), runs the
// page's <script> blocks and <script src> files in Nashorn (the applet is document.applets[0],
// alert prints), then evaluates each line typed on standard input as page JavaScript.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import netscape.javascript.JSObject;

public class Browser {

    public static void main(String[] args) throws Exception {
        JSObject window = open(Path.of(args[0]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = console.readLine()) != null) {
            try {
                System.out.println(window.eval(line));
            } catch (RuntimeException e) {
                System.out.println(e.getCause());
            }
        }
        System.exit(0);
    }

    public static JSObject open(Path file) throws Exception {
        String html = Files.readString(file);
        Matcher tag = Pattern.compile(
            "<applet code=\"(\\w+)\" width=\"(\\d+)\" height=\"(\\d+)\">").matcher(html);
        tag.find();
        Applet applet = (Applet) Class.forName(tag.group(1)).getDeclaredConstructor().newInstance();

        final Map<String, String> params = new HashMap<String, String>();
        Matcher param = Pattern.compile("<param name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(html);
        while (param.find()) {
            params.put(param.group(1), param.group(2));
        }

        ScriptEngine page = new NashornScriptEngineFactory().getScriptEngine();
        page.put("document", Map.of("applets", List.of(applet)));
        page.eval("function alert(msg) { print(msg); }");
        Matcher script = Pattern.compile(
            "<script( src=\"([^\"]*)\")?>(.*?)</script>", Pattern.DOTALL).matcher(html);
        while (script.find()) {
            page.eval(script.group(2) == null ? script.group(3)
                : Files.readString(file.resolveSibling(script.group(2))));
        }

        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        JSObject window = new JSObject(applet, page);

        Frame frame = new Frame(file.getFileName().toString());
        applet.setPreferredSize(new Dimension(
            Integer.parseInt(tag.group(2)), Integer.parseInt(tag.group(3))));
        frame.add(applet);
        applet.init();
        applet.start();
        frame.pack();
        frame.setVisible(true);
        return window;
    }
}
