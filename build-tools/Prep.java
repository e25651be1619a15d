// Build step (run by pom.xml with the JDK's single-file launcher): unpacks the AARs that Maven lists,
// puts their classes on the class path, merges manifests and assets, and runs aapt for R and resources.ap_.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Runs as one pass from main, and every other method is a helper for it: unpacking zips, rewriting
 * class files, merging manifests, or copying and deleting file trees.
 */
public class Prep {
    /**
     * mergeManifests substitutes this value for every ${applicationId} placeholder in a library
     * manifest before parsing it.
     */
    static final String APP = "com.chanlaituan.mall";
    /**
     * mergeManifests reads and writes android:name under this namespace, which only works because
     * parse(byte[]) makes the parser namespace-aware.
     */
    static final String NS = "http://schemas.android.com/apk/res/android";
    /**
     * An AAR whose base name starts with either prefix contributes only its classes; the continue
     * in main skips its res, manifest and assets.
     */
    static final String[] CLASSES_ONLY = {"material-", "coordinatorlayout-"};
    /**
     * jetify applies these pairs in order to each UTF-8 constant, so a specific prefix must come
     * before a broader one that contains it. For example, android/support/v4/view/ViewPager first
     * becomes androidx/viewpager/widget/ViewPager, which the v4/view pair then no longer matches;
     * CoordinatorLayout is placed before the design/widget catch-all for the same reason.
     */
    static final String[][] JETIFY = {
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/widget/", "androidx/core/widget/"},
        {"android/support/v7/widget/", "androidx/recyclerview/widget/"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
        {"android/support/design/widget/", "com/google/android/material/appbar/"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    /**
     * a[0] is the project base directory and a[1] the build output directory; if either is
     * missing, an ArrayIndexOutOfBoundsException is thrown.
     */
    public static void main(String[] a) throws Exception {
        Path base = Paths.get(a[0]), target = Paths.get(a[1]);
        Path res = base.resolve("src/main/res"), manifest = base.resolve("src/main/AndroidManifest.xml");
        Path assets = base.resolve("src/main/assets"), stamp = target.resolve("prep.stamp");
        // newest becomes the latest modification time found under any of these inputs; an input
        // that does not exist counts as 0.
        long newest = 0;
        for (Path p : new Path[] {res, manifest, assets, base.resolve("pom.xml"), base.resolve("build-tools")}) {
            newest = Math.max(newest, newest(p));
        }
        // The whole step is skipped when the stamp, written only after a successful run, is at
        // least as new as every input.
        if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() >= newest) return;

        // Both files hold AAR paths joined by the path separator. An AAR found in all but not in
        // main is treated as test-only.
        List<String> main = list(target.resolve("aar-main.txt")), all = list(target.resolve("aar-all.txt"));
        Path merged = target.resolve("merged"), mergedAssets = merged.resolve("assets");
        // The merged assets are rebuilt from scratch. The app's assets are copied first and copy
        // never overwrites, so on a name clash the app's file wins, then the earliest library's.
        delete(mergedAssets);
        Files.createDirectories(mergedAssets);
        copy(assets, mergedAssets);
        List<String> resDirs = new ArrayList<>();
        // Keeps the first-seen order and drops repeated package names before they are joined for
        // --extra-packages.
        Set<String> packages = new LinkedHashSet<>();
        List<Path> manifests = new ArrayList<>();
        for (String f : all) {
            // For example, .../foo-1.0.aar is named foo-1.0 and unpacked to target/aars/foo-1.0.
            String name = Paths.get(f).getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = target.resolve("aars").resolve(name);
            // Cleared first so that files from an earlier run do not linger among this AAR's
            // contents.
            delete(dir);
            unzip(Paths.get(f), dir, null, false);
            boolean test = !main.contains(f);
            Path out = target.resolve(test ? "test-classes" : "classes");
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) jars.addAll(ls(dir.resolve("libs")));
            for (Path j : jars) {
                // Jars are extracted in sorted order and later writes overwrite earlier ones. Each
                // jar's MANIFEST.MF is left out, and only AARs whose name starts with refresh-
                // have their class files jetified.
                if (Files.exists(j)) unzip(j, out, e -> !e.equals("META-INF/MANIFEST.MF"), name.startsWith("refresh-"));
            }
            if (test || Arrays.stream(CLASSES_ONLY).anyMatch(name::startsWith)) continue;
            Path libRes = dir.resolve("res");
            if (Files.isDirectory(libRes) && !ls(libRes).isEmpty()) {
                try (Stream<Path> s = Files.walk(libRes)) {
                    // This is a plain text replacement over every XML file under res, layouts
                    // included, so any <id name= ... </id> pair is rewritten into <item type="id"
                    // ...> in the unpacked copy.
                    for (Path x : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                        String t = Files.readString(x);
                        if (t.contains("<id name=")) {
                            Files.writeString(x, t.replace("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>"));
                        }
                    }
                }
                // Only libraries with a non-empty res directory add an -S overlay and a package
                // for which aapt writes an extra R class. Such an AAR must contain an
                // AndroidManifest.xml, or parse throws.
                resDirs.add(libRes.toString());
                packages.add(parse(dir.resolve("AndroidManifest.xml")).getDocumentElement().getAttribute("package"));
            }
            // A manifest is merged even when the library has no resources.
            if (Files.exists(dir.resolve("AndroidManifest.xml"))) manifests.add(dir.resolve("AndroidManifest.xml"));
            if (Files.isDirectory(dir.resolve("assets"))) copy(dir.resolve("assets"), mergedAssets);
        }
        // Added for every build, whether or not any library declared this package.
        packages.add("com.king.zxing");

        Path mergedManifest = merged.resolve("AndroidManifest.xml");
        mergeManifests(manifest, manifests, mergedManifest);

        Path r = target.resolve("generated-sources/r");
        delete(r);
        Files.createDirectories(r);
        // -f overwrites existing output, -m creates package directories under -J,
        // --auto-add-overlay lets the overlays add new resources, and -I supplies the framework
        // resources that android: references resolve against.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", mergedManifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk"));
        // The app's own res is the first -S, so aapt prefers it over the library directories for
        // same-named resources.
        cmd.addAll(List.of("-S", res.toString()));
        for (String d : resDirs) cmd.addAll(List.of("-S", d));
        cmd.addAll(List.of("-A", mergedAssets.toString(), "-J", r.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--extra-packages", String.join(":", packages)));
        // aapt's output goes straight to this build's console, and waitFor blocks until aapt
        // exits.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) {
            System.err.println("aapt failed (exit " + rc + ")");
            // Exits with aapt's code before the stamp is written, so the next run does not skip
            // this step.
            System.exit(rc);
        }
        Files.writeString(stamp, "");
    }

    /**
     * Starts from the app manifest and adds each library's uses-permission elements and
     * application children whose android:name is not yet present. The app manifest must have an
     * <application> element.
     */
    static void mergeManifests(Path app, List<Path> libs, Path out) throws Exception {
        Document doc = parse(app);
        Element root = doc.getDocumentElement();
        Element application = first(root, "application");
        // Elements with no android:name add "" here, which does not block anything, because the
        // check below only applies to non-empty names.
        Set<String> seen = new HashSet<>();
        for (Element e : children(root)) seen.add(e.getAttributeNS(NS, "name"));
        for (Element e : children(application)) seen.add(e.getAttributeNS(NS, "name"));
        for (Path lib : libs) {
            // The placeholder is replaced as text, so it is resolved wherever it appears in the
            // file.
            Element libRoot = parse(Files.readString(lib).replace("${applicationId}", APP).getBytes()).getDocumentElement();
            String pkg = libRoot.getAttribute("package");
            List<Element> add = new ArrayList<>();
            for (Element e : children(libRoot)) {
                if (e.getTagName().equals("uses-permission")) add.add(e);
                if (e.getTagName().equals("application")) add.addAll(children(e));
            }
            for (Element e : add) {
                String name = e.getAttributeNS(NS, "name");
                // Resolves relative names: with package a.b, ".Svc" becomes "a.b.Svc", and that
                // full name is used both for the duplicate check and in the copy.
                if (name.startsWith(".")) name = pkg + name;
                // A named element seen before, in the app or an earlier library, is skipped.
                // Unnamed elements are copied every time.
                if (!name.isEmpty() && !seen.add(name)) continue;
                Element copy = (Element) doc.importNode(e, true);
                if (!name.isEmpty()) copy.setAttributeNS(NS, "android:name", name);
                // Permissions go at the top level just before <application>; all other elements
                // are appended inside it.
                if (e.getTagName().equals("uses-permission")) root.insertBefore(copy, application);
                else application.appendChild(copy);
            }
        }
        Files.createDirectories(out.getParent());
        // The default Transformer writes the DOM as it stands, without adding indentation.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    static Document parse(Path p) throws Exception {
        return parse(Files.readAllBytes(p));
    }

    static Document parse(byte[] b) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(b));
    }

    /**
     * Returns only direct element children; text, comments and deeper elements are skipped.
     */
    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) l.add((Element) n);
        }
        return l;
    }

    static Element first(Element e, String tag) {
        // Returns null when no direct child has the tag.
        return children(e).stream().filter(c -> c.getTagName().equals(tag)).findFirst().orElse(null);
    }

    /**
     * Returns true for an entry name that should be extracted.
     */
    interface Filter { boolean keep(String entry); }

    static void unzip(Path zip, Path dir, Filter filter, boolean jetify) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (filter != null && !filter.keep(e.getName()))) continue;
                // Entries whose normalized path would land outside dir, such as ../x, are skipped.
                Path p = dir.resolve(e.getName()).normalize();
                if (!p.startsWith(dir)) continue;
                Files.createDirectories(p.getParent());
                // Reads only the current entry's bytes; Files.write then replaces any file already
                // at that path.
                byte[] b = in.readAllBytes();
                Files.write(p, jetify && e.getName().endsWith(".class") ? jetify(b) : b);
            }
        }
    }

    // Renames Support Library references in a class file's constant pool to the AndroidX names.
    static byte[] jetify(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        // Copies the magic number and the minor and major versions unchanged.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        // Pool entries are numbered 1 to n-1, hence the loop starting at 1.
        int n = in.readUnsignedShort();
        out.writeShort(n);
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    // readUTF and writeUTF use the class file's two-byte-length modified UTF-8, so
                    // a renamed constant gets a correct new length. The dotted form of each pair
                    // is replaced too, for example android.support.annotation. becoming
                    // androidx.annotation.
                    String s = in.readUTF();
                    for (String[] m : JETIFY) {
                        s = s.replace(m[0], m[1]).replace(m[0].replace('/', '.'), m[1].replace('/', '.'));
                    }
                    out.writeUTF(s);
                    break;
                // Long and Double constants take two pool slots, so i skips the next index.
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                // Class, String, MethodType, Module and Package entries each hold one two-byte
                // index.
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                // MethodHandle is a one-byte kind followed by a two-byte index.
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                // Every other tag, such as Integer, Float, the ref types, NameAndType, Dynamic and
                // InvokeDynamic, has a four-byte body.
                default: out.writeInt(in.readInt());
            }
        }
        // Everything after the pool refers to constants by index, so it is copied verbatim even if
        // string lengths changed.
        in.transferTo(out);
        return bo.toByteArray();
    }

    static List<String> list(Path f) throws IOException {
        String t = Files.readString(f).trim();
        // A blank file gives an empty list instead of a single "" entry.
        return t.isEmpty() ? List.of() : List.of(t.split(File.pathSeparator));
    }

    static List<Path> ls(Path d) throws IOException {
        try (Stream<Path> s = Files.list(d)) {
            // Sorted so that extraction order, and so which duplicate file wins, is the same from
            // run to run.
            return s.sorted().collect(Collectors.toList());
        }
    }

    static long newest(Path p) throws IOException {
        if (!Files.exists(p)) return 0;
        try (Stream<Path> s = Files.walk(p)) {
            // Walks directories and files alike; a path that does not exist gives 0.
            return s.mapToLong(x -> x.toFile().lastModified()).max().orElse(0);
        }
    }

    /**
     * The source tree must exist, since Files.walk throws otherwise. Existing target files are
     * left as they are.
     */
    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else if (!Files.exists(q)) Files.copy(p, q);
            }
        }
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order deletes children before their parent directories.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
