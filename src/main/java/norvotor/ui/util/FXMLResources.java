/*
 * Finds classpath resources and builds FXMLLoaders for them, so views load the same way from class
 * folders and from inside a JAR. The lookup tries the thread context class loader, then this
 * class's own loader, then an absolute Class.getResource lookup. The first URL found is passed
 * through corrigirUrlInternaDeJar. localizar throws when nothing is found, while stream follows
 * the same order but returns null. loaderSomenteVisual reads the FXML text, strips the controller
 * and '#' event-handler attributes, and loads that text so a view can be built without its
 * controller.
 */
package norvotor.ui.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javafx.fxml.FXMLLoader;

/**
 * Resolve recursos FXML tanto em desenvolvimento quanto dentro de um JAR.
 */
public final class FXMLResources {
    /**
     * Matches the fx:controller attribute in either quote style together with its leading
     * whitespace, so removing it leaves no stray blank: `<VBox fx:controller="a.B">` becomes
     * `<VBox>`.
     */
    private static final Pattern CONTROLADOR_FXML = Pattern.compile("\\s+fx:controller\\s*=\\s*(\"[^\"]*\"|'[^']*')");
    /**
     * Matches only on...="#..." attributes, which point at controller methods. Handlers whose
     * value does not start with '#' are kept.
     */
    private static final Pattern EVENTO_DO_CONTROLADOR = Pattern.compile("\\s+on[A-Za-z][A-Za-z0-9]*\\s*=\\s*(\"#[^\"]*\"|'#[^']*')");

    private FXMLResources() {
    }

    public static FXMLLoader loader(String caminho) {
        return new FXMLLoader(localizar(caminho));
    }

    /**
     * The loader keeps the original URL as its location, so relative references inside the FXML
     * still resolve against the real resource, while the content comes from the stripped copy. The
     * returned loader has already loaded, so callers read the root from it instead of calling load
     * again.
     */
    static FXMLLoader loaderSomenteVisual(String caminho) throws IOException {
        URL recurso = localizar(caminho);
        String fxml;

        try (InputStream stream = recurso.openStream()) {
            fxml = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }

        String somenteVisual = prepararSomenteVisual(fxml);
        FXMLLoader loader = new FXMLLoader(recurso);
        try (InputStream stream = new ByteArrayInputStream(somenteVisual.getBytes(StandardCharsets.UTF_8))) {
            loader.load(stream);
        }

        return loader;
    }

    /**
     * The controller attribute is removed first, then the event attributes. For example, `<Button
     * fx:controller="x.Y" onAction="#salvar"/>` becomes `<Button/>`.
     */
    static String prepararSomenteVisual(String fxml) {
        String semControlador = CONTROLADOR_FXML.matcher(fxml).replaceAll("");
        return EVENTO_DO_CONTROLADOR.matcher(semControlador).replaceAll("");
    }

    /**
     * Throws IllegalArgumentException for a blank path or a resource that none of the three
     * lookups finds, unlike stream, which returns null.
     */
    public static URL localizar(String caminho) {
        String normalizado = normalizar(caminho);

        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        // The context class loader can be null on some threads, so that lookup is skipped instead
        // of dereferenced.
        URL url = contextClassLoader != null ? contextClassLoader.getResource(normalizado) : null;

        if (url == null) {
            url = FXMLResources.class.getClassLoader().getResource(normalizado);
        }
        if (url == null) {
            // Class.getResource resolves names without a leading slash relative to this class's
            // package, so the slash removed by normalizar is put back to make the lookup absolute.
            url = FXMLResources.class.getResource("/" + normalizado);
        }
        if (url == null) {
            throw new IllegalArgumentException("Recurso nao encontrado: " + caminho);
        }

        return corrigirUrlInternaDeJar(url);
    }

    /**
     * Returns null when the resource is missing. The caller owns the returned stream and must
     * close it.
     */
    public static InputStream stream(String caminho) {
        String normalizado = normalizar(caminho);

        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        InputStream stream = contextClassLoader != null ? contextClassLoader.getResourceAsStream(normalizado) : null;

        if (stream == null) {
            stream = FXMLResources.class.getClassLoader().getResourceAsStream(normalizado);
        }
        if (stream == null) {
            stream = FXMLResources.class.getResourceAsStream("/" + normalizado);
        }

        return stream;
    }

    /**
     * Only one leading slash is stripped, and whitespace is kept, so "/views/a.fxml" becomes
     * "views/a.fxml", the form ClassLoader.getResource expects.
     */
    private static String normalizar(String caminho) {
        if (caminho == null || caminho.isBlank()) {
            throw new IllegalArgumentException("Caminho de recurso vazio");
        }
        return caminho.startsWith("/") ? caminho.substring(1) : caminho;
    }

    /**
     * A file: URL whose text contains ".jar!/" followed by at least one character
     * (case-insensitive) gets the "jar:" prefix. For example, file:/app/x.jar!/views/a.fxml
     * becomes jar:file:/app/x.jar!/views/a.fxml. Other protocols, null, and plain file paths are
     * returned unchanged.
     */
    static URL corrigirUrlInternaDeJar(URL url) {
        if (url == null || !"file".equalsIgnoreCase(url.getProtocol())) {
            return url;
        }

        String externa = url.toExternalForm();
        if (!externa.matches("(?i).*\\.jar!/.+")) {
            return url;
        }

        try {
            return new URL("jar:" + externa);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("URL de recurso interno do JAR invalida: " + externa, e);
        }
    }
}
