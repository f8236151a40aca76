/*
 * Forwards each payment request to PdvPagamentoService together with the amount still owed. Cash,
 * card and bank requests are tagged with PdvRetorno.PDV. Post-paid requests instead pass the
 * available credit and a note. Exceptions from the service reach the caller unchanged.
 */
package cadastro.os.PagarOs.service;

import core.pdv.PdvRetorno;
import core.pdv.pagamento.PagarBancoRetorno;
import core.pdv.pagamento.PagarCartaoResultado;
import core.pdv.pagamento.PdvPagamentoService;
import core.pdv.pagamento.ResultadoPagamento;
import core.pdv.pagamento.ResultadoPospago;

import java.math.BigDecimal;

import javafx.stage.Stage;

public class PagarOsPagamentoGateway {
    /**
     * Cash is requested without an amount; the amount comes back in the result.
     */
    public ResultadoPagamento receberDinheiro(Stage owner) throws Exception {
        return PdvPagamentoService.solicitarDinheiro(PdvRetorno.PDV);
    }

    public PagarCartaoResultado receberCartao(Stage owner, BigDecimal faltaReceber) throws Exception {
        return PdvPagamentoService.solicitarCartao(faltaReceber, PdvRetorno.PDV);
    }

    public PagarBancoRetorno receberBanco(Stage owner, BigDecimal faltaReceber) throws Exception {
        return PdvPagamentoService.solicitarBanco(faltaReceber, PdvRetorno.PDV);
    }

    /**
     * creditoDisponivel is normally ClienteCredito.creditoDisponivel after validarPospago has
     * returned OK.
     */
    public ResultadoPospago receberPospago(Stage owner, BigDecimal faltaReceber,
                                           BigDecimal creditoDisponivel, String observacao) throws Exception {
        return PdvPagamentoService.solicitarPospago(faltaReceber, creditoDisponivel, observacao);
    }
}
