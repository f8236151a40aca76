/*
 * Registers the sale data to get a reference, passes it to the caller's confirmer, and calls
 * descartar on that reference if the confirmer returns false or throws.
 */
package lorlanex.venda;

public final class ConfirmacaoSaidaLorlanex {
    private ConfirmacaoSaidaLorlanex() {
    }

    public static boolean confirmar(DadosVendaLorlanex dados, ConfirmadorSaidaLorlanex confirmador) throws Exception {
        if (confirmador == null) {
            throw new IllegalStateException("O PDV não informou como adicionar o item controlado");
        }
        String referencia = RascunhoVendaLorlanex.registrar(dados);
        try {
            boolean aceito = confirmador.confirmar(referencia);
            if (!aceito) {
                RascunhoVendaLorlanex.descartar(referencia);
            }
            return aceito;
        } catch (Exception | Error e) {
            RascunhoVendaLorlanex.descartar(referencia);
            throw e;
        }
    }
}
