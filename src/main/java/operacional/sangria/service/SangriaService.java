/*
 * Sits between the withdrawal window and SangriaDAO and forwards loading and recording to a single
 * DAO instance. The caller runs carregar and validar first, then sangria, then imprimir with the
 * id and XML read from the returned DAO.
 */
package operacional.sangria.service;

import norvotor.ui.util.Alerta;

import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.io.IOException;
import java.math.BigDecimal;

import javafx.stage.Stage;

import operacional.sangria.dao.SangriaDAO;

public class SangriaService {

    private final SangriaDAO dao;

    public SangriaService() { this(new SangriaDAO()); }

    /**
     * Package-private so another DAO can be supplied; the public constructor creates its own.
     */
    SangriaService(SangriaDAO dao) { this.dao = dao; }

    public SangriaDAO sangria(String login, String senha, BigDecimal dinhei, String ocorrencia,String valorSangria) throws Exception {
        dao.sangria(login, senha, dinhei, ocorrencia,valorSangria);
        // Returns the DAO itself, whose fields now hold the new closing id and XML.
        return dao;
    }

    public void imprimir(Stage stage, int idFechamento, String xml) throws IOException {
        String titulo = "SANGRIA N." + idFechamento;
        ParametroImpressao parametroImpressao = new ParametroImpressao(AlvoImpressao.SANGRIA, xml);
        parametroImpressao.setTitulo(titulo);

        try {
            new Imprimir(stage, "Impressao Sangria", parametroImpressao);
        } catch (Exception e) {
            // Print failures are shown here and not rethrown, so the caller continues.
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    public BigDecimal carregar() throws Exception { return dao.carregar(); }

    public void validar(BigDecimal dinhei, BigDecimal valorDisponivel) throws Exception {
        if ((dinhei == null) || (dinhei.compareTo(BigDecimal.ZERO) <= 0)) {
            throw new Exception("Sangria nao pode ser nula.");
        }
        if (valorDisponivel == null) valorDisponivel = BigDecimal.ZERO;
        // With 50 requested and 40 available this throws, while 40 against 40 passes; a null
        // available amount counts as zero.
        if (dinhei.compareTo(valorDisponivel) > 0) {
            throw new Exception("O valor retirado nao pode ser maior\nque o valor disponivel em caixa");
        }
    }

}
