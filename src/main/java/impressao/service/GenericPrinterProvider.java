/*
 * Holds one global GenericPrinter factory. configurar must run before criar, which otherwise
 * throws IllegalStateException, and each call to criar asks the supplier for a printer.
 */
package impressao.service;

import impressao.service.impl.GenericPrinter;

import java.util.function.Supplier;

public final class GenericPrinterProvider {

    private static Supplier<GenericPrinter> factory;

    private GenericPrinterProvider() {
    }

    public static void configurar(Supplier<GenericPrinter> factory) {
        GenericPrinterProvider.factory = factory;
    }

    public static GenericPrinter criar() {
        if (factory == null) {
            throw new IllegalStateException("Impressora generica nao configurada.");
        }
        return factory.get();
    }
}
