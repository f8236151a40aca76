/*
 * Drives a JavaFX dialog that lists an invoice's fiscal fields still needing a decision and lets
 * the user resolve each one with a per-row combo box. carregarItens flattens the items' rows into
 * the observable table list. The rows are the same objects the items hold, so a choice made in a
 * cell changes the item directly. After every load or selection, atualizarEstado recomputes the
 * summary text and the button states. Confirm and cancel report through replaceable callbacks and
 * then close the owning Stage.
 */
package obdevia.revisaofiscal.controller;

import obdevia.revisaofiscal.model.RevisaoFiscalCampo;
import obdevia.revisaofiscal.model.RevisaoFiscalItem;
import obdevia.revisaofiscal.model.RevisaoFiscalLinha;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

public class RevisaoFiscalController {

    @FXML
    private TableView<RevisaoFiscalLinha> tabelaRevisao;
    @FXML
    private TableColumn<RevisaoFiscalLinha, Number> colItem;
    @FXML
    private TableColumn<RevisaoFiscalLinha, String> colProduto;
    @FXML
    private TableColumn<RevisaoFiscalLinha, String> colCampo;
    @FXML
    private TableColumn<RevisaoFiscalLinha, String> colValorXml;
    @FXML
    private TableColumn<RevisaoFiscalLinha, String> colValorCadastro;
    @FXML
    private TableColumn<RevisaoFiscalLinha, String> colValorAplicado;
    @FXML
    private TableColumn<RevisaoFiscalLinha, String> colEscolha;
    @FXML
    private Label lblResumo;
    @FXML
    private Button btnConfigurarCfop;
    @FXML
    private Button btnCancelar;
    @FXML
    private Button btnConfirmar;

    /**
     * Backs the table; filled only by carregarItens with rows unresolved at load time, and a row
     * stays listed after it is resolved.
     */
    private final ObservableList<RevisaoFiscalLinha> linhas = FXCollections.observableArrayList();
    /**
     * Starts empty, so the review counts as incomplete and Confirm stays disabled until
     * carregarItens runs.
     */
    private List<RevisaoFiscalItem> itens = List.of();
    /**
     * The callbacks default to no-ops, so confirmar, cancelar and abrirConfiguracaoCfop can invoke
     * them without null checks.
     */
    private Consumer<List<RevisaoFiscalItem>> aoConfirmar = itensRevisados -> { };
    private Runnable aoCancelar = () -> { };
    private Runnable aoAbrirConfiguracaoCfop = () -> { };
    private boolean confirmado;

    @FXML
    private void initialize() {
        // This placeholder also appears when items are loaded but every row was already resolved
        // automatically.
        tabelaRevisao.setPlaceholder(new Label("Nenhum item fiscal pendente para revisão."));
        lblResumo.getStyleClass().add("letra-secundaria-h2");
        btnConfigurarCfop.getStyleClass().add("botao");
        btnCancelar.getStyleClass().add("botao");

        // The cell values are one-off wrappers around getter results and are not bound to the
        // rows, so later changes only show after tabelaRevisao.refresh().
        colItem.setCellValueFactory(dado -> new ReadOnlyObjectWrapper<>(dado.getValue().getNumeroItem()));
        colProduto.setCellValueFactory(dado -> new ReadOnlyStringWrapper(dado.getValue().getProduto()));
        colCampo.setCellValueFactory(dado -> new ReadOnlyStringWrapper(dado.getValue().getCampoDescricao()));
        colValorXml.setCellValueFactory(dado -> new ReadOnlyStringWrapper(dado.getValue().getValorXml()));
        colValorCadastro.setCellValueFactory(dado -> new ReadOnlyStringWrapper(dado.getValue().getValorCadastro()));
        colValorAplicado
                .setCellValueFactory(dado -> new ReadOnlyStringWrapper(dado.getValue().getValorAplicado()));
        colEscolha.setCellValueFactory(dado -> new ReadOnlyStringWrapper(dado.getValue().getEscolha()));
        colEscolha.setCellFactory(coluna -> new EscolhaFiscalCell());

        tabelaRevisao.setItems(linhas);
        tabelaRevisao.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Runs before any load: the item list is empty, so Confirm is disabled and the summary
        // reports that nothing is loaded.
        atualizarEstado();
    }

    public void carregarItens(List<RevisaoFiscalItem> novosItens) {
        // The input is validated before any field is touched, so a rejected list leaves the
        // previous load intact.
        Objects.requireNonNull(novosItens, "Itens da revisao fiscal nao informados.");
        if (novosItens.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("A revisao fiscal contem item nulo.");
        }

        itens = List.copyOf(novosItens);
        // Each item contributes its five rows, and rows already resolved are hidden. For example,
        // an NCM with a valid XML value has XML chosen automatically and never appears here.
        linhas.setAll(itens.stream()
                .flatMap(item -> item.getLinhas().stream())
                .filter(linha -> !linha.isResolvida())
                .toList());
        // A fresh load always starts unconfirmed, even if a previous load was confirmed.
        confirmado = false;
        tabelaRevisao.refresh();
        atualizarEstado();
    }

    public void selecionar(RevisaoFiscalLinha linha, String escolha) {
        // Only rows shown in this table are accepted. The row then checks the choice against its
        // own options and throws before refresh or state update if it is not one of them.
        if (linha == null || !linhas.contains(linha)) {
            throw new IllegalArgumentException("Linha nao pertence a esta revisao fiscal.");
        }
        linha.selecionar(escolha);
        tabelaRevisao.refresh();
        atualizarEstado();
    }

    public List<RevisaoFiscalItem> getItens() {
        return itens;
    }

    /**
     * Checks every row of every item, hidden ones included; an empty load never counts as
     * complete.
     */
    public boolean isRevisaoCompleta() {
        return !itens.isEmpty() && itens.stream().allMatch(RevisaoFiscalItem::isCompleto);
    }

    public boolean isConfirmado() {
        return confirmado;
    }

    /**
     * Collects the distinct non-blank note CFOPs of items whose entry-CFOP row got no compatible
     * candidate. For example, two items with note 5102 and no candidates yield ["5102"].
     */
    public List<String> getCfopsNotaSemMapeamento() {
        return itens.stream()
                .filter(item -> item.linha(RevisaoFiscalCampo.CFOP_ENTRADA).getOpcoes().isEmpty())
                .map(item -> item.valorAplicado(RevisaoFiscalCampo.CFOP_NOTA))
                .filter(valor -> valor != null && !valor.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Lets the caller skip user interaction when everything resolved automatically; on success
     * this goes through confirmar, which fires the callback and closes the window if one is shown.
     */
    public boolean confirmarAutomaticamenteSeCompleta() {
        if (!isRevisaoCompleta()) {
            return false;
        }
        confirmar();
        return true;
    }

    public Stage getStage() {
        // Returns null until the table is attached to a scene whose window is a Stage.
        if (tabelaRevisao.getScene() != null
                && tabelaRevisao.getScene().getWindow() instanceof Stage janela) {
            return janela;
        }
        return null;
    }

    public void setAoConfirmar(Consumer<List<RevisaoFiscalItem>> aoConfirmar) {
        this.aoConfirmar = Objects.requireNonNull(aoConfirmar);
    }

    public void setAoCancelar(Runnable aoCancelar) {
        this.aoCancelar = Objects.requireNonNull(aoCancelar);
    }

    public void setAoAbrirConfiguracaoCfop(Runnable aoAbrirConfiguracaoCfop) {
        this.aoAbrirConfiguracaoCfop = Objects.requireNonNull(aoAbrirConfiguracaoCfop);
    }

    @FXML
    private void confirmar() {
        // This guard repeats the Confirm button's disabled state, so programmatic callers also
        // cannot confirm a partial review.
        if (!isRevisaoCompleta()) {
            throw new IllegalStateException("Existem escolhas fiscais pendentes.");
        }
        // The flag is set before the callback runs, so isConfirmado already reports true inside
        // it.
        confirmado = true;
        aoConfirmar.accept(itens);
        fecharJanela();
    }

    @FXML
    private void cancelar() {
        confirmado = false;
        aoCancelar.run();
        fecharJanela();
    }

    @FXML
    private void abrirConfiguracaoCfop() {
        aoAbrirConfiguracaoCfop.run();
    }

    private void atualizarEstado() {
        // Counts unresolved rows only among displayed rows, while readiness elsewhere is judged
        // over all items.
        long pendencias = linhas.stream()
                .filter(linha -> !linha.isResolvida())
                .count();
        // Editable rows with no options cannot be resolved in this dialog. Examples are an entry
        // CFOP with no compatible candidate, or an NCM whose XML and Cadastro values are both
        // invalid.
        List<RevisaoFiscalLinha> semCandidato = linhas.stream()
                .filter(RevisaoFiscalLinha::isEditavel)
                .filter(linha -> linha.getOpcoes().isEmpty())
                .toList();
        boolean possuiSemCandidato = !semCandidato.isEmpty();

        btnConfirmar.setDisable(!isRevisaoCompleta());
        btnConfigurarCfop.setVisible(possuiSemCandidato);
        // Setting managed as well as visible keeps the hidden button from reserving layout space.
        btnConfigurarCfop.setManaged(possuiSemCandidato);

        // The summary follows this priority: no items, then rows with no candidate, then all
        // resolved, otherwise the pending count.
        if (itens.isEmpty()) {
            lblResumo.setText("Nenhum item carregado para revisao.");
        } else if (possuiSemCandidato) {
            String cfopsPendentes = getCfopsNotaSemMapeamento()
                    .stream()
                    .collect(Collectors.joining(", "));
            lblResumo.setText(semCandidato.size()
                    + " campo(s) sem valor fiscal valido. CFOP da nota sem mapeamento de entrada: "
                    + (cfopsPendentes.isBlank() ? "nao identificado" : cfopsPendentes)
                    + ". Abra a configuracao de CFOP e salve para atualizar esta revisao.");
        } else if (pendencias == 0) {
            lblResumo.setText(itens.size() + " item(ns) revisado(s). Pronto para continuar.");
        } else {
            lblResumo.setText(pendencias + " escolha(s) fiscal(is) pendente(s).");
        }
    }

    private void fecharJanela() {
        if (tabelaRevisao.getScene() != null
                && tabelaRevisao.getScene().getWindow() instanceof Stage stage) {
            stage.close();
        }
    }

    /**
     * Each cell reuses one ComboBox across rows. The atualizando flag mutes its action handler
     * while the cell fills it in code, since setValue fires onAction and would otherwise call
     * selecionar again from inside updateItem.
     */
    private final class EscolhaFiscalCell extends TableCell<RevisaoFiscalLinha, String> {

        private final ComboBox<String> opcoes = new ComboBox<>();
        private boolean atualizando;

        private EscolhaFiscalCell() {
            opcoes.setMaxWidth(Double.MAX_VALUE);
            opcoes.setOnAction(evento -> aplicarEscolha());
        }

        @Override
        protected void updateItem(String escolha, boolean vazio) {
            super.updateItem(escolha, vazio);

            RevisaoFiscalLinha linha = linhaAtual(vazio);

            if (linha == null) {
                setText(null);
                setGraphic(null);
                return;
            }

            if (!linha.isEditavel()) {
                setText("Somente leitura");
                setGraphic(null);
                return;
            }

            atualizando = true;
            opcoes.getItems().setAll(linha.getOpcoes());
            opcoes.setValue(linha.getEscolha());
            opcoes.setPromptText(linha.getOpcoes().isEmpty() ? "Sem candidato valido" : "Selecione");
            // A row with no options gets a disabled combo and a prompt explaining why, instead of
            // an empty selectable list.
            opcoes.setDisable(linha.getOpcoes().isEmpty());
            atualizando = false;
            setText(null);
            setGraphic(opcoes);
        }

        /**
         * The cell's item is only the choice string, so the row object is read by index from the
         * table. The bounds check guards against stale indices while cells are being reused.
         */
        private RevisaoFiscalLinha linhaAtual(boolean vazio) {
            int indice = getIndex();
            if (vazio || indice < 0 || indice >= getTableView().getItems().size()) {
                return null;
            }
            return getTableView().getItems().get(indice);
        }

        private void aplicarEscolha() {
            // Skips events raised by the programmatic fill in updateItem; a null value, as after
            // the items are cleared, is also ignored.
            if (atualizando) {
                return;
            }
            RevisaoFiscalLinha linha = linhaAtual(false);
            if (linha != null && opcoes.getValue() != null) {
                selecionar(linha, opcoes.getValue());
            }
        }
    }
}
