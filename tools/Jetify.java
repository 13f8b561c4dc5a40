/*
 * Converts support-library AARs to androidx in place. main checks each named archive, and only one
 * that still names android.support is jetified into a .jetified sibling. That sibling replaces the
 * original after a second check finds no support references. The processor is created once, for
 * the first archive that needs it, so a run where nothing needs converting never loads the
 * jetifier config.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper run by Maven before `AarPrep unpack`, with the jetifier on the class path
 * (`java -cp 'JETIFIER_DIR/*' tools/Jetify.java AARS_DIR NAME.aar...`).
 *
 * Rewrites the named AARs in place from the old com.android.support libraries to androidx with the
 * official jetifier (classes, layouts, manifest). An AAR with no support-library reference left is
 * skipped, so running again changes nothing.
 */
public class Jetify {

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]);
        Processor processor = null;
        for (int i = 1; i < args.length; i++) {
            Path aar = dir.resolve(args[i]);
            // A missing archive stops the run, even after earlier archives were replaced.
            if (!Files.exists(aar)) throw new IllegalStateException("no such AAR: " + aar);
            if (!usesSupportLibrary(aar)) continue;
            if (processor == null) {
                processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                        false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
            }
            Path out = dir.resolve(args[i] + ".jetified");
            // A .jetified file left from an earlier run is deleted first.
            Files.deleteIfExists(out);
            processor.transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
            // On failure, the original archive stays unchanged and the .jetified file stays beside
            // it.
            if (usesSupportLibrary(out)) throw new IllegalStateException("support references left in " + aar);
            Files.move(out, aar, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("jetified " + aar.getFileName());
        }
    }

    /** True when the AAR's classes or resources still name an android.support class. */
    static boolean usesSupportLibrary(Path aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                // Of the jars, only classes.jar is scanned; the first class naming the support
                // package returns true.
                if (e.getName().equals("classes.jar")) {
                    ZipInputStream jar = new ZipInputStream(zip.getInputStream(e));
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        if (c.getName().endsWith(".class") && names(jar.readAllBytes())) return true;
                    }
                } else if (e.getName().startsWith("res/") && e.getName().endsWith(".xml")) {
                    try (InputStream in = zip.getInputStream(e)) {
                        // Resource XML is searched for the dotted form android.support., whereas
                        // class files are searched for the slashed internal form.
                        if (new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("android.support.")) return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean names(byte[] classFile) {
        // ISO-8859-1 maps each byte to one char, so the bytes of android/support/ are found
        // whatever bytes surround them.
        return new String(classFile, StandardCharsets.ISO_8859_1).contains("android/support/");
    }
}
