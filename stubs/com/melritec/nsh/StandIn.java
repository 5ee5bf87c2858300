package com.melritec.nsh;

// Stands in for the engine's native library (libnsh), which this project does not have. It is
// plain: it reads a bundle script (README, "The bundle format"), submits its batches, prints every
// call it gets, answers queries from what the bundle declares and runs the bundle's steps. It
// computes nothing that is the host's job.

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** One engine instance (one NshView) of the stand-in, and the stand-in's shared state. */
public final class StandIn {
  /**
   * Every call the Java side made and every submit and step of the stand-in, in order. Tests read it
   * while other threads add to it, so it is copied on write: a reader walks a snapshot.
   */
  public static final List<String> LOG = new CopyOnWriteArrayList<>();
  /** The engine created last; calls that carry no view handle (Net, Permissions, …) go to it. */
  static volatile StandIn current;
  /** A bundle script read in place of the next bundle loaded (see launch). */
  static volatile String override;
  private static final Map<Long, StandIn> LIVE = new ConcurrentHashMap<>();
  private static final AtomicLong HANDLES = new AtomicLong(0x1000);
  /** Mnemonics for the mount opcodes, at their numbers. */
  private static final List<String> OPS = List.of("create", "insert", "remove", "delete", "frame",
      "style", "text", "events", "image", "scrollConfig", "scrollContent", "scrollBy", "refreshing",
      "dynamic", "gestures", "input", "inputValue", "inputContent", "command", "viewProps",
      "layoutAnimation", "screenConfig", "modalConfig", "nativeProps", "sticky", "scrollBehavior",
      "direction", "trackStates", "drawing", "component", "componentProps", "overflow", "a11yLabel",
      "appearance", "componentSlots", "shader", "shaderTransition", "shaderInput", "navShader");

  final long handle;
  final NshView view;
  final float density;
  private final Map<String, List<List<String>>> batches = new LinkedHashMap<>();
  private final List<List<String>> rules = new ArrayList<>(), steps = new ArrayList<>();
  private final Map<String, Deque<float[]>> outputs = new HashMap<>();
  private final Set<String> pans = new HashSet<>();
  /** Calls (kind, node) in arrival order; `early` holds those before the bundle is loaded. */
  private final List<String[]> seen = new ArrayList<>();
  private List<String[]> early = new ArrayList<>();
  private int awaited;
  private Object result;
  private volatile boolean loaded;
  private final CountDownLatch done = new CountDownLatch(1);

  private StandIn(NshView view, float density) {
    this.handle = HANDLES.incrementAndGet();
    this.view = view;
    this.density = density;
  }

  static long create(NshView view, float density) {
    StandIn engine = new StandIn(view, density);
    LIVE.put(engine.handle, engine);
    current = engine;
    return engine.handle;
  }

  static void destroy(long handle) {
    LIVE.remove(handle);
  }

  static StandIn of(long handle) {
    return LIVE.get(handle);
  }

  /**
   * Prints a call that reached the engine and matches it against the bundle's rules; true when a
   * rule took it. `names` is the call's name and then its arguments' names. A call on a dropped
   * handle does nothing; handle -1 means the engine created last (calls without a view handle).
   */
  static boolean call(long handle, String names, Object... args) {
    StandIn engine = handle == -1 ? current : LIVE.get(handle);
    if (engine == null && handle != -1) return false;
    String[] name = names.split(" ");
    StringBuilder line = new StringBuilder(name[0]).append('(');
    String kind = name[0];
    for (int i = 0; i < args.length; i++) {
      line.append(i > 0 ? ", " : "").append(name[i + 1]).append('=').append(show(args[i]));
      if (name[i + 1].equals("kind")) kind = String.valueOf(args[i]);
    }
    print(line.append(')').toString());
    return engine != null && engine.match(kind, args.length > 0 ? String.valueOf(args[0]) : "");
  }

  static void print(String line) {
    LOG.add(line);
    System.out.println("nsh> " + line);
  }

  private synchronized boolean match(String kind, String node) {
    if (early != null) {
      early.add(new String[] {kind, node});
      return false;
    }
    seen.add(new String[] {kind, node});
    notifyAll();
    boolean taken = false;
    for (List<String> rule : rules) {
      if (!rule.get(1).equals(kind) || !rule.get(2).equals("*") && !rule.get(2).equals(node)) continue;
      taken = true;
      if (rule.size() > 4) submit(rule.get(4));
    }
    return taken;
  }

  /** Reads the bundle, submits its first batch, handles the calls kept so far and starts the steps. */
  void load(byte[] source) {
    String script = override != null ? override : new String(source, StandardCharsets.UTF_8);
    override = null;
    loaded = true;
    try {
      parse(script);
    } catch (RuntimeException bad) {
      print("load failed: " + bad);
      done.countDown();
      throw bad;
    }
    if (!batches.isEmpty()) submit(batches.keySet().iterator().next());
    List<String[]> before;
    synchronized (this) {
      before = early;
      early = null;
    }
    for (String[] call : before) match(call[0], call[1]);
    new Thread(this::runSteps, "nsh steps").start();
  }

  private void parse(String script) {
    batches.clear();
    rules.clear();
    steps.clear();
    outputs.clear();
    pans.clear();
    List<List<String>> batch = null;
    int number = 0;
    for (String text : script.split("\n")) {
      number++;
      List<String> line = tokens(text, " \t\r");
      if (line.isEmpty()) continue;
      String head = line.get(0);
      if (batch != null) {
        if (head.equals("end")) batch = null;
        else batch.add(line);
        continue;
      }
      switch (head) {
        case "batch" -> batches.put(line.get(1), batch = new ArrayList<>());
        case "on" -> {
          line.set(1, kind(line.get(1)));
          rules.add(line);
        }
        case "step" -> steps.add(line);
        case "outputs" -> {
          List<Integer> words = new ArrayList<>();
          for (String word : line.subList(2, line.size())) word(word, null, words);
          float[] out = new float[words.size()];
          for (int i = 0; i < out.length; i++) out[i] = Float.intBitsToFloat(words.get(i));
          outputs.computeIfAbsent(line.get(1), k -> new ArrayDeque<>()).add(out);
        }
        case "hasPan" -> pans.addAll(line.subList(1, line.size()));
        case "components" -> { }
        default -> throw new IllegalArgumentException("bundle line " + number + ": " + text);
      }
    }
  }

  /** An event kind named by Native's constant becomes its number; other kinds are call names. */
  private static String kind(String name) {
    try {
      return String.valueOf(Native.class.getDeclaredField(name).getInt(null));
    } catch (ReflectiveOperationException notConstant) {
      return name;
    }
  }

  /** The names a bundle declares with `components`, read before it is loaded. */
  static String[] componentNames(NshView view) {
    String script = override;
    try {
      if (script == null) script = new String(Net.readAll(
          view.getContext().getAssets().open("nsh/bundle.nshc")), StandardCharsets.UTF_8);
    } catch (java.io.IOException absent) {
      return null;
    }
    List<String> names = new ArrayList<>();
    for (String text : script.split("\n")) {
      List<String> line = tokens(text, " \t\r");
      if (!line.isEmpty() && line.get(0).equals("components")) names.addAll(line.subList(1, line.size()));
    }
    return names.isEmpty() ? null : names.toArray(new String[0]);
  }

  /** The next queued outputs for a query, or null. */
  synchronized float[] outputs(String query) {
    Deque<float[]> queue = outputs.get(query);
    return queue == null ? null : queue.poll();
  }

  boolean hasPan(int id) {
    return pans.contains(String.valueOf(id));
  }

  /** Builds the named batch and hands it to the view, as the engine does. */
  void submit(String name) {
    List<List<String>> lines = batches.get(name);
    if (lines == null) throw new IllegalArgumentException("no batch " + name);
    List<Object> strings = new ArrayList<>();
    List<Integer> words = new ArrayList<>();
    for (List<String> line : lines) {
      for (int i = 0; i < line.size(); i++) {
        String word = line.get(i);
        if (i == 0 && OPS.contains(word)) words.add(OPS.indexOf(word));
        else if (word.equals("para")) i = para(line, i, strings, words);
        else if (word.equals("bytes")) {
          // `bytes "data:…"`: the index of a new byte[] entry (audio).
          strings.add(data(unquote(line.get(++i))));
          words.add(strings.size() - 1);
        }
        else word(word, strings, words);
      }
    }
    ByteBuffer ops = ByteBuffer.allocate(words.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (int word : words) ops.putInt(word);
    print("submit " + name);
    view.submit(ops.array(), strings.toArray(), System.nanoTime());
  }

  private static void word(String word, List<Object> strings, List<Integer> words) {
    int star = word.lastIndexOf('*');
    if (star > 0 && !word.endsWith("\"")) {
      for (int n = Integer.parseInt(word.substring(star + 1)); n > 0; n--) word(word.substring(0, star), strings, words);
    } else words.add(value(word, strings));
  }

  /** One mount word: an int, a float, a colour, or the index of a new strings entry. */
  private static int value(String word, List<Object> strings) {
    if (word.startsWith("\"")) {
      strings.add(unquote(word));
      return strings.size() - 1;
    }
    if (word.equals("-")) return -1;
    if (word.equals("true") || word.equals("false")) return word.equals("true") ? 1 : 0;
    if (word.startsWith("#")) {
      long argb = Long.parseLong(word.substring(1), 16);
      return (int) (word.length() == 7 ? argb | 0xFF000000L : argb);
    }
    if (word.startsWith("0x")) return (int) Long.parseLong(word.substring(2), 16);
    if (word.endsWith("f") || word.contains(".")) return Float.floatToRawIntBits(Float.parseFloat(word));
    return Integer.parseInt(word);
  }

  /**
   * `para "text" [size S] [colour C] [weight W] [style BITS] [decoration C] [line H] [from N]… [width W] [align FLAGS]
   * [lines N] [ellipsis E]`: a Layout made as the engine makes it. `from N` ends the span at N and
   * starts one like it that the keys after it change. Laid out `width` wide when given.
   */
  private int para(List<String> line, int i, List<Object> strings, List<Integer> words) {
    String text = unquote(line.get(++i));
    float width = Float.NaN;
    int flags = 0, lines = 0, ellipsis = 0;
    int[] span = {0, text.length(), 400, 0, 0xFF000000, 0, -1, 0, 0, 0, 0};
    float[] slot = {16f, 0f, 0f, 0f, Float.NaN, 0f, 0f, 0f};
    List<int[]> spans = new ArrayList<>(List.of(span));
    List<float[]> slots = new ArrayList<>(List.of(slot));
    for (; i + 2 < line.size() && List.of("size", "colour", "weight", "style", "decoration", "line", "from", "width", "align",
        "lines", "ellipsis").contains(line.get(i + 1)); i += 2) {
      String value = line.get(i + 2);
      switch (line.get(i + 1)) {
        case "size" -> slot[0] = Float.parseFloat(value);
        case "colour" -> span[4] = value(value, strings);
        case "weight" -> span[2] = Integer.parseInt(value);
        case "style" -> span[3] = Integer.parseInt(value);
        case "decoration" -> span[5] = value(value, strings);
        case "line" -> slot[1] = Float.parseFloat(value);
        case "from" -> {
          span[1] = Integer.parseInt(value);
          spans.add(span = span.clone());
          slots.add(slot = slot.clone());
          span[0] = span[1];
          span[1] = text.length();
        }
        case "align" -> flags = Integer.parseInt(value);
        case "lines" -> lines = Integer.parseInt(value);
        case "ellipsis" -> ellipsis = Integer.parseInt(value);
        default -> width = Float.parseFloat(value);
      }
    }
    int[] spanWords = new int[spans.size() * 11];
    float[] slotWords = new float[slots.size() * 8];
    for (int k = 0; k < spans.size(); k++) {
      System.arraycopy(spans.get(k), 0, spanWords, k * 11, 11);
      System.arraycopy(slots.get(k), 0, slotWords, k * 8, 8);
    }
    Object prepared = TextLayouts.prepare(text, spanWords, slotWords, new String[0], flags, lines, ellipsis, density,
        0f, 0, 0f, 0f, 0f, new float[0]);
    long measured = TextLayouts.measure(prepared, width);
    strings.add(TextLayouts.layout(prepared, Float.isNaN(width) ? Float.intBitsToFloat((int) (measured >>> 32))
        : width, Float.intBitsToFloat((int) measured)));
    words.add(strings.size() - 1);
    return i;
  }

  private void runSteps() {
    try {
      // Steps start once the view is laid out in its window and that window has focus, as a person
      // acts only on a shown app (launch's idle may otherwise run them before the focus arrives).
      for (int i = 0; i < 1000 && !Boolean.TRUE.equals(onMain(() -> view.isLaidOut() && view.getWidth() > 0 && view.hasWindowFocus())); i++) {
        Thread.sleep(10);
      }
      for (List<String> step : steps) step(step.get(1), step.subList(2, step.size()));
    } catch (Throwable failure) {
      print("step failed: " + (failure instanceof InvocationTargetException ? failure.getCause() : failure));
    } finally {
      done.countDown();
    }
  }

  private void step(String name, List<String> args) throws Exception {
    print("step " + name + " " + String.join(" ", args));
    Object out = null;
    switch (name) {
      case "wait" -> Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(args.get(0))));
      case "submit" -> submit(args.get(0));
      case "await" -> await(kind(args.get(0)), args.get(1), args.size() > 2 ? Long.parseLong(args.get(2)) : 5000);
      case "tap" -> {
        float[] at = TestAgent.bounds(view, Integer.parseInt(args.get(0)));
        if (at == null) throw new IllegalStateException("node " + args.get(0) + " is not shown");
        TestAgent.touch(view, MotionEvent.ACTION_DOWN, at[0] + at[2] / 2, at[1] + at[3] / 2);
        TestAgent.touch(view, MotionEvent.ACTION_UP, at[0] + at[2] / 2, at[1] + at[3] / 2);
      }
      default -> out = invoke(name, args);
    }
    result = out;
    if (out != null) print("step " + name + " = " + show(out));
  }

  /** Waits until a call of that kind (and node, or *) arrives after the one the last await saw. */
  private synchronized void await(String kind, String node, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    for (;;) {
      while (awaited < seen.size()) {
        String[] call = seen.get(awaited++);
        if (call[0].equals(kind) && (node.equals("*") || call[1].equals(node))) return;
      }
      long left = end - System.currentTimeMillis();
      if (left <= 0) throw new IllegalStateException("no " + kind + " " + node + " within " + ms + " ms");
      wait(left);
    }
  }

  /**
   * Calls an engine-facing entry point: `Class.method` in this package (or a full class name), or
   * a bare method name of TestAgent or NshView. An NshView parameter in front is this view.
   */
  private Object invoke(String name, List<String> args) throws Exception {
    int dot = name.lastIndexOf('.');
    String owner = name.substring(0, Math.max(dot, 0));
    List<Class<?>> owners = dot < 0 ? List.of(TestAgent.class, NshView.class) : List.of(Class.forName(
        owner.contains(".") ? owner : "com.melritec.nsh." + owner, true, StandIn.class.getClassLoader()));
    for (Class<?> type : owners) {
      for (Method method : type.getDeclaredMethods()) {
        Class<?>[] types = method.getParameterTypes();
        int own = types.length > 0 && types[0] == NshView.class ? 1 : 0;
        if (!method.getName().equals(name.substring(dot + 1)) || types.length != args.size() + own) continue;
        Object[] values = new Object[types.length];
        if (own == 1) values[0] = view;
        for (int i = own; i < types.length; i++) values[i] = convert(args.get(i - own), types[i]);
        method.setAccessible(true);
        return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : view, values);
      }
    }
    throw new NoSuchMethodException(name + " taking " + args.size() + " arguments");
  }

  private Object convert(String word, Class<?> type) throws Exception {
    if (word.equals("$")) return result;
    if (word.matches("\\$\\d+")) return convert(String.valueOf(Array.get(result, Integer.parseInt(word.substring(1)))), type);
    if (word.equals("null")) return null;
    if (type.isArray() && word.startsWith("[")) {
      List<String> items = tokens(word.substring(1, word.length() - 1), " \t,");
      Object array = Array.newInstance(type.getComponentType(), items.size());
      for (int i = 0; i < items.size(); i++) Array.set(array, i, convert(items.get(i), type.getComponentType()));
      return array;
    }
    String text = unquote(word);
    if (type == String.class || type == Object.class || type == CharSequence.class) return text;
    if (type == byte[].class) return text.startsWith("data:") ? data(text) : text.getBytes(StandardCharsets.UTF_8);
    if (type == Intent.class) return Intent.parseUri(text, 0);
    if (type == Uri.class) return Uri.parse(text);
    if (type == boolean.class) return Boolean.parseBoolean(word);
    if (type == long.class) return Long.parseLong(word);
    if (type == float.class) return Float.parseFloat(word);
    if (type == double.class) return Double.parseDouble(word);
    if (type == int.class) return value(word, null);
    throw new IllegalArgumentException("cannot pass " + word + " as " + type.getSimpleName());
  }

  /** The bytes of a data: URI (base64 or percent-encoded); null for anything else. */
  static byte[] data(String uri) {
    int comma = uri.indexOf(',');
    if (!uri.startsWith("data:") || comma < 0) return null;
    String body = uri.substring(comma + 1);
    return uri.substring(0, comma).endsWith(";base64") ? Base64.getMimeDecoder().decode(body)
        : Uri.decode(body).getBytes(StandardCharsets.UTF_8);
  }

  /** Splits a line at the separators, keeping "quoted" and [bracketed] words whole; `# ` starts a comment. */
  static List<String> tokens(String line, String separators) {
    List<String> out = new ArrayList<>();
    StringBuilder word = null;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (word == null && c == '#' && (i + 1 == line.length() || Character.isWhitespace(line.charAt(i + 1)))) break;
      if (separators.indexOf(c) >= 0) {
        if (word != null) out.add(word.toString());
        word = null;
        continue;
      }
      if (word == null) word = new StringBuilder();
      int end = c == '"' || c == '[' ? close(line, i) : i;
      word.append(line, i, end + 1);
      i = end;
    }
    if (word != null) out.add(word.toString());
    return out;
  }

  private static int close(String line, int i) {
    char open = line.charAt(i);
    for (int j = i + 1; j < line.length(); j++) {
      char c = line.charAt(j);
      if (open == '"' && c == '\\') j++;
      else if (c == (open == '"' ? '"' : ']')) return j;
      else if (open == '[' && c == '"') j = close(line, j);
    }
    throw new IllegalArgumentException("unclosed " + open + " in: " + line);
  }

  /** A "quoted" word's text, with \n, \t and \x for any other x; any other word as it is. */
  static String unquote(String word) {
    if (!word.startsWith("\"")) return word;
    StringBuilder out = new StringBuilder();
    for (int i = 1; i < word.length() - 1; i++) {
      char c = word.charAt(i);
      if (c == '\\') c = switch (c = word.charAt(++i)) { case 'n' -> '\n'; case 't' -> '\t'; default -> c; };
      out.append(c);
    }
    return out.toString();
  }

  static String show(Object value) {
    if (value instanceof String) return "\"" + ((String) value).replace("\n", "\\n") + "\"";
    if (value instanceof byte[]) return "<" + ((byte[]) value).length + " bytes>";
    if (value == null || !value.getClass().isArray()) return String.valueOf(value);
    StringBuilder out = new StringBuilder("[");
    for (int i = 0; i < Array.getLength(value); i++) out.append(i > 0 ? ", " : "").append(show(Array.get(value, i)));
    return out.append(']').toString();
  }

  static <T> T onMain(Callable<T> work) throws Exception {
    if (Looper.myLooper() == Looper.getMainLooper()) return work.call();
    FutureTask<T> task = new FutureTask<>(work);
    new Handler(Looper.getMainLooper()).post(task);
    return task.get(60, TimeUnit.SECONDS);
  }

  // For tests and the start.

  /**
   * Launches AppActivity (with the intent, or none) on a bundle script, a classpath resource or a
   * file (null: the APK's own nsh/bundle.nshc), gives its window focus as a device does, and waits
   * until the bundle's steps have run.
   */
  public static ActivityController<AppActivity> launch(String bundle, Intent intent) throws Exception {
    return launch(AppActivity.class, bundle, intent);
  }

  /** Launches another activity (one that embeds NshView) the same way. */
  public static <T extends Activity> ActivityController<T> launch(Class<T> type, String bundle, Intent intent) throws Exception {
    LOG.clear();
    // Each launch is a new process: Robolectric makes a new application for each test but keeps the
    // app's static fields, so those that hold on to an earlier application are cleared.
    ReflectionHelpers.setStaticField(Class.forName("com.melritec.nsh.NshView$Lifecycles"), "registered", null);
    ReflectionHelpers.setStaticField(Permissions.class, "application", null);
    ReflectionHelpers.setStaticField(Permissions.class, "front", new java.lang.ref.WeakReference<Activity>(null));
    ReflectionHelpers.setStaticField(NetworkState.class, "registered", null);
    // The main thread's animation handler too, whose frames went to an earlier test's Choreographer.
    onMain(() -> { ((ThreadLocal<?>) ReflectionHelpers.getStaticField(Class.forName("android.animation.AnimationHandler"), "sAnimatorHandler")).remove(); return null; });
    if (bundle != null) {
      InputStream in = StandIn.class.getClassLoader().getResourceAsStream(bundle);
      override = new String(Net.readAll(in != null ? in : new FileInputStream(bundle)), StandardCharsets.UTF_8);
    }
    ActivityController<T> app = onMain(() -> Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
    awaitSteps();
    return app;
  }

  /** Waits for the current engine's steps, then for the main thread to run what they posted. */
  public static void awaitSteps() throws Exception {
    if (current.loaded) current.done.await(60, TimeUnit.SECONDS);
    onMain(() -> null);
  }

  /** The mounted view tree: class, node id, frame in window px, and the text of text boxes. */
  public static String tree() throws Exception {
    return onMain(() -> {
      StringBuilder out = new StringBuilder();
      tree(current.view, "", out);
      return out.toString();
    });
  }

  private static void tree(View view, String indent, StringBuilder out) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    out.append(indent).append(view.getClass().getSimpleName());
    if (view instanceof Node) out.append(" #").append(((Node) view).nodeId());
    out.append(" [").append(at[0]).append(',').append(at[1]).append(' ').append(view.getWidth())
        .append('x').append(view.getHeight()).append(']');
    if (view instanceof TextBox && ((TextBox) view).layout() != null) {
      out.append(" \"").append(((TextBox) view).layout().getText()).append('"');
    }
    out.append('\n');
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
    }
  }
}
