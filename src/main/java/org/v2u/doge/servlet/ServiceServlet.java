package org.v2u.doge.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.v2u.doge.Context;
import org.v2u.doge.Doge;
import org.v2u.doge.DogeUtil;

/**
 * The core runtime bridge between the Jakarta Servlet container and the MVC engine.
 * <p>
 * This class wraps the {@link HttpServlet} lifecycle into a {@link Doge} operation,
 * managing request-to-context creation and delegating execution to the concrete router.
 * </p>
 *
 * @param <T> The specific {@link Context} type utilized by this servlet instance.
 */
@Slf4j
public abstract class ServiceServlet<T extends Context> extends HttpServlet {

    /** The primary MVC engine instance. */
    protected final Doge<T> doge;

    /** Internal routing table mapping normalized path keys to reflected methods. */
    protected Map<String, Method> actionMap = new HashMap<>();

    /**
     * Initializes the servlet with the main MVC engine.
     *
     * @param doge The core engine manager instance.
     */
    public ServiceServlet(Doge<T> doge) {
        this.doge = doge;
    }

    /**
     * Dispatches the HTTP request to the appropriate controller method.
     * <p>
     * Uses {@link HttpServletRequest#getPathInfo()} to find the routing key.
     * </p>
     *
     * @param req The incoming servlet request.
     * @param res The servlet response associated with the request.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) {
        String pathInfo = req.getPathInfo();
        // Takes the first path segment as the key, so "/list/5" splits to ["", "list", "5"] and
        // looks up "list". This requires the normalized path to start with "/" and have a
        // non-empty first segment.
        String lookupKey = DogeUtil.normalizePath(pathInfo).split("/")[1];
        Method method = actionMap.get(lookupKey);

        if (method == null) {
            // The 404 is set on the response before the exception propagates out of service.
            res.setStatus(404);
            throw new RuntimeException("page not found: " + req.getRequestURI());
        }

        // A fresh context is built for every request from the servlet's request and response.
        execute(doge.createContext(req, res), method);
    }

    public abstract String mountPath();

    protected abstract void execute(T context, Method method);

    protected abstract String methodKey(Method method);
}
