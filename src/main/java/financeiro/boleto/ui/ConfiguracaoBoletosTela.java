/*
 * Screen for registering, renewing, testing and deactivating the Inter boleto connections held by
 * the server. A single instance is kept in a static field: abrir either brings it to the front or
 * builds, shows and loads it, and the hide handler clears secrets and releases the field. Every
 * server call goes through executar from JanelaBoletos, so the table and disponivel change only in
 * its success callback. Table selection drives the form: selecionar copies the chosen row into the
 * fields, and ajustar locks the identity fields and toggles the buttons from selecionada and
 * disponivel.
 */
package financeiro.boleto.ui;

import financeiro.boleto.api.AcessoModuloBoletos;
import financeiro.boleto.api.ApiBoletosClient;
import financeiro.boleto.api.ConexaoBoleto;
import financeiro.boleto.api.CredenciaisBoleto;

import java.io.File;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/** Cadastro das conexoes exclusivas de boletos do Banco Inter. */
public final class ConfiguracaoBoletosTela extends JanelaBoletos {
  /**
   * Only open instance; set in abrir and reset to null when the stage is hidden, so a second abrir
   * reuses the window.
   */
  private static ConfiguracaoBoletosTela aberta;
  private final ApiBoletosClient api = new ApiBoletosClient();
  private final TableView<ConexaoBoleto> tabela = new TableView<>();
  private final ComboBox<String> ambiente = new ComboBox<>();
  private final TextField descricao = new TextField(), conta = new TextField(),
      clientId = new TextField();
  private final PasswordField clientSecret = new PasswordField();
  private final RadioButton zipFormato = new RadioButton("ZIP da integracao"),
      pemFormato = new RadioButton("Certificado e chave separados (PEM)");
  private final Label zipNome = new Label("Nenhum ZIP selecionado"),
      certNome = new Label("Nenhum certificado selecionado"),
      chaveNome = new Label("Nenhuma chave selecionada");
  private final VBox formulario = new VBox(10);
  /**
   * Files chosen in the dialogs; null until picked, and reset whenever the format toggle changes
   * or the form is cleared.
   */
  private Path zip, certificado, chave;
  private ConexaoBoleto selecionada;
  /**
   * Set from the last status query; while false the form and the test and deactivate buttons stay
   * disabled.
   */
  private boolean disponivel;
  /**
   * Kept as fields because ajustar relabels enviar and enables testar and desativar according to
   * the selection.
   */
  private final Button enviar = botao("Enviar ao servidor", this::enviar),
      testar = botao("Testar selecionada", this::testar),
      desativar = botao("Desativar selecionada", this::desativar);

  private ConfiguracaoBoletosTela(Window owner) {
    super(owner, "Boletos API · Banco Inter");
    tabela.getColumns().add(coluna("Descricao", 220, ConexaoBoleto::descricao));
    tabela.getColumns().add(coluna("Ambiente", 120, ConexaoBoleto::ambiente));
    tabela.getColumns().add(coluna("Conta", 170, ConexaoBoleto::numeroConta));
    tabela.getColumns().add(coluna("Situacao", 130, ConexaoBoleto::status));
    // Connections without a certificate date show a dash instead of a dd/MM/yyyy value.
    tabela.getColumns().add(coluna("Certificado ate", 160,
        c -> c.certificadoValidoAte() == null ? "—"
            : c.certificadoValidoAte().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
    tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    tabela.setPrefHeight(190);
    tabela.setMinHeight(190);
    VBox.setVgrow(tabela, Priority.ALWAYS);
    tabela.setPlaceholder(new Label("Consulte o servico para carregar as conexoes de boletos."));
    // Any selection change, including clearing it, reloads the form through selecionar.
    tabela.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> selecionar(b));
    ambiente.getItems().setAll("PRODUCAO", "SANDBOX");
    ambiente.setValue("PRODUCAO");
    ambiente.setPrefWidth(170);
    ToggleGroup grupo = new ToggleGroup();
    zipFormato.setToggleGroup(grupo);
    pemFormato.setToggleGroup(grupo);
    zipFormato.setSelected(true);
    HBox linhaZip = new HBox(8, botao("Selecionar ZIP", () -> escolher("ZIP")), zipNome);
    VBox linhaPem = new VBox(8,
        new HBox(8, botao("Selecionar certificado", () -> escolher("CERTIFICADO")), certNome),
        new HBox(8, botao("Selecionar chave privada", () -> escolher("CHAVE")), chaveNome));
    // Only the block for the chosen format is shown, and managed follows visible so the hidden
    // block takes no layout space.
    linhaZip.visibleProperty().bind(zipFormato.selectedProperty());
    linhaZip.managedProperty().bind(linhaZip.visibleProperty());
    linhaPem.visibleProperty().bind(pemFormato.selectedProperty());
    linhaPem.managedProperty().bind(linhaPem.visibleProperty());
    // Switching format discards files picked under the other format.
    grupo.selectedToggleProperty().addListener((o, a, b) -> limparArquivos());
    descricao.setPrefWidth(300);
    conta.setPromptText("Conta com digito, somente numeros");
    conta.setPrefWidth(270);
    clientId.setPrefWidth(420);
    clientSecret.setPrefWidth(420);
    formulario.getChildren().addAll(
        new Label("Conexao exclusiva do Banco Inter para emissao e acompanhamento de boletos"),
        new HBox(14, campo("Descricao", descricao), campo("Ambiente", ambiente),
            campo("Conta Inter (com digito)", conta)),
        new HBox(14, campo("Client ID", clientId), campo("Client Secret", clientSecret)),
        new HBox(18, zipFormato, pemFormato), linhaZip, linhaPem, enviar);
    areaConteudo.setFitToHeight(true);
    mensagem.getStyleClass().add("letra-secundaria-h2");
    conteudo.getChildren().addAll(
        new FlowPane(10, 10, botao("Consultar status", this::atualizar),
            botao("Nova conexao", () -> {
              // Clearing the selection fires the listener with null, and selecionar(null) is also
              // called directly so the form resets even when nothing was selected.
              tabela.getSelectionModel().clearSelection();
              selecionar(null);
            }), testar, desativar),
        tabela, formulario);
    // Closing the window wipes the client ID, secret and chosen files, and frees the
    // single-instance slot.
    stage.setOnHidden(e -> {
      limpar();
      aberta = null;
    });
    // Runs before the first status query, so with disponivel still false the form starts disabled.
    ajustar();
  }

  public static void abrir(Window owner) {
    // Without configuration permission the call does nothing and no window opens.
    if (!AcessoModuloBoletos.podeConfigurar()) return;
    if (aberta != null) aberta.stage.toFront();
    else {
      aberta = new ConfiguracaoBoletosTela(owner);
      aberta.stage.show();
      aberta.stage.setMaximized(true);
      // Status is queried only after showing, so the progress message is visible while it loads.
      aberta.atualizar();
    }
  }

  /**
   * Builds a read-only string column; the value function is applied to the row whenever the table
   * asks for the cell value.
   */
  private static TableColumn<ConexaoBoleto, String> coluna(
      String titulo, int largura, Function<ConexaoBoleto, String> valor) {
    TableColumn<ConexaoBoleto, String> c = new TableColumn<>(titulo);
    c.setPrefWidth(largura);
    c.setCellValueFactory(v -> new SimpleStringProperty(
        valor.apply(v.getValue())));
    return c;
  }

  /**
   * Credentials and files are cleared on every selection change, so a secret typed for one
   * connection is not carried over to another; with null the form returns to a new PRODUCAO entry.
   */
  private void selecionar(ConexaoBoleto c) {
    selecionada = c;
    limpar();
    descricao.setText(c == null ? "" : c.descricao());
    conta.setText(c == null ? "" : c.numeroConta());
    ambiente.setValue(c == null ? "PRODUCAO" : c.ambiente());
    ajustar();
  }

  /**
   * With a connection selected, description, account and environment are locked and the send
   * button renews credentials; desativar also requires the connection to be active.
   */
  private void ajustar() {
    formulario.setDisable(!disponivel);
    descricao.setDisable(selecionada != null);
    conta.setDisable(selecionada != null);
    ambiente.setDisable(selecionada != null);
    enviar.setText(selecionada == null ? "Enviar ao servidor" : "Renovar credenciais");
    testar.setDisable(!disponivel || selecionada == null);
    desativar.setDisable(!disponivel || selecionada == null || !selecionada.ativa());
  }

  /**
   * Carries the status and the list together from the worker thread to the success callback.
   */
  private record Carregamento(ApiBoletosClient.Status status, List<ConexaoBoleto> conexoes) {}

  private void atualizar() {
    executar("Consultando o servico de boletos...", () -> {
      ApiBoletosClient.Status s = api.status();
      // The connection list is fetched only when the service reports itself available; otherwise
      // the table is emptied.
      return new Carregamento(s, s.disponivel() ? api.conexoes() : List.of());
    }, c -> {
      disponivel = c.status.disponivel();
      tabela.getItems().setAll(c.conexoes);
      mensagem.setText(c.status.mensagem());
      ajustar();
    });
  }

  /**
   * tipo is ZIP or CERTIFICADO, and any other value is treated as the private key; cancelling the
   * dialog keeps the previous choice.
   */
  private void escolher(String tipo) {
    FileChooser f = new FileChooser();
    f.setTitle("Selecione " + tipo.toLowerCase(Locale.ROOT));
    f.getExtensionFilters().add("ZIP".equals(tipo)
        ? new FileChooser.ExtensionFilter("ZIP da integracao", "*.zip")
        : new FileChooser.ExtensionFilter("PEM / certificado / chave", "*.pem", "*.crt", "*.cer",
            "*.key"));
    File arquivo = f.showOpenDialog(stage);
    if (arquivo == null) return;
    if ("ZIP".equals(tipo)) {
      zip = arquivo.toPath();
      zipNome.setText(arquivo.getName());
    } else if ("CERTIFICADO".equals(tipo)) {
      certificado = arquivo.toPath();
      certNome.setText(arquivo.getName());
    } else {
      chave = arquivo.toPath();
      chaveNome.setText(arquivo.getName());
    }
  }

  private void enviar() {
    // A null id means a new connection; a selected one means renewing its credentials.
    UUID id = selecionada == null ? null : selecionada.id();
    // The secret is copied into an array that the finally block overwrites with zeros, whether the
    // credentials are built or fail.
    char[] segredo = clientSecret.getText().toCharArray();
    CredenciaisBoleto dados;
    try {
      // Only the files of the selected format are passed; the others go as null.
      dados = new CredenciaisBoleto(ambiente.getValue(), descricao.getText(), conta.getText(),
          clientId.getText(), segredo, zipFormato.isSelected() ? zip : null,
          pemFormato.isSelected() ? certificado : null, pemFormato.isSelected() ? chave : null);
      try {
        // validar receives whether this is a renewal; on any runtime failure dados is closed
        // before rethrowing, and only IllegalArgumentException is shown as a message.
        dados.validar(id != null);
      } catch (RuntimeException e) {
        dados.close();
        throw e;
      }
    } catch (IllegalArgumentException e) {
      mensagem.setText(e.getMessage());
      return;
    } finally { Arrays.fill(segredo, '\0'); }
    // Declining the confirmation closes dados here, because the worker that would close it never
    // starts.
    if (!confirmar("Enviar credenciais de boletos", (id == null ? "Cadastrar" : "Renovar")
        + " a conexao exclusiva de boletos do Inter em " + ambiente.getValue()
        + " para a conta " + conta.getText() + "?")) { dados.close(); return; }
    // Form secrets and chosen files are cleared before the request starts.
    limpar();
    executar("Enviando credenciais e validando acesso ao Inter...", () -> {
      // try-with-resources closes dados on the worker thread whether the upload succeeds or
      // throws.
      try (dados) {
        api.credenciais(id, dados);
        return api.conexoes();
      }
    }, lista -> {
      tabela.getItems().setAll(lista);
      mensagem.setText("Credenciais de boletos recebidas pelo servidor. Consulte o teste da conexao selecionada.");
      ajustar();
    });
  }

  private void testar() {
    if (selecionada == null) return;
    // id is captured on the FX thread before the task runs, so a later selection change does not
    // alter which connection is tested.
    UUID id = selecionada.id();
    executar("Testando a conexao de boletos...", () -> {
      api.testar(id);
      return true;
    }, ok -> mensagem.setText("Conexao de boletos validada pelo servidor."));
  }

  private void desativar() {
    if (selecionada == null || !confirmar("Desativar conexao de boletos",
        "Desativar esta conexao? Consulte e resolva cobrancas pendentes antes de desativar.")) return;
    // Captured before the task for the same reason as in testar.
    UUID id = selecionada.id();
    executar("Desativando a conexao...", () -> {
      api.desativar(id);
      return api.conexoes();
    }, lista -> {
      tabela.getItems().setAll(lista);
      mensagem.setText("Conexao de boletos desativada.");
      ajustar();
    });
  }

  /**
   * Clears only the secret and file inputs; description, account and environment are kept.
   */
  private void limpar() {
    clientId.clear();
    clientSecret.clear();
    limparArquivos();
  }

  private void limparArquivos() {
    // Resets the paths and their labels together, so the labels match what enviar would send.
    zip = certificado = chave = null;
    zipNome.setText("Nenhum ZIP selecionado");
    certNome.setText("Nenhum certificado selecionado");
    chaveNome.setText("Nenhuma chave selecionada");
  }
}
