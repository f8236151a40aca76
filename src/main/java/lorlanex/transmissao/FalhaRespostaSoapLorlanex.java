/*
 * Exception that keeps the raw SOAP reply text alongside its cause so that the layer writing
 * history can recover it. encontrarResposta walks the cause chain and returns the reply of the
 * first instance it meets.
 */
package lorlanex.transmissao;

/** Transporta a resposta SOAP completa ate a camada que persiste o historico. */
final class FalhaRespostaSoapLorlanex extends Exception {

    private final String respostaBruta;

    FalhaRespostaSoapLorlanex(String respostaBruta, Throwable causa) {
        // The message is copied from the cause when there is one; otherwise a fixed text is used.
        super(causa == null
            ? "Falha ao interpretar a resposta SOAP."
            : causa.getMessage(), causa);
        // A null reply is stored as "", so callers of encontrarResposta cannot tell an empty reply
        // from an absent one.
        this.respostaBruta = respostaBruta == null
            ? ""
            : respostaBruta;
    }

    String respostaBruta() {
        return respostaBruta;
    }

    static String encontrarResposta(Throwable erro) {
        Throwable atual = erro;
        while (atual != null) {
            if (atual instanceof FalhaRespostaSoapLorlanex falha) {
                return falha.respostaBruta();
            }
            Throwable causa = atual.getCause();
            if (causa == atual) {
                break;
            }
            atual = causa;
        }
        return "";
    }
}
