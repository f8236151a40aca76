/*
 * Runs AlraLauncher inside a RuntimeIsolado built from the current classpath, so the application
 * loads from copies in a temporary directory. A shutdown hook deletes that directory if the JVM
 * exits while main is still running. After a normal return, the hook is removed and
 * try-with-resources does the cleanup instead.
 */
package br.com.elvavel.elvavel;

import java.io.IOException;

public final class AlraLauncherIsolado {

    private AlraLauncherIsolado() {
    }

    public static void main(String[] args) throws Throwable {
        try (RuntimeIsolado runtime = RuntimeIsolado
                .criar(System.getProperty("java.class.path"))) {
            System.out.println("[ElvaVel] Runtime isolado: "
                    + runtime.diretorio());
            // RuntimeIsolado.close ignores repeated calls, so the hook and the try block cannot
            // delete twice.
            Thread limpeza = new Thread(() -> {
                try {
                    runtime.close();
                } catch (IOException e) {
                    System.err.println("[ElvaVel] Não foi possível limpar "
                            + "o runtime temporário: " + e);
                }
            }, "alra-limpeza-runtime");
            Runtime.getRuntime().addShutdownHook(limpeza);
            try {
                runtime.executar("br.com.elvavel.elvavel"
                        + ".AlraLauncher", args);
            } finally {
                try {
                    Runtime.getRuntime().removeShutdownHook(limpeza);
                } catch (IllegalStateException ignored) {
                    // A JVM já está encerrando e executará a limpeza.
                }
            }
        }
    }
}
