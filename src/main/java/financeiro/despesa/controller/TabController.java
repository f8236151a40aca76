/*
 * Loads three FXML screens (expense, bank reconciliation and income) into the anchor panes of a
 * tab pane during initialize, keeps their controllers and routes calls between them, switching the
 * selected tab when a reconciliation or income choice begins. Automated expense entries arrive
 * through two interface methods that queue a new expense form on the JavaFX thread with the main
 * window brought forward. setStage drives a 30-minute timeline that refreshes bank statements
 * while the window is showing. A child controller stays null if its FXML fails to load, so the
 * delegating methods check for null first.
 */
package financeiro.despesa.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.ModoVisualFreeController;

import obdevia.service.LancamentoDespesaObdeViaController;
import obdevia.service.ParametrosAutomacaoFornecedorDespesa;

import financeiro.conciliacao.controller.ConciliacaoController;
import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.despesa.dao.AutomatizacaoDAO;
import financeiro.despesa.model.ContasPGObjeto;
import financeiro.entrada.controller.EntradaController;

import fiscal.nfe.Duplicata;

import java.math.BigDecimal;
import java.util.ArrayList;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Controlador principal das abas financeiras de despesa, conciliação e receita.
 */
public class TabController implements LancamentoDespesaObdeViaController, ModoVisualFreeController {

  @FXML private AnchorPane anDespesa;
  @FXML private AnchorPane anConciliacao;
  @FXML private AnchorPane anReceita;
  @FXML private TabPane tabPane;
  @FXML private Tab tabConciliacao;
  @FXML private Tab tabReceita;

  private DespesaController despesaCtrl;
  private ConciliacaoController conciliacaoCtrl;
  private EntradaController entradaCtrl;
  private JanelaAuxiliar janelaAuxiliar;

  private Stage stage;
  private Timeline atualizacaoExtrato;

  /**
   * Forwards only to the expense controller and does nothing when that screen failed to load.
   */
  @Override
  public void aplicarModoVisualFree(Parent root) {
    if (despesaCtrl != null) {
      despesaCtrl.aplicarModoVisualFree(root);
    }
  }

  /**
   * The order matters: the tab removal check runs before the screens load, and the child
   * controllers used by the listener and by the panel call below are set only inside
   * iniciarconfigurarAbas.
   */
  @FXML
  private void initialize() {
    automacao();
    configurarAbasPorModulo();
    iniciarconfigurarAbas();

    // Each time the income tab becomes selected, the automation runs again before the income table
    // is reloaded.
    tabReceita.selectedProperty().addListener((obs, anterior, selecionada) -> {
      if (selecionada && entradaCtrl != null) {
        automacao();
        entradaCtrl.carregarTabela();
      } 
    });

    if (conciliacaoCtrl != null) {
      conciliacaoCtrl.painelInferiorVisible(false);
    }
  }

  /**
   * Constructing AutomatizacaoDAO is the whole action; any exception becomes an alert instead of
   * propagating, so initialize and the tab listener carry on.
   */
  private void automacao() {
    try {
      new AutomatizacaoDAO();

    } catch (Exception e) {
      Alerta.mostrarAlerta(null, "Automação de receitas", e.getMessage());
    }
  }

  @Override
  public void setJanelaAuxiliar(JanelaAuxiliar janelaAuxiliar) {
    this.janelaAuxiliar = janelaAuxiliar;
  }

  /**
   * Stopping the previous timeline first keeps repeated calls from leaving an older 30-minute
   * cycle running.
   */
  public void setStage(Stage stage) {
    if (atualizacaoExtrato != null) {
      atualizacaoExtrato.stop();
    }

    // One key frame at 30 minutes with an indefinite cycle count fires every 30 minutes, and each
    // tick skips the refresh when the stage is hidden or the reconciliation controller is missing.
    atualizacaoExtrato = new Timeline(
        new KeyFrame(Duration.minutes(30), e -> {
          if (this.stage != null && this.stage.isShowing() && conciliacaoCtrl != null) {
            conciliacaoCtrl.atualizarExtratosAoAbrir();
          }
        }));
    atualizacaoExtrato.setCycleCount(Timeline.INDEFINITE);

    // The tick handler reads this.stage when it fires, so assigning the field after building the
    // timeline still works.
    this.stage = stage;
    if (stage != null) {
      stage.showingProperty().addListener((obs, anterior, mostrando) -> {
        if (mostrando) {
          atualizacaoExtrato.playFromStart();
          if (conciliacaoCtrl != null) {
            conciliacaoCtrl.atualizarExtratosAoAbrir();
          }
        } else {
          atualizacaoExtrato.stop();
        }
      });

      // The showing listener only reacts to later changes, so a stage that is already visible
      // starts the timer and refreshes once here.
      if (stage.isShowing()) {
        atualizacaoExtrato.playFromStart();
        if (conciliacaoCtrl != null) {
          conciliacaoCtrl.atualizarExtratosAoAbrir();
        }
      }
    }
  }

  /**
   * The first interface entry uses the supplier rule path, which looks up a group and subgroup.
   */
  @Override
  public boolean obdeViaRegra1(BigDecimal valor, String fantasia, String nota,
      ArrayList<Duplicata> listDup) {
    return obdeViaRegra(valor, fantasia, nota, listDup);
  }

  /**
   * The second interface entry opens the expense form without a rule lookup.
   */
  @Override
  public boolean obdeViaRegra2(BigDecimal valor, String fantasia, String nota,
      ArrayList<Duplicata> listDup) {
    return acaoObdeViaSemRegra(valor, fantasia, nota, listDup);
  }

  /**
   * Returns true as soon as the opening is queued, not after the form opens. It returns false when
   * the expense controller is missing or the destination lookup throws, and in that case the
   * exception message is shown in an alert.
   */
  public boolean obdeViaRegra(BigDecimal valor, String fantasia, String nota,
      ArrayList<Duplicata> listDup) {

    try {
      if (despesaCtrl == null) {
        return false;
      }

      DestinoDespesa destino = carregarDestinoDespesa(fantasia);

      agendarAberturaLancamento(() -> despesaCtrl.acaoNovoRegistroPelaRegra(
          destino.grupo(), destino.subGrupo(), fantasia, nota, listDup, valor, janelaLancamento()));
      return true;

    } catch (Exception e) {
      Alerta.mostrarAlerta(null, e.getMessage());
    }

    return false;
  }

  /**
   * Registers or looks up the supplier by trade name, then reads the configured group and
   * subgroup. If either is null or blank (for example "  "), it throws IllegalStateException,
   * which obdeViaRegra turns into an alert and false.
   */
  DestinoDespesa carregarDestinoDespesa(String fantasia) throws Exception {
    ParametrosAutomacaoFornecedorDespesa parametros = new ParametrosAutomacaoFornecedorDespesa();
    parametros.cadastrarNovoFornecedor(fantasia);

    if (parametros.getNomeGrupo() == null || parametros.getNomeGrupo().isBlank()
        || parametros.getNomeSubGrupo() == null || parametros.getNomeSubGrupo().isBlank()) {
      throw new IllegalStateException(
          "Grupo e subgrupo da despesa automática não estão configurados.");
    }

    return new DestinoDespesa(parametros.getNomeGrupo(), parametros.getNomeSubGrupo());
  }

  record DestinoDespesa(String grupo, String subGrupo) {
  }

  /**
   * Same queuing as the rule path but without the group lookup; returns false only when the
   * expense controller is absent.
   */
  private boolean acaoObdeViaSemRegra(BigDecimal valor, String fantasia, String nota,
      ArrayList<Duplicata> listDup) {
    if (despesaCtrl != null) {
      agendarAberturaLancamento(() -> despesaCtrl.acaoNovoRegistroObdeVia(
          nota, listDup, valor, janelaLancamento()));
      return true;
    }

    return false;
  }

  /**
   * Platform.runLater defers the opening to the JavaFX application thread, so callers on other
   * threads can use it.
   */
  void agendarAberturaLancamento(Runnable abertura) {
    Platform.runLater(abertura);
  }

  /**
   * Runs inside the queued action, so restoring, raising and focusing the stage happens when the
   * form opens. Without a stored JanelaAuxiliar it creates one owned by the stage; otherwise it
   * reuses the stored one with the stage as owner.
   */
  private JanelaAuxiliar janelaLancamento() {
    if (stage != null) {
      stage.setIconified(false);
      stage.toFront();
      stage.requestFocus();
      return janelaAuxiliar == null ? new JanelaAuxiliar(stage) : janelaAuxiliar.comOwner(stage);
    }
    return janelaAuxiliar == null ? new JanelaAuxiliar() : janelaAuxiliar;
  }

  /**
   * Because deveExibirAbasFinanceiras returns true, the early return is taken and both tabs stay
   * in the pane.
   */
  private void configurarAbasPorModulo() {
    if (deveExibirAbasFinanceiras()) {
      return;
    }

    tabPane.getTabs().remove(tabConciliacao);
    tabPane.getTabs().remove(tabReceita);
  }

  static boolean deveExibirAbasFinanceiras() {
    return true;
  }

  /**
   * Each screen loads in its own try block, so a failing FXML shows an alert without stopping the
   * others. The expense screen loads before the module check, so it is attempted in every case.
   */
  private void iniciarconfigurarAbas() {
    String fxmlDespesa = "/fxml/financeiro/despesa/Despesa.fxml";
    String fxmlConciliacao = "/fxml/financeiro/conciliacao/Conciliacao.fxml";
    String fxmlEntrada = "/fxml/financeiro/entrada/Entrada.fxml";

    try {
      FXMLLoader loaderDespesa = new FXMLLoader(getClass().getResource(fxmlDespesa));
      AnchorPane despesaContent = loaderDespesa.load();
      definirDespesaController(loaderDespesa.getController());
      despesaCtrl.setTabController(this);
      ancorar(anDespesa, despesaContent);
    } catch (Exception e) {
      informarFalhaAba("Despesas", e);
    }

    if (!deveExibirAbasFinanceiras()) {
      return;
    }

    try {
      FXMLLoader loaderConciliacao = new FXMLLoader(getClass().getResource(fxmlConciliacao));
      AnchorPane conciliacaoContent = loaderConciliacao.load();
      this.conciliacaoCtrl = loaderConciliacao.getController();
      conciliacaoCtrl.setTabController(this);
      ancorar(anConciliacao, conciliacaoContent);
    } catch (Exception e) {
      informarFalhaAba("Conciliação bancária", e);
    }

    try {
      FXMLLoader loaderEntrada = new FXMLLoader(getClass().getResource(fxmlEntrada));
      AnchorPane entradaContent = loaderEntrada.load();
      this.entradaCtrl = loaderEntrada.getController();
      entradaCtrl.setTabController(this);
      ancorar(anReceita, entradaContent);
    } catch (Exception e) {
      informarFalhaAba("Receita", e);
    }
  }

  private void informarFalhaAba(String aba, Exception erro) {
    Alerta.mostrarAlerta(null, "Não foi possível carregar a aba " + aba,
        mensagemRaiz(erro));
  }

  /**
   * Follows getCause to the innermost throwable; for a RuntimeException wrapping an IOException
   * with message "x" it returns "x", and when the message is null it returns the class simple
   * name.
   */
  private String mensagemRaiz(Throwable erro) {
    Throwable atual = erro;
    while (atual.getCause() != null) {
      atual = atual.getCause();
    }
    return atual.getMessage() == null ? atual.getClass().getSimpleName() : atual.getMessage();
  }

  void definirDespesaController(DespesaController despesaController) {
    this.despesaCtrl = despesaController;
  }

  /**
   * setAll replaces any earlier children, and zero anchors on all four sides stretch the loaded
   * content to fill the tab pane.
   */
  private void ancorar(AnchorPane destino, AnchorPane conteudo) {
    destino.getChildren().setAll(conteudo);
    AnchorPane.setTopAnchor(conteudo, 0.0);
    AnchorPane.setRightAnchor(conteudo, 0.0);
    AnchorPane.setBottomAnchor(conteudo, 0.0);
    AnchorPane.setLeftAnchor(conteudo, 0.0);
  }

  public void setarAba(int tab) {
    tabPane.getSelectionModel().select(tab);
  }

  /**
   * Selects index 0, the first tab, before handing the statement to the expense controller.
   */
  public void enviarExtratoParaDespesa(ExtratoBancario extrato) {
    setarAba(0);
    if (despesaCtrl != null) {
      despesaCtrl.setarDadosBancario(extrato);
    }
  }

  /**
   * Checks the tab is still in the pane because configurarAbasPorModulo can remove it, and
   * switches tabs only when the reconciliation controller accepts the movement choice.
   */
  public void iniciarConciliacaoDaDespesa(ContasPGObjeto despesa) {
    if (conciliacaoCtrl == null || !tabPane.getTabs().contains(tabConciliacao)) {
      Alerta.mostrarAlerta(null, "A conciliação bancária não está disponível.");
      return;
    }

    if (conciliacaoCtrl.iniciarEscolhaMovimento(despesa)) {
      tabPane.getSelectionModel().select(tabConciliacao);
    }
  }

  /**
   * Same availability check and conditional tab switch as the expense variant, passing an income
   * statement entry.
   */
  public void iniciarConciliacaoDaReceita(ExtratoBancario receita) {
    if (conciliacaoCtrl == null || !tabPane.getTabs().contains(tabConciliacao)) {
      Alerta.mostrarAlerta(null, "A conciliação bancária não está disponível.");
      return;
    }

    if (conciliacaoCtrl.iniciarEscolhaMovimento(receita)) {
      tabPane.getSelectionModel().select(tabConciliacao);
    }
  }

  public void voltarParaReceitas() {
    if (tabPane.getTabs().contains(tabReceita)) {
      tabPane.getSelectionModel().select(tabReceita);
    }
  }

  /**
   * Switches to the income tab only when the income controller accepts the bank movement.
   */
  public void iniciarConciliacaoDaEntradaBancaria(ExtratoBancario movimento) {
    if (entradaCtrl == null || !tabPane.getTabs().contains(tabReceita)) {
      Alerta.mostrarAlerta(null, "A aba de receitas não está disponível.");
      return;
    }

    if (entradaCtrl.iniciarEscolhaReceita(movimento)) {
      tabPane.getSelectionModel().select(tabReceita);
    }
  }

  public void painelInferiorVisible(boolean valor) {
    if (despesaCtrl != null) {
      despesaCtrl.painelInferiorVisible(valor);
    }
  }

  /**
   * Hands the statement to receitaXconciliacao on the reconciliation controller when that screen
   * loaded.
   */
  public void painelInferiorVisibleConciliacao(boolean valor, ExtratoBancario extrato) {
    if (conciliacaoCtrl != null) {
      conciliacaoCtrl.receitaXconciliacao(extrato);
    }
  }

  public ConciliacaoController getConciliacaoController() {
    return conciliacaoCtrl;
  }

  public DespesaController getDespesaController() {
    return despesaCtrl;
  }

  public EntradaController getEntradaController() {
    return entradaCtrl;
  }
}
