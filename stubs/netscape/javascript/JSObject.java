// Stand-in for the browser plug-in's netscape.javascript.JSObject: the page's window, which
// prints each script it is given.
package netscape.javascript;

public class JSObject {
    protected JSObject() {
    }

    public static JSObject getWindow(java.applet.Applet applet) {
        return new JSObject();
    }

    public Object eval(String script) {
        System.out.println("JSObject.eval: " + script);
        return null;
    }
}
