/*
 * Stand-in for the JS bridge library's WebView (the library is not served by any registry).
 * It keeps the objects given to addJavascriptObject under their namespace and dispatches a
 * page's call by name to the object's @JavascriptInterface method taking (Object, CompletionHandler)
 * or (Object), the way the page's script reaches Java.
 */
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {
    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DWebView(Context context) {
        super(context);
    }

    public void addJavascriptObject(Object object, String namespace) {
        if (namespace == null) {
            namespace = "";
        }
        if (object != null) {
            javaScriptNamespaceInterfaces.put(namespace, object);
        }
    }

    public void removeJavascriptObject(String namespace) {
        if (namespace == null) {
            namespace = "";
        }
        javaScriptNamespaceInterfaces.remove(namespace);
    }

    /**
     * A page's call: {@code name} is "method" or "namespace.method", {@code arg} the page's
     * argument as parsed from JSON. Returns the value of a synchronous method.
     */
    public Object callFromPage(String name, Object arg, CompletionHandler<?> handler) throws Exception {
        int dot = name.lastIndexOf('.');
        String namespace = dot < 0 ? "" : name.substring(0, dot);
        String method = name.substring(dot + 1);
        Object target = javaScriptNamespaceInterfaces.get(namespace);
        if (target == null) {
            throw new NoSuchMethodException("no Java object under namespace \"" + namespace + "\"");
        }
        Method async = find(target, method, Object.class, CompletionHandler.class);
        try {
            if (async != null) {
                return async.invoke(target, arg, handler);
            }
            Method sync = find(target, method, Object.class);
            if (sync == null) {
                throw new NoSuchMethodException("no @JavascriptInterface method " + name);
            }
            return sync.invoke(target, arg);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        }
    }

    private static Method find(Object target, String name, Class<?>... types) {
        try {
            Method m = target.getClass().getMethod(name, types);
            return m.isAnnotationPresent(JavascriptInterface.class) ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
