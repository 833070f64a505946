/*
 * Stands in for a servlet container in front of the served engine.io server (io.socket:engine.io-server, which
 * takes servlet requests): hands one JDK HttpServer exchange to EngineIoServer.handleRequest as a servlet
 * request/response pair, with async support so that a long poll holds no thread. Only the members that
 * engine.io-server calls answer; the rest give null/0/false.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import io.socket.engineio.server.EngineIoServer;
import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.servlet.*;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final class ServletBridge {
    /** The request attributes of the exchange being handled on this thread (engine.io puts the parsed query in "query"). */
    static final ThreadLocal<Map<String, Object>> ATTRIBUTES = new ThreadLocal<>();

    private ServletBridge() {}

    static void handle(EngineIoServer engine, HttpExchange ex) throws IOException {
        byte[] in = ex.getRequestBody().readAllBytes();
        ByteArrayInputStream bin = new ByteArrayInputStream(in);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
        Map<String, Object> attributes = new HashMap<>();
        int[] status = {200};
        AtomicBoolean async = new AtomicBoolean(), done = new AtomicBoolean();
        // The body is buffered and sent only when finish runs, so a flush sends nothing to the
        // client, unlike in a servlet container.
        Runnable finish = () -> {
            if (done.getAndSet(true)) return;
            writer.flush();
            byte[] b = body.toByteArray();
            try {
                ex.sendResponseHeaders(status[0], b.length == 0 ? -1 : b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
            }
            ex.close();
        };
        // Only complete does anything; getRequest, getResponse, setTimeout and addListener give
        // null or are ignored, unlike in a servlet container.
        AsyncContext context = proxy(AsyncContext.class, (name, args) -> {
            if (name.equals("complete")) finish.run();
            return null;
        });
        ServletInputStream servletIn = new ServletInputStream() {
            public boolean isFinished() { return bin.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) {}
            public int read() { return bin.read(); }
        };
        ServletOutputStream servletOut = new ServletOutputStream() {
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) {}
            public void write(int b) { body.write(b); }
        };
        HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> switch (name) {
            case "getMethod" -> ex.getRequestMethod();
            case "getQueryString" -> ex.getRequestURI().getRawQuery();
            case "getHeader" -> ex.getRequestHeaders().getFirst((String) args[0]);
            case "getContentType" -> ex.getRequestHeaders().getFirst("Content-Type");
            case "getContentLength" -> in.length;
            case "getInputStream" -> servletIn;
            case "getAttribute" -> attributes.get((String) args[0]);
            case "setAttribute" -> attributes.put((String) args[0], args[1]);
            case "isAsyncSupported" -> true;
            case "isAsyncStarted" -> async.get();
            case "startAsync" -> { async.set(true); yield context; }
            // The context is returned even before startAsync, where a servlet container throws
            // IllegalStateException.
            case "getAsyncContext" -> context;
            default -> null;
        });
        HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> {
            switch (name) {
                case "setStatus" -> status[0] = (Integer) args[0];
                // setHeader adds a value just as addHeader does, whereas a servlet container
                // replaces that header's earlier values.
                case "addHeader", "setHeader" -> ex.getResponseHeaders().add((String) args[0], (String) args[1]);
                case "setContentType" -> ex.getResponseHeaders().set("Content-Type", (String) args[0]);
                case "getWriter" -> { return writer; }
                case "getOutputStream" -> { return servletOut; }
                default -> {}
            }
            return null;
        });
        ATTRIBUTES.set(attributes);
        try {
            engine.handleRequest(request, response);
        } finally {
            ATTRIBUTES.remove();
        }
        if (!async.get()) finish.run();
    }

    private interface Call { Object on(String name, Object[] args); }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Call call) {
        return (T) Proxy.newProxyInstance(ServletBridge.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName();
            Object r = call.on(m.getName(), a);
            Class<?> t = m.getReturnType();
            if (t == void.class) return null;
            if (r == null && t.isPrimitive()) return t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : (Object) 0;
            return r;
        });
    }
}
