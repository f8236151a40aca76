/*
 * Edits either one employee's access permissions or the default template for new registrations on
 * a single JavaFX screen. Permissions travel as a string of '0' and '1' characters: setPermissao
 * spreads a stored string over the checkboxes by position, getPermissao rebuilds it in the same
 * positions, and salvar saves it through FuncionarioService together with discount, surcharge,
 * vendor flag, company fine and interest rates and an observation text. Listeners attached in
 * initialize keep dependent boxes consistent, and meuAcesso with atualizarModoAberturaPdv decides
 * which boxes are enabled. After FXML loading calls initialize, recebeService has to run before
 * setIdFuncionario or checarPermPadraoNovoCadastro, because both go through the service. The
 * atualizarPadraoPermissao flag picks which of the two save paths salvar takes.
 */
package administrativo.funcionario.controller;

import administrativo.AdministrativoContext;
import administrativo.funcionario.service.FuncionarioService;
import administrativo.model.FuncionarioObjeto;
import administrativo.model.InfVersaoObjeto;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Valor;

import core.administrativo.model.DadosDaEmpresaObjeto;
import core.model.SegmentoRegra;
import core.model.SessaoAplicacao;
import core.model.TipoRamoAtividade;
import core.permissao.Modulos;
import core.permissao.Permissao;

import java.math.BigDecimal;
import java.math.MathContext;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Edits to the controls reach storage only through salvar; the back button only switches panes and
 * writes nothing.
 */
public class RestricaoFuncionarioController
{
  @FXML
  private Parent raizMenuRevisada;
  @FXML
  private Label lbltitulo;
  @FXML
  private Tab tprin;
  @FXML
  private Tab topera;
  @FXML
  private Tab tcad;
  @FXML
  private Tab tfina;

  @FXML
  private Tab trel;

  @FXML
  private Tab tadm;

  @FXML
  private Tab tTpri;

  @FXML
  private Tab tfre;

  /**
   * Removed from tabPanePermissoes when Modulos.isWELVIVIO() is false; its checkboxes still exist
   * and are still read and written at positions 100 to 106 of the permission string.
   */
  @FXML
  private Tab tWelvivio;

  @FXML
  private TabPane tabPanePermissoes;

  @FXML
  private Button btnvoltar;

  @FXML
  private Button btnsalvar;

  @FXML
  private CheckBox vAdministradorSistema;

  /**
   * rAbrirSistemaComp and rAbrirApenasPDV share one ToggleGroup and one position, 89: '1' selects
   * this button, '0' selects rAbrirApenasPDV, and getPermissao writes only this button's state.
   */
  @FXML
  private RadioButton rAbrirSistemaComp;

  @FXML
  private CheckBox vVendedor;

  /**
   * Selecting it forces cAbrirPDV checked and disabled through atualizarModoAberturaPdv.
   */
  @FXML
  private RadioButton rAbrirApenasPDV;

  /**
   * The margin pair is not part of the permission string; recebeService loads it and salvar saves
   * it through the service as 0 for cost or 1 for sale price, in both save modes.
   */
  @FXML
  private RadioButton rMargemSobreCusto;

  @FXML
  private RadioButton rMargemSobrePrecoVenda;

  @FXML
  private CheckBox vAjuste1;

  @FXML
  private CheckBox vAcessoSistema;

  /**
   * Inverted flag: checked is stored as '0' at position 40, and cNaoPermVendaSemEstoque below
   * works the same way at position 41.
   */
  @FXML
  private CheckBox avisar1;

  @FXML
  private CheckBox cNaoPermVendaSemEstoque;

  @FXML
  private CheckBox cMenuAjuste;

  /**
   * Read through parsePercentualTela, clamped to 0..100 and saved without division; it is shown
   * after atualizarAbaPrincipal divides the stored value by 100.
   */
  @FXML
  private TextField txDesconto;

  /**
   * Saved through parsePercentualBanco, so 10 typed here is stored as 0.1; it is shown from the
   * stored value without division.
   */
  @FXML
  private TextField txFixarAcrescimo;

  @FXML
  private CheckBox vNotificarVencidas;

  /**
   * Inverted flag at position 49: checked writes '0'. vNotificarVencidas above is not inverted and
   * uses position 48.
   */
  @FXML
  private CheckBox vBloquearVencidas;

  /**
   * vS1 to vS4 are inverted flags at positions 31 to 34: checked writes '0', unchecked writes '1'.
   */
  @FXML
  private CheckBox vS1;

  @FXML
  private CheckBox vS2;

  @FXML
  private CheckBox vS3;

  @FXML
  private CheckBox vS4;

  @FXML
  private CheckBox cFecharCaixaSangria;

  @FXML
  private CheckBox cExibirValorFechamentoCaixa;

  @FXML
  private CheckBox cFecharSuper;

  @FXML
  private CheckBox cSangriaSupervisor;

  @FXML
  private CheckBox cEstornoProdutoVendido;

  /**
   * Enabled only while cEstornoProdutoVendido is checked and the permission controls are enabled;
   * unchecking cEstornoProdutoVendido also clears it.
   */
  @FXML
  private CheckBox cConcluirDevolucao;

  @FXML
  private CheckBox cBaixaProdutoDefeituoso;

  @FXML
  private CheckBox cImpressaoEtiqueta;

  @FXML
  private CheckBox cAbrirPDV;

  @FXML
  private CheckBox vDescontoAcrescimoHabilitado;

  /**
   * Hidden, like vOS and the two LORLANEX boxes, when the segment rule says so; a hidden box keeps
   * its value and its position in the string.
   */
  @FXML
  private CheckBox cCargaBalanca;

  @FXML
  private CheckBox vNovoProduto;

  @FXML
  private CheckBox vEditarCadastroProd;

  @FXML
  private CheckBox vProdutoDetalhes;

  /**
   * vEditarCadastroProdX and vEditarCadastroProdXX follow vEditarCadastroProd through its
   * listener, but each keeps its own position, 53 and 86, and can be changed afterwards.
   */
  @FXML
  private CheckBox vEditarCadastroProdX;

  @FXML
  private CheckBox vEditarCadastroProdXX;

  @FXML
  private CheckBox vEntradaProdutoEstoque;

  @FXML
  private CheckBox vCliente;

  @FXML
  private CheckBox vEditarCliente;

  @FXML
  private CheckBox vClienteRelatorio;
  @FXML
  private CheckBox vClienteCredito;
  @FXML
  private CheckBox vFornecedor;
  @FXML
  private CheckBox vEditarFornecedor;
  @FXML
  private CheckBox vFornecedorDetalhes;
  @FXML
  private CheckBox vPromocao;
  @FXML
  private CheckBox vPrecoSegmento;

  @FXML
  private CheckBox vFuncaoMultlojas;

  @FXML
  private CheckBox vTransferenciaPedidoWelvivio;

  @FXML
  private CheckBox vRelPedidoWelvivio;

  @FXML
  private CheckBox vRelClienteFornecedorWelvivio;

  @FXML
  private CheckBox vRelFechamentoCaixaWelvivio;

  @FXML
  private CheckBox vRelInventarioWelvivio;

  @FXML
  private CheckBox vStatusUltimateWelvivio;

  @FXML
  private CheckBox vExcluirStatusUltimateWelvivio;
  @FXML
  private CheckBox vOS;
  @FXML
  private CheckBox vFuncaoLORLANEX;
  @FXML
  private CheckBox vVendaLORLANEX;
  @FXML
  private CheckBox vDuplicatas;
  @FXML
  private CheckBox vDeletarDuplicatas;
  @FXML
  private CheckBox vRenDuplicatas;
  @FXML
  private CheckBox vDescDupReceber;
  /**
   * Fine and interest are company values in DadosDaEmpresaObjeto, not per employee; salvar writes
   * them as fractions, so 2 typed here becomes 0.02.
   */
  @FXML
  private TextField txCrediarioMulta;
  @FXML
  private TextField txCrediarioJuros;
  /**
   * Its text lives in the InfVersao record with id 54861, read by carregarInfVersao and written by
   * salvaObservacao in both save modes.
   */
  @FXML
  private TextArea txObservação;
  @FXML
  private CheckBox cDespesasContasPagar;
  @FXML
  private CheckBox cOrdemCompra;
  @FXML
  private CheckBox cRecebimentoCartao;
  @FXML
  private CheckBox cConfigComissao;
  @FXML
  private CheckBox cNfe;
  @FXML
  private CheckBox cNfeContabilidade;
  /**
   * Hidden and unmanaged by iniciarCampos, yet still loaded from position 91 and written back
   * there.
   */
  @FXML
  private CheckBox cVerComissoesTodosUsuarios;
  @FXML
  private CheckBox vMenuRelatorio;
  @FXML
  private CheckBox RFaturamento;
  @FXML
  private CheckBox rProdutoVend;
  @FXML
  private CheckBox rFechamentocx;
  @FXML
  private CheckBox rInventario;
  @FXML
  private CheckBox rPedido;
  @FXML
  private CheckBox rAtualiCadProd;
  @FXML
  private CheckBox rEntEstoque;
  @FXML
  private CheckBox rEstProdVend;
  @FXML
  private CheckBox rCreditoLoja;
  @FXML
  private CheckBox rProdDef;
  @FXML
  private CheckBox rTodasComissao;
  /**
   * Inverted flag at position 94; administrativoAtivo checks it, which stores '0'.
   */
  @FXML
  private CheckBox rComissaoPropria;
  @FXML
  private CheckBox rLoteValidade;
  @FXML
  private CheckBox rCliente;
  @FXML
  private CheckBox rCheque;
  @FXML
  private CheckBox rFluxoCompCartao;
  @FXML
  private CheckBox rDRE;
  @FXML
  private CheckBox aMenuAdm;
  @FXML
  private CheckBox aLicSistema;
  @FXML
  private CheckBox aDadosEmpresa;
  @FXML
  private CheckBox aCadastrarFunc;
  @FXML
  private CheckBox aEditarFunc;
  @FXML
  private CheckBox aGerarCartaoFunc;
  @FXML
  private CheckBox aAcessoRestricaoDoSistema;
  @FXML
  private CheckBox aBancoDado;
  @FXML
  private CheckBox aCongNFCe;
  @FXML
  private CheckBox vAltPrecoProdVenda;
  @FXML
  private CheckBox vVenderBalcao;
  @FXML
  private CheckBox vCupomNaoFiscal;
  @FXML
  private CheckBox vCupomFiscal;
  @FXML
  private CheckBox vAbrirGaveta;
  @FXML
  private CheckBox vCancelarPedidoFaturado;
  @FXML
  private CheckBox vDeletarItemPDV;
  @FXML
  private CheckBox vDeletarPedidoAberto;
  @FXML
  private CheckBox vAbrirPedidoEdicao;
  /**
   * Inverted flags: vEmitirCupomFiscal at 88, checkBoxSolicitarDados at 92 and cbObrigarDados at
   * 93 store '0' when checked.
   */
  @FXML
  private CheckBox vEmitirCupomFiscal;
  @FXML
  private CheckBox checkBoxSolicitarDados;
  @FXML
  private CheckBox cbObrigarDados;
  @FXML
  private CheckBox cbSegundaViaCupom;
  @FXML
  private CheckBox cbTransfPedEmCupomFiscal;
  /**
   * Set only through recebeService; every load and save path dereferences it, so recebeService has
   * to run first.
   */
  private FuncionarioService service;
  /**
   * atualizarPadraoPermissao is true while the new-registration template is shown: salvar then
   * takes the template branch and aplicarProtecaoAdministradorMaster returns early.
   * controlesPermissaoHabilitados mirrors meuAcesso's first argument and is read where single
   * boxes get re-enabled.
   */
  private boolean atualizarPadraoPermissao, controlesPermissaoHabilitados = true;
  /**
   * Loaded by carregarRestricaoFuncionario; salvar takes only its id from here and builds a new
   * FuncionarioObjeto holding the edited columns.
   */
  private FuncionarioObjeto funcionario;
  /**
   * Owner window for alerts, captured in the deferred block of initialize; it stays null if the
   * back button had no scene then or its window is not a Stage.
   */
  private Stage stage;

  /**
   * Public entry for employee mode; recebeService must have run, because loading goes through the
   * service.
   */
  public void setIdFuncionario(int idFuncionario) {
    carregarRestricaoFuncionario(idFuncionario);
  }

  /**
   * FXMLLoader calls this after injecting the fields, so the listeners exist before any loader
   * runs and fire on the setSelected calls made by setPermissao.
   */
  @FXML
  private void initialize() {
    BotoesTemaInvertido.instalar(this.raizMenuRevisada);
    // Deferred because the scene and window are not attached while FXML loads, and recebeService
    // is called after the loader returns; if the service is still null when this runs, observation
    // and rates are not loaded.
    Platform.runLater(() -> {
          if (this.btnvoltar.getScene() != null) {
            Window janelaAtual = this.btnvoltar.getScene().getWindow();
            if (janelaAtual instanceof Stage) {
              this.stage = (Stage)janelaAtual;
            }
          }
          if (this.service != null) {
            carregarInfVersao();
          }
        });
    iniciarCampos();
    aplicarVisibilidadePorSegmento();
    aplicarVisibilidadeWelvivio();
    iniciarEvento();
  }

  /**
   * Hides boxes that depend on the current TipoRamoAtividade; hiding does not clear them, so
   * getPermissao still writes their values.
   */
  private void aplicarVisibilidadePorSegmento() {
    TipoRamoAtividade ramo = AdministrativoContext.getTipoRamoAtividade();
    setVisibleManaged(this.cCargaBalanca, SegmentoRegra.usaBalancaProduto(ramo));
    setVisibleManaged(this.vOS, SegmentoRegra.usaOrdemServico(ramo));
    setVisibleManaged(this.vFuncaoLORLANEX, SegmentoRegra.usaLorlanex(ramo));
    setVisibleManaged(this.vVendaLORLANEX, SegmentoRegra.usaLorlanex(ramo));
  }

  /**
   * Removes the tab instead of hiding it; its checkbox fields stay bound and keep their state.
   */
  private void aplicarVisibilidadeWelvivio() {
    if (!Modulos.isWELVIVIO()) {
      this.tabPanePermissoes.getTabs().remove(this.tWelvivio);
    }
  }

  /**
   * A null node is skipped; managed false also frees the node's layout space, which setVisible
   * alone would keep.
   */
  private void setVisibleManaged(Node node, boolean visible) {
    if (node == null) {
      return;
    }
    node.setVisible(visible);
    node.setManaged(visible);
  }

  /**
   * The two ToggleGroups make each radio pair exclusive; rMargemSobreCusto is only a starting
   * choice that recebeService replaces.
   */
  private void iniciarCampos() {
    this.cVerComissoesTodosUsuarios.setVisible(false);
    this.cVerComissoesTodosUsuarios.setManaged(false);

    // These four fields are later parsed by parseBigDecimal, which accepts a comma as decimal
    // separator and a percent sign.
    Valor.campoPorcentagem(this.txDesconto);
    Valor.campoPorcentagem(this.txFixarAcrescimo);
    Valor.campoPorcentagem(this.txCrediarioMulta);
    Valor.campoPorcentagem(this.txCrediarioJuros);

    ToggleGroup grupo = new ToggleGroup();
    this.rAbrirSistemaComp.setToggleGroup(grupo);
    this.rAbrirApenasPDV.setToggleGroup(grupo);
    ToggleGroup grupoMargem = new ToggleGroup();
    this.rMargemSobreCusto.setToggleGroup(grupoMargem);
    this.rMargemSobrePrecoVenda.setToggleGroup(grupoMargem);
    this.rMargemSobreCusto.setSelected(true);
  }

  /**
   * Listeners react to every selection change, programmatic ones included, so the order in which
   * setPermissao, administrativoAtivo and the cascades set boxes decides which values survive.
   */
  private void iniciarEvento() {
    this.btnvoltar.setOnAction(e -> chamaTelavoltar());

    this.btnsalvar.setOnAction(e -> salvar());

    this.vAdministradorSistema.selectedProperty().addListener((obs, oldVal, newVal) -> administrativoAtivo());

    this.vAcessoSistema.selectedProperty().addListener((obs, oldVal, newVal) -> acessoSistemaAtivo());

    // Example: unchecking cEstornoProdutoVendido clears and disables cConcluirDevolucao; checking
    // it again enables cConcluirDevolucao only while controlesPermissaoHabilitados is true, and
    // leaves it unchecked.
    this.cEstornoProdutoVendido.selectedProperty().addListener((obs, oldVal, newVal) -> {
          if (newVal == false) {
            this.cConcluirDevolucao.setSelected(false);
          }
          this.cConcluirDevolucao.setDisable((!this.controlesPermissaoHabilitados || newVal == false));
        });

    // Copies the new state to both sub-boxes; setPermissao reads positions 53 and 86 after 52, so
    // stored values for the sub-boxes override this copy.
    this.vEditarCadastroProd.selectedProperty().addListener((obs, oldVal, newVal) -> {
          this.vEditarCadastroProdX.setSelected(newVal);
          this.vEditarCadastroProdXX.setSelected(newVal);
        });

    // Checking or unchecking the report menu gives every report box the same state, which can then
    // be changed box by box.
    this.vMenuRelatorio.selectedProperty().addListener((obs, oldVal, newVal) -> relatorioSet(newVal));

    // aMenuAdm cascades to all administrative boxes, aCadastrarFunc to its three employee
    // sub-boxes.
    this.aMenuAdm.selectedProperty().addListener((obs, oldVal, newVal) -> administrativoSet(newVal));

    this.aCadastrarFunc.selectedProperty().addListener((obs, oldVal, newVal) -> cadastroFuncionarioSet(newVal));

    this.rAbrirApenasPDV.selectedProperty().addListener((obs, oldVal, newVal) -> atualizarModoAberturaPdv());
  }

  /**
   * Requires the scene to hold StackPanes with ids principal, cadastro and restricao; a missing
   * node or another type throws here.
   */
  private void chamaTelavoltar() {
    StackPane principal = (StackPane)this.btnvoltar.getScene().lookup("#principal");
    StackPane cadastro = (StackPane)this.btnvoltar.getScene().lookup("#cadastro");
    StackPane restricao = (StackPane)this.btnvoltar.getScene().lookup("#restricao");
    cadastro.setVisible(false);
    restricao.setVisible(false);
    principal.setVisible(true);
  }

  /**
   * When the template record is missing it is created with all flags '1', versao 1 and obs "0",
   * which carregarPadraoNovoCadastro later reads as vendor checked and zero discount.
   */
  private void carregarInfVersao() {
    InfVersaoObjeto obj = this.service.retornarInfVersaoPorId(54861);
    if (obj != null) {
      this.txObservação.setText(obj.getInformacao());
    }
    String padrao = "111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
    obj = this.service.retornarInfVersaoPorId(FuncionarioService.ID_PADRAO_NOVO_CADASTRO);
    if (obj != null) {
      if (obj.getInformacao() != null) {
        padrao = obj.getInformacao();
      }
    } else {
      // Cria o registro de permissões padrão quando ainda não existe
      InfVersaoObjeto objParaSalvar = new InfVersaoObjeto();
      objParaSalvar.setIdVersao(FuncionarioService.ID_PADRAO_NOVO_CADASTRO);
      objParaSalvar.setVersao(1);
      objParaSalvar.setInformacao(padrao);
      objParaSalvar.setObs("0");
      this.service.insertInfVersao(objParaSalvar);
    }

    // Fine and interest come from the company data, not from the employee, so both modes show the
    // same values.
    DadosDaEmpresaObjeto dados = this.service.retornarDadosEmpresa();
    if (dados != null) {
      this.txCrediarioMulta.setText(Valor.formataPorcentagem(dados.getMultaDuplicata()));
      this.txCrediarioJuros.setText(Valor.formataPorcentagem(dados.getJurosDuplicata()));
    }
  }

  /**
   * Ones are appended so positions past the end of the stored string load as granted; a null
   * stored value concatenates as the text null, so its first four positions load as not granted.
   * If the employee is not found, the screen keeps its previous content.
   */
  private void carregarRestricaoFuncionario(int idFuncionario) {
    this.funcionario = this.service.retornarFuncionarioPorId(idFuncionario);
    if (this.funcionario != null) {
      this.lbltitulo.setText("ID: " + this.funcionario.getId() + " " + this.funcionario.getNome());
      String permissao = this.funcionario.getPermissao() + "111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
      // Set before setPermissao: if this change fires acessoSistemaAtivo and clears its block,
      // setPermissao runs afterwards and reapplies the stored flags.
      this.vAcessoSistema.setSelected((this.funcionario.getStatus() == 1));
      setPermissao(permissao);
      atualizarAbaPrincipal(this.funcionario.getDesconto(), this.funcionario.getFixaAcresc(), this.funcionario.getVendedor());
      // Cleared so a controller that showed the template before now saves as an employee and
      // applies the administrator protection.
      this.atualizarPadraoPermissao = false;
      aplicarProtecaoAdministradorMaster();
    }
  }

  /**
   * Employee 1 always gets the administrator box checked, and a logged administrator editing their
   * own record gets it checked too; the box is editable only when a logged administrator edits
   * someone else.
   */
  private void aplicarProtecaoAdministradorMaster() {
    if (this.atualizarPadraoPermissao || this.funcionario == null) {
      return;
    }

    boolean usuarioLogadoAdministrador = usuarioLogadoAdministrador();
    boolean editandoAdministradorPrincipal = (this.funcionario.getId() == 1);
    boolean editandoProprioUsuario = (this.funcionario.getId() == SessaoAplicacao.idFunc);

    // Forcing the box on fires administrativoAtivo when it changes, which checks every permission
    // box and locks them through meuAcesso(false, true).
    if (editandoAdministradorPrincipal || (editandoProprioUsuario && usuarioLogadoAdministrador)) {
      this.vAdministradorSistema.setSelected(true);
    }
    // Examples: a logged administrator editing employee 7 gets an enabled box; the same
    // administrator editing their own record or employee 1 gets it disabled; a logged
    // non-administrator gets it disabled for anyone.
    this.vAdministradorSistema.setDisable((!usuarioLogadoAdministrador || editandoAdministradorPrincipal || editandoProprioUsuario));
  }

  /**
   * Falls back to position 10 of the session string, the position getPermissao fills from
   * vAdministradorSistema; the length check keeps charAt from throwing on strings of ten
   * characters or fewer.
   */
  private boolean usuarioLogadoAdministrador() {
    if (Permissao.isPermAdminstrador()) {
      return true;
    }

    String permissaoSessao = SessaoAplicacao.permissao;
    return (permissaoSessao != null && permissaoSessao.length() > 10 && permissaoSessao.charAt(10) == '1');
  }

  /**
   * Disables and, when access is off, clears a fixed block of boxes; the edit, administrative and
   * Welvivio boxes are outside it and keep their state. Clearing vMenuRelatorio also clears the
   * report boxes through its listener.
   */
  private void acessoSistemaAtivo() {
    boolean ativo = this.vAcessoSistema.isSelected();
    boolean disable = !ativo;
    this.cFecharCaixaSangria.setDisable(disable);
    this.cEstornoProdutoVendido.setDisable(disable);
    // cConcluirDevolucao keeps its extra dependency on cEstornoProdutoVendido, so it stays
    // disabled while that box is unchecked.
    this.cConcluirDevolucao.setDisable((disable || !this.cEstornoProdutoVendido.isSelected()));
    this.cBaixaProdutoDefeituoso.setDisable(disable);
    this.cAbrirPDV.setDisable(disable);
    this.vFornecedor.setDisable(disable);
    this.vNovoProduto.setDisable(disable);
    this.vEntradaProdutoEstoque.setDisable(disable);
    this.vDuplicatas.setDisable(disable);
    this.vPrecoSegmento.setDisable(disable);
    this.vMenuRelatorio.setDisable(disable);
    this.cFecharSuper.setDisable(disable);
    this.cSangriaSupervisor.setDisable(disable);
    this.vCliente.setDisable(disable);
    this.vClienteRelatorio.setDisable(disable);
    this.vAltPrecoProdVenda.setDisable(disable);
    this.cDespesasContasPagar.setDisable(disable);
    this.cNfe.setDisable(disable);
    this.vClienteCredito.setDisable(disable);
    this.vFornecedorDetalhes.setDisable(disable);
    this.vProdutoDetalhes.setDisable(disable);
    this.vOS.setDisable(disable);
    this.vVenderBalcao.setDisable(disable);
    this.vDescontoAcrescimoHabilitado.setDisable(disable);
    this.cMenuAjuste.setDisable(disable);
    this.vCupomFiscal.setDisable(disable);
    this.vCupomNaoFiscal.setDisable(disable);
    this.cOrdemCompra.setDisable(disable);
    this.cConfigComissao.setDisable(disable);
    this.cNfeContabilidade.setDisable(disable);
    this.vAbrirGaveta.setDisable(disable);
    this.cImpressaoEtiqueta.setDisable(disable);
    this.cCargaBalanca.setDisable(disable);
    this.cRecebimentoCartao.setDisable(disable);
    this.cExibirValorFechamentoCaixa.setDisable(disable);
    this.vCancelarPedidoFaturado.setDisable(disable);
    this.vDeletarItemPDV.setDisable(disable);
    this.vDeletarPedidoAberto.setDisable(disable);

    if (ativo == false) {
      this.cFecharCaixaSangria.setSelected(false);
      this.cEstornoProdutoVendido.setSelected(false);
      this.cConcluirDevolucao.setSelected(false);
      this.cBaixaProdutoDefeituoso.setSelected(false);
      this.cAbrirPDV.setSelected(false);
      this.vFornecedor.setSelected(false);
      this.vNovoProduto.setSelected(false);
      this.vEntradaProdutoEstoque.setSelected(false);
      this.vDuplicatas.setSelected(false);
      this.vPrecoSegmento.setSelected(false);
      this.vMenuRelatorio.setSelected(false);
      this.cFecharSuper.setSelected(false);
      this.cSangriaSupervisor.setSelected(false);
      this.vCliente.setSelected(false);
      this.vClienteRelatorio.setSelected(false);
      this.vAltPrecoProdVenda.setSelected(false);
      this.cDespesasContasPagar.setSelected(false);
      this.cNfe.setSelected(false);
      this.vClienteCredito.setSelected(false);
      this.vFornecedorDetalhes.setSelected(false);
      this.vProdutoDetalhes.setSelected(false);
      this.vOS.setSelected(false);
      this.vVenderBalcao.setSelected(false);
      this.vDescontoAcrescimoHabilitado.setSelected(false);
      this.cMenuAjuste.setSelected(false);
      this.vCupomFiscal.setSelected(false);
      this.vCupomNaoFiscal.setSelected(false);
      this.cOrdemCompra.setSelected(false);
      this.cConfigComissao.setSelected(false);
      this.cNfeContabilidade.setSelected(false);
      this.vAbrirGaveta.setSelected(false);
      this.cImpressaoEtiqueta.setSelected(false);
      this.cCargaBalanca.setSelected(false);
      this.cRecebimentoCartao.setSelected(false);
      this.cExibirValorFechamentoCaixa.setSelected(false);
      this.vCancelarPedidoFaturado.setSelected(false);
      this.vDeletarItemPDV.setSelected(false);
      this.vDeletarPedidoAberto.setSelected(false);
    }
    // Run last because cAbrirPDV was just enabled above; this disables it again while PDV-only
    // mode is selected.
    atualizarModoAberturaPdv();
  }

  /**
   * Normalizes the administrative boxes first so the saved string matches what setPermissao would
   * rebuild. A RuntimeException from parsing or the service, including a null funcionario in
   * employee mode, ends in an alert; calls made before the failure have already run.
   */
  private void salvar() {
    try { normalizarPermissoesAdministrativo();

      String permissao = getPermissao();
      // Clamped to 0..100 and kept as typed, e.g. "12,5" gives 12.5, while fixaAcresc below goes
      // through parsePercentualBanco and is divided by 100.
      BigDecimal desc = parsePercentualTela(this.txDesconto.getText());
      int vendedor = this.vVendedor.isSelected() ? 1 : 0;
      this.service.salvarMetodoMargem(this.rMargemSobrePrecoVenda.isSelected() ? 1 : 0);

      // Template branch: stores the template record, the company rates and the observation, then
      // returns to the main pane without touching any employee.
      if (this.atualizarPadraoPermissao == true) {

        BigDecimal multa = parsePercentualBanco(this.txCrediarioMulta.getText());

        BigDecimal juros = parsePercentualBanco(this.txCrediarioJuros.getText());
        this.service.updateValoresDuplicata(multa, juros);
        // salvaInfVersao rebuilds the permission string from the same controls, so it equals the
        // one computed above.
        salvaInfVersao();
        salvaObservacao();

        Alerta.mostrarInfo(this.stage, "Configuração Padrão para novos cadastros definidas.");

        chamaTelavoltar();
        this.service.carregarFuncionarios();

        return;
      }

      // Only id, permission, status, vendor, discount and surcharge are set on this fresh object.
      FuncionarioObjeto funcionarioAux = new FuncionarioObjeto();
      funcionarioAux.setId(this.funcionario.getId());
      funcionarioAux.setPermissao(permissao);
      funcionarioAux.setStatus(this.vAcessoSistema.isSelected() ? 1 : 0);
      funcionarioAux.setVendedor(vendedor);
      funcionarioAux.setDesconto(desc);
      funcionarioAux.setFixaAcresc(parsePercentualBanco(this.txFixarAcrescimo.getText()));

      this.service.updateFuncionarioPoucosColunas(funcionarioAux);

      BigDecimal multa = parsePercentualBanco(this.txCrediarioMulta.getText());

      BigDecimal juros = parsePercentualBanco(this.txCrediarioJuros.getText());
      this.service.updateValoresDuplicata(multa, juros);
      salvaObservacao();

      Alerta.mostrarInfo(this.stage, "Registro atualizado!\nCaso o funcionário esteja logado no sistema agora,\nas restrições serão aplicadas após o logoff do mesmo.");

      chamaTelavoltar();
      this.service.carregarFuncionarios(); }
    catch (RuntimeException e)
    { Alerta.mostrarAlerta(this.stage, "Não foi possível salvar as permissões: " + e.getMessage()); }
  }

  /**
   * Template record layout: versao holds the vendor flag, informacao the permission string and obs
   * the discount as BigDecimal text, e.g. "12.5"; carregarPadraoNovoCadastro reads the same three
   * fields back. Update or insert is chosen by whether the record exists.
   */
  private void salvaInfVersao() {
    String permissao = getPermissao();
    BigDecimal desc = parsePercentualTela(this.txDesconto.getText());
    int vendedor = this.vVendedor.isSelected() ? 1 : 0;

    InfVersaoObjeto obj = new InfVersaoObjeto();
    obj.setVersao(vendedor);
    obj.setInformacao(permissao);
    obj.setObs(desc.toString());
    obj.setIdVersao(FuncionarioService.ID_PADRAO_NOVO_CADASTRO);
    InfVersaoObjeto infVersao = this.service.retornarInfVersaoPorId(FuncionarioService.ID_PADRAO_NOVO_CADASTRO);
    if (infVersao != null) {
      this.service.updateInfVersao(obj);
    } else {
      this.service.insertInfVersao(obj);
    }
  }

  /**
   * The existence check names record 54861 explicitly, while the update and insert calls receive
   * only the text.
   */
  private void salvaObservacao() {
    boolean existeRegistro = this.service.existeVersao(54861);
    if (existeRegistro) {
      this.service.updateInformacaoInfVersao(this.txObservação.getText());
    } else {
      this.service.insertInfVersao(this.txObservação.getText());
    }
  }

  /**
   * Examples: "12,5%" gives 12.5; null or blank gives 0; text BigDecimal rejects, such as
   * "1.234,5" which becomes "1.234.5", also gives 0 instead of throwing.
   */
  private BigDecimal parseBigDecimal(String valor) {
    if (valor == null || valor.isBlank()) {
      return BigDecimal.ZERO;
    }
    valor = valor.replace(",", ".").replace("%", "");
    try {
      return new BigDecimal(valor);
    } catch (NumberFormatException e) {
      return BigDecimal.ZERO;
    }
  }

  /**
   * Examples: -5 gives 0, 150 gives 100, 37.5 stays 37.5.
   */
  private BigDecimal parsePercentualTela(String valor) {
    BigDecimal percentual = parseBigDecimal(valor);
    if (percentual.compareTo(BigDecimal.ZERO) < 0) {
      return BigDecimal.ZERO;
    }
    BigDecimal maximo = new BigDecimal("100");
    if (percentual.compareTo(maximo) > 0) {
      return maximo;
    }
    return percentual;
  }

  /**
   * Divides the clamped value by 100 with seven significant digits, rounding half-even: "12,5"
   * gives 0.125 and anything above 100 gives 1.
   */
  private BigDecimal parsePercentualBanco(String valor) {
    return parsePercentualTela(valor).divide(new BigDecimal(100), MathContext.DECIMAL32);
  }

  /**
   * rComissaoPropria is not included, so it keeps its own state when the report menu changes.
   */
  private void relatorioSet(boolean selecionado) {
    this.RFaturamento.setSelected(selecionado);
    this.rProdutoVend.setSelected(selecionado);
    this.rFechamentocx.setSelected(selecionado);
    this.rInventario.setSelected(selecionado);
    this.rPedido.setSelected(selecionado);
    this.rAtualiCadProd.setSelected(selecionado);
    this.rEntEstoque.setSelected(selecionado);
    this.rEstProdVend.setSelected(selecionado);
    this.rCreditoLoja.setSelected(selecionado);
    this.rProdDef.setSelected(selecionado);
    this.rTodasComissao.setSelected(selecionado);
    this.rLoteValidade.setSelected(selecionado);
    this.rCliente.setSelected(selecionado);
    this.rCheque.setSelected(selecionado);
    this.rFluxoCompCartao.setSelected(selecionado);
    this.rDRE.setSelected(selecionado);
  }

  /**
   * aCadastrarFunc's listener already calls cadastroFuncionarioSet when its state changes; the
   * direct call also covers the case where aCadastrarFunc was already in the target state and
   * fired nothing.
   */
  private void administrativoSet(boolean selecionado) {
    this.aLicSistema.setSelected(selecionado);
    this.aDadosEmpresa.setSelected(selecionado);
    this.aCadastrarFunc.setSelected(selecionado);
    cadastroFuncionarioSet(selecionado);
    this.aBancoDado.setSelected(selecionado);
    this.aCongNFCe.setSelected(selecionado);
  }

  private void cadastroFuncionarioSet(boolean selecionado) {
    this.aEditarFunc.setSelected(selecionado);
    this.aGerarCartaoFunc.setSelected(selecionado);
    this.aAcessoRestricaoDoSistema.setSelected(selecionado);
  }

  /**
   * Example: aMenuAdm unchecked clears all administrative boxes; aMenuAdm checked with
   * aCadastrarFunc unchecked clears only the three employee sub-boxes. Called at the end of
   * setPermissao and at the start of salvar.
   */
  private void normalizarPermissoesAdministrativo() {
    if (!this.aMenuAdm.isSelected()) {
      administrativoSet(false);
      return;
    }
    if (!this.aCadastrarFunc.isSelected()) {
      cadastroFuncionarioSet(false);
    }
  }

  /**
   * Checking selects every permission box, Welvivio ones and rAbrirSistemaComp included, and then
   * locks them; boxes such as vS1 to vS4, vEmitirCupomFiscal and cbSegundaViaCupom are left as
   * they are. Unchecking only unlocks, and the boxes stay checked.
   */
  private void administrativoAtivo() {
    if (this.vAdministradorSistema.isSelected()) {
      // Checking vAcessoSistema fires acessoSistemaAtivo, which enables its block; meuAcesso at
      // the end then disables everything, so it has to stay last.
      this.vAcessoSistema.setSelected(true);
      this.cFecharCaixaSangria.setSelected(true);
      this.cEstornoProdutoVendido.setSelected(true);
      this.cConcluirDevolucao.setSelected(true);
      this.cBaixaProdutoDefeituoso.setSelected(true);
      this.cAbrirPDV.setSelected(true);
      this.vFornecedor.setSelected(true);
      this.vNovoProduto.setSelected(true);
      this.vEntradaProdutoEstoque.setSelected(true);
      this.vDuplicatas.setSelected(true);
      this.vPrecoSegmento.setSelected(true);
      this.vMenuRelatorio.setSelected(true);
      this.cFecharSuper.setSelected(true);
      this.cSangriaSupervisor.setSelected(true);
      this.vCliente.setSelected(true);
      this.vClienteRelatorio.setSelected(true);
      this.vAltPrecoProdVenda.setSelected(true);
      this.cDespesasContasPagar.setSelected(true);
      this.cNfe.setSelected(true);
      this.vClienteCredito.setSelected(true);
      this.vFornecedorDetalhes.setSelected(true);
      this.vProdutoDetalhes.setSelected(true);
      this.vOS.setSelected(true);
      this.vVenderBalcao.setSelected(true);
      this.vDescontoAcrescimoHabilitado.setSelected(true);
      this.cMenuAjuste.setSelected(true);
      this.vCupomFiscal.setSelected(true);
      this.vCupomNaoFiscal.setSelected(true);
      this.cOrdemCompra.setSelected(true);
      this.cConfigComissao.setSelected(true);
      this.cNfeContabilidade.setSelected(true);
      this.vAbrirGaveta.setSelected(true);
      this.cImpressaoEtiqueta.setSelected(true);
      this.cCargaBalanca.setSelected(true);
      this.cRecebimentoCartao.setSelected(true);
      this.cExibirValorFechamentoCaixa.setSelected(true);
      this.vCancelarPedidoFaturado.setSelected(true);
      this.vDeletarItemPDV.setSelected(true);
      this.vDeletarPedidoAberto.setSelected(true);
      this.vEditarCadastroProd.setSelected(true);
      this.vEditarCadastroProdX.setSelected(true);
      this.vEditarCliente.setSelected(true);
      this.vEditarFornecedor.setSelected(true);
      this.vPromocao.setSelected(true);
      this.vFuncaoMultlojas.setSelected(true);
      this.vTransferenciaPedidoWelvivio.setSelected(true);
      this.vRelPedidoWelvivio.setSelected(true);
      this.vRelClienteFornecedorWelvivio.setSelected(true);
      this.vRelFechamentoCaixaWelvivio.setSelected(true);
      this.vRelInventarioWelvivio.setSelected(true);
      this.vStatusUltimateWelvivio.setSelected(true);
      this.vExcluirStatusUltimateWelvivio.setSelected(true);
      this.vDeletarDuplicatas.setSelected(true);
      this.vRenDuplicatas.setSelected(true);
      this.vDescDupReceber.setSelected(true);
      this.RFaturamento.setSelected(true);
      this.rProdutoVend.setSelected(true);
      this.rFechamentocx.setSelected(true);
      this.rInventario.setSelected(true);
      this.rPedido.setSelected(true);
      this.rAtualiCadProd.setSelected(true);
      this.rEntEstoque.setSelected(true);
      this.rEstProdVend.setSelected(true);
      this.rCreditoLoja.setSelected(true);
      this.rProdDef.setSelected(true);
      this.rTodasComissao.setSelected(true);
      this.rLoteValidade.setSelected(true);
      this.rCliente.setSelected(true);
      this.rCheque.setSelected(true);
      this.rDRE.setSelected(true);
      this.aMenuAdm.setSelected(true);
      this.aLicSistema.setSelected(true);
      this.aDadosEmpresa.setSelected(true);
      this.aCadastrarFunc.setSelected(true);
      this.aEditarFunc.setSelected(true);
      this.aGerarCartaoFunc.setSelected(true);
      this.aAcessoRestricaoDoSistema.setSelected(true);
      this.aBancoDado.setSelected(true);
      this.aCongNFCe.setSelected(true);
      this.vFuncaoLORLANEX.setSelected(true);
      this.vVendaLORLANEX.setSelected(true);
      this.vEditarCadastroProdXX.setSelected(true);
      this.vAbrirPedidoEdicao.setSelected(true);
      // Selecting rAbrirSistemaComp deselects rAbrirApenasPDV through their ToggleGroup, which
      // fires atualizarModoAberturaPdv if PDV-only was selected.
      this.rAbrirSistemaComp.setSelected(true);
      this.rFluxoCompCartao.setSelected(true);
      this.rTodasComissao.setSelected(true);
      // rComissaoPropria is inverted in the string, so checking it here stores '0' at position 94.
      this.rComissaoPropria.setSelected(true);

      meuAcesso(false, true);
    } else {
      meuAcesso(true, true);
    }
  }

  /**
   * permissoesHabilitadas enables or disables the permission controls, and geraisHabilitadas the
   * general settings such as discounts, vendor, overdue rules, crediário and observation.
   * permissoesHabilitadas is stored in controlesPermissaoHabilitados first because
   * atualizarModoAberturaPdv at the end, and the cEstornoProdutoVendido listener, both read it.
   * Callers here always pass geraisHabilitadas as true, so the general settings stay editable.
   */
  private void meuAcesso(boolean permissoesHabilitadas, boolean geraisHabilitadas) {
    this.controlesPermissaoHabilitados = permissoesHabilitadas;
    boolean bloquearPermissoes = !permissoesHabilitadas;
    boolean bloquearGerais = !geraisHabilitadas;

    this.vAcessoSistema.setDisable(bloquearPermissoes);
    this.cFecharCaixaSangria.setDisable(bloquearPermissoes);
    this.cEstornoProdutoVendido.setDisable(bloquearPermissoes);
    // Example: with permissions enabled but cEstornoProdutoVendido unchecked, cConcluirDevolucao
    // stays disabled.
    this.cConcluirDevolucao.setDisable((bloquearPermissoes || !this.cEstornoProdutoVendido.isSelected()));
    this.cBaixaProdutoDefeituoso.setDisable(bloquearPermissoes);
    this.cAbrirPDV.setDisable(bloquearPermissoes);
    this.vFornecedor.setDisable(bloquearPermissoes);
    this.vNovoProduto.setDisable(bloquearPermissoes);
    this.vEntradaProdutoEstoque.setDisable(bloquearPermissoes);
    this.vDuplicatas.setDisable(bloquearPermissoes);
    this.vPrecoSegmento.setDisable(bloquearPermissoes);
    this.vMenuRelatorio.setDisable(bloquearPermissoes);
    this.cFecharSuper.setDisable(bloquearPermissoes);
    this.cSangriaSupervisor.setDisable(bloquearPermissoes);
    this.vCliente.setDisable(bloquearPermissoes);

    this.vClienteRelatorio.setDisable(bloquearPermissoes);
    this.vAltPrecoProdVenda.setDisable(bloquearPermissoes);
    this.cDespesasContasPagar.setDisable(bloquearPermissoes);
    this.cNfe.setDisable(bloquearPermissoes);
    this.vClienteCredito.setDisable(bloquearPermissoes);
    this.vFornecedorDetalhes.setDisable(bloquearPermissoes);
    this.vProdutoDetalhes.setDisable(bloquearPermissoes);
    this.vOS.setDisable(bloquearPermissoes);
    this.vVenderBalcao.setDisable(bloquearPermissoes);
    this.vDescontoAcrescimoHabilitado.setDisable(bloquearPermissoes);
    this.cMenuAjuste.setDisable(bloquearPermissoes);
    this.vCupomFiscal.setDisable(bloquearPermissoes);
    this.vCupomNaoFiscal.setDisable(bloquearPermissoes);
    this.cOrdemCompra.setDisable(bloquearPermissoes);
    this.cConfigComissao.setDisable(bloquearPermissoes);
    this.cNfeContabilidade.setDisable(bloquearPermissoes);
    this.vAbrirGaveta.setDisable(bloquearPermissoes);
    this.cImpressaoEtiqueta.setDisable(bloquearPermissoes);
    this.cCargaBalanca.setDisable(bloquearPermissoes);
    this.cRecebimentoCartao.setDisable(bloquearPermissoes);
    this.cExibirValorFechamentoCaixa.setDisable(bloquearPermissoes);
    this.vCancelarPedidoFaturado.setDisable(bloquearPermissoes);
    this.vDeletarItemPDV.setDisable(bloquearPermissoes);
    this.vDeletarPedidoAberto.setDisable(bloquearPermissoes);
    this.vAbrirPedidoEdicao.setDisable(bloquearPermissoes);
    this.rAbrirSistemaComp.setDisable(bloquearPermissoes);
    this.rAbrirApenasPDV.setDisable(bloquearPermissoes);
    this.vEditarCadastroProd.setDisable(bloquearPermissoes);
    this.vEditarCadastroProdX.setDisable(bloquearPermissoes);
    this.vEditarCadastroProdXX.setDisable(bloquearPermissoes);
    this.vEditarCliente.setDisable(bloquearPermissoes);
    this.vEditarFornecedor.setDisable(bloquearPermissoes);
    this.vPromocao.setDisable(bloquearPermissoes);
    this.vFuncaoMultlojas.setDisable(bloquearPermissoes);
    this.vTransferenciaPedidoWelvivio.setDisable(bloquearPermissoes);
    this.vRelPedidoWelvivio.setDisable(bloquearPermissoes);
    this.vRelClienteFornecedorWelvivio.setDisable(bloquearPermissoes);
    this.vRelFechamentoCaixaWelvivio.setDisable(bloquearPermissoes);
    this.vRelInventarioWelvivio.setDisable(bloquearPermissoes);
    this.vStatusUltimateWelvivio.setDisable(bloquearPermissoes);
    this.vExcluirStatusUltimateWelvivio.setDisable(bloquearPermissoes);
    this.vDeletarDuplicatas.setDisable(bloquearPermissoes);
    this.vRenDuplicatas.setDisable(bloquearPermissoes);
    this.vDescDupReceber.setDisable(bloquearPermissoes);
    this.RFaturamento.setDisable(bloquearPermissoes);
    this.rProdutoVend.setDisable(bloquearPermissoes);
    this.rFechamentocx.setDisable(bloquearPermissoes);
    this.rInventario.setDisable(bloquearPermissoes);
    this.rPedido.setDisable(bloquearPermissoes);
    this.rAtualiCadProd.setDisable(bloquearPermissoes);
    this.rEntEstoque.setDisable(bloquearPermissoes);
    this.rEstProdVend.setDisable(bloquearPermissoes);
    this.rCreditoLoja.setDisable(bloquearPermissoes);
    this.rProdDef.setDisable(bloquearPermissoes);
    this.rTodasComissao.setDisable(bloquearPermissoes);
    this.rComissaoPropria.setDisable(bloquearPermissoes);
    this.rLoteValidade.setDisable(bloquearPermissoes);
    this.rCliente.setDisable(bloquearPermissoes);
    this.rCheque.setDisable(bloquearPermissoes);
    this.rDRE.setDisable(bloquearPermissoes);
    this.rFluxoCompCartao.setDisable(bloquearPermissoes);
    this.aMenuAdm.setDisable(bloquearPermissoes);
    this.aLicSistema.setDisable(bloquearPermissoes);
    this.aDadosEmpresa.setDisable(bloquearPermissoes);
    this.aCadastrarFunc.setDisable(bloquearPermissoes);
    this.aEditarFunc.setDisable(bloquearPermissoes);
    this.aGerarCartaoFunc.setDisable(bloquearPermissoes);
    this.aAcessoRestricaoDoSistema.setDisable(bloquearPermissoes);
    this.aBancoDado.setDisable(bloquearPermissoes);
    this.aCongNFCe.setDisable(bloquearPermissoes);
    this.vVendedor.setDisable(bloquearGerais);
    this.vAjuste1.setDisable(bloquearGerais);
    this.txDesconto.setDisable(bloquearGerais);
    this.txFixarAcrescimo.setDisable(bloquearGerais);
    this.vNotificarVencidas.setDisable(bloquearGerais);
    this.vBloquearVencidas.setDisable(bloquearGerais);
    this.vS1.setDisable(bloquearGerais);
    this.vS2.setDisable(bloquearGerais);
    this.vS3.setDisable(bloquearGerais);
    this.vS4.setDisable(bloquearGerais);
    this.txCrediarioMulta.setDisable(bloquearGerais);
    this.txCrediarioJuros.setDisable(bloquearGerais);
    this.txObservação.setDisable(bloquearGerais);
    this.avisar1.setDisable(bloquearGerais);
    this.cNaoPermVendaSemEstoque.setDisable(bloquearGerais);
    this.vEmitirCupomFiscal.setDisable(bloquearGerais);
    // Follows the permission lock rather than the general one, although iniciarCampos keeps it
    // hidden.
    this.cVerComissoesTodosUsuarios.setDisable(bloquearPermissoes);
    // Needed because cAbrirPDV was just set from bloquearPermissoes alone, without regard to
    // vAcessoSistema or PDV-only mode.
    atualizarModoAberturaPdv();
  }

  /**
   * Example: permissions enabled, access on and PDV-only selected leave cAbrirPDV checked and
   * disabled; switching to full system enables it and leaves it checked; access off disables it in
   * either mode.
   */
  private void atualizarModoAberturaPdv() {
    boolean abrirSomentePdv = this.rAbrirApenasPDV.isSelected();
    if (abrirSomentePdv) {
      this.cAbrirPDV.setSelected(true);
    }
    boolean bloquearAbrirPdv = (!this.controlesPermissaoHabilitados || !this.vAcessoSistema.isSelected() || abrirSomentePdv);
    this.cAbrirPDV.setDisable(bloquearAbrirPdv);
  }

  // Cada posição da string é uma flag de permissão, na mesma ordem lida por setPermissao
  private String getPermissao() {
    // Layout: 0-30 plain boxes, 31-34 inverted vS1-vS4, 35-36 fixed '1', 40, 41 and 49 inverted,
    // 46 and 55 fixed '1', 70 fixed '0', 88 and 92-94 inverted, 89 rAbrirSistemaComp, 97 and 99
    // both from cConcluirDevolucao with 98 from rCreditoLoja, 100-106 Welvivio; 107 characters in
    // all. Inserting or moving a term shifts every later position for setPermissao and for
    // usuarioLogadoAdministrador, which reads position 10.
    return ((this.cFecharCaixaSangria.isSelected() ? 1 : 0) + "") + ((this.cEstornoProdutoVendido.isSelected() ? 1 : 0) + "") + ((this.cBaixaProdutoDefeituoso.isSelected() ? 1 : 0) + "") + ((this.cAbrirPDV.isSelected() ? 1 : 0) + "") + ((this.vFornecedor.isSelected() ? 1 : 0) + "") + ((this.vNovoProduto.isSelected() ? 1 : 0) + "") + ((this.vEntradaProdutoEstoque.isSelected() ? 1 : 0) + "") + ((this.vDuplicatas.isSelected() ? 1 : 0) + "") + ((this.vPrecoSegmento.isSelected() ? 1 : 0) + "") + ((this.vMenuRelatorio.isSelected() ? 1 : 0) + "") + ((this.vAdministradorSistema.isSelected() ? 1 : 0) + "") + ((this.cFecharSuper.isSelected() ? 1 : 0) + "") + ((this.cSangriaSupervisor.isSelected() ? 1 : 0) + "") + ((this.vCliente.isSelected() ? 1 : 0) + "") + ((this.vClienteRelatorio.isSelected() ? 1 : 0) + "") + ((this.vAltPrecoProdVenda.isSelected() ? 1 : 0) + "") + ((this.cDespesasContasPagar.isSelected() ? 1 : 0) + "") + ((this.cNfe.isSelected() ? 1 : 0) + "") + ((this.vClienteCredito.isSelected() ? 1 : 0) + "") + ((this.vFornecedorDetalhes.isSelected() ? 1 : 0) + "") + ((this.vProdutoDetalhes.isSelected() ? 1 : 0) + "") + ((this.vOS.isSelected() ? 1 : 0) + "") + ((this.vVenderBalcao.isSelected() ? 1 : 0) + "") + ((this.vDescontoAcrescimoHabilitado.isSelected() ? 1 : 0) + "") + ((this.cMenuAjuste.isSelected() ? 1 : 0) + "") + ((this.vCupomFiscal.isSelected() ? 1 : 0) + "") + ((this.vCupomNaoFiscal.isSelected() ? 1 : 0) + "") + ((this.cOrdemCompra.isSelected() ? 1 : 0) + "") + ((this.cConfigComissao.isSelected() ? 1 : 0) + "") + ((this.cNfeContabilidade.isSelected() ? 1 : 0) + "") + ((this.vAbrirGaveta.isSelected() ? 1 : 0) + "") + ((this.vS1.isSelected() ? 0 : 1) + "") + ((this.vS2.isSelected() ? 0 : 1) + "") + ((this.vS3.isSelected() ? 0 : 1) + "") + ((this.vS4.isSelected() ? 0 : 1) + "") + "11" + ((this.cImpressaoEtiqueta.isSelected() ? 1 : 0) + "") + ((this.cCargaBalanca.isSelected() ? 1 : 0) + "") + ((this.cRecebimentoCartao.isSelected() ? 1 : 0) + "") + ((this.avisar1.isSelected() ? 0 : 1) + "") + ((this.cNaoPermVendaSemEstoque.isSelected() ? 0 : 1) + "") + ((this.cExibirValorFechamentoCaixa.isSelected() ? 1 : 0) + "") + ((this.vCancelarPedidoFaturado.isSelected() ? 1 : 0) + "") + ((this.vDeletarItemPDV.isSelected() ? 1 : 0) + "") + ((this.vDeletarPedidoAberto.isSelected() ? 1 : 0) + "") + "1" + ((this.vAjuste1.isSelected() ? 1 : 0) + "") + ((this.vNotificarVencidas.isSelected() ? 1 : 0) + "") + ((this.vBloquearVencidas.isSelected() ? 0 : 1) + "") + ((this.vFuncaoLORLANEX.isSelected() ? 1 : 0) + "") + ((this.vVendaLORLANEX.isSelected() ? 1 : 0) + "") + ((this.vEditarCadastroProd.isSelected() ? 1 : 0) + "") + ((this.vEditarCadastroProdX.isSelected() ? 1 : 0) + "") + ((this.vEditarCliente.isSelected() ? 1 : 0) + "") + "1" + ((this.vEditarFornecedor.isSelected() ? 1 : 0) + "") + ((this.vPromocao.isSelected() ? 1 : 0) + "") + ((this.vFuncaoMultlojas.isSelected() ? 1 : 0) + "") + ((this.vDeletarDuplicatas.isSelected() ? 1 : 0) + "") + ((this.vRenDuplicatas.isSelected() ? 1 : 0) + "") + ((this.vDescDupReceber.isSelected() ? 1 : 0) + "") + ((this.RFaturamento.isSelected() ? 1 : 0) + "") + ((this.rProdutoVend.isSelected() ? 1 : 0) + "") + ((this.rFechamentocx.isSelected() ? 1 : 0) + "") + ((this.rInventario.isSelected() ? 1 : 0) + "") + ((this.rPedido.isSelected() ? 1 : 0) + "") + ((this.rAtualiCadProd.isSelected() ? 1 : 0) + "") + ((this.rEntEstoque.isSelected() ? 1 : 0) + "") + ((this.rEstProdVend.isSelected() ? 1 : 0) + "") + "0" + ((this.rProdDef.isSelected() ? 1 : 0) + "") + ((this.rTodasComissao.isSelected() ? 1 : 0) + "") + ((this.rLoteValidade.isSelected() ? 1 : 0) + "") + ((this.rCliente.isSelected() ? 1 : 0) + "") + ((this.rCheque.isSelected() ? 1 : 0) + "") + ((this.rDRE.isSelected() ? 1 : 0) + "") + ((this.aMenuAdm.isSelected() ? 1 : 0) + "") + ((this.aLicSistema.isSelected() ? 1 : 0) + "") + ((this.aDadosEmpresa.isSelected() ? 1 : 0) + "") + ((this.aCadastrarFunc.isSelected() ? 1 : 0) + "") + ((this.aEditarFunc.isSelected() ? 1 : 0) + "") + ((this.aGerarCartaoFunc.isSelected() ? 1 : 0) + "") + ((this.aAcessoRestricaoDoSistema.isSelected() ? 1 : 0) + "") + ((this.aBancoDado.isSelected() ? 1 : 0) + "") + ((this.aCongNFCe.isSelected() ? 1 : 0) + "") + ((this.vEditarCadastroProdXX.isSelected() ? 1 : 0) + "") + ((this.vAbrirPedidoEdicao.isSelected() ? 1 : 0) + "") + ((this.vEmitirCupomFiscal.isSelected() ? 0 : 1) + "") + ((this.rAbrirSistemaComp.isSelected() ? 1 : 0) + "") + ((this.rFluxoCompCartao.isSelected() ? 1 : 0) + "") + ((this.cVerComissoesTodosUsuarios.isSelected() ? 1 : 0) + "") + ((this.checkBoxSolicitarDados.isSelected() ? 0 : 1) + "") + ((this.cbObrigarDados.isSelected() ? 0 : 1) + "") + ((this.rComissaoPropria.isSelected() ? 0 : 1) + "") + ((this.cbSegundaViaCupom.isSelected() ? 1 : 0) + "") + ((this.cbTransfPedEmCupomFiscal.isSelected() ? 1 : 0) + "") + ((this.cConcluirDevolucao.isSelected() ? 1 : 0) + "") + ((this.rCreditoLoja.isSelected() ? 1 : 0) + "") + ((this.cConcluirDevolucao.isSelected() ? 1 : 0) + "") + ((this.vTransferenciaPedidoWelvivio.isSelected() ? 1 : 0) + "") + ((this.vRelPedidoWelvivio.isSelected() ? 1 : 0) + "") + ((this.vRelClienteFornecedorWelvivio.isSelected() ? 1 : 0) + "") + ((this.vRelFechamentoCaixaWelvivio.isSelected() ? 1 : 0) + "") + ((this.vRelInventarioWelvivio.isSelected() ? 1 : 0) + "") + ((this.vStatusUltimateWelvivio.isSelected() ? 1 : 0) + "") + ((this.vExcluirStatusUltimateWelvivio.isSelected() ? 1 : 0) + "");
  }

  /**
   * Public entry for template mode: the template loads only when the service reports
   * permPadraoNovoCadastro as true; otherwise an alert is shown and the screen keeps its content.
   */
  public void checarPermPadraoNovoCadastro() {
    if (this.service.permPadraoNovoCadastro()) {
      carregarPadraoNovoCadastro();
    } else {
      Alerta.mostrarAlerta(this.stage, "Acesso bloqueado pelo administrador!");
    }
  }

  /**
   * Example: a 60-character string is padded with '0' to 100, so plain boxes from 60 to 99 load
   * unchecked, the inverted ones at 88 and 92-94 load checked and position 89 selects PDV-only;
   * the appended ones then load the Welvivio boxes checked. Positions 35, 36, 46, 55, 70 and 97
   * are not read.
   */
  private void setPermissao(String permissao) {
    // Completa strings curtas para que todas as posições lidas existam
    if (permissao.length() < 100) {
      permissao = permissao + "0".repeat(100 - permissao.length());
    }
    // Appended after padding so positions 100 to 106 exist even for a string of exactly 100
    // characters.
    permissao = permissao + "11111111111111111111111111111111111111111111";
    this.cFecharCaixaSangria.setSelected((permissao.charAt(0) == '1'));
    this.cEstornoProdutoVendido.setSelected((permissao.charAt(1) == '1'));
    this.cBaixaProdutoDefeituoso.setSelected((permissao.charAt(2) == '1'));
    this.cAbrirPDV.setSelected((permissao.charAt(3) == '1'));
    this.vFornecedor.setSelected((permissao.charAt(4) == '1'));
    this.vNovoProduto.setSelected((permissao.charAt(5) == '1'));
    this.vEntradaProdutoEstoque.setSelected((permissao.charAt(6) == '1'));
    this.vDuplicatas.setSelected((permissao.charAt(7) == '1'));
    this.vPrecoSegmento.setSelected((permissao.charAt(8) == '1'));
    this.vMenuRelatorio.setSelected((permissao.charAt(9) == '1'));
    // A change here fires administrativoAtivo: turning on re-checks positions 0-9 already applied
    // and locks the boxes, while positions from 11 on are then applied as stored; turning off only
    // lifts the lock.
    this.vAdministradorSistema.setSelected((permissao.charAt(10) == '1'));
    this.cFecharSuper.setSelected((permissao.charAt(11) == '1'));
    this.cSangriaSupervisor.setSelected((permissao.charAt(12) == '1'));
    this.vCliente.setSelected((permissao.charAt(13) == '1'));
    this.vClienteRelatorio.setSelected((permissao.charAt(14) == '1'));
    this.vAltPrecoProdVenda.setSelected((permissao.charAt(15) == '1'));
    this.cDespesasContasPagar.setSelected((permissao.charAt(16) == '1'));
    this.cNfe.setSelected((permissao.charAt(17) == '1'));
    this.vClienteCredito.setSelected((permissao.charAt(18) == '1'));
    this.vFornecedorDetalhes.setSelected((permissao.charAt(19) == '1'));
    this.vProdutoDetalhes.setSelected((permissao.charAt(20) == '1'));
    this.vOS.setSelected((permissao.charAt(21) == '1'));
    this.vVenderBalcao.setSelected((permissao.charAt(22) == '1'));
    this.vDescontoAcrescimoHabilitado.setSelected((permissao.charAt(23) == '1'));
    this.cMenuAjuste.setSelected((permissao.charAt(24) == '1'));
    this.vCupomFiscal.setSelected((permissao.charAt(25) == '1'));
    this.vCupomNaoFiscal.setSelected((permissao.charAt(26) == '1'));
    this.cOrdemCompra.setSelected((permissao.charAt(27) == '1'));
    this.cConfigComissao.setSelected((permissao.charAt(28) == '1'));
    this.cNfeContabilidade.setSelected((permissao.charAt(29) == '1'));
    this.vAbrirGaveta.setSelected((permissao.charAt(30) == '1'));
    this.vS1.setSelected((permissao.charAt(31) == '0'));
    this.vS2.setSelected((permissao.charAt(32) == '0'));
    this.vS3.setSelected((permissao.charAt(33) == '0'));
    this.vS4.setSelected((permissao.charAt(34) == '0'));
    this.cImpressaoEtiqueta.setSelected((permissao.charAt(37) == '1'));
    this.cCargaBalanca.setSelected((permissao.charAt(38) == '1'));
    this.cRecebimentoCartao.setSelected((permissao.charAt(39) == '1'));
    this.avisar1.setSelected((permissao.charAt(40) == '0'));
    this.cNaoPermVendaSemEstoque.setSelected((permissao.charAt(41) == '0'));
    this.cExibirValorFechamentoCaixa.setSelected((permissao.charAt(42) == '1'));
    this.vCancelarPedidoFaturado.setSelected((permissao.charAt(43) == '1'));
    this.vDeletarItemPDV.setSelected((permissao.charAt(44) == '1'));
    this.vDeletarPedidoAberto.setSelected((permissao.charAt(45) == '1'));
    this.vAjuste1.setSelected((permissao.charAt(47) == '1'));
    this.vNotificarVencidas.setSelected((permissao.charAt(48) == '1'));
    this.vBloquearVencidas.setSelected((permissao.charAt(49) == '0'));
    this.vFuncaoLORLANEX.setSelected((permissao.charAt(50) == '1'));
    this.vVendaLORLANEX.setSelected((permissao.charAt(51) == '1'));
    // Its listener copies this value to the X and XX boxes, which positions 53 and 86 then
    // overwrite.
    this.vEditarCadastroProd.setSelected((permissao.charAt(52) == '1'));
    this.vEditarCadastroProdX.setSelected((permissao.charAt(53) == '1'));
    this.vEditarCliente.setSelected((permissao.charAt(54) == '1'));
    this.vEditarFornecedor.setSelected((permissao.charAt(56) == '1'));
    this.vPromocao.setSelected((permissao.charAt(57) == '1'));
    this.vFuncaoMultlojas.setSelected((permissao.charAt(58) == '1'));
    this.vDeletarDuplicatas.setSelected((permissao.charAt(59) == '1'));
    this.vRenDuplicatas.setSelected((permissao.charAt(60) == '1'));
    this.vDescDupReceber.setSelected((permissao.charAt(61) == '1'));
    this.RFaturamento.setSelected((permissao.charAt(62) == '1'));
    this.rProdutoVend.setSelected((permissao.charAt(63) == '1'));
    this.rFechamentocx.setSelected((permissao.charAt(64) == '1'));
    this.rInventario.setSelected((permissao.charAt(65) == '1'));
    this.rPedido.setSelected((permissao.charAt(66) == '1'));
    this.rAtualiCadProd.setSelected((permissao.charAt(67) == '1'));
    this.rEntEstoque.setSelected((permissao.charAt(68) == '1'));
    this.rEstProdVend.setSelected((permissao.charAt(69) == '1'));

    this.rProdDef.setSelected((permissao.charAt(71) == '1'));
    this.rTodasComissao.setSelected((permissao.charAt(72) == '1'));
    this.rLoteValidade.setSelected((permissao.charAt(73) == '1'));
    this.rCliente.setSelected((permissao.charAt(74) == '1'));
    this.rCheque.setSelected((permissao.charAt(75) == '1'));
    this.rDRE.setSelected((permissao.charAt(76) == '1'));
    // aMenuAdm and aCadastrarFunc cascade through their listeners, and the following positions
    // then restore each sub-box's stored value.
    this.aMenuAdm.setSelected((permissao.charAt(77) == '1'));
    this.aLicSistema.setSelected((permissao.charAt(78) == '1'));
    this.aDadosEmpresa.setSelected((permissao.charAt(79) == '1'));
    this.aCadastrarFunc.setSelected((permissao.charAt(80) == '1'));
    this.aEditarFunc.setSelected((permissao.charAt(81) == '1'));
    this.aGerarCartaoFunc.setSelected((permissao.charAt(82) == '1'));
    this.aAcessoRestricaoDoSistema.setSelected((permissao.charAt(83) == '1'));
    this.aBancoDado.setSelected((permissao.charAt(84) == '1'));
    this.aCongNFCe.setSelected((permissao.charAt(85) == '1'));
    this.vEditarCadastroProdXX.setSelected((permissao.charAt(86) == '1'));
    this.vAbrirPedidoEdicao.setSelected((permissao.charAt(87) == '1'));
    this.vEmitirCupomFiscal.setSelected((permissao.charAt(88) == '0'));
    this.rAbrirSistemaComp.setSelected((permissao.charAt(89) == '1'));
    // Position 89 selects one of the two exclusive buttons; '0' selects PDV-only, which forces
    // cAbrirPDV on through its listener.
    this.rAbrirApenasPDV.setSelected((permissao.charAt(89) == '0'));
    this.rFluxoCompCartao.setSelected((permissao.charAt(90) == '1'));
    this.cVerComissoesTodosUsuarios.setSelected((permissao.charAt(91) == '1'));
    this.checkBoxSolicitarDados.setSelected((permissao.charAt(92) == '0'));
    this.cbObrigarDados.setSelected((permissao.charAt(93) == '0'));
    this.rComissaoPropria.setSelected((permissao.charAt(94) == '0'));
    this.cbSegundaViaCupom.setSelected((permissao.charAt(95) == '1'));
    this.cbTransfPedEmCupomFiscal.setSelected((permissao.charAt(96) == '1'));
    this.rCreditoLoja.setSelected((permissao.charAt(98) == '1'));
    this.cConcluirDevolucao.setSelected((permissao.charAt(99) == '1'));
    this.vTransferenciaPedidoWelvivio.setSelected((permissao.charAt(100) == '1'));
    this.vRelPedidoWelvivio.setSelected((permissao.charAt(101) == '1'));
    this.vRelClienteFornecedorWelvivio.setSelected((permissao.charAt(102) == '1'));
    this.vRelFechamentoCaixaWelvivio.setSelected((permissao.charAt(103) == '1'));
    this.vRelInventarioWelvivio.setSelected((permissao.charAt(104) == '1'));
    this.vStatusUltimateWelvivio.setSelected((permissao.charAt(105) == '1'));
    this.vExcluirStatusUltimateWelvivio.setSelected((permissao.charAt(106) == '1'));
    // A stored '1' under an unchecked administrative parent loads unchecked here; then cAbrirPDV's
    // enabled state is derived again.
    normalizarPermissoesAdministrativo();
    atualizarModoAberturaPdv();
  }

  /**
   * Reads the template's permission string, the vendor flag from versao and the discount from obs;
   * the surcharge is always shown as zero. Without a record the all-ones string applies with
   * vendor off and zero discount.
   */
  private void carregarPadraoNovoCadastro() {
    this.lbltitulo.setText("Padrão para Novos Cadastros");
    String permissao = "111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
    BigDecimal acrescimoMax = BigDecimal.ZERO;
    BigDecimal descontoMax = BigDecimal.ZERO;
    int vendedorPadrao = 0;
    InfVersaoObjeto obj = this.service.retornarInfVersaoPorId(FuncionarioService.ID_PADRAO_NOVO_CADASTRO);
    if (obj != null) {
      permissao = (obj.getInformacao() != null) ? obj.getInformacao() : "111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
      vendedorPadrao = obj.getVersao();
      if (obj.getObs() != null) {
        // new BigDecimal throws NumberFormatException on an obs that is not plain numeric text,
        // and nothing in this path catches it.
        descontoMax = new BigDecimal(obj.getObs());
      }
    }
    setPermissao(permissao);
    // Forced on after the stored flags; if it was off, its listener re-enables cConcluirDevolucao
    // while permissions are enabled, and cConcluirDevolucao keeps its loaded state.
    this.cEstornoProdutoVendido.setSelected(true);
    atualizarAbaPrincipal(descontoMax, acrescimoMax, vendedorPadrao);
    // Set only after setPermissao and its listeners ran; aplicarProtecaoAdministradorMaster is not
    // called in this mode.
    this.atualizarPadraoPermissao = true;
  }

  /**
   * Null amounts become zero. The discount is divided by 100 before formatting, e.g. 10 becomes
   * 0.1, while the surcharge is already stored as a fraction, so both reach formataPorcentagem as
   * fractions.
   */
  private void atualizarAbaPrincipal(BigDecimal desconto, BigDecimal acrescimo, int statusVendedor) {
    desconto = (desconto != null) ? desconto : BigDecimal.ZERO;
    acrescimo = (acrescimo != null) ? acrescimo : BigDecimal.ZERO;

    this.txDesconto.setText(Valor.formataPorcentagem(desconto.divide(new BigDecimal(100), MathContext.DECIMAL32)));
    this.txFixarAcrescimo.setText(Valor.formataPorcentagem(acrescimo));
    this.vVendedor.setSelected((statusVendedor == 1));
  }

  /**
   * Besides storing the service it loads the margin method: 0 selects cost, 1 sale price, and any
   * other value leaves neither radio selected, which salvar then saves as 0.
   */
  public void recebeService(FuncionarioService service) {
    this.service = service;
    int metodoMargem = service.carregarMetodoMargem();
    this.rMargemSobreCusto.setSelected((metodoMargem == 0));
    this.rMargemSobrePrecoVenda.setSelected((metodoMargem == 1));
  }
}
