/*
 * Holds one locally stored boleto, with helpers that read its state string, request code and
 * dates.
 */
package financeiro.boleto.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

public record BoletoLocal(UUID idExterno, String seuNumero, String codigoSolicitacao, UUID conexaoId,
                          String nomePagador, BigDecimal valorNominal, LocalDate vencimento, LocalDate criadoEm,
                          LocalDate dataEnvio, String situacao, String pedidoJson, String respostaJson) {
    public boolean rascunho() { return "RASCUNHO".equals(situacao); }
    public boolean envioPendente() {
        return "ENVIANDO".equals(situacao) || "ENVIO_INCERTO".equals(situacao);
    }
    public boolean temProtocolo() { return codigoSolicitacao != null && !codigoSolicitacao.isBlank(); }
    /**
     * Recovery starts from the send date, or from the creation date if no send was recorded.
     */
    public LocalDate inicioRecuperacao() { return dataEnvio == null ? criadoEm : dataEnvio; }

    @Override
    public String toString() { return "BoletoLocal[" + situacao + "]"; }
}
