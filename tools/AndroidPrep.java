// Build step run by app/pom.xml (exec-maven-plugin, generate-sources): what Android's Gradle plugin would do.
// - mirrors src/main/java into target/app-src, leaving out the packages the pom still excludes;
// - unzips every AAR's classes into target/classes and its res/ into target/android/aar-res;
// - pins the ids of the hand-written R.java files (public.xml) and links all resources with Debian's aapt;
// - compiles the library R classes aapt writes, and writes Robolectric's test_config.properties.
// Arguments are key=value: base, self (this file), src, res, assets, manifest, aars, androidAll, exclude (comma separated packages).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Prepares an Android app for a plain JVM build and Robolectric tests. main parses the arguments,
 * mirrors the sources, then hashes the inputs and returns early if nothing changed. Otherwise it
 * unpacks the AARs, records the resource names every res dir defines, pins the hand-written R.java
 * ids in a public.xml, builds a shim of newer framework ids, links everything with aapt, compiles
 * the generated R sources and writes the test config. The helpers resolve paths under the static
 * target and android fields, so main must set those first, and writePublic needs scanRes to have
 * run over every res dir.
 */
public class AndroidPrep {
    /**
     * Passed to aapt with -I, and dumped by buildShim to learn which framework attrs and colors it
     * already has.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Only these types are pinned or recorded, so R inner classes such as styleable and unknown
     * value tags are skipped.
     */
    static final Set<String> TYPES = Set.of("anim", "animator", "array", "attr", "bool", "color", "dimen", "drawable",
            "font", "fraction", "id", "integer", "interpolator", "layout", "menu", "mipmap", "plurals", "raw", "string",
            "style", "transition", "xml", "navigation");

    /**
     * Set once at the start of main; calling a helper before that makes resolve fail with a
     * NullPointerException.
     */
    static Path target, android;

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        // Splits at the first '=', so a value may itself hold '='; an argument with no '=' throws
        // StringIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (String a : args) o.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        Path base = Paths.get(o.get("base")).toAbsolutePath().normalize();
        target = base.resolve("target");
        android = target.resolve("android");
        Path src = base.resolve(o.get("src")).normalize(), res = base.resolve(o.get("res")).normalize();
        Path assets = base.resolve(o.get("assets")).normalize(), manifest = base.resolve(o.get("manifest")).normalize();
        Path aars = base.resolve(o.get("aars")).normalize();
        // Runs before the up-to-date check, so app-src is rebuilt on every run.
        mirror(src, target.resolve("app-src"), o.getOrDefault("exclude", ""));

        List<Path> aarFiles = list(aars, p -> p.toString().endsWith(".aar"));
        List<Path> rFiles = list(src, p -> p.getFileName().toString().equals("R.java"));
        List<Path> inputs = new ArrayList<>(aarFiles);
        inputs.addAll(rFiles);
        inputs.addAll(list(res, p -> true));
        inputs.addAll(list(assets, p -> true));
        inputs.add(manifest);
        inputs.add(base.resolve(o.get("self")).normalize());
        // Unlike the other paths, androidAll is not resolved against base, so a relative value
        // depends on the working directory.
        inputs.add(Paths.get(o.get("androidAll")));
        // Missing res, assets or aars folders add nothing, because list returns an empty list for
        // them.
        String fingerprint = fingerprint(inputs);
        Path stamp = android.resolve("fingerprint");
        Path apk = android.resolve("resources.ap_");
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        // The stamp is written only at the very end, so a run that throws leaves the old stamp;
        // that stamp no longer matches the changed inputs, and the next run redoes the work.
        if (Files.exists(stamp) && Files.readString(stamp).equals(fingerprint) && Files.exists(apk) && Files.exists(config)) {
            System.out.println("AndroidPrep: up to date");
            return;
        }
        Files.createDirectories(android);
        Path classes = target.resolve("classes");
        // A TreeMap keeps the library res dirs in name order, so the -S order passed to aapt is
        // the same on every run.
        Map<String, Path> aarRes = new TreeMap<>();
        List<String> packages = new ArrayList<>();
        for (Path aar : aarFiles) unpackAar(aar, classes, aarRes, packages);

        Map<String, Map<String, String>> defined = new HashMap<>();
        if (Files.isDirectory(res)) scanRes(res, defined);
        // The app's res is scanned first; a library that defines the same type and name overwrites
        // the app's entry.
        for (Path r : aarRes.values()) scanRes(r, defined);
        writePublic(rFiles, defined);
        Path shim = buildShim(o.get("androidAll"));

        Path rGen = android.resolve("r-gen");
        // Cleared so that R sources of a library that was removed are not compiled again.
        deleteTree(rGen);
        Files.createDirectories(rGen);
        // aapt takes the first -S match as the winner, so the pinned public.xml comes first, then
        // the app's res, then the libraries; --non-constant-id keeps the generated R fields from
        // being compile-time constants.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-I", shim.toString(), "-F", apk.toString(), "-J", rGen.toString(),
                "-S", android.resolve("public-res").toString()));
        if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));
        for (Path r : aarRes.values()) cmd.addAll(List.of("-S", r.toString()));
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        List<String> libs = packages.stream().distinct().sorted().collect(Collectors.toList());
        if (!libs.isEmpty()) {
            // For example, libraries [a.b, c.d, e.f] give --custom-package a.b --extra-packages
            // c.d:e.f, and aapt writes an R class for each of these packages instead of for the
            // manifest's own package.
            cmd.addAll(List.of("--custom-package", libs.get(0)));
            if (libs.size() > 1) cmd.addAll(List.of("--extra-packages", String.join(":", libs.subList(1, libs.size()))));
        }
        run(cmd);
        compileR(rGen, classes);

        // If the manifest has no package attribute, match returns null and the config holds the
        // text null.
        String pkg = match(Files.readString(manifest), "package=\"([^\"]+)\"");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + pkg + "\n");
        Files.writeString(stamp, fingerprint);
        System.out.println("AndroidPrep: linked " + aarRes.size() + " library res dirs into " + apk);
    }

    /** Copies the source tree, leaving out the excluded packages (each with its subpackages) or files. */
    static void mirror(Path src, Path out, String exclude) throws IOException {
        // Entries are split on commas or whitespace; one without '/' is a package, so com.foo
        // becomes com/foo, and one with '/' is taken as a relative path as given.
        List<String> prefixes = Arrays.stream(exclude.split("[,\\s]+")).filter(s -> !s.isEmpty())
                .map(s -> s.contains("/") ? s : s.replace('.', '/')).collect(Collectors.toList());
        // Clearing the output first makes files deleted from src disappear from the mirror.
        deleteTree(out);
        for (Path p : list(src, p -> true)) {
            String rel = src.relativize(p).toString().replace(File.separatorChar, '/');
            // The added '/' keeps com/foo from also excluding com/foobar.
            if (prefixes.stream().anyMatch(x -> rel.equals(x) || rel.startsWith(x + "/"))) continue;
            Path dest = out.resolve(rel);
            Files.createDirectories(dest.getParent());
            Files.copy(p, dest, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    static void unpackAar(Path aar, Path classes, Map<String, Path> aarRes, List<String> packages) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path resOut = android.resolve("aar-res").resolve(name).resolve("res");
        // Removes this AAR's whole previous output, so resources dropped in a newer AAR do not
        // linger.
        deleteTree(resOut.getParent());
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            // aapt (v1) has no <macro>: each @macro/x is replaced by x's value, and the definitions dropped.
            Map<String, String> macros = new HashMap<>();
            // All macro definitions are collected first, so a macro used in one values file and
            // defined in another is still found.
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (!e.getName().startsWith("res/values") || !e.getName().endsWith(".xml")) continue;
                Matcher m = Pattern.compile("<macro\\s+name=\"([^\"]+)\">([^<]*)</macro>")
                        .matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Both classes.jar and the jars under libs/ are merged into the one classes
                // folder.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unzipJar(zip.getInputStream(e), classes);
                } else if (n.startsWith("res/")) {
                    Path dest = resOut.getParent().resolve(n);
                    Files.createDirectories(dest.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (n.startsWith("res/layout") && n.endsWith(".xml")) {
                        // aapt (v1) needs an id declared before use; aapt2 does not.
                        data = new String(data, StandardCharsets.UTF_8).replace("\"@id/", "\"@+id/").getBytes(StandardCharsets.UTF_8);
                    }
                    if (!macros.isEmpty() && n.endsWith(".xml")) {
                        String xml = new String(data, StandardCharsets.UTF_8).replaceAll("\\s*<macro\\s[^>]*>[^<]*</macro>", "");
                        // Up to four passes resolve macros whose values name other macros; an
                        // unknown name is left unchanged, and quoteReplacement stops '$' or '\' in
                        // a value from being read as a group reference.
                        for (int i = 0; i < 4 && xml.contains("@macro/"); i++) {
                            xml = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml)
                                    .replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
                        }
                        data = xml.getBytes(StandardCharsets.UTF_8);
                    }
                    if (n.startsWith("res/values") && n.endsWith(".xml")) {
                        // Rewrites, for example, <id name="x"/> into <item type="id" name="x"/>,
                        // turns <dimen name="w">50%</dimen> into a dimen item with fraction
                        // format, and drops the format attribute from attrs named android:,
                        // whichever side of the name it stands on.
                        String xml = new String(data, StandardCharsets.UTF_8)
                                .replaceAll("<id\\s+name=", "<item type=\"id\" name=")
                                .replaceAll("<dimen\\s+name=(\"[^\"]+\")>([-0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=$1>$2</item>")
                                .replaceAll("(<attr\\s+)format=\"[^\"]*\"\\s+(name=\"android:)", "$1$2")
                                .replaceAll("(<attr\\s+name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1");
                        data = xml.getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(dest, data);
                } else if (n.equals("AndroidManifest.xml")) {
                    String pkg = match(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8),
                            "package=\"([^\"]+)\"");
                    // Only an AAR with at least one res/ file gets its package added, so libraries
                    // without resources get no R class.
                    if (pkg != null && zip.stream().anyMatch(x -> x.getName().startsWith("res/") && !x.isDirectory())) {
                        packages.add(pkg);
                    }
                }
            }
        }
        // The res dir is registered only if at least one res/ file was written.
        if (Files.isDirectory(resOut)) aarRes.put(name, resOut);
    }

    static void unzipJar(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Each jar's module-info, manifest and signature files would land on the same paths,
            // so they are left out; every other entry is copied.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                    || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA)")) continue;
            Path dest = classes.resolve(n);
            Files.createDirectories(dest.getParent());
            // A class in a later jar overwrites the same path from an earlier one; AARs are
            // handled in sorted path order.
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** type -> (name with '.' as '_') -> name, for every resource the res dirs define. */
    static void scanRes(Path res, Map<String, Map<String, String>> defined) throws IOException {
        // Group 1 is the tag, group 2 the attributes before name, and group 3 the name;
        // string-array and integer-array count as array, and item takes its type attribute, so
        // <item type="id" name="x"/> records id/x.
        Pattern values = Pattern.compile("<(string-array|integer-array|[a-z]+)\\s([^>]*?)name=\"([^\"]+)\"");
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
            for (Path dir : dirs) {
                // The type is the folder name up to its first '-': drawable-hdpi gives drawable
                // and values-fr gives values.
                String type = dir.getFileName().toString().split("-")[0];
                for (Path f : list(dir, p -> true)) {
                    if (type.equals("values")) {
                        Matcher m = values.matcher(Files.readString(f));
                        while (m.find()) {
                            String tag = m.group(1), t = tag.endsWith("array") ? "array" : tag;
                            if (tag.equals("item")) t = match(m.group(2), "type=\"([^\"]+)\"");
                            // Names starting with android: belong to the framework, so they are
                            // not recorded.
                            if (t != null && TYPES.contains(t) && !m.group(3).startsWith("android:")) define(defined, t, m.group(3));
                        }
                    } else if (TYPES.contains(type)) {
                        // The extension and an optional .9 before it are stripped: btn.9.png gives
                        // btn and icon.xml gives icon.
                        define(defined, type, f.getFileName().toString().replaceAll("(\\.9)?\\.[^.]+$", ""));
                    }
                }
            }
        }
    }

    static void define(Map<String, Map<String, String>> defined, String type, String name) {
        // R fields cannot hold dots, so a style named Theme.App is stored under Theme_App, which
        // lets writePublic map an R field back to its resource name.
        defined.computeIfAbsent(type, k -> new HashMap<>()).put(name.replace('.', '_'), name);
    }

    /** public.xml pinning each resource of the hand-written R.java files to its id. */
    static void writePublic(List<Path> rFiles, Map<String, Map<String, String>> defined) throws IOException {
        // The field pattern accepts hex or decimal literals; int[] arrays do not match because of
        // their brackets.
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{"), fieldRe = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
        // A TreeMap writes the public entries in type/name order.
        Map<String, Long> ids = new TreeMap<>();
        Map<Long, String> names = new HashMap<>();
        List<String> clashes = new ArrayList<>();
        for (Path r : rFiles) {
            String type = null;
            for (String line : Files.readAllLines(r)) {
                Matcher c = cls.matcher(line), f = fieldRe.matcher(line);
                // The outer R class is skipped, and each inner class name becomes the type for the
                // fields that follow it.
                if (c.find() && !c.group(1).equals("R")) type = c.group(1);
                else if (f.find() && type != null && TYPES.contains(type)) {
                    long id = Long.decode(f.group(2));
                    String key = type + "/" + f.group(1);
                    // Both checks gather every clash across all R files before a single exception
                    // reports them together.
                    if (ids.containsKey(key) && ids.get(key) != id) clashes.add(key + " has two ids (" + r + ")");
                    if (names.containsKey(id) && !names.get(id).equals(key)) clashes.add(String.format("0x%08x: %s and %s", id, names.get(id), key));
                    ids.put(key, id);
                    names.put(id, key);
                }
            }
        }
        if (!clashes.isEmpty()) throw new IllegalStateException("R.java ids clash:\n" + String.join("\n", clashes));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, Long> e : ids.entrySet()) {
            String type = e.getKey().split("/")[0], field = e.getKey().split("/")[1];
            // An id needs no definition elsewhere, since it is declared just below; any other type
            // missing from the scanned res is listed in pins-not-defined.txt instead of failing.
            // For example, style Theme_App = 0x7f0f0001 with Theme.App defined gives <public
            // type="style" name="Theme.App" id="0x7f0f0001"/>.
            String name = type.equals("id") ? field : defined.getOrDefault(type, Map.of()).get(field);
            if (name == null) {
                missing.add(e.getKey());
                continue;
            }
            if (type.equals("id")) xml.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
            xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, e.getValue()));
        }
        Path out = android.resolve("public-res/values/public.xml");
        Files.createDirectories(out.getParent());
        Files.writeString(out, xml.append("</resources>\n"));
        // This file is rewritten on every link and is empty when every pin was found.
        Files.write(android.resolve("pins-not-defined.txt"), missing);
    }

    /** An include package holding the framework attrs and colors newer than Debian's framework-res.apk, with their real ids. */
    static Path buildShim(String androidAll) throws Exception {
        Path apk = android.resolve("android-shim.apk"), dir = android.resolve("android-shim");
        Set<String> known = new HashSet<>();
        // Collects the attr/name and color/name entries that the framework apk already holds.
        Matcher m = Pattern.compile("android:((?:attr|color)/\\w+)").matcher(run(List.of("aapt", "dump", "resources", FRAMEWORK)));
        while (m.find()) known.add(m.group(1));
        StringBuilder xml = new StringBuilder("<resources>\n");
        // The null parent limits class loading to the given jar and the bootstrap classes, so the
        // android.R classes come from androidAll only.
        try (java.net.URLClassLoader loader = new java.net.URLClassLoader(new java.net.URL[]{Paths.get(androidAll).toUri().toURL()}, null)) {
            for (java.lang.reflect.Field f : Class.forName("android.R$attr", true, loader).getFields()) {
                int id = f.getInt(null);
                // Keeps a field only if its id's top 16 bits equal 0x0101 and the dump lacks it;
                // for example 0x010105ff masks to 0x01010000 and is added if absent.
                if ((id & 0xffff0000) == 0x01010000 && !known.contains("attr/" + f.getName())) {
                    xml.append(String.format("  <attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>%n", f.getName(), f.getName(), id));
                }
            }
            for (java.lang.reflect.Field f : Class.forName("android.R$color", true, loader).getFields()) {
                int id = f.getInt(null);
                if ((id & 0xffff0000) == 0x01060000 && !known.contains("color/" + f.getName())) {
                    // Each missing color gets the placeholder value #000000 together with its
                    // pinned id.
                    xml.append(String.format("  <color name=\"%s\">#000000</color><public type=\"color\" name=\"%s\" id=\"0x%08x\"/>%n", f.getName(), f.getName(), id));
                }
            }
        }
        xml.append("</resources>\n");
        Path attrs = dir.resolve("res/values/attrs.xml");
        // contentEquals compares the String with the StringBuilder, so an unchanged shim is not
        // packaged again.
        if (Files.exists(apk) && Files.exists(attrs) && Files.readString(attrs).contentEquals(xml)) return apk;
        Files.createDirectories(attrs.getParent());
        Files.writeString(attrs, xml);
        // Naming the package android makes the shim's entries resolve as android: resources when
        // it is passed to the link with -I.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static void compileR(Path rGen, Path classes) throws IOException {
        List<File> files = list(rGen, p -> p.toString().endsWith(".java")).stream().map(Path::toFile).collect(Collectors.toList());
        // Nothing is compiled when aapt generated no Java files.
        if (files.isEmpty()) return;
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            // The R classes are written as release 8 class files next to the unpacked library
            // classes.
            boolean ok = javac.getTask(null, fm, null, List.of("--release", "8", "-nowarn", "-d", classes.toString()), null,
                    fm.getJavaFileObjectsFromFiles(files)).call();
            if (!ok) throw new IllegalStateException("library R classes did not compile");
        }
    }

    static String run(List<String> cmd) throws IOException, InterruptedException {
        // stderr is merged into stdout, and all output is read before waitFor, so the process
        // cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            // Lines containing these two aapt messages are left out of the error text; the message
            // names only the first two words of the command, such as aapt package.
            String errors = Arrays.stream(out.split("\n")).filter(l -> !l.contains("ResTable_typeSpec entry count inconsistent")
                    && !l.contains("is beyond type entryCount")).collect(Collectors.joining("\n"));
            throw new IllegalStateException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + errors);
        }
        return out;
    }

    static String fingerprint(List<Path> inputs) throws Exception {
        // Each input adds its path and, if it exists, its size and modification time, not its
        // contents; adding or removing a file changes the list of paths and so the hash.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Path p : inputs) {
            md.update(p.toString().getBytes(StandardCharsets.UTF_8));
            if (Files.exists(p)) md.update((Files.size(p) + ":" + Files.getLastModifiedTime(p).toMillis()).getBytes(StandardCharsets.UTF_8));
        }
        return HexFormat.of().formatHex(md.digest());
    }

    static List<Path> list(Path dir, java.util.function.Predicate<Path> keep) throws IOException {
        // A missing folder or a plain file gives an empty list; the results are sorted so the
        // order is the same on every run.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).filter(keep).sorted().collect(Collectors.toList());
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        // Files are deleted as they are visited, and each folder after its contents, so the tree
        // empties from the bottom up.
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                Files.delete(f);
                return FileVisitResult.CONTINUE;
            }

            @Override public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    static String match(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // Returns group 1 of the first match, or null when the text does not match.
        return m.find() ? m.group(1) : null;
    }
}
