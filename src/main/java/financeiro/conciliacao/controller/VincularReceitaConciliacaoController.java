package financeiro.conciliacao.controller;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tempo;

import financeiro.conciliacao.dao.ConciliacaoTransacaoDAO;
import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.entrada.controller.EntradaController;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Screen that gathers several unreconciled bank entries of one bank and reconciles them against a
 * single origin entry (extratoOrigem). The difference between their sum and the origin's value is
 * stored as the fee (taxa).
 */
public class VincularReceitaConciliacaoController {

    @FXML private TextField txBanco;
    @FXML private TextField txData;
    @FXML private TextField txDescricao;
    @FXML private TextField txValor;
    @FXML private TextField txTipo;
    @FXML private Button bAdd;
    @FXML private Button bX;

    @FXML private TextField txBancoFim;
    @FXML private DatePicker txDataFim;
    @FXML private TextField txDescricaoFim;
    @FXML private TextField txValorFim;
    @FXML private TextField txTipoFim;
    @FXML private Button bJuntar;

    /// Tabela
    @FXML private TableView<ExtratoBancario> tabela;

    private ExtratoBancario extratoSelecionado;
    private final ConciliacaoTransacaoDAO transacaoDAO = new ConciliacaoTransacaoDAO();

    /**
     * Holds the entries chosen for reconciliation. Every add, remove and clear also updates
     * tabela's items, so the two stay in step; conciliar reads only this list.
     */
    private ObservableList<ExtratoBancario> extratosSelecionados = FXCollections.observableArrayList();

    private ConciliacaoController conciliacaoController; // referência ao controller original
    private ExtratoBancario extratoOrigem;
    private EntradaController entradaController;

    @FXML
    private void initialize() {
        Tempo.configurarFormatoBrasileiro(txDataFim);
       iniciarCampo();
        inicializarTabela();
        iniciarEventos();
    }

    /**
     * Preenche os campos da tela com os dados de um extrato bancário específico.
     *
     * @param extrato O extrato selecionado para exibição.
     */


    public void setarExtratoParaAdicionar(ExtratoBancario extrato) {
        // adicionarRegistro reads extratoSelecionado, so the next add, whether by button or by
        // addRegistroSelecionados, uses this entry.
        extratoSelecionado = extrato;

        txBanco.setText(extrato.getBanco());
        txValor.setText(FormatGeral.format2CasasVirgula(extrato.getValor()));
        txData.setText(FormatGeral.formatarData(extrato.getData()));
        txDescricao.setText(extrato.getDescricao());
        txTipo.setText(extrato.getTipo());

    }

    /**
     * Adiciona múltiplos registros à lista de seleção, validando se são
     * do mesmo banco e se ainda não estão conciliados.
     *
     * @param selecionados Lista de registros selecionados.
     */
    public void addRegistroSelecionados(ObservableList<ExtratoBancario> selecionados) {
        // Entries not in NAO_CONCILIADO are skipped silently. Each accepted entry still goes
        // through adicionarRegistro, so the duplicate and same-bank checks apply to it. A rejected
        // entry shows its own alert and the loop carries on.
        for (ExtratoBancario selecionado : selecionados) {
            if (selecionado.getStatus() ==  ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO) {
                setarExtratoParaAdicionar(selecionado);
                adicionarRegistro();
            }
        }
    }

    /**
     * Adiciona o registro atualmente selecionado à lista de extratos.
     * Valida duplicidade e se o banco é o mesmo de outros registros.
     */
    public void adicionarRegistro() {
        // Before any entry has been set there is nothing to add; this only prints to the console
        // and shows no alert.
        if (extratoSelecionado == null) {
            System.out.println("Nenhum registro selecionado.");
            return;
        }

        // Duplicates are detected by registro ID, so the same entry cannot be added twice even
        // through a different object.
        boolean existe = extratosSelecionados.stream()
                .anyMatch(e -> e.getIdRegistro() == extratoSelecionado.getIdRegistro());

        if (existe) {
            Alerta.mostrarAlerta(null, "Registro já adicionado: ID " + extratoSelecionado.getIdRegistro());
            return;
        }

        // The first entry in the list fixes the bank, and later entries must match its name
        // ignoring case. If that first entry is removed, the next one becomes the base.
        if (!extratosSelecionados.isEmpty()) {
            String bancoBase = extratosSelecionados.get(0).getBanco();
            if (!extratoSelecionado.getBanco().equalsIgnoreCase(bancoBase)) {
                Alerta.mostrarAlerta(null, "Banco diferente", "Todos os registros devem ser do mesmo banco: " + bancoBase);
                return;
            }
        }

        // The list and the table are always added to together; removerRegistroSelecionado and
        // limpar remove from both.
        extratosSelecionados.add(extratoSelecionado);
        tabela.getItems().add(extratoSelecionado);
    }

    /**
     * Define o controlador da conciliação e exibe informações do extrato de origem.
     *
     * @param conciliacaoController Controlador principal de conciliação.
     * @param entradaController     Controlador de entrada vinculado.
     * @param extrato               Extrato de origem.
     */

    public void setConciliacaoController(ConciliacaoController conciliacaoController, EntradaController entradaController, ExtratoBancario extrato) {
        // These fields must be set before conciliar or limpar run, since both dereference
        // conciliacaoController, and conciliar also uses entradaController and extratoOrigem.
        this.conciliacaoController = conciliacaoController;
        this.entradaController = entradaController;
        this.extratoOrigem = extrato;

        txBancoFim.setText(extrato.getBanco());
        txDescricaoFim.setText(extrato.getDescricao());
        txValorFim.setText(FormatGeral.format2CasasVirgula(extrato.getValor()));
        txTipoFim.setText(extrato.getTipo());
        // txDataFim is a DatePicker and takes the LocalDate directly; iniciarCampo does not make
        // it read-only.
        txDataFim.setValue(extrato.getData());
    }

    /**
     * Inicializa a tabela com colunas e menu de contexto para remoção de registros.
     */
    private void inicializarTabela() {
        TableColumn<ExtratoBancario, Integer> colID = new TableColumn<>("ID");
        colID.setCellValueFactory(new PropertyValueFactory<>("idRegistro"));

        TableColumn<ExtratoBancario, LocalDate> colData = new TableColumn<>("Data");
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));

        TableColumn<ExtratoBancario, String> colDescricao = new TableColumn<>("Descrição");
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));

        TableColumn<ExtratoBancario, BigDecimal> colValor = new TableColumn<>("Valor");
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));

        TableColumn<ExtratoBancario, String> colTipo = new TableColumn<>("Tipo");
        colTipo.setCellValueFactory(new PropertyValueFactory<>("tipo"));

        norvotor.ui.util.FormatGeral.formatoColLocalDate(colData);
        norvotor.ui.util.FormatGeral.formatoColDinheiro(colValor);

        // setAll replaces any columns already on the table with these five, in this order.
        tabela.getColumns().setAll(colID, colData, colDescricao, colValor, colTipo);

        ContextMenu menu = new ContextMenu();
        MenuItem itemRemover = new MenuItem("Remover");
        itemRemover.setOnAction(e -> removerRegistroSelecionado());
        menu.getItems().add(itemRemover);
        tabela.setContextMenu(menu);
    }

    /**
     * Atribui eventos aos botões da tela.
     */
    private void iniciarEventos() {
        bAdd.setOnAction(e -> adicionarRegistro());
        bJuntar.setOnAction(e -> conciliar());
        bX.setOnAction(e -> limpar());
    }

    /**
     * Remove da tabela e da lista o extrato atualmente selecionado.
     */
    private void removerRegistroSelecionado() {
        ExtratoBancario selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado != null) {
            tabela.getItems().remove(selecionado);
            extratosSelecionados.remove(selecionado);
        }
    }

    /**
     * Realiza a conciliação entre os registros selecionados e o extrato de origem,
     * validando os valores, calculando a taxa e atualizando o banco de dados.
     */
    private void conciliar() {
        if (extratosSelecionados.isEmpty()) {
            Alerta.mostrarAlerta(null, "Nenhum registro para juntar.");
            return;
        }
        // An empty list is rejected above, so the sum always covers at least one entry.
        BigDecimal total = extratosSelecionados.stream()
                .map(ExtratoBancario::getValor)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // taxa = sum of the selected values minus the origin value. Example: 100,00 + 50,00 =
        // 150,00 against an origin of 145,50 gives a taxa of 4,50.
        BigDecimal taxa = calcularTaxa(total, extratoOrigem.getValor());

        // A negative taxa means the origin is larger than the selected receitas and is rejected.
        // Zero is accepted and reconciles with no fee.
        if (taxa.compareTo(BigDecimal.ZERO) == -1) {
            Alerta.mostrarAlerta(null, "A entrada bancária é maior que as receitas selecionadas.");
            return;
        }

        // Atualiza objetos em memória
        extratoOrigem.setStatus(ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO);
        // Status and fee are changed on the in-memory objects here; only the DAO call below
        // persists them.
        extratoOrigem.setTaxa(taxa);

        // IDs are collected in list order for the DAO call.
        List<Integer> idsMov = new ArrayList<>();
        for (ExtratoBancario item : extratosSelecionados) {
            item.setStatus(ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO);
            idsMov.add(item.getIdRegistro());
        }

        // Persistência no banco de dados
        try {
            // On any failure this alerts and returns. The tables are not refreshed and the
            // selection stays, so the user can retry.
            transacaoDAO.conciliarReceitas(
                    extratoOrigem.getIdRegistro(),
                    idsMov,
                    taxa);
        } catch (Exception e) {
            Alerta.mostrarAlerta(null, "Não foi possível conciliar as receitas", e.getMessage());
            return;
        }

        // Atualiza interface somente após a conclusão do banco
        conciliacaoController.atualizarExtratoTabela(extratoOrigem);
        // Both screens are refreshed with the same origin entry, and only after the DAO call has
        // returned.
        entradaController.atualizarExtratoTabela(extratoOrigem);

        Alerta.mostrarInfo(null, "Confirmado", "Conciliação realizada. ");
        limpar();

    }

    /**
     * Limpa a lista, tabela e oculta o painel de seleção.
     */
    private void limpar() {
        extratosSelecionados.clear();
        tabela.getItems().clear();
        // This needs conciliacaoController, so limpar also depends on setConciliacaoController having
        // run.
        conciliacaoController.painelInferiorVisible(false);
    }

    /**
     * Define os campos como somente leitura.
     */
    private void iniciarCampo() {
        txBanco.setEditable(false);
        txData.setEditable(false);
        txDescricao.setEditable(false);
        txTipo.setEditable(false);
        txValor.setEditable(false);

        txBancoFim.setEditable(false);
        txDescricaoFim.setEditable(false);
        txValorFim.setEditable(false);
        txTipoFim.setEditable(false);
    }

    /**
     * Calcula a taxa entre o valor total das receitas selecionadas
     * e o valor do extrato bancário de origem.
     *
     * @param totalReceitas  Soma dos valores das receitas selecionadas.
     * @param valorCreditado Valor do extrato bancário.
     * @return Diferença entre o valor total e o valor creditado.
     */
    static BigDecimal calcularTaxa(BigDecimal totalReceitas, BigDecimal valorCreditado) {
        // Both values are required; a null value fails here with a clear message instead of inside
        // subtract.
        if (totalReceitas == null || valorCreditado == null) {
            throw new IllegalArgumentException("Os valores da conciliação são obrigatórios.");
        }
        return totalReceitas.subtract(valorCreditado);
    }


}
