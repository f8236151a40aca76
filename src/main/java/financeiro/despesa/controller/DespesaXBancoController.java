/*
 * Pairs one bank statement entry with one or more payable expenses and reconciles them. The other
 * screens supply data through setarDadosBancario and setarDadosDespesa, which fill read-only
 * fields, and bAdd puts the current expense in the table. Consolidating sums the expenses, gives
 * them the statement date, puts any remaining gap on the last row, and records the reconciliation
 * and the bank link through the DAOs. On success it updates both screens and clears itself; on
 * failure it restores every row.
 */
package financeiro.despesa.controller;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Alerta;

import financeiro.conciliacao.controller.ConciliacaoController;
import financeiro.conciliacao.dao.ConciliacaoMovDAO;
import financeiro.conciliacao.dao.ConciliacaoTransacaoDAO;
import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.despesa.dao.ContasPGDAO;
import financeiro.despesa.model.ContasPGObjeto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

public class DespesaXBancoController {

    @FXML
    private TextField txGrupo, txSubGrupo, txDespesa, txObs, txVencimento,
            txValorInf, txPagamento, txValorPG;
    @FXML
    private Button bAdd;

    @FXML
    private TableView<ContasPGObjeto> tabela;

    @FXML private TextField txBanco, txData, txDescricao, txTipo, txValor;

    @FXML private Button bConsolidacao, bX;

    /**
     * Last expense received by setarDadosDespesa that was not yet reconciled; bAdd adds this same
     * object to the table, so consolidarValores edits it directly.
     */
    private ContasPGObjeto contaAtual;

    /**
     * Statement entry being reconciled; its value is negated for display and for comparison, so
     * -150.00 shows and compares as 150.00.
     */
    private ExtratoBancario extrato;

    private ContasPGDAO daoContasPG = new ContasPGDAO();
    private ConciliacaoMovDAO daoConciliacaoMov = new ConciliacaoMovDAO();
    private final ConciliacaoTransacaoDAO transacaoDAO = new ConciliacaoTransacaoDAO();

    private DespesaController despesaController;
    private ConciliacaoController conciliacaoController;

    private Stage stage;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    Stage getStage() {
        return stage;
    }

    @FXML
    private void initialize() {
        iniciarCampo();
        inicializarTabela();
        iniciarEvento();
    }

    private void iniciarEvento() {
        bAdd.setOnAction(e -> adicionarRegistro());
        bConsolidacao.setOnAction(e -> consolidarValores());
        bX.setOnAction(e -> fechar());
    }

    /**
     * Columns are built in code; each PropertyValueFactory reads the named property from the
     * expense object by reflection, so a column stays blank if no matching property or getter
     * exists.
     */
    private void inicializarTabela() {
        TableColumn<ContasPGObjeto, Integer> colID = new TableColumn<>("ID");
        colID.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<ContasPGObjeto, String> colGrupo = new TableColumn<>("Grupo");
        colGrupo.setCellValueFactory(new PropertyValueFactory<>("grupo"));

        TableColumn<ContasPGObjeto, String> colSubGrupo = new TableColumn<>("SubGrupo");
        colSubGrupo.setCellValueFactory(new PropertyValueFactory<>("subGrupo"));

        TableColumn<ContasPGObjeto, String> colDespesa = new TableColumn<>("Despesa");
        colDespesa.setCellValueFactory(new PropertyValueFactory<>("despesa"));

        TableColumn<ContasPGObjeto, String> colObs = new TableColumn<>("Observação");
        colObs.setCellValueFactory(new PropertyValueFactory<>("observacao"));

        TableColumn<ContasPGObjeto, BigDecimal> colValor = new TableColumn<>("Valor");
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));

        TableColumn<ContasPGObjeto, LocalDate> colPgto = new TableColumn<>("Pagamento");
        colPgto.setCellValueFactory(new PropertyValueFactory<>("dtPagamento"));

        TableColumn<ContasPGObjeto, BigDecimal> colValorPg = new TableColumn<>("Valor PG");
        colValorPg.setCellValueFactory(new PropertyValueFactory<>("valorPg"));

        FormatGeral.formatacaoColunaDinheiro(colValor);
        FormatGeral.formatacaoColunaDinheiro(colValorPg);

        FormatGeral.formatacaoColunaData(colPgto);

        tabela.getColumns().setAll(colID, colGrupo, colSubGrupo, colDespesa, colObs,
                colValor, colPgto, colValorPg);


        // Removing a row only drops it from this table; nothing is written to the database.
        ContextMenu menu = new ContextMenu();
        MenuItem itemDeletar = new MenuItem("Remover Registro");

        itemDeletar.setOnAction(e -> removerRegistroSelecionado());
        menu.getItems().add(itemDeletar);

        tabela.setContextMenu(menu);
    }

    /**
     * Both must be set before consolidating or closing, because those paths call into both
     * controllers.
     */
    public void setDespesaController(DespesaController despesaController, ConciliacaoController conciliacaoController ) {
        this.despesaController = despesaController;
        this.conciliacaoController = conciliacaoController;
    }

    private void removerRegistroSelecionado() {
        ContasPGObjeto selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) return;
        tabela.getItems().remove(selecionado);
    }


    private void adicionarRegistro() {
        if (contaAtual == null) {
            System.out.println("Nenhuma conta selecionada para adicionar.");
            return;
        }

        // Duplicates are detected by id, so a second object carrying the same id is also rejected.
        boolean existe = tabela.getItems().stream()
                .anyMatch(item -> item.getId() == contaAtual.getId());
        if(existe) {
            Alerta.mostrarAlerta(null,"Registro já adicionado: ID " + contaAtual.getId());
            return;
        };
        tabela.getItems().add(contaAtual);
    }

    private void consolidarValores() {
        if (extrato == null) {
            Alerta.mostrarAlerta(null , "Nenhum extrato bancário carregado.");
            return;
        }

        ObservableList<ContasPGObjeto> lista = tabela.getItems();
        if (lista.isEmpty()) {
            Alerta.mostrarAlerta(null, "Não há despesas para consolidar.");
            return;
        }

        // Each row counts its paid value, or its nominal value when no paid value exists; the loop
        // below makes the same choice per row, so the final paid values add up to the statement
        // amount.
        BigDecimal somaDespesas = lista.stream()
                .map(item -> item.getValorPg() != null ? item.getValorPg() : item.getValor())
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal valorBancario = extrato.getValor().multiply(new BigDecimal(-1));

        // Example: a statement of -150.00 gives 150.00; rows of 100.00 and 40.00 sum to 140.00, so
        // the difference is 10.00 and the last row becomes 50.00. A negative difference lowers the
        // last row instead.
        BigDecimal diferenca = valorBancario.subtract(somaDespesas);
        boolean valoresIguais = diferenca.compareTo(BigDecimal.ZERO) == 0;

        // Holds the date, paid value and reconciled flag of every row, replayed if a database call
        // fails, because the loop below edits the live objects before anything is saved.
        List<Runnable> restaurar = new ArrayList<>();
        for (int i = 0; i < lista.size(); i++) {
            ContasPGObjeto item = lista.get(i);
            var dtAnterior = item.getDtPagamento();
            var valorPgAnterior = item.getValorPg();
            boolean conciliadoAnterior = item.isConciliado();
            restaurar.add(() -> {
                item.setDtPagamento(dtAnterior);
                item.setValorPg(valorPgAnterior);
                item.setConciliado(conciliadoAnterior);
            });

            // Every row takes the statement date as its payment date.
            item.setDtPagamento(extrato.getData());

            BigDecimal valorBase = item.getValorPg() != null
                    ? item.getValorPg()
                    : item.getValor();

            // a diferença em relação ao extrato é lançada no último registro
            if (!valoresIguais && i == lista.size() - 1) {
                item.setValorPg(valorBase.add(diferenca));
            } else {
                item.setValorPg(valorBase);
            }

            item.setConciliado(true);
            // Each item is changed before the database calls below and pushed to the expense
            // table only after they succeed.
        }

        try{
            // List.copyOf hands the DAO a fixed copy, separate from the table's observable list.
            transacaoDAO.conciliarDespesas(extrato.getIdRegistro(), List.copyOf(lista));
            // Runs only after the reconciliation call returns; an exception from either call
            // triggers the restore below.
            VincularMovimentacaoBancaria(lista);
        }catch (Exception e) {
            // Only the in-memory rows are restored, and the refresh redraws them with their old
            // values.
            restaurar.forEach(Runnable::run);
            tabela.refresh();
            Alerta.mostrarAlerta(null, "Não foi possível conciliar as despesas", e.getMessage());
            return;
        }
        lista.forEach(despesaController::atualizarObjetoTabela);
        tabela.refresh();
        Alerta.mostrarInfo(null, "Consolidação", "Lançamentos atualizados com sucesso.");

        // fechar hides the panel and clears the expense fields but keeps extrato, which the next
        // line still needs; the table is emptied last.
        fechar();

        conciliacaoController.atualizarExtratoTabela(extrato);

        tabela.getItems().clear();
    }

    private void VincularMovimentacaoBancaria(ObservableList<ContasPGObjeto> lista) {
        // With a statement and at least one row, this links all row ids to the statement entry
        // through the DAO and then marks the in-memory entry as reconciled with those ids;
        // otherwise it does nothing.
        if(extrato != null && lista != null && !lista.isEmpty()){
            List<Integer> ids = lista.stream().map(ContasPGObjeto::getId).toList();
            daoConciliacaoMov.vincularDespesas(extrato.getIdRegistro(), ids);
            extrato.setId_despesa(ids.toArray(new Integer[0]));
            extrato.setStatus(ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO);
        }else{
            return;
        }
    }

    public void setarDadosDespesa(ContasPGObjeto contasPGObjeto) {
        // An expense that is already reconciled is ignored: the fields and contaAtual keep
        // whatever was there before.
        if(!contasPGObjeto.isConciliado()){
            this.contaAtual = contasPGObjeto;
            txGrupo.setText(contasPGObjeto.getGrupo());
            txSubGrupo.setText(contasPGObjeto.getSubGrupo());
            txDespesa.setText(contasPGObjeto.getDespesa());
            txObs.setText(contasPGObjeto.getObservacao());
            txVencimento.setText(FormatGeral.formatarData(contasPGObjeto.getVencimento()));
            txValorInf.setText(FormatGeral.format2CasasVirgula(contasPGObjeto.getValor()));
            txPagamento.setText(FormatGeral.formatarData(contasPGObjeto.getDtPagamento()));
            txValorPG.setText(FormatGeral.format2CasasVirgula(contasPGObjeto.getValorPg()));
        }
    }

    /**
     * The fields only display data that the setters push in; this code never reads their text
     * back.
     */
    private void iniciarCampo(){
        txGrupo .setEditable(false);
        txSubGrupo .setEditable(false);
        txDespesa .setEditable(false);
        txObs .setEditable(false);
        txVencimento .setEditable(false);
        txValorInf .setEditable(false);
        txPagamento .setEditable(false);
        txValorPG .setEditable(false);
        txBanco .setEditable(false);
        txData .setEditable(false);
        txDescricao .setEditable(false);
        txTipo .setEditable(false);
        txValor .setEditable(false);
    }

    /**
     * Replaces the statement entry used by the next consolidation; the table is not cleared, so
     * rows added earlier stay.
     */
    public void setarDadosBancario(ExtratoBancario extrato) {
        this.extrato = extrato;
        txBanco.setText(extrato.getBanco());
        txValor.setText(FormatGeral.format2CasasVirgula(extrato.getValor().multiply(new BigDecimal(-1))));
        txData.setText(FormatGeral.formatarData(extrato.getData()));
        txDescricao.setText(extrato.getDescricao());
        txTipo.setText(extrato.getTipo());
    }


    /**
     * Clears only the expense side: the bank fields, extrato and the table rows remain, so bX
     * closes the panel without discarding rows already added.
     */
    private void fechar() {
        despesaController.painelInferiorVisible(false);
        txGrupo.setText("");
        txSubGrupo.setText("");
        txDespesa.setText("");
        txObs.setText("");
        txVencimento.setText("");
        txValorInf.setText("");
        txPagamento.setText("");
        txValorPG.setText("");
        this.contaAtual = null;
        despesaController.perderFocoTabela();
    }
}
