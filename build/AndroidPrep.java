/*
 * Prepares Android build inputs: it unpacks each AAR in target/aar-files/all and builds up one
 * aapt command. Classes go to classes or test-classes, depending on whether the same file name is
 * also under aar-files/main. Each AAR with resources adds its res folder and its manifest package
 * to the command. A single aapt run at the end then writes R classes for the app and every
 * library, plus resources.ap_, and a non-zero exit fails the program.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs as a single-file Java program (java build/AndroidPrep.java ...) from exec-maven-plugin.
 * 1. unpacks every AAR copied by maven-dependency-plugin: res/ and AndroidManifest.xml to target/aar/NAME/,
 *    the classes of classes.jar and libs/*.jar to target/classes (compile-scope AARs) or target/test-classes (test-only AARs);
 * 2. runs aapt: R.java for the app and for every AAR package (--extra-packages), and target/resources.ap_ for Robolectric.
 * Args: basedir framework-res.apk [aapt]
 */
public class AndroidPrep {
    public static void main(String[] a) throws Exception {
        // Made absolute so every path handed to aapt works whatever the spawned process's working
        // directory is.
        Path base = Paths.get(a[0]).toAbsolutePath(), t = base.resolve("target");
        String fw = a[1], aapt = a.length > 2 ? a[2] : "aapt";
        // Names of the compile-scope AARs; an AAR listed under all but not here counts as
        // test-only.
        Set<String> main = names(t.resolve("aar-files/main"));
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        List<String> pkgs = new ArrayList<>();
        // Sorted names keep the -S order and the package list the same from build to build.
        for (String n : names(t.resolve("aar-files/all"))) {
            Path aar = t.resolve("aar-files/all/" + n), dir = t.resolve("aar/" + n);
            Path out = t.resolve(main.contains(n) ? "classes" : "test-classes");
            boolean hasRes = false;
            try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    String en = e.getName();
                    if (e.isDirectory()) continue;
                    if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
                        // Reads the nested jar straight from the outer stream without extracting
                        // it; it is never closed, since that would close the outer stream too.
                        ZipInputStream inner = new ZipInputStream(z);
                        for (ZipEntry c; (c = inner.getNextEntry()) != null; ) {
                            // META-INF entries are skipped so jar manifests and signature files
                            // are not written among the classes.
                            if (!c.isDirectory() && !c.getName().startsWith("META-INF/")) copy(inner, out.resolve(c.getName()));
                        }
                    } else if (en.startsWith("res/") || en.equals("AndroidManifest.xml")) {
                        copy(z, dir.resolve(en));
                        // Only res/ entries count; an AAR that ships just a manifest adds no -S
                        // folder and no package.
                        hasRes |= en.startsWith("res/");
                    }
                }
            }
            if (hasRes) {
                cmd.add("-S"); cmd.add(dir.resolve("res").toString());
                Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                // When no package attribute is found, the res folder is still passed but no extra
                // R class is requested.
                if (m.find()) pkgs.add(m.group(1));
            }
        }
        Path gen = t.resolve("generated-sources/r");
        Files.createDirectories(gen);
        cmd.addAll(List.of("-I", fw, "-J", gen.toString(), "-F", t.resolve("resources.ap_").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        // aapt takes the packages as one colon-separated list, e.g. "a.b:c.d".
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        System.out.println(String.join(" ", cmd));
        // inheritIO sends aapt's output to the build log.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    static Set<String> names(Path d) throws IOException {
        Set<String> s = new TreeSet<>();
        // A missing folder gives an empty set.
        if (Files.isDirectory(d)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(d, "*.aar")) {
            for (Path p : ds) s.add(p.getFileName().toString());
        }
        return s;
    }

    static void copy(InputStream in, Path to) throws IOException {
        // Parent folders are created so nested entry paths such as res/values/values.xml can be
        // written.
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);  // does not close 'in'
    }
}
