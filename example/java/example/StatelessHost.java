package example;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.zkoss.json.JSONValue;
import org.zkoss.zephyr.util.ActionHandler;
import org.zkoss.zephyr.zpr.IComponent;
import org.zkoss.zephyrex.state.IBiglistboxController;
import org.zkoss.zephyrex.state.ICameraController;
import org.zkoss.zephyrex.zpr.IBiglistbox;
import org.zkoss.zephyrex.zpr.ICamera;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WebApp;

/**
 * Runs the two stateless controllers as the framework would: builds a biglistbox (5 rows, 4 columns,
 * 2 preloaded around them) on a matrix read from a CSV file and a camera, prints what build() gives,
 * then runs each line of an action file in its own request and prints the responses.
 * <p>A line is {@code <target> <action> <JSON data>} for an action of the built description, or
 * {@code <target> <method> [number]} for a call of its controller; the targets are
 * {@code biglistbox} and {@code camera}.
 * <p>Usage: {@code StatelessHost [matrix.csv [actions.txt]]}
 */
public class StatelessHost {
    private static final Desktop DESKTOP = new Desktop(new WebApp(new File("example")));

    public static void main(String[] args) throws Exception {
        final Path matrix = Path.of(args.length > 0 ? args[0] : "example/matrix.csv");
        final Path actions = Path.of(args.length > 1 ? args[1] : "example/stateless-actions.txt");
        final IBiglistboxController<?, ?, ?, ?> biglistbox = IBiglistboxController.of(new IBiglistbox.Builder()
                .setId("biglistbox").setRows(5).setCols(4).setPreloadSize(2)
                .setSortAscending(TableModel.Order.ASCENDING).setSortDescending(TableModel.Order.DESCENDING)
                .build(), TableModel.read(matrix));
        final ICameraController camera = ICameraController.of(new ICamera.Builder().setId("camera").build());
        final IBiglistbox box = biglistbox.build();
        final ICamera cam = camera.build();
        System.out.println("biglistbox " + box.getId() + " " + JSONValue.toJSONString(box.getAuxInfo()));
        System.out.println("camera " + cam.getId() + " " + cam.getActions().stream().map(ActionHandler::getType).toList());

        for (String line : Files.readAllLines(actions)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            final String[] words = line.trim().split("\\s+", 3);
            final boolean isBox = words[0].equals("biglistbox");
            System.out.println("> " + line);
            try {
                request(() -> {
                    if (words[1].startsWith("on"))
                        act(isBox ? box : cam, words[1], words.length > 2 ? words[2] : "{}");
                    else
                        call(isBox ? biglistbox : camera, words[1], words.length > 2 ? words[2] : null);
                }).forEach(response -> System.out.println("  " + response));
            } catch (RuntimeException e) {
                System.out.println("  error: " + e.getMessage());
            }
        }
    }

    /** Runs the work in a request of its own, processes the events it posts and gives its responses. */
    public static List<AuResponse> request(Runnable work) {
        final Execution exec = new Execution(DESKTOP);
        Executions.setCurrent(exec);
        try {
            work.run();
            exec.processEvents();
        } finally {
            Executions.setCurrent(null);
        }
        return exec.getResponses();
    }

    /** Hands the action's JSON data to the built description's handler of that action type. */
    @SuppressWarnings("unchecked")
    public static void act(IComponent built, String type, String data) {
        built.getActions().stream().filter(handler -> handler.getType().equals(type)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no action " + type))
                .handle((Map<String, Object>) JSONValue.parse(data));
    }

    /** Calls the controller's method of that name, with the number if one is given, and prints its result. */
    private static void call(Object controller, String name, String number) {
        for (Method m : controller.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == (number == null ? 0 : 1)
                    && (number == null || m.getParameterTypes()[0].isPrimitive())) {
                try {
                    final Number n = number == null ? null : (Number) JSONValue.parse(number);
                    final Object result = n == null ? m.invoke(controller)
                            : m.invoke(controller, m.getParameterTypes()[0] == int.class ? (Object) n.intValue() : n.doubleValue());
                    if (m.getReturnType() != void.class)
                        System.out.println("  " + name + ": " + JSONValue.toJSONString(result));
                    return;
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        throw new IllegalArgumentException("no method " + name + (number == null ? "()" : "(number)"));
    }
}
