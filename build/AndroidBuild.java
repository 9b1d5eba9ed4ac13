import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * The Android steps Maven has no plugin for here (run by antrun in generate-sources):
 * unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes),
 * builds the resource apk with Debian's aapt from src/main/res and the AARs' res/, generating
 * the R classes of com.obtevan.myandroidauto.core and of the AndroidX libraries (the app's own
 * R.java is committed), and writes Robolectric's test_config.properties.
 * Arguments: project dir, target dir, framework-res.apk.
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        String framework = args[2];
        Path mainAars = target.resolve("aars/main"), allAars = target.resolve("aars/all");
        Path resRoot = target.resolve("aar-res"), generated = target.resolve("generated-sources/r");
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString(),
                "-I", framework, "-J", generated.toString(), "-F", target.resolve("app.apk").toString()));
        List<String> packages = new ArrayList<>(List.of("com.obtevan.myandroidauto.core"));
        int count = 0;
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(allAars, "*.aar")) {
            for (Path aar : sorted(aars)) {
                boolean main = Files.exists(mainAars.resolve(aar.getFileName()));
                Path classes = target.resolve(main ? "classes" : "test-classes");
                count++;
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), classes);
                        } else if (main && n.startsWith("res/") && !e.isDirectory()) {
                            Path out = resRoot.resolve(name).resolve(n);
                            Files.createDirectories(out.getParent());
                            byte[] bytes = zip.getInputStream(e).readAllBytes();
                            if (n.startsWith("res/values") && n.endsWith(".xml")) bytes = aapt1(new String(bytes, "UTF-8")).getBytes("UTF-8");
                            Files.write(out, bytes);
                        } else if (main && n.equals("AndroidManifest.xml")) {
                            String m = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                            java.util.regex.Matcher p = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                            if (p.find() && zip.getEntry("R.txt") != null && zip.getEntry("R.txt").getSize() > 0) packages.add(p.group(1));
                        }
                    }
                }
                if (Files.isDirectory(resRoot.resolve(name).resolve("res"))) {
                    aapt.add("-S");
                    aapt.add(resRoot.resolve(name).resolve("res").toString());
                }
            }
        }
        Files.createDirectories(generated);
        aapt.add("--extra-packages");
        aapt.add(String.join(":", packages));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R.java is committed; aapt's copy would clash with it.
        Files.deleteIfExists(generated.resolve("com/obtevan/myandroidauto/R.java"));
        System.out.println("unpacked the classes of " + count + " AARs; aapt: " + target.resolve("app.apk") + ", R classes for " + packages);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("app.apk").toUri() + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml").toUri() + "\n"
                + "android_custom_package=com.obtevan.myandroidauto\n");
    }

    static List<Path> sorted(DirectoryStream<Path> paths) {
        List<Path> list = new ArrayList<>();
        paths.forEach(list::add);
        Collections.sort(list);
        return list;
    }

    /** aapt v1 reads neither aapt2's short id form nor attributes newer than its framework (API 29). */
    static String aapt1(String xml) {
        return xml.replaceAll("<id name=", "<item type=\"id\" name=")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
                Path out = dir.resolve(n);
                Files.createDirectories(out.getParent());
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
