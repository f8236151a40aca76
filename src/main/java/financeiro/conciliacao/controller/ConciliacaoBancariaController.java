/*
 * JavaFX controller for registering the bank accounts of one ESCOLHA. The table is filled from
 * BancoDAO.listarBancos(ESCOLHA). The context menu's Alterar copies a row into the text fields and
 * puts the save button into update mode by storing the row's id. Excluir refuses rows with linked
 * movement or a negative id, and otherwise asks for confirmation. The id field holds the mode: 0
 * means insert, a positive value means update, and a negative value blocks both saving and
 * deleting. initialize loads no data, so setEscolha must be called after the FXML loads to fill
 * the table. Runtime exceptions from refresh, save and delete are shown as alerts.
 */
package financeiro.conciliacao.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;

import financeiro.conciliacao.dao.BancoDAO;
import financeiro.conciliacao.model.Banco;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

public class ConciliacaoBancariaController {
    @FXML private TextField txCodBanco, txBanco, txAgencia, txConta;
    @FXML private Button bSalvar;
    @FXML private TableView<Banco> tabela;

    /**
     * 0 means the next save inserts a new account, and a positive value is the account being
     * updated. A negative value makes both saving and deleting refuse.
     */
    private int id;
    private final BancoDAO bancoDAO = new BancoDAO();
    /**
     * Stays 0 until setEscolha is called. It is used both to list and to insert accounts.
     */
    private int ESCOLHA;

    @FXML
    public void initialize() {
        configurarTabela();
        configurarEventos();
        configurarMenuContexto();
    }

    public void setEscolha(int escolha) {
        this.ESCOLHA = escolha;
        // The first table load happens here, not in initialize.
        executarComTratamento(this::atualizarTabela);
    }

    private void configurarTabela() {
        // Columns are taken by position from the FXML. The table needs at least five columns, in
        // the order code, bank, branch, account, id. The casts are unchecked because getColumns
        // holds columns with a wildcard value type.
        @SuppressWarnings("unchecked")
        TableColumn<Banco, String> colCodBanco = (TableColumn<Banco, String>) tabela.getColumns().get(0);
        @SuppressWarnings("unchecked")
        TableColumn<Banco, String> colBanco = (TableColumn<Banco, String>) tabela.getColumns().get(1);
        @SuppressWarnings("unchecked")
        TableColumn<Banco, String> colAgencia = (TableColumn<Banco, String>) tabela.getColumns().get(2);
        @SuppressWarnings("unchecked")
        TableColumn<Banco, String> colConta = (TableColumn<Banco, String>) tabela.getColumns().get(3);
        @SuppressWarnings("unchecked")
        TableColumn<Banco, String> colID = (TableColumn<Banco, String>) tabela.getColumns().get(4);

        colCodBanco.setCellValueFactory(new PropertyValueFactory<>("codBanco"));
        colBanco.setCellValueFactory(new PropertyValueFactory<>("banco"));
        colAgencia.setCellValueFactory(new PropertyValueFactory<>("agencia"));
        colConta.setCellValueFactory(new PropertyValueFactory<>("conta"));
        colID.setCellValueFactory(new PropertyValueFactory<>("id"));

        // This column is built in code and appended after the FXML columns. It reads the
        // controleExtrato property.
        TableColumn<Banco, String> controle = new TableColumn<>("Controle do extrato");
        controle.setCellValueFactory(new PropertyValueFactory<>("controleExtrato"));
        controle.setPrefWidth(150);
        tabela.getColumns().add(controle);
    }

    private void configurarEventos() {
        // ESCOLHA is read when the button is clicked, not when the handler is registered.
        bSalvar.setOnAction(e -> executarComTratamento(() -> funcaoBotao(ESCOLHA)));
    }

    private void configurarMenuContexto() {
        MenuItem itemAlterar = new MenuItem("Alterar");
        itemAlterar.setOnAction(e -> alterarSelecionado());

        MenuItem itemExcluir = new MenuItem("Excluir");
        itemExcluir.setOnAction(e -> executarComTratamento(this::excluirSelecionado));

        // One menu instance is shared by every row the factory creates.
        ContextMenu contextMenu = new ContextMenu(itemAlterar, itemExcluir);

        tabela.setRowFactory(tv -> {
            TableRow<Banco> row = new TableRow<>();
            row.setOnContextMenuRequested(event -> {
                // Empty filler rows show no menu. The clicked row is selected first so that both
                // menu actions act on it.
                if (!row.isEmpty()) {
                    tabela.getSelectionModel().select(row.getItem());
                    contextMenu.show(row, event.getScreenX(), event.getScreenY());
                }
            });
            return row;
        });
    }

    private void excluirSelecionado() {
        Banco selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) return;

        // Linked movement is checked before the negative-id rule, so a negative-id row with
        // movement gets the movement notice instead.
        if (bancoDAO.verificarMovimentacaoExistente(selecionado.getId())) {
            Alerta.mostrarInfo(null, "Aviso", "Este banco possui movimentação vinculada e não pode ser excluído.");
            return;
        }
        if (selecionado.getId() < 0) {
            Alerta.mostrarAlerta(null, "Erro", "Não é possível excluir esse registro do sistema");
            return;
        }

        Alerta.RespostaUsuario resposta = Alerta.confirmar(null, "Confirmar exclusão", "Deseja realmente excluir esta conta bancária?");
        if (Alerta.RespostaUsuario.SIM == resposta) {
            bancoDAO.excluirBanco(selecionado.getId());
            Alerta.mostrarInfo(null, "Exclusão", "Conta bancária excluída com sucesso.");
            atualizarTabela();
            // The form returns to insert mode after any deletion, even if a different row was
            // being edited.
            bSalvar.setText("NOVO");
            id = 0;
        }
    }

    private void atualizarTabela() {
        tabela.setItems(FXCollections.observableArrayList(bancoDAO.listarBancos(ESCOLHA)));
    }

    private void funcaoBotao(int ESCOLHA) {
        // Code, branch and account go through FabioUtil.soNumeros. The bank name is upper-cased
        // and trimmed.
        String codBanco = FabioUtil.soNumeros(txCodBanco.getText());
        String banco = txBanco.getText().toUpperCase().trim();
        String agencia = FabioUtil.soNumeros(txAgencia.getText());
        String conta = FabioUtil.soNumeros(txConta.getText());

        // Branch and account become null only when both are blank. If just one is blank, both stay
        // as strings.
        if (agencia.isBlank() && conta.isBlank()) {
            agencia = null;
            conta = null;
        }

        if (banco.isBlank()) {
            Alerta.mostrarAlerta(null, "Erro ao cadastrar", "O Campo Banco não pode estar vazio.");
            return;
        }
        // A negative id is rejected before any database call.
        if (id < 0) {
            Alerta.mostrarAlerta(null, "Erro", "Não é possível editar esse registro");
            return;
        }

        // Insert mode runs the duplicate check first. Update mode writes directly, then resets to
        // insert mode.
        if (id == 0) {
            verificarDuplicidadeETentarInserir(codBanco, banco, agencia, conta, ESCOLHA);
        } else {
            bancoDAO.atualizarBanco(id, codBanco, banco, agencia, conta);
            Alerta.mostrarInfo(null, "Atualização", "Conta bancária atualizada com sucesso.");
            atualizarTabela();
            bSalvar.setText("NOVO");
            id = 0;
        }

        // Fields are also cleared when the insert is refused as a duplicate. If the DAO throws,
        // the exception skips this line and the fields keep their values.
        limparCampos();
    }

    private void verificarDuplicidadeETentarInserir(String codBanco, String banco, String agencia, String conta, int ESCOLHA) {
        // Duplicates are matched only on branch and account, which may both be null. The bank name
        // and ESCOLHA are not part of the check.
        if (!bancoDAO.verificarDuplicidadeConta(agencia, conta)) {
            bancoDAO.inserirBanco(codBanco, banco, agencia, conta, ESCOLHA);
            Alerta.mostrarInfo(null, "Cadastro", "Conta bancária cadastrada com sucesso.");
            atualizarTabela();
        } else {
            Alerta.mostrarInfo(null, "Aviso", "Conta bancária já cadastrada.");
        }
    }

    private void limparCampos() {
        txCodBanco.clear();
        txBanco.clear();
        txAgencia.clear();
        txConta.clear();
    }

    private void alterarSelecionado() {
        Banco selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado != null) {
            txCodBanco.setText(selecionado.getCodBanco());
            txBanco.setText(selecionado.getBanco());
            txAgencia.setText(selecionado.getAgencia());
            txConta.setText(selecionado.getConta());
            bSalvar.setText("ATUALIZAR");
            // The id is read again from the selection, which is the same item as selecionado.
            id = tabela.getSelectionModel().getSelectedItem().getId();
        }
    }

    /**
     * Only RuntimeException is caught, and its message, which may be null, becomes the alert text.
     */
    private void executarComTratamento(Runnable operacao) {
        try {
            operacao.run();
        } catch (RuntimeException e) {
            Alerta.mostrarAlerta(null, "Operação bancária não concluída", e.getMessage());
        }
    }
}
