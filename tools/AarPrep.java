/*
 * Prepares Android library archives and their resources for a build without Gradle: main
 * dispatches on its first argument to unpack or aapt. unpack must run first, because aapt reads
 * the per-library res folders and the packages.txt that unpack writes under each root. unpack
 * makes two passes over the sorted AAR list. The first gathers every macro definition from values
 * XML, so that a macro used in one library can be filled from another. The second extracts jars
 * and rewrites resources. aapt builds one aapt command over all those folders, then patches the
 * generated R.java files.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper run by Maven with `java tools/AarPrep.java` (no Android SDK, no Gradle).
 *
 *   unpack AARS_DIR CLASSES_OUT RES_OUT
 *       puts each AAR's classes.jar and libs/*.jar into CLASSES_OUT, copies its res/ to RES_OUT/NAME
 *       rewritten into a form Debian's aapt (v1) reads, and lists the AAR packages in RES_OUT/packages.txt.
 *   aapt MANIFEST APP_RES GEN_DIR APK_OUT FRAMEWORK_APK LIB_RES_ROOT...
 *       runs aapt over the app's and the libraries' resources, writing R.java files and the resource
 *       package Robolectric loads.
 */
public class AarPrep {

    /**
     * Any first argument other than unpack runs the aapt mode; arguments from index 6 on are
     * library resource roots, so with exactly six arguments no library resources are added.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("unpack")) {
            unpack(Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]));
        } else {
            List<String> libRoots = new ArrayList<>();
            for (int i = 6; i < args.length; i++) libRoots.add(args[i]);
            aapt(args[1], args[2], Paths.get(args[3]), args[4], args[5], libRoots);
        }
    }

    // ---- unpack ----

    static void unpack(Path aars, Path classesOut, Path resOut) throws IOException {
        Files.createDirectories(classesOut);
        Files.createDirectories(resOut);
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) {
            // Only names ending in .aar are taken; sorting fixes the order of both passes, so when
            // two archives define the same macro, the later file name's body wins in the map.
            files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Map<String, String> macros = new LinkedHashMap<>();
        for (Path aar : files) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : list(zip)) {
                    // First pass: only XML under res/values* folders is scanned, and each macro is
                    // kept with its body trimmed, e.g. <macro name="m"> @color/x </macro> maps m
                    // to @color/x.
                    if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                        Matcher m = MACRO.matcher(read(zip, e));
                        while (m.find()) macros.put(m.group(1), m.group(2).trim());
                    }
                }
            }
        }
        StringBuilder packages = new StringBuilder();
        TreeSet<String> ids = new TreeSet<>();
        for (Path aar : files) {
            // The archive name without .aar names its output folder, so a.aar writes resources to
            // RES_OUT/a/res.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resOut.resolve(name).resolve("res");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                boolean hasRes = false;
                for (ZipEntry e : list(zip)) {
                    String n = e.getName();
                    // Jars from all archives land in one classes folder, and a file present in two
                    // archives keeps the copy from the later one.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            extractJar(in, classesOut);
                        }
                    } else if (n.equals("AndroidManifest.xml")) {
                        // Each manifest's package attribute is appended as one line; a manifest
                        // with no package attribute adds nothing.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) packages.append(m.group(1)).append('\n');
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        String[] parts = n.split("/");
                        if (parts.length != 3 || tooNew(parts[1])) continue;
                        Path target = res.resolve(parts[1]).resolve(parts[2]);
                        Files.createDirectories(target.getParent());
                        if (n.endsWith(".xml")) {
                            String text = rewrite(read(zip, e), macros);
                            // Quoted @id/x references from every archive's rewritten XML are
                            // gathered for the shared ids file written below.
                            Matcher m = ID_REF.matcher(text);
                            while (m.find()) ids.add(m.group(1));
                            Files.writeString(target, text);
                        } else {
                            try (InputStream in = zip.getInputStream(e)) {
                                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                        hasRes = true;
                    }
                }
                // An archive with no kept res file has its output folder removed, which also
                // clears a folder left there by an earlier run.
                if (!hasRes) deleteTree(resOut.resolve(name));
            }
        }
        // Ids referred to as @id/x before (or without) an @+id/x declaration.
        Path idsFile = resOut.resolve("zz-declared-ids").resolve("res").resolve("values").resolve("ids.xml");
        // The ids file gets its own library-style folder, so aapt mode adds it like any other; the
        // TreeSet keeps the names sorted and without duplicates.
        Files.createDirectories(idsFile.getParent());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idsFile, sb.append("</resources>\n").toString());
        // One package per line, in archive order; a package may appear twice, and aapt mode drops
        // repeats.
        Files.writeString(resOut.resolve("packages.txt"), packages.toString());
    }

    /**
     * Groups one and two are the macro name and body; a body containing < does not match, so such
     * a macro is neither recorded nor stripped.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    static final Pattern ID_REF = Pattern.compile("\"@id/([A-Za-z0-9_.]+)\"");

    /** Resource folders qualified for API 30 and newer hold attributes the old framework lacks. */
    static boolean tooNew(String folder) {
        // The first -vN in the folder name decides, e.g. values-v31 is skipped while values-v28 is
        // kept; a folder with no -vN is never too new.
        Matcher m = Pattern.compile("-v(\\d+)").matcher(folder);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    static String rewrite(String text, Map<String, String> macros) {
        // Macro definitions are stripped first. References are then replaced for up to five
        // rounds, so a macro naming another macro resolves through five levels; an unknown name
        // stays as written.
        text = MACRO.matcher(text).replaceAll("");
        for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            text = sb.toString();
        }
        // Deletes the lStar attribute and its uses, turns <id> elements into item type="id", and
        // turns a percent dimen such as 50% into a fraction item.
        text = text.replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "")
                   .replaceAll("<item\\s+name=\"android:lStar\">[^<]*</item>", "")
                   .replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
                   .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                   .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                   .replaceAll("<dimen\\s+name=\"([^\"]+)\">([-0-9.]+%)</dimen>",
                               "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        // Framework attributes redeclared in a styleable take no format.
        Matcher m = Pattern.compile("<attr\\s+[^>]*name=\"android:[^\"]+\"[^>]*>").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        m.appendTail(sb);
        return sb.toString();
    }

    static List<ZipEntry> list(ZipFile zip) {
        List<ZipEntry> out = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) out.add(en.nextElement());
        return out;
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void extractJar(InputStream in, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")) continue;
            // Entries whose normalized path falls outside the output folder, e.g. ../x.class, are
            // skipped.
            Path target = out.resolve(n).normalize();
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            // Copying stops at the end of the current entry, and getNextEntry then moves on; the
            // caller's try closes the underlying stream.
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each path before the folder holding it, so folders are empty when
            // deleted; a missing path is a no-op.
            for (Path q : s.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) Files.delete(q);
        }
    }

    // ---- aapt ----

    static void aapt(String manifest, String appRes, Path gen, String apk, String framework, List<String> libRoots)
            throws Exception {
        // The app's res folder is the first -S, ahead of every library folder; -m creates package
        // folders under GEN_DIR for the R.java files.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest, "-I", framework, "-J", gen.toString(), "-F", apk, "-S", appRes));
        StringBuilder extra = new StringBuilder();
        for (String root : libRoots) {
            Path r = Paths.get(root);
            // Each root is expected to be an unpack RES_OUT: a non-folder root is skipped, and its
            // subfolders holding res are added in sorted name order.
            if (!Files.isDirectory(r)) continue;
            try (Stream<Path> s = Files.list(r)) {
                for (Path lib : s.sorted().collect(Collectors.toList())) {
                    if (Files.isDirectory(lib.resolve("res"))) {
                        cmd.add("-S");
                        cmd.add(lib.resolve("res").toString());
                    }
                }
            }
            Path pk = r.resolve("packages.txt");
            if (Files.exists(pk)) {
                for (String line : Files.readAllLines(pk)) {
                    // Packages from all roots are joined with colons, skipping blanks and names
                    // already present, e.g. a, b, a gives a:b:; the trailing colon is cut below.
                    if (!line.isBlank() && extra.indexOf(line + ":") < 0) extra.append(line).append(':');
                }
            }
        }
        if (extra.length() > 0) {
            cmd.add("--extra-packages");
            cmd.add(extra.substring(0, extra.length() - 1));
        }
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output goes to this console; a nonzero exit throws before any R.java is patched.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // androidx.core reads R.styleable.ColorStateListItem_android_lStar on API 31+.
        try (Stream<Path> s = Files.walk(gen)) {
            // Each R.java with ColorStateListItem_lStar but no android_lStar field gains an alias
            // of equal value after the first declaration; files that have it already are
            // untouched.
            for (Path r : s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                String text = Files.readString(r);
                if (text.contains("ColorStateListItem_lStar") && !text.contains("ColorStateListItem_android_lStar")) {
                    text = text.replaceFirst("(public static (final )?int ColorStateListItem_lStar\\s*=\\s*\\d+;)",
                            "$1\n        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;");
                    Files.writeString(r, text);
                }
            }
        }
    }
}
