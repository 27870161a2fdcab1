package org.v2u.doge.servlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.v2u.doge.Context;
import org.v2u.doge.Doge;
import org.v2u.doge.DogeUtil;

/**
 * A URL-routing servlet that binds controller methods to HTTP paths.
 * <p>
 * Uses normalized path keys and automatic mapping while guarding against
 * routing collisions.
 * </p>
 *
 * @param <T> The specific {@link Context} type used by this servlet.
 */
@Slf4j
public class ControllerServlet<T extends Context> extends ServiceServlet<T> {

    /**
     * The controller instance containing routable methods.
     */
    private final Object controller;

    /**
     * The root package used to anchor URL mounting.
     */
    private final String trimPackage;

    /**
     * Constructs a new ControllerServlet.
     *
     * @param doge        MVC engine manager instance.
     * @param controller  The controller object to be routed.
     * @param trimPackage The package root to strip from the controller's full name for path generation.
     * @throws RuntimeException if the controller does not reside under the provided trimPackage.
     */
    public ControllerServlet(Doge<T> doge, Object controller, String trimPackage) {
        super(doge);
        // The package must be trimPackage or below it, so that mountPath can cut
        // trimPackage.length() characters off the package name and keep a leading "/".
        String pkg = controller.getClass().getPackageName();
        if (!pkg.equals(trimPackage) && !pkg.startsWith(trimPackage + ".")) {
            throw new RuntimeException("controller " + pkg + " package not start with: " + trimPackage);
        }
        this.controller = controller;
        this.trimPackage = trimPackage;
        // Runs after both fields are set, because route scanning reads controller.
        this.initRouteTable();
    }

    /**
     * Derives the mount path based on the controller's package and class name.
     *
     * @return A wildcard path string (e.g., "/example/test/*").
     */
    @Override
    public String mountPath() {
        // Example: package "com.example.test.user" with trimPackage "com.example.test" gives
        // "/user". If the package equals trimPackage, this gives "".
        String pkgPath = controller.getClass().getPackageName()
                .substring(trimPackage.length())
                .replace(".", "/");

        // Cuts at the first "$$", then strips a trailing "Controller". "UserController" becomes
        // "User" before lowerFirst.
        String ctrlPath = controller.getClass().getSimpleName().split("\\${2}")[0]
                .replaceFirst("Controller$", "");

        return pkgPath + "/" + DogeUtil.lowerFirst(ctrlPath) + "/*";
    }

    @Override
    protected String methodKey(Method method) {
        // "actionList" and "list" both give the same key, which initRouteTable rejects. A method
        // named just "action" gives an empty key and is skipped.
        return DogeUtil.lowerFirst(method.getName().replaceFirst("^action", ""));
    }

    /**
     * Scans the controller class for public methods and populates the dispatch map.
     * <p>
     * Ignores static methods and methods inherited from {@link Object}.
     * Enforces that routing keys are unique.
     * </p>
     *
     * @throws IllegalStateException if multiple methods resolve to the same path.
     */
    protected void initRouteTable() {
        Class<?> clazz = controller.getClass();

        // getMethods returns only public methods, including inherited ones. Only non-static
        // methods with exactly one Context-typed parameter become routes.
        for (Method method : clazz.getMethods()) {
            boolean ignore = method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers());
            if (ignore || method.getParameterCount() != 1 || !Context.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }

            String mappedPath = methodKey(method);

            if (mappedPath == null || mappedPath.isBlank()) {
                continue;
            }

            if (actionMap.containsKey(mappedPath)) {
                throw new IllegalStateException(String.format("Duplicate route detected in %s: %s maps to both %s and %s",
                        clazz.getName(), mappedPath, actionMap.get(mappedPath).getName(), method.getName()));
            }

            // Reflective invoke fails on a public method of a non-public class unless access is
            // forced.
            method.setAccessible(true);
            actionMap.put(mappedPath, method);
            log.debug("Mapped action: {} -> {}#{}", mappedPath, clazz.getName(), method.getName());
        }

        // An empty table is allowed, but then every request to this servlet is a 404.
        if (actionMap.isEmpty()) {
            log.warn("No valid routes found for target: {}", clazz.getName());
        }
    }

    /**
     * Invokes the target controller method via reflection.
     *
     * @param ctx    The context for the current request.
     * @param method The target method to execute.
     */
    @Override
    @SneakyThrows
    protected void execute(T ctx, Method method) {
        try {
            method.invoke(controller, ctx);
        } catch (InvocationTargetException e) {
            // Rethrows the controller's own exception instead of the reflection wrapper.
            // SneakyThrows lets checked ones through.
            throw DogeUtil.unwrapException(e);
        }
    }
}
