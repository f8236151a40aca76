/*
 * Checks a typed amount and records it. Both methods strip the currency sign and parse the text to
 * BigDecimal. finalizar rejects values outside 0 to 100000 inclusive, writes through the DAO and
 * only then marks the shared till status ABERTO.
 */
package operacional.aberturacx.service;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.FormatGeral;

import java.math.BigDecimal;

import operacional.OperacionalContext;
import operacional.aberturacx.dao.AberturaCaixaDAO;
import operacional.caixa.model.StatusCaixa;

public class AberturaCaixaService {

    private final AberturaCaixaDAO dao;

    public AberturaCaixaService() {
        this(new AberturaCaixaDAO());
    }

    /**
     * Lets a different DAO instance be supplied; the public constructor builds a new default one.
     */
    AberturaCaixaService(AberturaCaixaDAO dao) {
        this.dao = dao;
    }

    public void finalizar(String valorString, int funcao) throws Exception {
        BigDecimal valor;
        try {
            valor = new BigDecimal(FabioUtil.tirarCifrao(valorString));

        } catch (Exception ex) {
            // Any parse failure, such as text with letters, becomes this single message for the
            // caller to show.
            throw new Exception("Valor inválido.");
        }
        // Both ends are allowed: 100000 passes, while 100000.01 and -0.01 are rejected.
        if (valor.compareTo(BigDecimal.ZERO) < 0 || valor.compareTo(new BigDecimal("100000")) == 1) {
            throw new Exception("Valor fora do intervalo permitido.");
        }
        dao.finalizar(valor, funcao);
        OperacionalContext.aberturaDeCaixaStatus.setStatus(StatusCaixa.ABERTO);
    }

    public String validarValor(String valorString) {
        try {
            BigDecimal x = new BigDecimal(FabioUtil.tirarCifrao(valorString));
            // Out-of-range input is reset to zero before formatting instead of raising an error;
            // for example 150000 comes back as zero.
            if (x.compareTo(BigDecimal.ZERO) < 0 || x.compareTo(new BigDecimal("100000")) > 0) {
                x = BigDecimal.ZERO;
            }

            return FormatGeral.formatoDecimal2(x);
        } catch (Exception e) {

            // Unparseable text also resets the field to zero.
            return "0,00";
        }
    }
}
