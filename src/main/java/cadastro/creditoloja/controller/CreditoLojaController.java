/*
 * Drives a JavaFX screen that shows one client's store-credit statement. initialize builds the
 * four table columns. Each load method asks ConsultasLocais for the result under
 * ConsultaExtratoCredito.CHAVE with a PF or PJ type, then fills the client label, the formatted
 * balance and the table. A load call needs initialize to have run already, since it writes to the
 * FXML-injected labels and table.
 */
package cadastro.creditoloja.controller;

import norvotor.ui.util.FormatGeral;

import cadastro.creditoloja.consulta.ConsultaExtratoCredito;
import cadastro.creditoloja.model.MovimentoCreditoLoja;
import cadastro.creditoloja.service.CreditoLojaService;

import consultas.execucao.ConsultasLocais;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

public class CreditoLojaController {
    @FXML private Label                         txCliente;
    @FXML private Label                         txSaldo;
    /**
     * Rows are the MovimentoCreditoLoja objects from the query's result.
     */
    @FXML private TableView<MovimentoCreditoLoja> tabela;

    private final CreditoLojaService service = new CreditoLojaService();

    @FXML
    private void initialize() {
        TableColumn<MovimentoCreditoLoja, LocalDateTime> colData      = new TableColumn<>("Data");
        TableColumn<MovimentoCreditoLoja, String>        colDescricao = new TableColumn<>("Descrição");
        TableColumn<MovimentoCreditoLoja, BigDecimal>    colValor     = new TableColumn<>("Valor");
        TableColumn<MovimentoCreditoLoja, BigDecimal>    colSaldo     = new TableColumn<>("Saldo");

        // Each PropertyValueFactory reads the property through the matching getter on
        // MovimentoCreditoLoja, such as getDataHora for "dataHora".
        colData.setCellValueFactory(new PropertyValueFactory<>("dataHora"));
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colSaldo.setCellValueFactory(new PropertyValueFactory<>("saldo"));

        colData.setPrefWidth(150);
        colDescricao.setPrefWidth(330);
        colValor.setPrefWidth(100);
        colSaldo.setPrefWidth(100);

        FormatGeral.formatoColLocalDateTime(colData);
        FormatGeral.formatoColDinheiro(colValor);
        FormatGeral.formatoColDinheiro(colSaldo);

        // setAll replaces any columns declared in the FXML, so the table holds exactly these four.
        tabela.getColumns().setAll(colData, colDescricao, colValor, colSaldo);
        // Constrained resizing keeps the columns' total width equal to the table's width, so the
        // preferred widths above are adjusted to fit.
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /** Carrega o extrato de crédito-loja de um cliente PF. */
    public void carregarClientePf(int idCliente, String nome) {
        try {
            // The name is set before the query, so it stays visible even when loading fails.
            txCliente.setText(nome);
            ConsultaExtratoCredito.Resultado resultado = ConsultasLocais.exigir(ConsultaExtratoCredito.CHAVE, new ConsultaExtratoCredito.Parametros(ConsultaExtratoCredito.Tipo.PF, idCliente));
            txSaldo.setText(FormatGeral.formatoDinheiro(resultado.saldo()));
            // observableArrayList copies the unmodifiable movement list into a new modifiable
            // list, which the clear in the catch block can then empty.
            tabela.setItems(FXCollections.observableArrayList(resultado.movimentos()));
        } catch (Exception e) {
            // On any failure the previous rows and balance are removed, so no stale statement
            // stays on screen, and the cause is rethrown, wrapped, to the caller.
            tabela.getItems().clear();
            txSaldo.setText("—");
            throw new IllegalStateException("Não foi possível carregar o crédito do cliente.", e);
        }
    }

    /**
     * Same flow as the PF load except for the PJ type, which keeps a PJ id from being read as a PF
     * client.
     */
    public void carregarClientePj(int idCliente, String nome) {
        try {
            txCliente.setText(nome);
            ConsultaExtratoCredito.Resultado resultado = ConsultasLocais.exigir(ConsultaExtratoCredito.CHAVE, new ConsultaExtratoCredito.Parametros(ConsultaExtratoCredito.Tipo.PJ, idCliente));
            txSaldo.setText(FormatGeral.formatoDinheiro(resultado.saldo()));
            tabela.setItems(FXCollections.observableArrayList(resultado.movimentos()));
        } catch (Exception e) {
            tabela.getItems().clear();
            txSaldo.setText("—");
            throw new IllegalStateException("Não foi possível carregar o crédito do cliente.", e);
        }
    }
}
