/*
 * Sits between the return screens and the data layer. It looks up orders through
 * ConsultaDevolucaoDAO, submits returns through EstornoProdutoVendidoDAO after a permission check,
 * and prints the resulting XML. One instance of each DAO is kept for the service's lifetime.
 */
package operacional.estornoProdutoVendido.service;

import norvotor.ui.util.Alerta;

import core.permissao.Permissao;

import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.io.IOException;
import java.sql.SQLException;

import javafx.stage.Stage;

import operacional.estornoProdutoVendido.dao.ConsultaDevolucaoDAO;
import operacional.estornoProdutoVendido.dao.EstornoProdutoVendidoDAO;
import operacional.estornoProdutoVendido.model.DevolucaoResultado;
import operacional.estornoProdutoVendido.model.EstoqueModel;
import operacional.estornoProdutoVendido.model.PedidoDevolucaoModel;

public class EstornoProdutoVendidoService {

    EstornoProdutoVendidoDAO dao = new EstornoProdutoVendidoDAO();
    private final ConsultaDevolucaoDAO consultaDao = new ConsultaDevolucaoDAO();

    public PedidoDevolucaoModel buscarPedido(int idPedido) throws SQLException {
        return consultaDao.buscarPedido(idPedido);
    }

    public DevolucaoResultado estornar(EstoqueModel estoqueModel) throws SQLException {
        // The permission check runs before any database work. A denied user gets an SQLException,
        // so callers handle the refusal on the same path as database errors.
        if (!Permissao.isPermConcluirDevolucao()) {
            throw new SQLException("Usuário sem permissão para concluir devoluções.");
        }
        return dao.estornar(estoqueModel);
    }

    public void imprimir(Stage stage, String xml) throws IOException {
        String titulo = "Estorno";
        ParametroImpressao parametroImpressao = new ParametroImpressao(AlvoImpressao.ESTORNO_PRODUTO, xml);
        parametroImpressao.setTitulo(titulo);

        // Printing failures are shown as an alert on the given stage instead of being thrown.
        try {
            new Imprimir(stage, "Impressão Estorno", parametroImpressao);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
}
