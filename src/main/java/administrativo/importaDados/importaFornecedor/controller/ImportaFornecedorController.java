/*
 * Runs a JavaFX screen that imports suppliers from an .xls file in three steps: choose which
 * fields the spreadsheet columns hold, load the file into a table (rows can then be deleted), and
 * save. The buttons enforce that order. Only column definition starts enabled. Choosing columns
 * disables it and enables import, a successful load enables saving, and saving disables itself.
 * Table rows are lists of strings; on save, after a backup call, each row becomes a
 * FornecedorObject through length and validity checks and is passed to FornecedorService.
 */
package administrativo.importaDados.importaFornecedor.controller;

import administrativo.excel.objetos.FornecedorObject;
import administrativo.importaDados.DefinirColunasGlobal.controller.DefinirColunasController;
import administrativo.importaDados.importaFornecedor.service.FornecedorService;
import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.Validacao;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import conexao.backUp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ImportaFornecedorController {

  @FXML
  private Button btDefinirCol;

  @FXML
  private Button btImportar;

  @FXML
  private Button btAtualizar;

  @FXML
  private TableView<ObservableList<String>> tblFornecedores;

  @FXML
  private Label label_numero_registros;

  /**
   * Set inside runLater because initialize runs before the button has a scene; it stays null if no
   * Stage window is found.
   */
  private Stage stage;

  /**
   * Field names with their column order, replaced whole by atualizarColunas; its size is also the
   * number of cells read per row.
   */
  private List<ColunaSelecionada> colunaSelecionadas = new ArrayList<>();

  /**
   * Rebuilt from the table on every save and cleared when a new file is loaded.
   */
  private final List<FornecedorObject> fornecedores = new ArrayList<>();
  private final FornecedorService service = new FornecedorService();

  @FXML
  private void initialize() {

    Platform.runLater(() -> {
      if (btDefinirCol.getScene() != null) {
        Window janelaAtual = btDefinirCol.getScene().getWindow();
        if (janelaAtual instanceof Stage janela) {
          this.stage = janela;
        }
      }
    });

    iniciarEventos();
    configurarMenuTabela();
  }

  private void iniciarEventos() {

    btDefinirCol.setOnAction(e -> abrirDefinirColunas());
    btImportar.setOnAction(e -> importarExcel());
    btAtualizar.setOnAction(e -> atualizarDados());

    btImportar.setDisable(true);
    btAtualizar.setDisable(true);
  }

  private void atualizarDados() {
    try {
      // The backup runs before anything is saved; if it throws, nothing is saved and its message
      // is shown.
      new backUp().fazerBack(2);

      String retorno = selecaoColunasFornecedor();
      Alerta.mostrarAlerta(stage, retorno);
      btAtualizar.setDisable(true);

    } catch (Exception e) {
      Alerta.mostrarAlerta(stage, e.getMessage());
    }
  }

  /**
   * Maps each chosen field name to its column order, then builds one supplier per table row by
   * comparing each cell position j with those orders. Fields not chosen stay at -1 and never
   * match, and names not in the switch are ignored.
   */
  public String selecaoColunasFornecedor() throws Exception {

    int colunaRazaoSocial = -1;
    int colunaNomeFantasia = -1;
    int colunaCnpj = -1;
    int colunaInscricaoEstadual = -1;
    int colunaRua = -1;
    int colunaBairro = -1;
    int colunaCidade = -1;
    int colunaUf = -1;
    int colunaCep = -1;
    int colunaTelefone1 = -1;
    int colunaTelefone2 = -1;
    int colunaEmail = -1;
    int colunaObservacao = -1;
    int colunaNumero = -1;
    int colunaComplemento = -1;

    for (ColunaSelecionada c : colunaSelecionadas) {

      int i = c.getOrdemColuna();

      switch (c.getNomeColuna()) {

        case "RAZAO SOCIAL" -> colunaRazaoSocial = i;
        case "NOME FANTASIA" -> colunaNomeFantasia = i;
        case "CNPJ" -> colunaCnpj = i;
        case "INSCRIÇÃO ESTADUAL" -> colunaInscricaoEstadual = i;
        case "RUA" -> colunaRua = i;
        case "BAIRRO" -> colunaBairro = i;
        case "CIDADE" -> colunaCidade = i;
        case "UF" -> colunaUf = i;
        case "CEP" -> colunaCep = i;
        case "TELEFONE 1" -> colunaTelefone1 = i;
        case "TELEFONE 2" -> colunaTelefone2 = i;
        case "E-MAIL" -> colunaEmail = i;
        case "OBSERVAÇÃO" -> colunaObservacao = i;
        case "NÚMERO" -> colunaNumero = i;
        case "COMPLEMENTO" -> colunaComplemento = i;
      }
    }

    fornecedores.clear();

    for (ObservableList<String> linha : tblFornecedores.getItems()) {

      FornecedorObject fornecedor = new FornecedorObject();
      fornecedores.add(fornecedor);

      // Cells are read by position j, from 0 up to the number of chosen columns; a position past
      // the row's end or a null cell gives an empty string.
      for (int j = 0; j < colunaSelecionadas.size(); j++) {

        String valor = (j < linha.size() && linha.get(j) != null)
            ? linha.get(j) : "";

        // The checks run in field order, so if two fields share one column order, only the first
        // listed gets the value.
        if (colunaRazaoSocial == j) {
          fornecedor.setRazaoSocial(valor);

        } else if (colunaNomeFantasia == j) {
          fornecedor.setNomeFantasia(valor);

        } else if (colunaCnpj == j) {
          String cnpj = FabioUtil.soNumeros(valor);
          // The soNumeros result is kept only when it is exactly 14 characters long and passes
          // isCNPJValido; otherwise null is stored.
          if(!(cnpj.length() == 14 && Validacao.isCNPJValido(cnpj))){
            cnpj = null;
          }
          fornecedor.setCpnj(cnpj);

        } else if (colunaInscricaoEstadual == j) {
          String ie = FabioUtil.soNumeros(valor);
          // An inscription longer than 15 characters after soNumeros is stored as empty.
          fornecedor.setInscricaoEstadual(ie.length() > 15 ? "" : ie);

        } else if (colunaRua == j) {
          fornecedor.setRua(valor);

        } else if (colunaBairro == j) {
          fornecedor.setBairro(valor);

        } else if (colunaCidade == j) {
          fornecedor.setCidade(valor);

        } else if (colunaUf == j) {
          // Any UF that is not exactly two characters, blank included, becomes SP.
          fornecedor.setUf(valor.length() == 2 ? valor : "SP");

        } else if (colunaCep == j) {
          // The CEP is checked as read, without soNumeros, so a formatted 12345-678 (9 characters)
          // is stored as empty.
          fornecedor.setCep(valor.length() == 8 ? valor : "");

        } else if (colunaTelefone1 == j) {
          String tel = FabioUtil.soNumeros(valor);
          // Phones are kept only at 10 or 11 characters after soNumeros, for example 1133334444
          // (10); anything else becomes empty.
          fornecedor.setTelefone1(tel.length() == 10 || tel.length() == 11 ? tel : "");

        } else if (colunaTelefone2 == j) {
          String tel = FabioUtil.soNumeros(valor);
          fornecedor.setTelefone2(tel.length() == 10 || tel.length() == 11 ? tel : "");

        } else if (colunaEmail == j) {
          fornecedor.setEmail(valor);

        } else if (colunaObservacao == j) {
          fornecedor.setObservação(valor);

        } else if (colunaNumero == j) {
          fornecedor.setNumero(valor);

        } else if (colunaComplemento == j) {
          fornecedor.setComplemento(valor);
        }
      }
    }

    // All suppliers are saved in one call; an exception here reaches atualizarDados, which shows
    // its message.
    service.salvarFornecedores(fornecedores);

    btAtualizar.setDisable(true);

    return "Salvo";
  }

  private void importarExcel() {

    FileChooser fc = new FileChooser();

    fc.setTitle("Selecionar planilha Excel");

    fc.getExtensionFilters().add(
        new FileChooser.ExtensionFilter(
            "Planilha Excel (*.xls)", "*.xls")
    );

    // Starts in the user's Desktop folder when it exists, otherwise in the chooser's default.
    File desktop = new File(System.getProperty("user.home"), "Desktop");

    if (desktop.exists()) {
      fc.setInitialDirectory(desktop);
    }

    File arquivo = fc.showOpenDialog(stage);

    if (arquivo != null) {
      importarPlanilha(arquivo);
    }
  }

  private void importarPlanilha(File arquivo) {

    // Old rows and built suppliers are cleared first, so a failed read leaves the table empty.
    tblFornecedores.getItems().clear();
    fornecedores.clear();

    try {

      List<ObservableList<String>> linhas =
          service.lerPlanilha(arquivo, colunaSelecionadas.size());
      tblFornecedores.getItems().setAll(linhas);
      atualizarQuantidadeRegistros();

      // After a successful load, saving is the only enabled action, since column definition was
      // already disabled.
      btImportar.setDisable(true);
      btAtualizar.setDisable(false);

    } catch (Exception e) {
      Alerta.mostrarAlerta(stage, "Erro ao importar Excel:\n" + e.getMessage());
    }
  }

  private void abrirDefinirColunas() {

    JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);

    try {

      janelaAuxiliar.showComEscalaDaOrigem(
          "Definir colunas do Excel - Fornecedor",
          "/fxml/administrativo/importaDados/definirColunaspf.fxml",
          controller -> {

            // Chosen columns come back through the callback, which rebuilds the table's columns
            // and clears its rows.
            DefinirColunasController c = (DefinirColunasController) controller;

            c.setColunasDisponiveis(List.of(

                "RAZAO SOCIAL",
                "NOME FANTASIA",
                "CNPJ",
                "INSCRIÇÃO ESTADUAL",
                "RUA",
                "BAIRRO",
                "CIDADE",
                "UF",
                "CEP",
                "TELEFONE 1",
                "TELEFONE 2",
                "E-MAIL",
                "OBSERVAÇÃO",
                "NÚMERO",
                "COMPLEMENTO"
            ));

            c.setCallback(this::atualizarColunas);
          }
      );

    } catch (Exception e) {
      Alerta.mostrarAlerta(stage, e.getMessage());
    }
  }

  private void atualizarColunas(List<ColunaSelecionada> colunas) {

    // Existing columns and rows are dropped; each new column shows element ordemColuna of a row,
    // or an empty string when the row is shorter.
    colunaSelecionadas = colunas;
    tblFornecedores.getColumns().clear();
    tblFornecedores.getItems().clear();

    for (ColunaSelecionada c : colunas) {

      int index = c.getOrdemColuna();
      TableColumn<ObservableList<String>, String> coluna =
          new TableColumn<>(c.getNomeColuna());
      coluna.setCellValueFactory(data ->
          new SimpleStringProperty(
              data.getValue().size() > index
                  ? data.getValue().get(index)
                  : ""
          )
      );
      coluna.setPrefWidth(150);
      tblFornecedores.getColumns().add(coluna);
    }
    // Columns can be defined only once on this screen, and import becomes available only here.
    btDefinirCol.setDisable(true);
    btImportar.setDisable(false);
  }

  private void configurarMenuTabela() {

    MenuItem deletar = new MenuItem("Deletar");

    deletar.setOnAction(e -> deletarSelecionado());

    ContextMenu menu = new ContextMenu(deletar);

    tblFornecedores.setRowFactory(tabela -> {

      TableRow<ObservableList<String>> row = new TableRow<>();

      row.setContextMenu(menu);

      // Right-clicking a non-empty row selects it first, so Deletar removes the clicked row rather
      // than an earlier selection.
      row.setOnContextMenuRequested(event -> {

        if (!row.isEmpty()) {
          tblFornecedores.getSelectionModel().select(row.getIndex());
        }

      });

      return row;
    });
  }

  private void deletarSelecionado() {

    int selecionado =
        tblFornecedores.getSelectionModel().getSelectedIndex();

    // With no selection the index is -1 and nothing is removed; deleting touches only the table,
    // which is what the save rebuilds suppliers from.
    if (selecionado >= 0) {

      tblFornecedores.getItems().remove(selecionado);
      atualizarQuantidadeRegistros();
    }
  }

  private void atualizarQuantidadeRegistros() {
    label_numero_registros.setText(
        tblFornecedores.getItems().size() + " registros"
    );
  }
}
