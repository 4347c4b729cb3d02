/*
 * Boots the connector's declarative-services components without an OSGi framework. manifests finds
 * the classpath MANIFESTs of the two named bundles; read parses each Service-Component descriptor
 * into Component records, and loadInitialContent loads the bundles' JSON content. register then
 * activates the components in repeated passes, each one only once its mandatory references are
 * registered. A component left waiting records the references it lacks, and a failed activation
 * records its exception chain.
 */
package com.dalverix.aem.example;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.sling.testing.mock.osgi.context.OsgiContextImpl;
import org.apache.sling.testing.mock.sling.loader.ContentLoader;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The components of the connector's bundles, read from the OSGI-INF descriptors their MANIFEST's Service-Component
 * header lists (Felix-SCR- and bnd-generated alike), registered with osgi-mock in an order that satisfies references.
 */
final class Bundles {

    /**
     * Compared with Bundle-SymbolicName after any ";" parameters are stripped.
     */
    static final List<String> BUNDLES = List.of("dalverix-connector", "dalverix-context");

    /** One component: its descriptor, and after {@link #register} whether it is active (or why not). */
    static final class Component {
        final String bundle;
        final String name;
        final String className;
        /**
         * Absent attributes read as "": an empty interface never matches, and an empty target
         * means no filter.
         */
        final List<String[]> references = new ArrayList<>(); // {interface, cardinality, target}
        final List<String> services = new ArrayList<>();
        /**
         * Stays false and keeps a problem text until activate succeeds, which also clears the
         * problem to null.
         */
        boolean active;
        String problem = "not registered";

        Component(String bundle, Element e) {
            this.bundle = bundle;
            this.className = first(e, "implementation").getAttribute("class");
            // Falls back to the implementation class when the descriptor gives no name.
            this.name = e.getAttribute("name").isEmpty() ? className : e.getAttribute("name");
            // The "*" namespace matches descriptors in any SCR namespace version; a missing
            // cardinality is read as mandatory "1..1".
            NodeList refs = e.getElementsByTagNameNS("*", "reference");
            for (int i = 0; i < refs.getLength(); i++) {
                Element r = (Element) refs.item(i);
                references.add(new String[] {r.getAttribute("interface"),
                    r.getAttribute("cardinality").isEmpty() ? "1..1" : r.getAttribute("cardinality"), r.getAttribute("target")});
            }
            NodeList provides = e.getElementsByTagNameNS("*", "provide");
            for (int i = 0; i < provides.getLength(); i++) {
                services.add(((Element) provides.item(i)).getAttribute("interface"));
            }
        }

        /**
         * With mandatoryOnly, only references whose cardinality starts with "1" (1..1, 1..n) are
         * checked; otherwise optional 0..1 and 0..n references must be available too. An empty
         * reference list is always satisfied.
         */
        boolean satisfied(BundleContext bc, boolean mandatoryOnly) {
            for (String[] r : references) {
                if ((r[1].startsWith("1") || !mandatoryOnly) && !available(bc, r[0], r[2])) {
                    return false;
                }
            }
            return true;
        }
    }

    private Bundles() {
    }

    /** The MANIFESTs of the bundles, by the bundle's base URL. */
    private static Map<String, Manifest> manifests() throws Exception {
        Map<String, Manifest> all = new LinkedHashMap<>();
        // Scans every MANIFEST visible to this class loader, in classpath order, which the
        // LinkedHashMap keeps.
        for (Enumeration<URL> e = Bundles.class.getClassLoader().getResources("META-INF/MANIFEST.MF"); e.hasMoreElements();) {
            URL url = e.nextElement();
            try (InputStream in = url.openStream()) {
                Manifest mf = new Manifest(in);
                String bundle = mf.getMainAttributes().getValue("Bundle-SymbolicName");
                // For example, "dalverix-context;singleton:=true" is trimmed to "dalverix-context"
                // before the lookup.
                if (bundle != null && BUNDLES.contains(bundle.split(";")[0].trim())) {
                    // The key is the bundle root: "jar:file:/b.jar!/META-INF/MANIFEST.MF" becomes
                    // "jar:file:/b.jar!/", and folder and descriptor paths are resolved against
                    // it.
                    all.put(url.toString().substring(0, url.toString().length() - "META-INF/MANIFEST.MF".length()), mf);
                }
            }
        }
        return all;
    }

    /**
     * The bundles' Sling-Initial-Content: each JSON file of a listed folder is loaded as the node of its name under
     * the entry's path:= (its overwrite:= holds trivially, the repository being new).
     */
    static void loadInitialContent(ContentLoader load) throws Exception {
        for (Map.Entry<String, Manifest> b : manifests().entrySet()) {
            String header = b.getValue().getMainAttributes().getValue("Sling-Initial-Content");
            for (String entry : header == null ? new String[0] : header.split(",")) {
                // For "SLING-INF/apps;overwrite:=true;path:=/apps/x", parts[0] is the folder and
                // the path is "/apps/x"; without path:= the path is "", so nodes go directly under
                // the root.
                String[] parts = entry.trim().split(";");
                String path = Arrays.stream(parts).filter(p -> p.startsWith("path:=")).map(p -> p.substring(6)).findFirst().orElse("");
                URI dir = new URL(b.getKey() + parts[0]).toURI();
                // Paths.get on a jar: URI needs an open zip file system for that jar; it is left
                // open and reused by later entries of the same jar.
                if ("jar".equals(dir.getScheme())) {
                    try {
                        FileSystems.newFileSystem(dir, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                        // opened for an earlier entry
                    }
                }
                try (Stream<Path> files = Files.list(Paths.get(dir))) {
                    // Only the folder's direct .json files are loaded, since Files.list isn't
                    // recursive, and sorting makes the load order stable.
                    for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
                        try (InputStream in = Files.newInputStream(f)) {
                            // A trailing slash is dropped first: path "/apps/x/" and file
                            // "foo.json" give the node "/apps/x/foo".
                            load.json(in, path.replaceFirst("/$", "") + "/" + f.getFileName().toString().replaceFirst("\\.json$", ""));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the enabled components of every descriptor, in manifest order and then in descriptor
     * order.
     */
    static List<Component> read() throws Exception {
        List<Component> all = new ArrayList<>();
        for (Map.Entry<String, Manifest> m : manifests().entrySet()) {
            String bundle = m.getValue().getMainAttributes().getValue("Bundle-SymbolicName");
            String header = m.getValue().getMainAttributes().getValue("Service-Component");
            if (header == null) {
                continue;
            }
            String base = m.getKey();
            for (String file : header.split(",")) {
                Document doc;
                try (InputStream in = new URL(base + file.trim()).openStream()) {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    f.setNamespaceAware(true);
                    doc = f.newDocumentBuilder().parse(in);
                }
                NodeList components = doc.getElementsByTagNameNS("*", "component");
                for (int i = 0; i < components.getLength(); i++) {
                    Element c = (Element) components.item(i);
                    // A component without an enabled attribute counts as enabled; only the literal
                    // "false" is skipped.
                    if (!"false".equals(c.getAttribute("enabled"))) {
                        all.add(new Component(bundle.split(";")[0].trim(), c));
                    }
                }
            }
        }
        return all;
    }

    /**
     * Registers every component: first those whose references are all there (or not to come from a pending
     * component), then those whose mandatory references are there; a failed activation is kept as the problem.
     */
    static void register(OsgiContextImpl context, List<Component> components) {
        // Each pass tries every pending component; the loop stops when a pass activates nothing or
        // none are left, so it ends after at most one pass per component plus one.
        BundleContext bc = context.bundleContext();
        List<Component> pending = new ArrayList<>(components);
        boolean progress = true;
        while (progress && !pending.isEmpty()) {
            progress = false;
            // A copy is iterated because activated components are removed from pending during the
            // pass.
            for (Component c : new ArrayList<>(pending)) {
                // Optional references wait while another pending component declares their
                // interface. For example, if A optionally uses S, and pending B provides S, A is
                // held back until B leaves pending. B leaves pending when it activates or when its
                // activation fails, since activate catches every error.
                if (c.satisfied(bc, true) && (c.satisfied(bc, false) || !providedByPending(c, pending))) {
                    pending.remove(c);
                    activate(context, c);
                    progress = true;
                }
            }
        }
        // A component held back only by optional references to another component still pending
        // gets an empty list here.
        for (Component c : pending) {
            List<String> missing = new ArrayList<>();
            for (String[] r : c.references) {
                if (r[1].startsWith("1") && !available(bc, r[0], r[2])) {
                    missing.add(r[0] + (r[2].isEmpty() ? "" : " " + r[2]));
                }
            }
            c.problem = "unsatisfied reference(s): " + missing;
        }
    }

    private static void activate(OsgiContextImpl context, Component c) {
        try {
            // Class.forName uses this class's loader, and activation gets no configuration
            // properties of its own.
            context.registerInjectActivateService(Class.forName(c.className), new LinkedHashMap<String, Object>());
            c.active = true;
            c.problem = null;
        } catch (Throwable t) {
            Throwable root = t;
            // Stops at a cause that is null or the throwable itself, so a self-referencing chain
            // can't loop.
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
            // For example, "RuntimeException: a <- IllegalStateException: b"; with no deeper cause
            // only the throwable itself is kept.
            c.problem = t + (root != t ? " <- " + root : "");
            System.err.println("Component " + c.name + " failed to activate:");
            t.printStackTrace();
        }
    }

    private static boolean providedByPending(Component c, List<Component> pending) {
        for (String[] r : c.references) {
            for (Component p : pending) {
                // Matching is by interface name alone; a reference's target filter isn't
                // considered here.
                if (p != c && p.services.contains(r[0])) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean available(BundleContext bc, String iface, String target) {
        try {
            // getServiceReferences returns null when no service matches, and an empty target
            // becomes a null filter, which matches any service of the interface.
            return bc.getServiceReferences(iface, target == null || target.isEmpty() ? null : target) != null;
        } catch (InvalidSyntaxException e) {
            // A malformed target filter counts as not available, so its reference stays
            // unsatisfied.
            return false;
        }
    }

    private static Element first(Element e, String tag) {
        // Returns the first descendant with that local name in any namespace, or null when there
        // is none.
        return (Element) e.getElementsByTagNameNS("*", tag).item(0);
    }
}
