/*
 * Walks the Java sources, finds each R.layout reference by regex, inflates that layout into a
 * throwaway FrameLayout, and loads the class that binds it. PowerInflater annotations are read by
 * reflection and findViewById calls by regex. Together they give an id name and an expected type
 * for each binding, and expect looks each one up in the inflated tree. Failures go into the shared
 * problems list rather than being thrown, so the one final assertion reports them all.
 */
package com.jallafen.android.common;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lorretor.android.powerinflater.utils.PowerUtils;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Every layout the code names inflates and holds, with the right type, each view that the classes
 * inflating it bind (@PIView fields, @PIMethod view handlers, findViewById), by PowerInflater's
 * own id rules. The layout-to-class pairs are read from the sources, so new screens are covered.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Relative path, resolved against the working directory, so the test must run from the module
     * root.
     */
    private static final Path SRC = Paths.get("src/main/java");
    /**
     * Group 1 is the class built by a `new X(` that holds the layout before any semicolon, and
     * group 2 is the layout; the lookbehind skips android.R.layout. So "new CellView(this,
     * R.layout.view_cell)" gives CellView and view_cell, while "setContentView(R.layout.main)"
     * leaves group 1 null.
     */
    private static final Pattern LAYOUT = Pattern.compile("(?:new (\\w+)\\([^;]*?)?(?<!android\\.)R\\.layout\\.(\\w+)");
    private static final Pattern FIND = Pattern.compile("findViewById\\(\\s*R\\.id\\.(\\w+)");
    private static final String[] PREFIXES = {"setup", "onClick", "onCheckedChanged", "onItemSelected"};

    /** Views a layout may lack: "layout:id", or "layout:only:id,id" for the GroupCell variants. */
    private static final List<String> ABSENT = Arrays.asList(
            "fragment_login:nickname", "fragment_login:passwordConfirm", "fragment_signup:forgotPassword",
            "fragment_empty:userPointsView", "fragment_user_profile:profile",
            "fragment_log_workout_edit_workout:nameCellView", "fragment_viewpager:only:viewPager",
            "view_detail_cell:only:objNameComplex,objDetailsComplex,detailRating",
            "view_history_group_cell:only:objImageComplex,objNameComplex,objDetailsComplex",
            "view_tagged_user:only:objImageComplex,objNameComplex,objCheckComplex",
            "view_start_new_workout_plan:only:objImageComplex,objNameComplex,objDetailsComplex,detailRating,objCheckComplex,completionWrapper");

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> problems = new ArrayList<>();

    @Test
    public void layoutsHoldTheViewsTheirClassesBind() throws IOException {
        List<String> skipped = new ArrayList<>();
        int checked = 0;
        try (Stream<Path> files = Files.walk(SRC)) {
            // The Iterable cast turns the stream into a for-each loop, so readAllBytes may throw
            // IOException, which a lambda body could not.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                String src = new String(Files.readAllBytes(file), "UTF-8");
                String name = SRC.relativize(file).toString().replace('/', '.').replaceAll("\\.java$", "");
                Matcher m = LAYOUT.matcher(src);
                while (m.find()) {
                    String cls = m.group(1) == null ? name : resolve(m.group(1), src, name);
                    // A layout is inflated afresh for each reference; null means its failure is
                    // already recorded.
                    View root = inflate(m.group(2));
                    if (root == null) {
                        continue;
                    }
                    try {
                        // Source text goes along only when the file's own class binds the layout,
                        // so a constructed class is checked by its annotations alone. Loading
                        // without initializing runs no static initializers. Classes the test
                        // classpath lacks count as skipped, not as problems.
                        check(m.group(2), root, Class.forName(cls, false, getClass().getClassLoader()), m.group(1) == null ? src : "");
                        checked++;
                    } catch (ClassNotFoundException | NoClassDefFoundError e) {
                        skipped.add(cls);
                    }
                }
            }
        }
        System.out.println(checked + " layout bindings checked; not in the build, so not checked: " + skipped);
        assertTrue(String.join("\n", problems), problems.isEmpty());
    }

    private View inflate(String layout) {
        // getIdentifier gives 0 for an unknown name, and inflating id 0 throws
        // Resources.NotFoundException, which the catch records.
        int id = ctx.getResources().getIdentifier(layout, "layout", ctx.getPackageName());
        try {
            // Inflating into an attached parent lets a <merge> root inflate, and gives
            // findViewById a root above the layout's own top view.
            FrameLayout parent = new FrameLayout(ctx);
            LayoutInflater.from(ctx).inflate(id, parent, true);
            return parent;
        } catch (RuntimeException e) {
            problems.add(layout + " does not inflate: " + e);
            return null;
        }
    }

    private void check(String layout, View root, Class<?> cls, String src) {
        for (Field f : PowerUtils.getFields(cls, PIView.class)) {
            expect(layout, root, f.getAnnotation(PIView.class).id(), f.getName(), f.getType(), cls);
        }
        for (Method m : PowerUtils.getMethods(cls)) {
            for (String prefix : PREFIXES) {
                if (m.isAnnotationPresent(PIMethod.class) && m.getName().startsWith(prefix)) {
                    Class<?>[] params = m.getParameterTypes();
                    // The expected type is the handler's first parameter type, or any View for a
                    // handler without parameters.
                    expect(layout, root, m.getAnnotation(PIMethod.class).id(), PowerUtils.idName(m.getName(), prefix),
                            params.length > 0 ? params[0] : View.class, cls);
                }
            }
        }
        Matcher f = FIND.matcher(src);
        while (f.find()) {
            expect(layout, root, 0, f.group(1), View.class, cls);
        }
    }

    private void expect(String layout, View root, int id, String name, Class<?> type, Class<?> cls) {
        // A result of 0 means there is no such id resource, so the view counts as absent and the
        // message falls back to the raw name.
        id = PowerUtils.resolveId(ctx, id, name);
        String idName = id == 0 ? name : ctx.getResources().getResourceEntryName(id);
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) {
            if (!absentAllowed(layout, idName)) {
                problems.add(layout + " lacks " + idName + " (" + cls.getSimpleName() + ")");
            }
        } else if (!type.isInstance(view)) {
            problems.add(layout + ": " + idName + " is a " + view.getClass().getName() + ", " + cls.getSimpleName() + " binds a " + type.getName());
        }
    }

    private static boolean absentAllowed(String layout, String id) {
        for (String a : ABSENT) {
            String[] p = a.split(":");
            // "layout:id" allows exactly that id to be missing; "layout:only:a,b" allows any id
            // except a and b. For "fragment_viewpager:only:viewPager", a missing pager is still a
            // problem, but no other missing id is.
            if (p[0].equals(layout) && (p.length == 2 ? p[1].equals(id) : !Arrays.asList(p[2].split(",")).contains(id))) {
                return true;
            }
        }
        return false;
    }

    /** A class named in `new X(..., R.layout.y)`: imported, or in the file's package. */
    private static String resolve(String simple, String src, String file) {
        // Matches "import pkg.Simple;". A wildcard import or no import falls back to the file's
        // package: for file "com.x.Foo" and simple name "Bar" the result is "com.x.Bar".
        Matcher m = Pattern.compile("import ([\\w.]+\\." + simple + ");").matcher(src);
        return m.find() ? m.group(1) : file.substring(0, file.lastIndexOf('.') + 1) + simple;
    }
}
