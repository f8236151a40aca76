/*
 * Builds a disposable class loader that runs the application from a temporary copy of its
 * classpath. criar copies each directory entry, and each jar matched by moduloAlra, into numbered
 * subfolders of a new temp directory. It then byte-compares every copy with its source and points
 * a Carregador at the copies plus the other jars left in place. executar loads the main class
 * through that loader, and close releases the loader and deletes the directory. JavaFX packages
 * are delegated to the system class loader; everything else comes from the platform loader or this
 * loader's URLs.
 */
package br.com.elvavel.elvavel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class RuntimeIsolado implements AutoCloseable {

    private final Path diretorio;
    private final Carregador carregador;
    private boolean fechado;

    private RuntimeIsolado(Path diretorio, Carregador carregador) {
        this.diretorio = diretorio;
        this.carregador = carregador;
    }

    static RuntimeIsolado criar(String classpath) throws IOException {
        Path destino = Files.createTempDirectory("alra-runtime-");
        try {
            List<URL> urls = new ArrayList<>();
            List<Copia> copias = new ArrayList<>();
            // Each copied entry gets its own numbered subfolder, the first at 0/name and the next
            // at 1/name, so two entries with the same file name cannot collide.
            int indice = 0;

            // Blank entries, such as one left by a trailing separator, are skipped, and an entry
            // that does not exist aborts creation.
            for (String entrada : classpath
                    .split(Pattern.quote(File.pathSeparator))) {
                if (entrada.isBlank()) {
                    continue;
                }

                Path origem = Path.of(entrada).toAbsolutePath().normalize();
                if (!Files.exists(origem)) {
                    throw new IOException("Classpath inexistente: " + origem);
                }

                if (!Files.isDirectory(origem) && !moduloAlra(origem)) {
                    urls.add(origem.toUri().toURL());
                } else {
                    Path copia = destino
                            .resolve(Integer.toString(indice++))
                            .resolve(origem.getFileName());
                    copiar(origem, copia, copias);
                    urls.add(copia.toUri().toURL());
                }
            }

            if (urls.isEmpty()) {
                throw new IOException("Classpath vazio para o runtime isolado.");
            }

            // mismatch returns -1 only for byte-identical files. Any difference means a source
            // changed during copying, so creation fails rather than load partly changed files.
            for (Copia copia : copias) {
                if (Files.mismatch(copia.origem(), copia.destino()) != -1L) {
                    throw new IOException(
                            "Módulo alterado durante a inicialização. "
                                    + "Aguarde a compilação terminar e "
                                    + "execute novamente: "
                                    + copia.origem());
                }
            }

            return new RuntimeIsolado(
                    destino,
                    new Carregador(urls.toArray(URL[]::new)));
        } catch (IOException | RuntimeException e) {
            try {
                removerCopia(destino);
            } catch (IOException limpeza) {
                e.addSuppressed(limpeza);
            }
            throw e;
        }
    }

    private static boolean moduloAlra(Path arquivo) {
        String nome = arquivo.getFileName().toString();
        return nome.endsWith(".jar")
                && (nome.startsWith("norvotor-")
                || nome.startsWith("ProjLucca"));
    }

    private static void copiar(Path origem, Path destino,
            List<Copia> copias)
            throws IOException {
        // Symbolic links are rejected at every level, including files nested inside copied
        // directories.
        if (Files.isSymbolicLink(origem)) {
            throw new IOException("Classpath com link simbólico: " + origem);
        }

        if (Files.isDirectory(origem)) {
            Files.createDirectories(destino);
            try (Stream<Path> filhos = Files.list(origem)) {
                for (Path filho : filhos.toList()) {
                    copiar(filho, destino.resolve(filho.getFileName()),
                            copias);
                }
            }
        } else {
            Files.createDirectories(destino.getParent());
            Files.copy(origem, destino);
            copias.add(new Copia(origem, destino));
        }
    }

    Path diretorio() {
        return diretorio;
    }

    ClassLoader carregador() {
        return carregador;
    }

    void executar(String classePrincipal, String[] args) throws Throwable {
        Thread thread = Thread.currentThread();
        ClassLoader anterior = thread.getContextClassLoader();
        // The JVM-wide jar URL caching default and this thread's context class loader are both
        // changed for the duration of main. They are restored in finally, even when main throws.
        boolean cacheJarAnterior = URLConnection.getDefaultUseCaches("jar");
        URLConnection.setDefaultUseCaches("jar", false);
        thread.setContextClassLoader(carregador);
        try {
            Class<?> principal =
                    Class.forName(classePrincipal, true, carregador);
            principal.getMethod("main", String[].class)
                    .invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(anterior);
            URLConnection.setDefaultUseCaches("jar", cacheJarAnterior);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (fechado) {
            return;
        }
        fechado = true;
        carregador.close();
        try {
            removerCopia(diretorio);
        } catch (IOException e) {
            try (Stream<Path> arquivos = Files.walk(diretorio)) {
                for (Path arquivo : arquivos.sorted().toList()) {
                    arquivo.toFile().deleteOnExit();
                }
            }
            System.err.println("[ElvaVel] Limpeza do runtime "
                    + "temporário adiada: " + diretorio);
        }
    }

    private static void removerCopia(Path diretorio) throws IOException {
        try (Stream<Path> arquivos = Files.walk(diretorio)) {
            // Reverse lexical order puts every child before its parent, for example d/0/a.jar,
            // then d/0, then d, so each directory is empty when it is deleted.
            for (Path arquivo : arquivos
                    .sorted(Comparator.reverseOrder())
                    .toList()) {
                Files.delete(arquivo);
            }
        }
    }

    private record Copia(Path origem, Path destino) {
    }

    /**
     * The parent is the platform loader, so classes from the launching class path are not visible
     * through it and load from this loader's URLs.
     */
    private static final class Carregador extends URLClassLoader {

        /**
         * Filled from every boot-layer module whose name starts with "javafx.". loadClass sends
         * these packages to the system loader, so JavaFX classes are shared with the launching
         * code.
         */
        private final Set<String> pacotesJavaFx = new HashSet<>();

        Carregador(URL[] urls) {
            super(urls, ClassLoader.getPlatformClassLoader());
            ModuleLayer.boot().modules().stream()
                    .filter(m -> m.getName().startsWith("javafx."))
                    .forEach(m -> pacotesJavaFx.addAll(m.getPackages()));
        }

        @Override
        protected Class<?> loadClass(String nome, boolean resolver)
                throws ClassNotFoundException {
            synchronized (getClassLoadingLock(nome)) {
                Class<?> classe = findLoadedClass(nome);
                if (classe == null) {
                    // For "javafx.stage.Stage" this gives "javafx.stage"; a name without a dot
                    // falls in the empty package.
                    String pacote = nome.contains(".")
                            ? nome.substring(0, nome.lastIndexOf('.'))
                            : "";
                    if (pacotesJavaFx.contains(pacote)) {
                        classe = ClassLoader.getSystemClassLoader()
                                .loadClass(nome);
                    } else {
                        try {
                            classe = getParent().loadClass(nome);
                        } catch (ClassNotFoundException e) {
                            classe = findClass(nome);
                        }
                    }
                }
                if (resolver) {
                    resolveClass(classe);
                }
                return classe;
            }
        }

        @Override
        public URL getResource(String nome) {
            URL recurso = findResource(nome);
            return recurso != null ? recurso : getParent().getResource(nome);
        }

        @Override
        public Enumeration<URL> getResources(String nome) throws IOException {
            return findResources(nome);
        }
    }
}
