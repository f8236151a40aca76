/*
 * A JavaFX screen where a user picks a subproduct and a base quantity, loads that subproduct's
 * transformation rows from TransformarProdutoService, adjusts or removes rows, and saves the
 * result. initialize wires the table, key handlers and context menus, then fills the combo. Each
 * row's displayed quantity is the base quantity times the row's proportion. That value is
 * recomputed on load and on a proportion edit. The observable list transformacoes backs the table
 * and is what gets saved. The Stage is cached lazily so alerts and closing have an owner window.
 */
package cadastro.executarsubproduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;

import cadastro.CadastroContext;
import cadastro.executarsubproduto.model.Transformacao;
import cadastro.executarsubproduto.service.TransformarProdutoService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

public class ExecutarSubProdutoController {

    @FXML
    private Parent raizCadastroMenu;

    @FXML
    private ComboBox<String> txSub;

    @FXML
    private TextField txQuantidade;

    @FXML
    private Button btAtualizar;

    @FXML
    private Button btSalvar;

    @FXML
    private TableView<Transformacao> tabela;

    private final TransformarProdutoService service = new TransformarProdutoService();
    /**
     * Backing list of the table once initialize calls setItems, so setAll, clear and remove here
     * show up directly in the grid; saving sends a copy of it.
     */
    private final ObservableList<Transformacao> transformacoes = FXCollections.observableArrayList();
    /**
     * pt-BR symbols give a comma decimal separator with up to three fraction digits and no
     * grouping, e.g. 2.5 becomes "2,5" and 1234.5 becomes "1234,5".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat(
            "0.###",
            DecimalFormatSymbols.getInstance(Locale.forLanguageTag("pt-BR"))
    );

    /**
     * Null until the table's scene has a window; filled by the runLater in initialize or lazily by
     * stageAtual.
     */
    private Stage stage;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizCadastroMenu);
        // Starting at "0" makes quantidadeInformada return zero before anything is typed.
        txQuantidade.setText("0");
        tabela.setItems(transformacoes);
        inicializarTabelaGrade();
        configurarEventos();
        configurarMenuCombo();
        configurarMenuTabela();
        carregarSubProdutos();
        // The scene has no window while FXML loading is still running, so the lookup is deferred
        // to a later pulse.
        Platform.runLater(() -> stage = (Stage) tabela.getScene().getWindow());
    }

    private void inicializarTabelaGrade() {
        // Any columns declared in FXML are dropped and replaced by the seven below.
        tabela.getColumns().clear();

        TableColumn<Transformacao, String> colOperacao = coluna("Operação no estoque", 160, "status");
        TableColumn<Transformacao, String> colQuantidade = new TableColumn<>("Quantidade");
        TableColumn<Transformacao, String> colCodigoBarras = coluna("Código de barras", 150, "codigobarra");
        TableColumn<Transformacao, String> colCodigoProduto = coluna("Código do produto", 150, "codigofabricante");
        TableColumn<Transformacao, String> colProduto = coluna("Produto", 220, "grupoproduto");
        TableColumn<Transformacao, String> colCaracteristica = coluna("Característica", 180, "caracteristicaproduto");
        TableColumn<Transformacao, String> colIdProduto = coluna("ID do produto", 120, "id");

        colQuantidade.setPrefWidth(120);
        // Quantity is computed rather than read by property name, so a null shows as "0" and
        // values use the pt-BR format.
        colQuantidade.setCellValueFactory(cell -> new ReadOnlyStringWrapper(
                formatarDecimal(cell.getValue().getQuantidade())
        ));

        tabela.getColumns().addAll(
                colOperacao,
                colQuantidade,
                colCodigoBarras,
                colCodigoProduto,
                colProduto,
                colCaracteristica,
                colIdProduto
        );
    }

    /**
     * PropertyValueFactory finds the value by the given property name on Transformacao; a name
     * with no matching property leaves the cells empty.
     */
    private TableColumn<Transformacao, String> coluna(String titulo, double largura, String propriedade) {
        TableColumn<Transformacao, String> coluna = new TableColumn<>(titulo);
        coluna.setPrefWidth(largura);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        return coluna;
    }

    private void configurarEventos() {
        btAtualizar.setOnAction(e -> carregarTabela());
        btSalvar.setOnAction(e -> salvarConfiguracao());

        // The Enter key walks the form: combo, then quantity, then Atualizar, where Enter loads
        // the table.
        txSub.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) txQuantidade.requestFocus();
        });

        // Gaining focus selects the text so typing replaces it; losing focus rewrites it in
        // canonical form.
        txQuantidade.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (focused) {
                txQuantidade.selectAll();
            } else {
                normalizarQuantidade();
            }
        });

        txQuantidade.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) btAtualizar.requestFocus();
        });

        btAtualizar.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) carregarTabela();
        });

        btSalvar.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) salvarConfiguracao();
        });
    }

    private void configurarMenuCombo() {
        MenuItem alterar = new MenuItem("Alterar");
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> deletarSubProdutoSelecionado());
        txSub.setContextMenu(new ContextMenu(alterar, deletar));
    }

    private void configurarMenuTabela() {
        ContextMenu menu = new ContextMenu();
        MenuItem proporcao = new MenuItem("Proporção");
        MenuItem deletar = new MenuItem("Deletar");

        proporcao.setOnAction(e -> alterarProporcaoSelecionada());
        deletar.setOnAction(e -> deletarLinhaSelecionada());

        menu.getItems().addAll(proporcao, deletar);

        // All rows share one menu, bound to emptiness so the filler rows below the data get no
        // context menu.
        tabela.setRowFactory(tv -> {
            TableRow<Transformacao> row = new TableRow<>();
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(menu)
            );
            return row;
        });
    }

    private void carregarSubProdutos() {
        // Clearing first keeps a reload after a deletion from duplicating entries.
        txSub.getItems().clear();

        try {
            txSub.getItems().addAll(service.carrgarSubProduto());

            if (!txSub.getItems().isEmpty()) {
                txSub.getSelectionModel().selectFirst();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stageAtual(), "Erro ao carregar subprodutos: " + e.getMessage());
        }
    }

    /**
     * With base 10 and a row proportion of 0.25, the row quantity is 2.5, shown as "2,5"; a null
     * proportion counts as zero.
     */
    private void carregarTabela() {
        String subProduto = txSub.getSelectionModel().getSelectedItem();

        if (subProduto == null || subProduto.isBlank()) {
            transformacoes.clear();
            return;
        }

        try {
            // The quantity is parsed before the service call, so bad text aborts with an alert and
            // the table keeps its previous rows.
            BigDecimal quantidadeBase = quantidadeInformada();
            List<Transformacao> itens = service.carregarTabela(subProduto);

            for (Transformacao item : itens) {
                BigDecimal proporcao = item.getProporcao() == null ? BigDecimal.ZERO : item.getProporcao();
                item.setQuantidade(quantidadeBase.multiply(proporcao));
            }

            // Items are published only after every quantity is set.
            transformacoes.setAll(itens);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stageAtual(), e.getMessage());
        }
    }

    /**
     * An empty table saves nothing. Row quantities are not recomputed here, so they reflect the
     * last load or proportion edit. The window closes only if the service call returns without
     * throwing.
     */
    private void salvarConfiguracao() {
        if (transformacoes.isEmpty()) {
            return;
        }

        try {
            String configuracao = txSub.getSelectionModel().getSelectedItem();
            service.salvarConfiguracao(
                    idFuncionarioAtual(),
                    configuracao,
                    quantidadeInformada(),
                    new ArrayList<>(transformacoes)
            );

            Alerta.mostrarInfo(stageAtual(), "Operação confirmada");
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stageAtual(), e.getMessage());
        }
    }

    private void deletarSubProdutoSelecionado() {
        String subProduto = txSub.getSelectionModel().getSelectedItem();
        if (subProduto == null || subProduto.isBlank()) {
            return;
        }

        try {
            // The table is cleared because its rows belonged to the deleted subproduct; the combo
            // reload reselects the first remaining entry.
            service.deletarItem(subProduto);
            carregarSubProdutos();
            transformacoes.clear();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stageAtual(), e.getMessage());
        }
    }

    private void alterarProporcaoSelecionada() {
        Transformacao selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            return;
        }

        String texto = Alerta.pedirTexto(
                stageAtual(),
                "Proporção",
                null,
                "Informe o porcentual do subproduto",
                ""
        );

        // A cancelled dialog (null) or blank answer leaves the row unchanged.
        if (texto == null || texto.isBlank()) {
            return;
        }

        try {
            // A trailing "%" is accepted, e.g. "12,5%" gives 12.5 and then 0.125.
            BigDecimal proporcao = parseDecimal(texto.replace("%", "")).movePointLeft(2);
            selecionado.setProporcao(proporcao);
            // The typed percentage becomes a fraction, e.g. 50 gives 0,5, and the quantity is the
            // base times it, e.g. 10 × 0,5 = 5.
            selecionado.setQuantidade(quantidadeInformada().multiply(proporcao));
            // The quantity column builds a fresh wrapper on each call, so cells show setter
            // changes only after a refresh.
            tabela.refresh();
        } catch (Exception e) {
            // Any failure in this block, including an unparseable base quantity, produces this
            // same message.
            Alerta.mostrarAlerta(stageAtual(), "Digite apenas números.");
        }
    }

    /**
     * Removal affects only the local list, with no service call; the row is simply absent from
     * what salvarConfiguracao sends.
     */
    private void deletarLinhaSelecionada() {
        Transformacao selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado != null) {
            transformacoes.remove(selecionado);
        }
    }

    /**
     * For example, "2.50" becomes "2,5"; unparseable text resets the field to "0".
     */
    private void normalizarQuantidade() {
        try {
            txQuantidade.setText(formatarDecimal(quantidadeInformada()));
        } catch (Exception e) {
            txQuantidade.setText("0");
        }
    }

    private BigDecimal quantidadeInformada() {
        String texto = txQuantidade.getText();
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO;
        }
        return parseDecimal(texto);
    }

    /**
     * Comma and dot are both read as the decimal separator, so "1,5" gives 1.5. Grouped input such
     * as "1.234,5" becomes "1.234.5" and throws NumberFormatException.
     */
    private BigDecimal parseDecimal(String texto) {
        return new BigDecimal(texto.trim().replace("%", "").replace(",", "."));
    }

    private String formatarDecimal(BigDecimal valor) {
        if (valor == null) {
            return "0";
        }
        return decimalFormat.format(valor);
    }

    private String idFuncionarioAtual() {
        // Falls back to "1" when the context holds no employee id.
        return CadastroContext.idFuncionario != null && !CadastroContext.idFuncionario.isBlank()
                ? CadastroContext.idFuncionario
                : "1";
    }

    /**
     * Returns null while the table has no scene, so callers must tolerate a missing owner.
     */
    private Stage stageAtual() {
        if (stage == null && tabela != null && tabela.getScene() != null) {
            stage = (Stage) tabela.getScene().getWindow();
        }
        return stage;
    }

    private void fechar() {
        Stage janela = stageAtual();
        if (janela != null) {
            janela.close();
        }
    }
}
