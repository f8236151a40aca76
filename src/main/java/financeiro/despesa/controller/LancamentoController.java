/*
 * Drives a JavaFX form for recording payable expenses: it creates one record or a schedule of
 * installments, edits an existing record, or moves several records to one category at once.
 * initialize runs field setup before it wires listeners. Once the installment count is above one
 * and the value is positive, a table of monthly rows is built, and later changes to the due date
 * or competence rebuild those rows in place. Saving checks the form, resolves the three-level tree
 * path to a category record through DescricaoDespesaDAO, and writes through ContasPGDAO. Each
 * result is pushed into the DespesaController, which must be supplied with
 * passarEstaciaDespesaController before any save.
 */
package financeiro.despesa.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Tempo;
import norvotor.ui.util.Valor;

import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.despesa.dao.ContasPGDAO;
import financeiro.despesa.dao.DescricaoDespesaDAO;
import financeiro.despesa.model.AlterarParcelaPopup;
import financeiro.despesa.model.ArvoreCategoria;
import financeiro.despesa.model.CompetenciaDespesa;
import financeiro.despesa.model.ContasPGObjeto;
import financeiro.despesa.model.ParcelaView;

import fiscal.nfe.Duplicata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class LancamentoController {

  @FXML
  private TreeView<String> arvore;
  @FXML
  private TextField txValor;
  @FXML
  private TextField txObs;
  @FXML
  private TextField txParcela;
  @FXML
  private DatePicker txData;
  @FXML
  private TextField txCompetencia;
  @FXML
  private ComboBox<CompetenciaDespesa.Distribuicao> cbCompetencia;
  @FXML
  private Button bRegistrar;
  @FXML
  private TableView<ParcelaView> tabelaParcela;
  @FXML
  private VBox panelDireita;
  @FXML
  private VBox painelCampos;
  @FXML
  private AnchorPane painelLancamento;

  /**
   * Supplied by either constructor; it loads the tree and reports the current selection as a " > "
   * joined path.
   */
  private final ArvoreCategoria arvoreCategoria;

  /**
   * Static, so every instance shares it. It is set after a successful insert, and the next form
   * that opens preselects that category.
   */
  private static String escolhaArvoreAnterior;
  private final ContasPGDAO funcaoContasPG = new ContasPGDAO();
  private final DescricaoDespesaDAO funcaoDescricaoDespesa = new DescricaoDespesaDAO();
  private DespesaController despesaController;
  /**
   * Stays 0 for new entries. A non-zero id, set by alterarLancamento, sends the single-installment
   * save to update instead of insert.
   */
  private int idContasPg;
  /**
   * This and valorAntesEdicao hold the text as it was when the field gained focus, so the table is
   * rebuilt only when the text actually changed.
   */
  private String parcelaAntesEdicao;
  private String valorAntesEdicao;
  /**
   * Used only in bulk category mode, which alterarCategoriaSelecionadas switches on.
   */
  private List<ContasPGObjeto> despesasParaAlterarCategoria = List.of();
  private Runnable aposAlterarCategoria = () -> {};
  /**
   * Needed only to call sizeToScene after bulk mode hides fields. It stays null unless setStage is
   * called.
   */
  private Stage stage;

  public LancamentoController() {
    this(new ArvoreCategoria());
  }

  LancamentoController(ArvoreCategoria arvoreCategoria) {
    this.arvoreCategoria = arvoreCategoria;
  }

  @FXML
  public void initialize() {
    // Fields get their initial values before listeners are attached, so setting the default
    // distribution does not trigger a competence refresh on an empty table.
    inicializarCampos();
    inicializarEventos();
    inicializarTabela();
    inicializarStyleArvore();
  }

  private void inicializarStyleArvore() {
    ArvoreCategoria.inicializarStyleArvore(arvore);
  }

  private void inicializarTabela() {
    TableColumn<ParcelaView, Integer> colParcela = new TableColumn<>("Parcela");
    colParcela.setCellValueFactory(new PropertyValueFactory<>("numero"));

    TableColumn<ParcelaView, LocalDate> colVencimento = new TableColumn<>("Vencimento");
    colVencimento.setCellValueFactory(new PropertyValueFactory<>("vencimentoView"));

    TableColumn<ParcelaView, BigDecimal> colValor = new TableColumn<>("Valor");
    colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));

    TableColumn<ParcelaView, String> colCompetencia = new TableColumn<>("Competência");
    colCompetencia.setCellValueFactory(new PropertyValueFactory<>("competenciaTexto"));

    FormatGeral.formatoColDecimal2(colValor);
    FormatGeral.formatoColLocalData(colVencimento);

    // Columns are created in one order but shown in another, with competence second.
    tabelaParcela.getColumns().setAll(colParcela, colCompetencia, colVencimento, colValor);

  }

  public void panelVisible(boolean valor) {
    panelDireita.setVisible(valor);
    // Clearing managed as well as visible stops the hidden panel from keeping its layout space.
    panelDireita.setManaged(valor);
  }

  /*
   * Calcula parcelas com vencimento escalonado
   */
  private void carregarTabelaParcelas() {
    tabelaParcela.getItems().clear();

    try {
      // Turns the comma decimal into a dot for BigDecimal. Text it cannot parse throws, is caught
      // below, and leaves the table empty.
      BigDecimal valor = new BigDecimal(txValor.getText().replace(",", "."));
      int qtdParcelas = Integer.parseInt(txParcela.getText());
      LocalDate data = txData.getValue();

      // A single installment or a value of zero or less needs no schedule. The table was already
      // cleared above.
      if (qtdParcelas <= 1 || valor.compareTo(BigDecimal.ZERO) <= 0) {
        panelVisible(false);
        return;
      }

      panelVisible(true);

      ObservableList<ParcelaView> lista = FXCollections.observableArrayList();
      // Truncates each share to cents. The last row then takes the remainder. Example: 100.00 over
      // 3 gives 33.33, 33.33, then 100.00 - 66.66 = 33.34, so the rows always add up to the typed
      // value.
      BigDecimal valorParcela = valor.divide(new BigDecimal(qtdParcelas), 2, RoundingMode.DOWN);
      BigDecimal totalParcial = BigDecimal.ZERO;

      for (int i = 0; i < qtdParcelas; i++) {

        // java.time clamps to the end of the month, so a due date of Jan 31 plus one month becomes
        // the last day of February.
        LocalDate venc = data.plusMonths(i);

        BigDecimal valorAtual;
        if (i == qtdParcelas - 1) {
          valorAtual = valor.subtract(totalParcial); // última parcela com ajuste
        } else {
          valorAtual = valorParcela;
          totalParcial = totalParcial.add(valorAtual);
        }

        // Each row's competence comes from the typed competence month, the row number (counted
        // from 1) and the chosen distribution.
        lista.add(new ParcelaView(
            i + 1,
            venc,
            valorAtual,
            CompetenciaDespesa.daParcela(
                CompetenciaDespesa.ler(txCompetencia.getText()),
                i + 1,
                cbCompetencia.getValue())));
      }

      tabelaParcela.setItems(lista);

    } catch (Exception e) {
      System.out.println("Erro ao carregar parcelas: " + e.getMessage());
    }
  }

  private void inicializarCampos() {

    Tempo.inicializarDataHoje(txData);
    txCompetencia.setText(CompetenciaDespesa.formatar(LocalDate.now()));
    cbCompetencia.getItems().setAll(CompetenciaDespesa.Distribuicao.values());
    cbCompetencia.setValue(CompetenciaDespesa.Distribuicao.UNICA);
    cbCompetencia.setTooltip(new Tooltip(
        "Única: todas as parcelas no mesmo mês. Mensais: avança um mês por parcela."));
    txCompetencia.setTooltip(new Tooltip(
        "Mês a que a despesa pertence, independente do vencimento e pagamento."));

    // A blank count defaults to one installment.
    if (txParcela.getText().isBlank())
      txParcela.setText("1");

    Valor.campoValor(txValor);
    Valor.campoNumero(txParcela);
    Valor.campoTextoSemTratamento(txObs);

    arvoreCategoria.carregarArvoreCategorias(arvore);

    // Restores the category chosen in the last save made by any instance.
    if (escolhaArvoreAnterior != null)
      ArvoreCategoria.selecionarCategoria(arvore, escolhaArvoreAnterior);

    panelDireita.setVisible(false);
    panelDireita.setManaged(false);

    bRegistrar.setDisable(false);

  }

  private void inicializarEventos() {

    bRegistrar.setOnAction(e -> salvarLancamento());
    // Both competence listeners only recompute rows that already exist. With an empty table they
    // do nothing.
    cbCompetencia.valueProperty().addListener((obs, anterior, atual) -> atualizarCompetenciasParcelas());
    txCompetencia.textProperty().addListener((obs, anterior, atual) -> atualizarCompetenciasParcelas());

    // Recalculation runs on focus loss, not on each keystroke. It rebuilds the whole schedule, so
    // manual edits made through the popup are lost.
    txParcela.focusedProperty().addListener((obs, old, novo) -> {
      if (novo)
        parcelaAntesEdicao = txParcela.getText();
      else {
        if (!Objects.equals(parcelaAntesEdicao, txParcela.getText()))
          carregarTabelaParcelas();
      }
    });

    txValor.focusedProperty().addListener((obs, old, novo) -> {
      if (novo)
        valorAntesEdicao = txValor.getText();
      else {
        if (!Objects.equals(valorAntesEdicao, txValor.getText()))
          carregarTabelaParcelas();
      }
    });

    // Moves due dates while keeping values and competences. Row n gets the new date plus n-1
    // months, so with a new date of 10 Mar, row 3 becomes 10 May.
    txData.valueProperty().addListener((obs, anterior, atual) -> {

      if (atual == null)
        return;

      List<ParcelaView> novas = tabelaParcela.getItems().stream()
          .map(p -> new ParcelaView(
              p.getNumero(),
              atual.plusMonths(p.getNumero() - 1L),
              p.getValor(),
              p.getCompetencia()))
          .toList();

      tabelaParcela.getItems().setAll(novas);
    });

    // A double-click on a filled row opens the editor popup. The row index is captured at click
    // time, and the returned installment replaces the item at that index.
    tabelaParcela.setRowFactory(tv -> {
      TableRow<ParcelaView> row = new TableRow<>();
      row.setOnMouseClicked(event -> {
        if (event.getClickCount() != 2 || row.isEmpty())
          return;
        ParcelaView selecionada = row.getItem();
        int indice = row.getIndex();
        AlterarParcelaPopup.abrir(selecionada, novaParcela -> tabelaParcela.getItems().set(indice, novaParcela));
      });
      return row;
    });

  }

  /*
   * Valida camps do formulario
   * Data Vencimento, Competência, categoria selecionada e parcelas
   * Retorna true se todos os campos obrigatórios estiverem ok
   */
  private boolean validarCamposObrigatorios() {
    // Called only to parse the competence. If it throws, the exception reaches salvarLancamento's
    // catch and is shown as an alert before the other checks run.
    CompetenciaDespesa.ler(txCompetencia.getText());

    // DatePicker
    if (txData.getValue() == null || cbCompetencia.getValue() == null) {
      Alerta.mostrarAlerta(null, "Informe o vencimento e a distribuição da competência.");
      return false;
    }

    // TreeView — usar categoria selecionada
    String categoria = arvoreCategoria.getCategoriaSelecionada();
    if (categoria == null || categoria.isBlank()) {
      Alerta.mostrarAlerta(null, "Selecione uma categoria de despesa válida.");
      return false;
    }

    // TextField — garantir número maior que 0
    if (txParcela.getText().isBlank() || Integer.parseInt(txParcela.getText()) < 1) {
      Alerta.mostrarAlerta(null, "Informe um número válido de parcelas.");
      return false;
    }

    return true;
  }

  /*
   * Removpe a formatação de string dos grupos na arvore
   * Consluta no bacno IdDespesa e seta em despesa.
   */
  private ContasPGObjeto retornaContasPGObjeto() {
    String categoria = arvoreCategoria.getCategoriaSelecionada();
    // Only a full "grupo > subgrupo > despesa" path has three parts. Selecting a group or subgroup
    // node gives fewer parts and returns null.
    String[] partes = categoria.split(" > ");
    if (partes.length != 3) {
      Alerta.mostrarAlerta(null, "Categoria de despesa incompleta.");
      return null;
    }

    String grupo = partes[0].trim();
    String subgrupo = partes[1].trim();
    String despesa = partes[2].trim();

    return funcaoDescricaoDespesa.retornarContasPG(grupo, subgrupo, despesa);
  }

  private void salvarLancamento() {
    try {
      // 1️⃣ Validação dos campos obrigatórios

      if (!validarCamposObrigatorios())
        return;

      // 2️⃣ Retorna objeto da categoria
      ContasPGObjeto contasPGObj = retornaContasPGObjeto();
      if (contasPGObj == null) {
        Alerta.mostrarAlerta(null, "Erro ao localizar categoria de despesa no banco.");
        return;

      }

      int parcelas = Integer.parseInt(txParcela.getText().isEmpty() ? "1" : txParcela.getText());

      // 3️⃣ Cadastro de parcelas

      if (parcelas != 1) {

        ObservableList<ParcelaView> parcelasList = tabelaParcela.getItems();
        if (parcelasList == null || parcelasList.isEmpty()) {
          Alerta.mostrarAlerta(null, "Tabela de parcelas não preenchida.");
          return;
        }

        // Validação da soma das parcelas
        BigDecimal total = parcelasList.stream()
            .map(ParcelaView::getValor)
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        // The row count must match the typed count, and the sum must equal the typed value by
        // compareTo, so 100 and 100.00 count as equal. A popup edit that changes the sum blocks
        // saving.
        if (parcelasList.size() != parcelas
            || total.compareTo(new BigDecimal(txValor.getText().replace(",", "."))) != 0) {
          Alerta.mostrarAlerta(null,
              "Confira as parcelas: a quantidade e a soma devem corresponder ao lançamento.");
          return;
        }

        ArrayList<ContasPGObjeto> novasParcelas = new ArrayList<>();

        for (ParcelaView p : parcelasList) {

          // Any single bad row stops the save before anything is written.
          if (p.getCompetencia() == null || p.getVencimentoView() == null
              || p.getValor().signum() <= 0) {
            Alerta.mostrarAlerta(null, "Confira competência, vencimento e valor de todas as parcelas.");
            return;
          }

          ContasPGObjeto novaParcela = new ContasPGObjeto();
          novaParcela.setGrupo(contasPGObj.getGrupo());
          novaParcela.setSubGrupo(contasPGObj.getSubGrupo());
          novaParcela.setDespesa(contasPGObj.getDespesa());
          novaParcela.setIdDespesa(contasPGObj.getIdDespesa());
          // Tags each observation with its position, for example "ALUGUEL PARCELA 2/3".
          novaParcela.setObservacao(
              txObs.getText().trim() + " PARCELA " + p.getNumero()
                  + "/" + parcelas);

          novaParcela.setValor(p.getValor());
          novaParcela.setVencimento(p.getVencimentoView());
          novaParcela.setCompetencia(p.getCompetencia());
          novasParcelas.add(novaParcela);

        }

        // The returned ids are matched to the installments by index in the loop below.
        List<Integer> ids = funcaoContasPG.cadastrarParcelas(novasParcelas);

        // 4️⃣ Atualiza tabela principal
        for (int n = 0; n < novasParcelas.size(); n++) {
          novasParcelas.get(n).setId(ids.get(n));
          despesaController.adicionarObjetoTabela(novasParcelas.get(n));
        }

      } else {

        BigDecimal valor = new BigDecimal(txValor.getText().replace(",", "."));
        // compareTo(...) < 1 rejects zero and negative values.
        if (valor.compareTo(BigDecimal.ZERO) < 1) {
          Alerta.mostrarAlerta(null, "Valor da despesa está inválido.");
          txValor.requestFocus();
          return;
        }
        contasPGObj.setValor(valor);
        contasPGObj.setCompetencia(CompetenciaDespesa.ler(txCompetencia.getText()));
        contasPGObj.setObservacao(txObs.getText().trim());

        LocalDate data = txData.getValue();
        if (data != null)
          contasPGObj.setVencimento(data);

        // Edit path: update, refresh the row in the table, then close. runLater shows the info
        // message after the window closes. The early return skips the "launch another" prompt and
        // leaves the remembered category unchanged.
        if (idContasPg != 0) {
          contasPGObj.setId(idContasPg);
          funcaoContasPG.atualizar(contasPGObj);
          despesaController.atualizarObjetoTabela(contasPGObj);
          fecharJanela();
          Platform.runLater(() -> Alerta.mostrarInfo(null, "Registro atualizado"));
          return;
        } else {
          int id = funcaoContasPG.cadastrar(contasPGObj);
          contasPGObj.setId(id);
          despesaController.adicionarObjetoTabela(contasPGObj);
        }
      }

      // 5️⃣ Finaliza o fluxo
      escolhaArvoreAnterior = arvoreCategoria.getCategoriaSelecionada();
      confirmarNovoLancamento();

    } catch (Exception e) {
      // Parse failures and DAO errors from every step above surface here as one alert.
      Alerta.mostrarAlerta(null, "Erro: " + e.getMessage());
    }
  }

  /**
   * Pergunta após salvar se deseja continuar com um novo lançamento.
   */
  private void confirmarNovoLancamento() {
    // If the button has no scene yet, the owner is null and the dialog opens without window
    // modality.
    Window owner = bRegistrar.getScene() == null ? null : bRegistrar.getScene().getWindow();
    Alerta.RespostaUsuario resposta = perguntarSeDesejaLancarOutra(owner);
    if (resposta == Alerta.RespostaUsuario.SIM)
      prepararNovoLancamento();
    else
      fecharJanela();
  }

  /**
   * Exibe a confirmação de novo lançamento com a escala da janela de origem.
   */
  private Alerta.RespostaUsuario perguntarSeDesejaLancarOutra(Window owner) {
    Alert alerta = new Alert(Alert.AlertType.CONFIRMATION);
    alerta.setTitle("Confirmação");
    alerta.setHeaderText("Despesa cadastrada");
    alerta.setContentText("Despesa cadastrada com sucesso!\nDeseja lançar outra?");

    ButtonType sim = new ButtonType("Sim");
    ButtonType nao = new ButtonType("Não");
    alerta.getButtonTypes().setAll(sim, nao);

    if (owner != null) {
      alerta.initOwner(owner);
      alerta.initModality(Modality.WINDOW_MODAL);
    }

    JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(alerta, owner);

    // Closing the dialog without choosing counts as "Não", which closes the form.
    return alerta.showAndWait().orElse(nao) == sim
        ? Alerta.RespostaUsuario.SIM
        : Alerta.RespostaUsuario.NAO;
  }

  /**
   * Limpa os campos de entrada para um novo lançamento.
   */
  private void prepararNovoLancamento() {
    // Date, competence and category are kept, so the next entry reuses them.
    txObs.clear();
    txValor.setText("0,00");
    txParcela.setText("1");
    tabelaParcela.getItems().clear();
    panelVisible(false);
    txObs.requestFocus();
  }

  /*
   * Comunica com despesaController apartir daqui
   */
  void passarEstaciaDespesaController(DespesaController despesaController) {
    this.despesaController = despesaController;
  }

  /*
   * carrega a despesa selecionada para alteração
   */
  public void alterarLancamento(ContasPGObjeto selecionado) {

    // Switches to edit mode. The count field and distribution are disabled, so saving takes the
    // single-record update path.
    idContasPg = selecionado.getId();
    txObs.setText(selecionado.getObservacao());
    txValor.setText(FormatGeral.formatoDecimal2(selecionado.getValor()));
    txParcela.setDisable(true);
    bRegistrar.setText("Alterar");
    txData.setValue(selecionado.getVencimento());
    txCompetencia.setText(CompetenciaDespesa.formatar(selecionado.getCompetencia()));
    cbCompetencia.setValue(CompetenciaDespesa.Distribuicao.UNICA);
    cbCompetencia.setDisable(true);

    String categoria = selecionado.getGrupo() + " > " + selecionado.getSubGrupo() + " > " + selecionado.getDespesa();
    ArvoreCategoria.selecionarCategoria(arvore, categoria);
  }

  /**
   * Prepara o painel de lançamento para alterar apenas a categoria de despesas
   * marcadas. Os demais campos do formulário e a tabela de parcelas ficam ocultos.
   */
  public void alterarCategoriaSelecionadas(List<ContasPGObjeto> selecionadas, Runnable aposAlterar) {
    // Fewer than two records, or null, is rejected before any UI change.
    if (selecionadas == null || selecionadas.size() < 2)
      throw new IllegalArgumentException("Selecione pelo menos duas despesas.");

    // List.copyOf keeps a separate list, so later changes to the caller's list do not change what
    // is updated.
    despesasParaAlterarCategoria = List.copyOf(selecionadas);
    aposAlterarCategoria = aposAlterar == null ? () -> {} : aposAlterar;

    // Iterates over a copy of the children while hiding every field except the register button.
    for (Node campo : List.copyOf(painelCampos.getChildren()))
      if (campo != bRegistrar) {
        campo.setVisible(false);
        campo.setManaged(false);
      }

    panelDireita.setVisible(false);
    panelDireita.setManaged(false);
    painelLancamento.setPrefWidth(650);
    painelLancamento.setPrefHeight(520);
    arvore.getSelectionModel().clearSelection();
    bRegistrar.setText("Alterar " + despesasParaAlterarCategoria.size() + " despesas");
    bRegistrar.setDisable(true);

    // The button is enabled only for a leaf node, which is the despesa level. Replacing onAction
    // below means salvarLancamento no longer runs in this mode.
    arvore.getSelectionModel().selectedItemProperty()
        .addListener((obs, anterior, atual) -> bRegistrar.setDisable(atual == null || !atual.getChildren().isEmpty()));
    bRegistrar.setOnAction(evento -> salvarCategoriaEmLote());

    // Deferred so the window is resized after the hidden fields leave the layout.
    if (stage != null)
      Platform.runLater(stage::sizeToScene);
  }

  /** Permite reajustar o tamanho da janela conforme o modo ativo. */
  public void setStage(Stage stage) {
    this.stage = stage;
  }

  /** Pede confirmação e grava a mesma categoria em todas as despesas marcadas. */
  private void salvarCategoriaEmLote() {
    // Uses the same three-level path check. A partial path shows its alert and stops here.
    ContasPGObjeto categoria = retornaContasPGObjeto();
    if (categoria == null)
      return;

    String caminho = arvoreCategoria.getCategoriaSelecionada();
    int quantidade = despesasParaAlterarCategoria.size();
    Window owner = bRegistrar.getScene() == null ? null : bRegistrar.getScene().getWindow();

    if (!Alerta.confirmar(owner, "Alterar a categoria de " + quantidade + " despesas para:\n" + caminho + "?"))
      return;

    try {
      List<Integer> ids = despesasParaAlterarCategoria.stream().map(ContasPGObjeto::getId).toList();
      // Every selected id gets the chosen despesa id. The caller's callback runs before the window
      // closes.
      int atualizadas = funcaoContasPG.atualizarCategoriaEmLote(ids, categoria.getIdDespesa());
      aposAlterarCategoria.run();
      fecharJanela();
      Platform.runLater(() -> Alerta.mostrarInfo(null, "Categoria alterada em " + atualizadas + " despesas."));
    } catch (Exception e) {
      Alerta.mostrarAlerta(owner, "Não foi possível alterar as despesas", e.getMessage());
    }
  }

  /*
   * altera nota de entrada de correção apartir de entradas estoque
   */
  public void alterarLanc(String grupo, String subgrupo, String selecionado, String nota,
      ArrayList<Duplicata> listDup, BigDecimal valor) {
    // Builds the same path format the tree selection uses.
    String categoria = grupo + " > " + subgrupo + " > " + selecionado;
    ArvoreCategoria.selecionarCategoria(arvore, categoria);
    preencherObdeVia(nota, listDup, valor);

  }

  /**
   * Assumes the form's window is a Stage.
   */
  private void fecharJanela() {
    ((Stage) bRegistrar.getScene().getWindow()).close();
  }

  /*
   * preenche a tabela de parcelas
   * a partir das duplicatas da nota
   */

  public void preencherObdeVia(String nota, ArrayList<Duplicata> listDup, BigDecimal valor) {
    txObs.setText("NOTA FISCAL " + nota);
    txValor.setText(FormatGeral.formatoDecimal2(valor));

    // An empty duplicate list fills only the observation and value.
    if (listDup.size() > 0) {
      txParcela.setText("" + listDup.size());
      // Sets the date to the last duplicate's due date, which fires the date listener.
      // carregarTabelaParcelas then builds a computed schedule, mainly to set the panel's
      // visibility, and the duplicate rows below replace it. With one duplicate the panel stays
      // hidden but the table still gets that row.
      txData.setValue(LocalDate.parse(listDup.get(listDup.size() - 1).getdVenc()));
      carregarTabelaParcelas();

      ObservableList<ParcelaView> lista = FXCollections.observableArrayList();

      // Pre-increment numbers the rows from 1, and the same number goes to daParcela.
      Integer linha = 0;
      for (Duplicata duplicata : listDup) {
        lista.add(new ParcelaView(++linha,
            LocalDate.parse(duplicata.getdVenc()),
            new BigDecimal(duplicata.getvDup()),
            CompetenciaDespesa.daParcela(CompetenciaDespesa.ler(txCompetencia.getText()), linha, cbCompetencia.getValue())));
      }
      tabelaParcela.setItems(lista);
    }
  }

  public void setarDados(ExtratoBancario extratoConciliacaoController) {
    // Flips the sign of the statement amount and switches to a comma decimal. Example: -150.00
    // becomes "150,00".
    txValor.setText(extratoConciliacaoController.getValor()
        .multiply(new BigDecimal(-1))
        .toString()
        .replace(".", ","));

    txData.setValue(extratoConciliacaoController.getData());
    txObs.setText(extratoConciliacaoController.getDescricao());

  }

  /**
   * Updates only competences, keeping each row's due date and value. Row n gets daParcela(initial
   * month, n, distribution).
   */
  private void atualizarCompetenciasParcelas() {
    try {
      LocalDate inicial = CompetenciaDespesa.ler(txCompetencia.getText());
      List<ParcelaView> novas = tabelaParcela.getItems().stream()
          .map(p -> new ParcelaView(
              p.getNumero(),
              p.getVencimentoView(),
              p.getValor(),
              CompetenciaDespesa.daParcela(inicial, p.getNumero(), cbCompetencia.getValue())))
          .toList();
      tabelaParcela.getItems().setAll(novas);
    } catch (IllegalArgumentException ignored) {
      // A mensagem aparecerá no salvamento; digitação parcial não precisa interromper a edição.
    }
  }

}
