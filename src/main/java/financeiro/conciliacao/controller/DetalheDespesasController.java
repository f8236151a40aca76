/*
 * Shows a read-only table of linked ContasPGObjeto expenses in an auxiliary window, with a count
 * and the summed paid value underneath. mostrar loads the FXML through JanelaAuxiliar and passes
 * the list to setDespesas in a callback, once the controller exists. initialize binds every column
 * to a getter and turns null text into empty cells. Column widths are recomputed from fixed base
 * widths whenever the table width changes or new items are set. Closing hides the given stage, or
 * else the window that holds the panel.
 */
package financeiro.conciliacao.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;

import financeiro.despesa.model.ContasPGObjeto;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Janela auxiliar com as despesas vinculadas.
 */
public class DetalheDespesasController {

    public static final String FXML = "/fxml/financeiro/conciliacao/DetalheDespesas.fxml";

    @FXML private AnchorPane painelDetalhes;
    @FXML private TableView<ContasPGObjeto> tabela;
    @FXML private TableColumn<ContasPGObjeto, Integer> colId;
    @FXML private TableColumn<ContasPGObjeto, String> colGrupo;
    @FXML private TableColumn<ContasPGObjeto, String> colSubGrupo;
    @FXML private TableColumn<ContasPGObjeto, String> colDespesa;
    @FXML private TableColumn<ContasPGObjeto, String> colObservacao;
    @FXML private TableColumn<ContasPGObjeto, String> colPagamento;
    @FXML private TableColumn<ContasPGObjeto, BigDecimal> colValorPago;
    @FXML private Label txQuantidade;
    @FXML private Label txTotal;
    @FXML private Button bFechar;

    private Stage stage;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(painelDetalhes);
        // asObject turns the Number-typed wrapper into the Integer-typed value that this column
        // expects.
        colId.setCellValueFactory(item -> new ReadOnlyIntegerWrapper(item.getValue().getId()).asObject());
        colGrupo.setCellValueFactory(item -> texto(item.getValue().getGrupo()));
        colSubGrupo.setCellValueFactory(item -> texto(item.getValue().getSubGrupo()));
        colDespesa.setCellValueFactory(item -> texto(item.getValue().getDespesa()));
        colObservacao.setCellValueFactory(item -> texto(item.getValue().getObservacao()));
        // A missing payment date shows as an empty cell, so the date formatter never receives
        // null.
        colPagamento.setCellValueFactory(item -> texto(item.getValue().getDtPagamento() == null
                ? ""
                : FormatGeral.formatoData(item.getValue().getDtPagamento())));
        colValorPago.setCellValueFactory(item -> new ReadOnlyObjectWrapper<>(item.getValue().getValorPg()));
        FormatGeral.formatoColDinheiro(colValorPago);

        // Unconstrained resizing keeps the preferred widths set by ajustarColunas instead of
        // letting the table redistribute them.
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        tabela.widthProperty().addListener((obs, anterior, atual) -> ajustarColunas());
        bFechar.setOnAction(evento -> fechar());
    }

    public void setStage(Stage stage) { this.stage = stage; }

    public void setDespesas(List<ContasPGObjeto> despesas) {
        // A null list is treated as empty, which shows "0 despesas vinculadas" and a zero total.
        List<ContasPGObjeto> itens = despesas == null ? List.of() : despesas;
        tabela.setItems(FXCollections.observableArrayList(itens));

        txQuantidade.setText(itens.size() == 1
                ? "1 despesa vinculada"
                : itens.size() + " despesas vinculadas");
        // Null paid values are skipped rather than failing the sum; for example, 10.00, null and
        // 5.50 give 15.50.
        BigDecimal total = itens.stream()
                .map(ContasPGObjeto::getValorPg)
                .filter(valor -> valor != null)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        txTotal.setText("Total pago: " + FormatGeral.formatoDinheiro(total));
        // Called here because the width listener only fires on resize, not when items change.
        ajustarColunas();
    }

    private ReadOnlyStringWrapper texto(String valor) {
        return new ReadOnlyStringWrapper(valor == null ? "" : valor);
    }

    private void ajustarColunas() {
        // Base widths are multiplied by the UI scale. If the table is wider than their sum, all
        // columns stretch by the same factor. If it is narrower, the factor stays at 1 and the
        // scaled bases are kept. Example at scale 1: the bases sum to 1175; a 2354-wide table
        // leaves 2350 available, giving factor 2, so every column doubles.
        double escala = AlraRem.escala(painelDetalhes);
        double[] bases = {70, 145, 170, 220, 285, 135, 150};
        TableColumn<?, ?>[] colunas = {colId, colGrupo, colSubGrupo, colDespesa, colObservacao, colPagamento, colValorPago};
        double totalBase = 0;
        for (double base : bases) totalBase += base * escala;
        double disponivel = Math.max(0, tabela.getWidth() - 4);
        double expansao = totalBase > 0 ? Math.max(1, disponivel / totalBase) : 1;
        for (int i = 0; i < colunas.length; i++) {
            double largura = bases[i] * escala * expansao;
            // The minimum width is the scaled base without stretching, so a column never shrinks
            // below it.
            colunas[i].setMinWidth(bases[i] * escala);
            colunas[i].setPrefWidth(largura);
        }
    }

    private void fechar() {
        // A stage set through setStage takes priority. A panel that is not in any scene closes
        // nothing.
        Window janela = stage != null
                ? stage
                : painelDetalhes.getScene() == null ? null : painelDetalhes.getScene().getWindow();
        if (janela != null) janela.hide();
    }

    public static void mostrar(Window owner, List<ContasPGObjeto> despesas) {
        try {
            // Only a Stage owner is passed to JanelaAuxiliar; any other window, or null, uses the
            // no-argument constructor.
            JanelaAuxiliar janela = owner instanceof Stage palco ? new JanelaAuxiliar(palco) : new JanelaAuxiliar();
            janela.showComPerfilTelaPrincipal("Detalhes das despesas", FXML,
                    (DetalheDespesasController c) -> c.setDespesas(despesas));
        } catch (Exception e) {
            // Any failure while opening is reported to the user as an alert with the exception
            // message.
            Alerta.mostrarAlerta(owner, "N\u00e3o foi poss\u00edvel abrir os detalhes das despesas", e.getMessage());
        }
    }
}
