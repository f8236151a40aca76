/*
 * Base window shared by the boleto screens: a stage with a scrolling content area, a progress
 * indicator and a message line, sized to the primary screen. Subclasses add their controls to
 * conteudo and run server calls through executar. executar uses ocupado to allow one background
 * task at a time, disables the content and blocks closing until the task ends. botao, campo and
 * confirmar give buttons, labeled fields and dialogs the same styling, and each time the stage is
 * shown aplicarCampos walks the content tree adding style classes by control type.
 */
package financeiro.boleto.ui;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.EscalaJanelaOrigem;
import norvotor.ui.util.Icone;
import norvotor.ui.util.Tema;

import financeiro.boleto.api.AcessoModuloBoletos;
import financeiro.boleto.api.ApiBoletosClient;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Base visual consistente com os menus revisados da aplicação. */
abstract class JanelaBoletos {
  final Stage stage = new Stage();
  final VBox conteudo = new VBox(12);
  final Label mensagem = new Label();
  final ScrollPane areaConteudo = new ScrollPane(conteudo);
  final ProgressIndicator progresso =
      new ProgressIndicator();
  /**
   * True while a task runs; set by executar, cleared by liberar, and checked by the close handler.
   */
  boolean ocupado;

  JanelaBoletos(Window owner, String titulo) {
    // A null owner leaves the stage unowned.
    if (owner != null) stage.initOwner(owner);
    stage.setTitle(titulo);
    progresso.setPrefSize(22, 22);
    progresso.setVisible(false);
    // Managed follows visible, so the hidden indicator leaves no gap before the message.
    progresso.managedProperty().bind(progresso.visibleProperty());
    mensagem.setWrapText(true);
    areaConteudo.setFitToWidth(true);
    VBox raiz = new VBox(12, areaConteudo, new HBox(8, progresso, mensagem));
    raiz.setPadding(new Insets(30, 20, 20, 20));
    raiz.getStyleClass().addAll("backdown-secundaria", "janela-menu-revisada");
    raiz.getStylesheets().add(JanelaBoletos.class
        .getResource("/css/financeiro-janelas-origem.css").toExternalForm());
    areaConteudo.getStyleClass().add("rolagem-formulario");
    VBox.setVgrow(areaConteudo, Priority.ALWAYS);
    Scene scene = new Scene(raiz);
    Tema.aplicar(scene);
    Icone.aplicarIconeAplicacao(stage);
    stage.setScene(scene);
    BotoesTemaInvertido.instalar(raiz);
    // Style classes are added on showing, after subclasses have filled conteudo in their
    // constructors.
    stage.setOnShowing(e -> aplicarCampos(conteudo));
    EscalaJanelaOrigem.instalar(stage);
    Rectangle2D area = Screen.getPrimary().getVisualBounds();
    // Size is capped by the screen: on a 1366x728 visual area the width is 1120 and the height
    // min(850, 698) = 698.
    stage.setWidth(Math.min(1120, area.getWidth() - 20));
    stage.setHeight(Math.min(850, area.getHeight() - 30));
    stage.setMinWidth(Math.min(760, area.getWidth() - 20));
    stage.setMinHeight(Math.min(570, area.getHeight() - 30));
    // Closing is refused while a task is running.
    stage.setOnCloseRequest(e -> {
      if (ocupado) {
        e.consume();
        mensagem.setText("Aguarde a resposta da operacao antes de fechar.");
      }
    });
  }

  <T> void executar(String texto, Callable<T> trabalho, Consumer<T> sucesso) {
    // A second call while busy is dropped silently, not queued.
    if (ocupado) return;
    ocupado = true;
    conteudo.setDisable(true);
    progresso.setVisible(true);
    mensagem.setText(texto);
    Task<T> task = new Task<>() {
      @Override protected T call() throws Exception { return trabalho.call(); }
    };
    // Both handlers run on the FX thread; liberar comes first, so the window is usable again even
    // if the success callback throws, which is reported with a generic text.
    task.setOnSucceeded(e -> {
      liberar();
      try {
        sucesso.accept(task.getValue());
      } catch (RuntimeException ex) {
        mensagem.setText("Nao foi possivel atualizar a tela. Consulte a situacao novamente.");
      }
    });
    task.setOnFailed(e -> {
      liberar();
      Throwable ex = task.getException();
      mensagem.setText(mensagemFalha(ex));
    });
    // Daemon thread, so a pending request does not keep the JVM alive on exit.
    Thread worker = new Thread(task, "alra-boletos-operacao");
    worker.setDaemon(true);
    worker.start();
  }

  private void liberar() {
    ocupado = false;
    conteudo.setDisable(false);
    progresso.setVisible(false);
  }

  /** Mostra a mensagem das falhas conhecidas; as demais recebem um texto generico. */
  static String mensagemFalha(Throwable ex) {
    // Known failure types show their own message; any other exception gets the fixed text.
    return ex instanceof ApiBoletosClient.Falha
        || ex instanceof IllegalArgumentException
        || ex instanceof AcessoModuloBoletos.Bloqueado
        ? ex.getMessage()
        : "Nao foi possivel concluir a operacao local. O pedido foi preservado; "
            + "confira a conexao com o banco de dados e a atualizacao do modulo.";
  }

  boolean confirmar(String titulo, String texto) {
    Alert a = new Alert(Alert.AlertType.CONFIRMATION, texto, ButtonType.OK, ButtonType.CANCEL);
    a.initOwner(stage);
    a.setTitle(titulo);
    a.setHeaderText(null);
    a.getDialogPane().getStyleClass().add("backdown-secundaria");
    Tema.aplicar(a.getDialogPane());
    for (ButtonType tipo : a.getButtonTypes()) {
      Node b = a.getDialogPane().lookupButton(tipo);
      b.getStyleClass().add("botao");
      // Cancel gets the inverted style to set it apart from OK.
      if (tipo == ButtonType.CANCEL) b.getStyleClass().add("botao-invertido");
    }
    BotoesTemaInvertido.instalar(a.getDialogPane());
    EscalaJanelaOrigem.instalar(a);
    // Closing the dialog without pressing a button counts as cancel.
    return a.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
  }

  static Button botao(String texto, Runnable acao) {
    Button b = new Button(texto);
    b.setOnAction(e -> acao.run());
    // Style is chosen from the label text: Desativar or Cancelar boleto labels get the red style,
    // and they and labels starting with a listed verb also get the inverted style, so "Testar
    // selecionada" gets botao plus botao-invertido.
    boolean destrutivo = texto.startsWith("Desativar") || texto.startsWith("Cancelar boleto");
    b.getStyleClass().add(destrutivo ? "botao-vermelho" : "botao");
    if (destrutivo || texto.matches("^(Consultar|Configurar|Sincronizar|Atualizar|"
        + "Anterior|Proxima|Selecionar|Testar|Copiar|Abrir|Reenviar).*")) {
      b.getStyleClass().add("botao-invertido");
    }
    // Minimum size equals preferred size, so labels are not truncated when the row shrinks.
    b.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
    return b;
  }

  static VBox campo(String titulo, Node controle) {
    VBox campo = new VBox(6, new Label(titulo), controle);
    // The field grows to share an HBox row and may shrink to zero, and Region controls are
    // stretched to fill it.
    HBox.setHgrow(campo, Priority.ALWAYS);
    campo.setMinWidth(0);
    if (controle instanceof Region r) {
      r.setMaxWidth(Double.MAX_VALUE);
      r.setMinWidth(0);
    }
    return campo;
  }

  private static void aplicarCampos(Node node) {
    if (node instanceof Label l) {
      l.getStyleClass().add("letra-secundaria-h2");
      l.setWrapText(true);
    } else if (node instanceof TextInputControl
        || node instanceof ComboBoxBase) {
      node.getStyleClass().add("letra-campo");
    } else if (node instanceof TableView) {
      node.getStyleClass().add("tabela");
    } else if (node instanceof RadioButton
        || node instanceof CheckBox) {
      node.getStyleClass().add("letra-campo-cb");
    }
    // Recursion goes only into ScrollPane content and Pane children; controls such as TableView
    // are not descended into.
    if (node instanceof ScrollPane scroll) {
      scroll.getStyleClass().add("rolagem-formulario");
      if (scroll.getContent() != null) aplicarCampos(scroll.getContent());
    } else if (node instanceof Pane pane) {
      for (Node filho : pane.getChildren()) aplicarCampos(filho);
    }
  }
}
