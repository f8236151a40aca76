/*
 * Defines manifest status codes 0 to 8 and the rules over them: display labels, the codes each
 * predicate selects, and how a downloaded document moves a status. aplicarDocumento gives
 * cancellation priority and otherwise defers to aplicarSchema.
 */
package obdevia.manifesto.model;

public final class ManifestoStatus {
    public static final int FALTA_MANIFESTO = 0;
    public static final int FORMA_REDUZIDA_PENDENTE_MANIFESTO = 1;
    public static final int FORMA_REDUZIDA_CIENCIA_MANIFESTO = 2;
    public static final int COMPLETA_CIENCIA_MANIFESTO = 3;
    public static final int FORMA_REDUZIDA_CONFIRMACAO = 4;
    public static final int COMPLETA_CONFIRMACAO = 5;
    public static final int DESCONHECIMENTO = 6;
    public static final int OPERACAO_NAO_REALIZADA = 7;
    public static final int CANCELADA_OU_DENEGADA = 8;

    public static final String EVENTO_CANCELAMENTO = "110111";

    private ManifestoStatus() {
    }

    /**
     * Codes with a shared meaning share one label (2 with 3, 4 with 5); 0 and unknown codes give
     * "".
     */
    public static String descricao(int codigo) {
        return switch (codigo) {
            case FORMA_REDUZIDA_PENDENTE_MANIFESTO -> "PENDENTE DE MANIFESTO";
            case FORMA_REDUZIDA_CIENCIA_MANIFESTO, COMPLETA_CIENCIA_MANIFESTO -> "CIENTE DA OPERACAO";
            case FORMA_REDUZIDA_CONFIRMACAO, COMPLETA_CONFIRMACAO -> "CONFIRMACAO DA OPERACAO";
            case DESCONHECIMENTO -> "DESCONHECIMENTO DA OPERACAO";
            case OPERACAO_NAO_REALIZADA -> "OPERACAO NAO REALIZADA";
            case CANCELADA_OU_DENEGADA -> "CANCELADA OU DENEGADA";
            default -> "";
        };
    }

    /**
     * Only codes 3 and 5 are importable.
     */
    public static boolean disponivelParaImportar(int codigo) {
        return codigo == COMPLETA_CIENCIA_MANIFESTO || codigo == COMPLETA_CONFIRMACAO;
    }

    public static boolean precisaCienciaParaProsseguir(int codigo) {
        return codigo == FALTA_MANIFESTO || codigo == FORMA_REDUZIDA_PENDENTE_MANIFESTO;
    }

    public static boolean formaReduzidaManifestada(int codigo) {
        return codigo == FORMA_REDUZIDA_CIENCIA_MANIFESTO || codigo == FORMA_REDUZIDA_CONFIRMACAO;
    }

    /**
     * True for codes 0, 1 and 2.
     */
    public static boolean usaXmlResumido(int codigo) {
        return codigo == FALTA_MANIFESTO
                || codigo == FORMA_REDUZIDA_PENDENTE_MANIFESTO
                || codigo == FORMA_REDUZIDA_CIENCIA_MANIFESTO;
    }

    /**
     * Null or resNFe schemas keep the status, and resNFe is checked first. procNFe promotes 4 or 5
     * to 5 and any other code to 3, so 2 becomes 3; aplicarDocumento catches 8 before it reaches
     * this rule.
     */
    public static int aplicarSchema(String schema, int statusAtual) {
        if (schema == null) {
            return statusAtual;
        }
        if (schema.contains("resNFe")) {
            return statusAtual;
        }
        if (schema.contains("procNFe")) {
            return statusAtual == FORMA_REDUZIDA_CONFIRMACAO || statusAtual == COMPLETA_CONFIRMACAO
                    ? COMPLETA_CONFIRMACAO
                    : COMPLETA_CIENCIA_MANIFESTO;
        }
        return statusAtual;
    }

    /**
     * Status 8 is sticky, and a trimmed situacaoNfe of "2" or "3" or a tipoEvento equal to
     * EVENTO_CANCELAMENTO forces 8. For example, status 5 with situacao " 3 " gives 8.
     */
    public static int aplicarDocumento(String schema, int statusAtual, String situacaoNfe, String tipoEvento) {
        if (CANCELADA_OU_DENEGADA == statusAtual
                || "2".equals(normalizar(situacaoNfe))
                || "3".equals(normalizar(situacaoNfe))
                || EVENTO_CANCELAMENTO.equals(normalizar(tipoEvento))) {
            return CANCELADA_OU_DENEGADA;
        }
        return aplicarSchema(schema, statusAtual);
    }

    /**
     * Trims so padded values still match; null becomes "".
     */
    private static String normalizar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
