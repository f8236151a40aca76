/*
 * Classifies the fiscal data of a purchase-entry item into an EstadoTributoEntrada and pairs it
 * with a button label and a message. avaliar checks in a fixed priority: SEM_DADOS when no fiscal
 * field has text, then PENDENTE for the first format or consistency failure, then DIVERGENTE for a
 * pending registry update or any value mismatch, and finally CONFERIDO. Codes are compared after
 * codigo strips dots, hyphens, slashes and whitespace, and normalizar uppercases them, so
 * formatting alone never counts as a difference.
 */
package obdevia.tributo;

import obdevia.model.ItemObdeVia;
import obdevia.revisaofiscal.model.RevisaoFiscalCampo;
import obdevia.revisaofiscal.model.RevisaoFiscalItem;
import obdevia.revisaofiscal.model.RevisaoFiscalLinha;
import obdevia.xml.Produto;

import java.util.Objects;

/** Regra de classificação do estado fiscal de um item da entrada. */
public final class TributoEntradaStatus {
    /**
     * Not instantiable; every member is static.
     */
    private TributoEntradaStatus() {
    }

    /** Avaliação sem revisão associada. */
    public static Avaliacao avaliar(ItemObdeVia item) {
        // With a null revision, review lines are never compared.
        return avaliar(item, null);
    }

    /**
     * Avalia o item de uma entrada. A ausência de informação não é tratada como
     * pendência.
     */
    public static Avaliacao avaliar(ItemObdeVia item, RevisaoFiscalItem revisao) {
        // A null item is treated the same as an item without fiscal data.
        Produto fiscal = item == null ? null : item.getTributo();
        if (fiscal == null || semDados(fiscal))
            return new Avaliacao(EstadoTributoEntrada.SEM_DADOS, "Tributos",
                    "Nenhuma informação fiscal foi informada para este item.");
        // pendencia runs only when at least one field has text, so an all-blank item is SEM_DADOS,
        // not PENDENTE.
        String pendencia = pendencia(fiscal);
        if (pendencia != null)
            return new Avaliacao(EstadoTributoEntrada.PENDENTE, "Tributos !", pendencia);

        // Pending registry updates count as divergence and also select the first message.
        boolean cadastroMudara = item.isAtualizacaoTributosPendente()
                || item.isAtualizacaoCfopVendaPendente();

        // Only NCM, CEST and ORIGEM review lines count; other fields in the revision are ignored.
        boolean divergeCadastro = revisao != null && revisao.getLinhas().stream()
                .filter(linha -> linha.getCampo() == RevisaoFiscalCampo.NCM
                        || linha.getCampo() == RevisaoFiscalCampo.CEST
                        || linha.getCampo() == RevisaoFiscalCampo.ORIGEM)
                .anyMatch(TributoEntradaStatus::valoresDiferentes);
        // Applies only after the original state was captured. Null originals normalize to "", so
        // they match a blank note value.
        boolean divergeOriginal = item.isEstadoOriginalCapturado()
                && (!normalizar(fiscal.getNcm()).equals(normalizar(item.getNcmOriginal()))
                        || !normalizar(fiscal.getCEST()).equals(normalizar(item.getCestOriginal()))
                        || !normalizar(fiscal.getOrig())
                                .equals(normalizar(item.getOrigemOriginal())));
        // A blank item CFOP skips this comparison, so a missing sale CFOP never causes divergence.
        boolean cfopVendaDiferente = !vazio(item.getCfop())
                && !normalizar(fiscal.getCFOP()).equals(normalizar(item.getCfop()));
        if (cadastroMudara || divergeCadastro || divergeOriginal || cfopVendaDiferente)
            return new Avaliacao(EstadoTributoEntrada.DIVERGENTE, "Tributos \u2022",
                    cadastroMudara ? "Há alteração fiscal do cadastro pendente para este produto."
                            : "Os dados da nota diferem do cadastro do produto.");
        return new Avaliacao(EstadoTributoEntrada.CONFERIDO, "Tributos \u2713",
                "Os dados fiscais mínimos desta entrada estão preenchidos.");
    }

    private static boolean semDados(Produto fiscal) {
        return vazio(fiscal.getNcm()) && vazio(fiscal.getCEST())
                && vazio(fiscal.getCFOP()) && vazio(fiscal.getCFOPEntrada())
                && vazio(fiscal.getOrig());
    }

    /**
     * Returns the message of the first failing rule, or null when all pass. The order of checks
     * decides which message is shown.
     */
    private static String pendencia(Produto fiscal) {
        String ncm = codigo(fiscal.getNcm());
        String cest = codigo(fiscal.getCEST());
        String cfopNota = codigo(fiscal.getCFOP());
        String cfopEntrada = codigo(fiscal.getCFOPEntrada());
        String origem = codigo(fiscal.getOrig());
        // The NCM must have 2 or 8 digits once stripped: "8471.30.12" becomes "84713012" and
        // passes.
        if (!ncm.matches("(?:\\d{2}|\\d{8})"))
            return "NCM ausente ou inválido.";
        // CEST is optional. An empty value passes; otherwise it must be exactly 7 digits.
        if (!cest.isEmpty() && !cest.matches("\\d{7}"))
            return "CEST inválido.";
        if (!origem.matches("[0-8]"))
            return "Origem da mercadoria ausente ou inválida.";
        if (!cfopNota.matches("[567]\\d{3}"))
            return "CFOP da nota/fornecedor ausente ou inválido.";
        if (!cfopEntrada.matches("[123]\\d{3}"))
            return "CFOP de entrada ausente ou inválido.";
        // Both CFOPs already matched their patterns, so charAt(0) is safe. The entry digit must be
        // the note digit minus 4: a note CFOP of 5102 needs an entry CFOP starting with 1, and
        // 6102 needs 2.
        if (cfopEntrada.charAt(0) != (char) (cfopNota.charAt(0) - 4))
            return "O CFOP de entrada não corresponde ao CFOP da nota/fornecedor.";
        return null;
    }

    private static boolean valoresDiferentes(RevisaoFiscalLinha linha) {
        return !normalizar(linha.getValorXml())
                .equals(normalizar(linha.getValorCadastro()));
    }

    private static String normalizar(String valor) {
        // Uppercasing keeps letter case from producing a false divergence.
        return codigo(valor).toUpperCase();
    }

    private static String codigo(String valor) {
        // Removes the separator characters anywhere in the value, not only at the ends.
        return valor == null ? ""
                : valor.trim().replaceAll("[.\\-/\\s]", "");
    }

    private static boolean vazio(String valor) {
        return valor == null || valor.isBlank();
    }

    public record Avaliacao(EstadoTributoEntrada estado, String textoBotao, String mensagem) {
        /**
         * All three components are required. avaliar passes literals, or the pendencia message
         * only when it is non-null.
         */
        public Avaliacao {
            Objects.requireNonNull(estado);
            Objects.requireNonNull(textoBotao);
            Objects.requireNonNull(mensagem);
        }
    }
}
