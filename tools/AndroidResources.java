/*
 * main drives the build in one pass. It unpacks and patches each AAR, gathers every res directory
 * into one aapt command, runs it, then turns aapt's R.txt into per-package R classes and scans the
 * app's layouts for binding classes. fixForAapt1 and declareIds rewrite resource XML in place, so
 * they run before the main aapt call, and fw-extra.apk is built first because that call links
 * against it. The order in which -S directories join the shared command list decides which copy of
 * a resource wins. The packages list and rTxt map, filled while unpacking, decide which R classes
 * are written and what each holds.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin as a single-file Java program (JDK 11+), no extra tools needed:
 *  1. unpacks every AAR listed in target/aars.classpath (written by dependency:build-classpath, in Maven's
 *     resolution order) into target/aars/NAME/, and the classes of its classes.jar and libs/*.jar into
 *     target/classes, so they are on the Kotlin/Java compile classpath and on the test classpath;
 *  2. compiles src/main/res plus the res/ of every AAR with aapt v1 into target/resources.apk and writes R.java
 *     for the app package and for every library package that has resources;
 *  3. generates a view binding class for every layout, as Android's build does (snake_case -> CamelCaseBinding);
 *  4. writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
 * Args: basedir buildDir appPackage
 */
public class AndroidResources {
  /**
   * The framework resources every aapt call links against with -I; the ANDROID_FRAMEWORK_RES
   * environment variable replaces this default path when set.
   */
  static final String FRAMEWORK = System.getenv().getOrDefault("ANDROID_FRAMEWORK_RES",
      "/usr/share/android-framework-res/framework-res.apk");

  public static void main(String[] a) throws Exception {
    Path base = Paths.get(a[0]), target = Paths.get(a[1]);
    String appPackage = a[2];
    // Checked before any file is touched, so a missing framework APK leaves the previous build
    // output as it was.
    if (!Files.exists(Paths.get(FRAMEWORK)))
      throw new IllegalStateException(FRAMEWORK + " missing: apt-get install -y aapt android-framework-res");
    Path classes = target.resolve("classes"), aarsDir = target.resolve("aars"), gen = target.resolve("generated-sources/r");
    Path assets = target.resolve("merged-assets");
    // Generated sources and merged assets are rebuilt from scratch each run, so files from a
    // removed layout or AAR do not linger; target/classes and the unpacked AARs are kept and
    // reused.
    deleteTree(gen); deleteTree(assets);
    Files.createDirectories(classes); Files.createDirectories(gen); Files.createDirectories(assets);
    // App assets are copied first, and copyTree never overwrites, so an app asset beats an AAR
    // asset at the same path, and among AARs the earliest on the classpath wins.
    if (Files.isDirectory(base.resolve("src/main/assets"))) copyTree(base.resolve("src/main/assets"), assets);

    // -m writes R.java into the -J directory, and --auto-add-overlay lets a later -S directory add
    // resources that earlier ones lack instead of failing.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
        "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
        "-S", base.resolve("src/main/res").toString()));   // first -S wins: app, then AARs nearest first
    Path appIds = target.resolve("generated-res/app-ids");
    deleteTree(appIds);
    // declareIds writes nothing when no id is missing, and appIds was just deleted, so the
    // directory exists only when ids had to be declared; that is what the exists check tests.
    declareIds(base.resolve("src/main/res"), appIds.resolve("values/ids.xml"));
    if (Files.exists(appIds)) { cmd.add("-S"); cmd.add(appIds.toString()); }
    List<String> packages = new ArrayList<>();
    Map<String, Path> rTxt = new HashMap<>();
    String cp = Files.readString(target.resolve("aars.classpath")).trim();
    // An empty classpath file means no AARs; otherwise entries are split on the platform path
    // separator, ':' on Unix.
    for (String f : cp.isEmpty() ? new String[0] : cp.split(Pattern.quote(File.pathSeparator))) {
      Path aar = Paths.get(f);
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = aarsDir.resolve(name);
      Path stamp = dir.resolve(".unpacked");
      // An AAR is re-unpacked only when its stamp is missing or older than the AAR. The stamp is
      // written last, so a run that fails mid-unpack unpacks again next time. fixForAapt1 edits
      // files in place, so it runs only on a fresh copy and its edits persist in the cache.
      if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        deleteTree(dir);
        unzip(aar, dir);
        if (Files.isDirectory(dir.resolve("res"))) fixForAapt1(dir.resolve("res"));
        Files.writeString(stamp, "");
      }
      // classes.jar and libs/*.jar -> target/classes
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs")))
        try (var s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
      // Jars are unzipped into target/classes on every run with replacement, so for a duplicated
      // class file the AAR later in classpath order wins.
      for (Path j : jars) unzip(j, classes);
      if (Files.isDirectory(dir.resolve("assets"))) copyTree(dir.resolve("assets"), assets);
      Path res = dir.resolve("res");
      // A res tree holding only empty directories is not handed to aapt.
      if (Files.isDirectory(res) && hasFiles(res)) {
        cmd.add("-S"); cmd.add(res.toString());
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
        // Only the first package="..." in the manifest counts. A package already listed, or equal
        // to the app's, gets no second R class, and rTxt keeps the R.txt of the first AAR with
        // that package.
        if (m.find() && !packages.contains(m.group(1)) && !m.group(1).equals(appPackage)) {
          packages.add(m.group(1));
          rTxt.put(m.group(1), dir.resolve("R.txt"));
        }
      }
    }
    // Unzipping each jar overwrote the previous jar's manifest; the last one left is removed so no
    // jar's manifest ends up among the compiled classes.
    Files.deleteIfExists(classes.resolve("META-INF/MANIFEST.MF"));

    // a tiny "android" package (aapt -x => package id 0x01) declaring framework resources newer than API 29
    Path fwExtra = target.resolve("fw-extra.apk");
    run(List.of("aapt", "package", "-f", "-x", "-M", base.resolve("src/android/fw-extra/AndroidManifest.xml").toString(),
        "-S", base.resolve("src/android/fw-extra/res").toString(), "-F", fwExtra.toString()));

    Path rawR = target.resolve("aapt-r");
    // Recreated empty so the R.txt read below comes from this run only.
    deleteTree(rawR); Files.createDirectories(rawR);
    // Both the framework APK and fw-extra.apk are linked; --output-text-symbols writes R.txt into
    // the same directory as the raw R.java.
    cmd.addAll(List.of("-A", assets.toString(), "-I", FRAMEWORK, "-I", fwExtra.toString(),
        "-J", rawR.toString(),
        "--output-text-symbols", rawR.toString(), "-F", target.resolve("resources.apk").toString()));
    run(cmd);
    // aapt's --extra-packages would copy the whole R (all ~8k ids, with javadoc) into every library package
    // (150 MB of sources, slow javac and kapt). Write compact R.java files from the final R.txt instead:
    // the app gets every symbol, each library only those listed in its own R.txt (as AGP does).
    List<String[]> symbols = new ArrayList<>();   // {javaType, class, name, value}
    for (String line : Files.readAllLines(rawR.resolve("R.txt"))) {
      // R.txt lines read "type class name value"; the limit of 4 keeps an int[] value with spaces
      // whole, e.g. "int[] styleable Foo { 0x7f010001, 0x7f010002 }" gives "{ 0x7f010001,
      // 0x7f010002 }" as the fourth field. Shorter lines are skipped.
      String[] f = line.split(" ", 4);
      if (f.length == 4) symbols.add(f);
    }
    // A null filter gives the app every symbol.
    writeR(gen, appPackage, symbols, null);
    for (String pkg : packages) {
      Set<String> wanted = new HashSet<>();
      Path libR = rTxt.get(pkg);
      if (libR != null && Files.exists(libR))
        for (String line : Files.readAllLines(libR)) {
          String[] f = line.split(" ", 4);
          // Keys pair class and name, e.g. "string/app_name", the same form writeR checks.
          if (f.length == 4) wanted.add(f[1] + "/" + f[2]);
        }
      // A library with no R.txt gets a null filter and so every symbol, not an empty R.
      writeR(gen, pkg, symbols, libR != null && Files.exists(libR) ? wanted : null);
    }

    writeBindings(base.resolve("src/main/res"), gen, appPackage);

    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // Written under test-classes so Robolectric finds it on the test classpath; it points at the
    // app manifest, the compiled resources.apk and the package whose R to use.
    Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
        + "android_resource_apk=" + target.resolve("resources.apk") + "\n"
        + "android_custom_package=" + appPackage + "\n");
    System.out.println("[aapt] resources.apk from app + " + packages.size() + " library res dirs; R for "
        + appPackage + " and " + String.join(", ", packages));
  }

  /** Rewrites what AGP's aapt2 accepts in an AAR's res/ but aapt v1 rejects. */
  static void fixForAapt1(Path res) throws IOException {
    // Macros are collected from every values file of this AAR before any reference is replaced, so
    // a reference in any XML file, layouts included, can be resolved in the second pass.
    Map<String, String> macros = new HashMap<>();
    List<Path> xmls = new ArrayList<>();
    try (var s = Files.walk(res)) { s.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add); }
    Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    Pattern id = Pattern.compile("<id name=\"([^\"]+)\"\\s*(/>|>[^<]*</id>)");
    Pattern styleable = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>");
    Pattern attr = Pattern.compile("(?s)\\s*<attr\\b[^>]*?\\bname=\"([^\"]+)\"(?:[^>]*/>|[^>]*>.*?</attr>)");
    Pattern androidAttrFormat = Pattern.compile("(<attr\\b[^>]*?)\\s+format=\"[^\"]*\"([^>]*?\\bname=\"android:)|(<attr\\b[^>]*?\\bname=\"android:[^\"]*\"[^>]*?)\\s+format=\"[^\"]*\"");
    Pattern fractionDimen = Pattern.compile("<dimen name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>");
    for (Path x : xmls) {
      // Only files in values* directories get these rewrites; the other XML files are touched only
      // for macro references below.
      if (!x.getParent().getFileName().toString().startsWith("values")) continue;
      String s = read(x), t = s;
      Matcher m = macro.matcher(t);
      while (m.find()) macros.put(m.group(1), m.group(2));
      t = macro.matcher(t).replaceAll("");                                    // <macro> (aapt2, API 31): inlined below
      // Both the self-closing and the content form become an empty id item; any text inside <id>
      // is dropped.
      t = id.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");         // <id name=../> -> <item type="id" ../>
      // Two alternatives cover format= before or after name="android:..."; the format attribute is
      // cut and the rest kept, e.g. <attr format="color" name="android:textColor"/> becomes <attr
      // name="android:textColor"/>.
      t = androidAttrFormat.matcher(t).replaceAll(r -> Matcher.quoteReplacement(  // format= on android: attrs (redefinition)
          r.group(1) != null ? r.group(1) + r.group(2) : r.group(3)));
      // e.g. <dimen name="w">30%p</dimen> becomes <item name="w" type="dimen"
      // format="fraction">30%p</item>.
      t = fractionDimen.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>"); // 30% dimen
      StringBuilder sb = new StringBuilder();                                  // duplicate <attr> in one styleable
      Matcher ds = styleable.matcher(t);
      while (ds.find()) {
        Set<String> seen = new HashSet<>();
        StringBuilder block = new StringBuilder();
        // Within each declare-styleable, only the first <attr> of each name is kept; a later one
        // is replaced by nothing, along with its leading whitespace, while text between attrs is
        // carried over by appendReplacement.
        Matcher am = attr.matcher(ds.group());
        while (am.find()) am.appendReplacement(block, seen.add(am.group(1)) ? Matcher.quoteReplacement(am.group()) : "");
        am.appendTail(block);
        ds.appendReplacement(sb, Matcher.quoteReplacement(block.toString()));
      }
      ds.appendTail(sb);
      t = sb.toString();
      // Files are rewritten only when a pattern changed them.
      if (!t.equals(s)) write(x, t);
    }
    // Runs after the <id> rewrite so ids just turned into <item type="id"> count as declared.
    declareIds(res, res.resolve("values/aapt1-ids.xml"));
    if (macros.isEmpty()) return;
    Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    for (Path x : xmls) {
      String s = read(x);
      if (!s.contains("@macro/")) continue;
      // An unknown macro name is left as the original reference.
      write(x, ref.matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group()))));
    }
  }

  /** aapt v1 rejects a forward reference @id/x to an id that a later element creates with @+id/x: declare them all. */
  static void declareIds(Path res, Path out) throws IOException {
    // A TreeSet keeps the generated file's entries in sorted order from run to run.
    Set<String> created = new TreeSet<>(), declared = new HashSet<>();
    Pattern plus = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    Pattern item = Pattern.compile("<item[^>]*type=\"id\"[^>]*>|<item[^>]*name=\"[^\"]+\"[^>]*type=\"id\"[^>]*>");
    Pattern name = Pattern.compile("name=\"([^\"]+)\"");
    try (var s = Files.walk(res)) {
      for (Path x : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml"))::iterator) {
        String t = read(x);
        // Values files supply ids that are already declared; every other XML file supplies the
        // @+id names it creates.
        if (x.getParent().getFileName().toString().startsWith("values")) {
          Matcher m = item.matcher(t);
          while (m.find()) { Matcher n = name.matcher(m.group()); if (n.find()) declared.add(n.group(1)); }
        } else {
          Matcher m = plus.matcher(t);
          while (m.find()) created.add(m.group(1));
        }
      }
    }
    created.removeAll(declared);
    // No file is written when every created id is already declared; main relies on this.
    if (created.isEmpty()) return;
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (String id : created) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.createDirectories(out.getParent());
    Files.writeString(out, sb.append("</resources>\n"));
  }

  /** Layouts whose bindings live in the base library's package; the others go to com.game.boy.databinding. */
  static final Set<String> LIBRARY_LAYOUTS = Set.of("loading_view", "loading_view_ds", "setting_fragment", "store_fragment");
  static final Set<String> VIEW_PACKAGE = Set.of("View", "ViewStub", "SurfaceView", "TextureView", "ViewGroup");

  /**
   * '_' and '.' are dropped and the next character is upper-cased, e.g. ("activity_main", true)
   * gives "ActivityMain" and ("btn_ok", false) gives "btnOk".
   */
  static String camel(String s, boolean upper) {
    StringBuilder b = new StringBuilder();
    boolean up = upper;
    for (char c : s.toCharArray()) {
      if (c == '_' || c == '.') { up = true; continue; }
      b.append(up ? Character.toUpperCase(c) : c);
      up = false;
    }
    return b.toString();
  }

  static String bindingPackage(String layout) {
    return LIBRARY_LAYOUTS.contains(layout) ? "co.solvaza.library.databinding" : "com.game.boy.databinding";
  }

  static String viewClass(String tag) {
    // A dotted tag is already a full class name; other bare tags fall back to android.widget, e.g.
    // "TextView" gives android.widget.TextView and "SurfaceView" gives android.view.SurfaceView.
    if (tag.contains(".")) return tag;
    if (VIEW_PACKAGE.contains(tag)) return "android.view." + tag;
    if (tag.equals("WebView")) return "android.webkit.WebView";
    return "android.widget." + tag;
  }

  /** ActivityMainBinding-style classes: a final field per view with an id, root, inflate and bind. */
  static void writeBindings(Path res, Path gen, String appPackage) throws IOException {
    Path dir = res.resolve("layout");
    if (!Files.isDirectory(dir)) return;
    // Matches opening tags only: closing tags begin with '/', so they are not matched.
    Pattern element = Pattern.compile("<([A-Za-z][A-Za-z0-9_.]*)\\b([^>]*)>");
    Pattern idAttr = Pattern.compile("android:id=\"@\\+?id/([A-Za-z0-9_]+)\"");
    Pattern layoutAttr = Pattern.compile("layout=\"@layout/([A-Za-z0-9_]+)\"");
    Pattern classAttr = Pattern.compile("\\bclass=\"([A-Za-z0-9_.$]+)\"");
    List<Path> layouts = new ArrayList<>();
    // Sorted so layouts are processed in the same order on every run.
    try (var s = Files.list(dir)) { s.filter(p -> p.toString().endsWith(".xml")).sorted().forEach(layouts::add); }
    for (Path x : layouts) {
      String layout = x.getFileName().toString().replaceFirst("\\.xml$", "");
      // Comments are removed first, so an id in commented-out XML makes no field.
      String xml = read(x).replaceAll("(?s)<!--.*?-->", "").replaceAll("<\\?xml[^>]*>", "");
      String cls = camel(layout, true) + "Binding", pkg = bindingPackage(layout);
      String rootType = null;
      Map<String, String> fields = new LinkedHashMap<>();
      Matcher m = element.matcher(xml);
      while (m.find()) {
        String tag = m.group(1), attrs = m.group(2);
        // These tags are not views, so they take no field and cannot be the root.
        if (tag.equals("requestFocus") || tag.equals("tag")) continue;
        String type;
        if (tag.equals("include")) {
          Matcher l = layoutAttr.matcher(attrs);
          // An include becomes the binding class of the included layout, or View when its layout
          // attribute is missing.
          type = l.find() ? bindingPackage(l.group(1)) + "." + camel(l.group(1), true) + "Binding" : "android.view.View";
        } else if (tag.equals("merge") || tag.equals("fragment") || tag.equals("androidx.fragment.app.FragmentContainerView")) {
          type = tag.equals("merge") || tag.equals("fragment") ? "android.view.View" : viewClass(tag);
        } else if (tag.equals("view")) {
          Matcher c = classAttr.matcher(attrs);
          type = c.find() ? c.group(1) : "android.view.View";
        } else type = viewClass(tag);
        // The first element decides the root type; a root include is typed View, since the
        // inflated root is a view, not a binding.
        if (rootType == null) rootType = tag.equals("include") ? "android.view.View" : type;
        Matcher i = idAttr.matcher(attrs);
        // Both @id and @+id count; when two elements share an id, the first one's type is kept.
        if (i.find()) fields.putIfAbsent(i.group(1), type);
      }
      // A layout with no element gets no binding class.
      if (rootType == null) continue;
      StringBuilder b = new StringBuilder("/* generated from res/layout/").append(layout)
          .append(".xml by tools/AndroidResources.java */\npackage ").append(pkg).append(";\n\n")
          .append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n")
          .append("import androidx.viewbinding.ViewBinding;\nimport ").append(appPackage).append(".R;\n\n")
          .append("public final class ").append(cls).append(" implements ViewBinding {\n  private final ")
          .append(rootType).append(" rootView;\n");
      for (var f : fields.entrySet()) b.append("  public final ").append(f.getValue()).append(' ').append(camel(f.getKey(), false)).append(";\n");
      b.append("\n  private ").append(cls).append("(View rootView) {\n    this.rootView = (").append(rootType).append(") rootView;\n");
      for (var f : fields.entrySet()) {
        String name = camel(f.getKey(), false), type = f.getValue();
        // Include fields are bound from the view with that id, and stay null when the view is
        // absent.
        if (type.endsWith("Binding"))
          b.append("    View ").append(name).append("View = rootView.findViewById(R.id.").append(f.getKey()).append(");\n    this.")
           .append(name).append(" = ").append(name).append("View == null ? null : ").append(type).append(".bind(").append(name).append("View);\n");
        else b.append("    this.").append(name).append(" = (").append(type).append(") rootView.findViewById(R.id.").append(f.getKey()).append(");\n");
      }
      // The one-argument inflate passes a null parent. The three-argument form always inflates
      // unattached and then adds the root itself when attachToParent is set, so bind always
      // receives the layout's own root.
      b.append("  }\n\n  @Override\n  public ").append(rootType).append(" getRoot() {\n    return rootView;\n  }\n\n")
       .append("  public static ").append(cls).append(" inflate(LayoutInflater inflater) {\n    return inflate(inflater, null, false);\n  }\n\n")
       .append("  public static ").append(cls).append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n")
       .append("    View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n")
       .append("    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n")
       .append("  public static ").append(cls).append(" bind(View rootView) {\n    return new ").append(cls).append("(rootView);\n  }\n}\n");
      Path out = gen.resolve(pkg.replace('.', '/')).resolve(cls + ".java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, b.toString());
    }
  }

  static void writeR(Path gen, String pkg, List<String[]> symbols, Set<String> wanted) throws IOException {
    // A TreeMap orders the inner classes by name; within a class, symbols keep R.txt order.
    Map<String, StringBuilder> classes = new TreeMap<>();
    for (String[] s : symbols) {
      if (wanted != null && !wanted.contains(s[1] + "/" + s[2])) continue;
      StringBuilder c = classes.computeIfAbsent(s[1], k -> new StringBuilder());
      c.append("    public static final ").append(s[0]).append(' ').append(s[2]).append(" = ")
       .append(s[0].equals("int[]") ? s[3].replace("{ ", "{").replace(" }", "}").replace("{", "{ ").replace("}", " }") : s[3])
       .append(";\n");
    }
    StringBuilder sb = new StringBuilder("/* generated from aapt's R.txt by tools/AndroidResources.java */\npackage ")
        .append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (var e : classes.entrySet())
      sb.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey())
        .append("() {}\n").append(e.getValue()).append("  }\n");
    Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, sb.append("}\n"));
  }

  /** Byte-exact text I/O (Latin-1): some AARs ship resource XML that is not valid UTF-8. */
  static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), java.nio.charset.StandardCharsets.ISO_8859_1); }
  static void write(Path p, String s) throws IOException { Files.write(p, s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)); }

  static void run(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // All output is read before waitFor, so aapt cannot stall on a full pipe; stderr is merged
    // into that same stream.
    String out = new String(p.getInputStream().readAllBytes());
    int rc = p.waitFor();
    for (String line : out.split("\n"))   // harmless noise from stacking fw-extra.apk on framework-res.apk
      if (!line.isBlank() && !line.contains("entry count inconsistent") && !line.contains("is beyond type entryCount")
          && !line.contains("Entry identifier 0x") && !line.contains("Package not found for resource #01"))
        System.out.println("[aapt] " + line);
    // The filtered output has already been printed, so the failure message adds only the exit code
    // and the full command.
    if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));
  }

  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path out = dest.resolve(e.getName()).normalize();
        // An entry whose normalised path falls outside dest, such as one starting with "../", is
        // skipped.
        if (!out.startsWith(dest)) continue;
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static boolean hasFiles(Path dir) throws IOException {
    try (var s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (var s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        // The root itself relativizes to "" and so maps to the target root. An existing target
        // file is never replaced, so the first copy to reach a path wins.
        Path q = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(q);
        else if (!Files.exists(q)) Files.copy(p, q);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (var s = Files.walk(p)) {
      // Reverse order visits children before their directory, since Files.delete fails on a
      // non-empty directory.
      for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
    }
  }
}
