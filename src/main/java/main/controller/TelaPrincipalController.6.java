package main.controller;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;
import core.permissao.Permissao;
import financeiro.conciliacao.api.ConfiguracaoBancariaController;
import java.util.Objects;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.stage.Stage;
import main.assistente.FabricaAssistenteLocal;
import main.relatorio.ConsultasRelatorioLocal;
import main.service.JanelaAuxiliarPrincipal;
import relatorio.creditoloja.model.RelatorioCreditoLojaSaldo;
import relatorio.faturamento.model.PeriodoFaturamento;

/**
 * Main-screen controller: each action opens one screen through janelaAuxiliar, and any exception
 * from opening it is caught and shown as an alert rather than passed on. Since the calls sit
 * inside try, even a missing janelaAuxiliar ends in an alert, not a crash.
 */
public class TelaPrincipalController {

	private Stage stage;

	private JanelaAuxiliarPrincipal janelaAuxiliar;

	/**
	 * Any failure gives a fixed message, and the exception's own text is dropped.
	 */
	private void abrirConexaoBancariaApi() {
		try {
			ConfiguracaoBancariaController.abrir(stage);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Conexão bancária",
					"Não foi possível abrir a configuração da conexão bancária.");
		}
	}

	private void abrirDeOlhoIBPT() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Definir Token ",
					"/fxml/administrativo/pluginApi/definirToken.fxml",
					null);
		} catch (Exception e) {
			// Shows e.getMessage(), which Java leaves null for exceptions created without a
			// message.
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Flips a static, process-wide flag, so every reader of Permissao.NFCeContigencia sees the
	 * change at once. Turning it on needs confirmation; turning it off is immediate. Nothing here
	 * stores the flag.
	 */
	private void abrirContigencia() {
		if (!Permissao.NFCeContigencia) {
			boolean go = Alerta.confirmar(stage,
					"Ao ativar a contingência,\n" +
							"todas as NFC-e emitidas serão geradas em contingência até que o sistema seja reiniciado.\n"
							+
							"Esta função deve ser utilizada somente se a SEFAZ estiver apresentando instabilidade.\n" +
							"Deseja continuar?");
			if (go) {
				// Set only after the user confirms; cancelling leaves contingency off.
				Permissao.NFCeContigencia = true;
				Alerta.mostrarInfo(stage, "Contingência da NFC-e ativa");
			}
		} else {
			Permissao.NFCeContigencia = false;
			Alerta.mostrarInfo(stage, "Contingência da NFC-e desativada");
		}
	}

	private void abrirConfiguracao() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Configuração NFCe",
					"/fxml/administrativo/configuracaoNFCe/configuracao.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirNFCe() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Configuração NFCe",
					"/fxml/administrativo/configuracaoNFCe/contigencia.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirIMportaProduto() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Atualizar Dados através Excel Produto",
					"/fxml/administrativo/importaDados/importaProduto.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirImportaContasPagaar() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Atualizar Dados através Excel Função Contas a Pagar",
					"/fxml/administrativo/importaDados/importaContasPagar.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirImportaFornecedor() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Atualizar Dados através Excel Fornecedor",
					"/fxml/administrativo/importaDados/importaFornecedor.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirImporttCLientePJ() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Atualizar Dados através Excel Cliente pj ",
					"/fxml/administrativo/importaDados/importaPj.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirImportaCLientePF() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Atualizar Dados através Excel Pessoa Fisica",
					"/fxml/administrativo/importaDados/importaPf.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirFuncionario() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Funcionario",
					"/fxml/administrativo/funcionario/funcionarioadm.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirDadosEmpresa() {
		try {
			janelaAuxiliar.showComPerfilTelaPrincipal("Dados da empresa",
					"/fxml/administrativo/dadosempresa/dadosempresaadm.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Delegates the free-plan check to janelaAuxiliar. It is outside any try, so exceptions from
	 * it reach the caller.
	 */
	private boolean podeAbrirNaVersaoFree(String recurso) {
		return janelaAuxiliar.podeAbrirNaVersaoFree(recurso);
	}

	private void chamaInflicenca() {
		try {
			janelaAuxiliar.showComPerfilTelaPrincipal("Licença do sistema",
					"/fxml/administrativo/licencasistema/admlicenca.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}

	}

	private void chamaVisualizarBoleto() {
		try {
			janelaAuxiliar.showComPerfilTelaPrincipal("Boletos Da Licença do sistema",
					"/fxml/administrativo/boletoslicensasistema/boletolicensa.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	@FXML
	private void abrirDRE() {
		// Both the general report permission and the DRE-specific one are required. Missing either
		// one returns before any window is created.
		if (!Permissao.isPermRelatorio() || !Permissao.isPermRelDRE()) {
			Alerta.mostrarAlerta(stage, "Acesso à DRE bloqueado pelo administrador.");
			return;
		}
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("DRE gerencial",
					"/fxml/relatorio/dre/dre.fxml",
					null);
		} catch (Exception e) {
			// A fixed message replaces the exception text, as in the bank connection action.
			Alerta.mostrarAlerta(stage, "Não foi possível abrir a DRE.");
		}
	}

	/**
	 * Neither branch opens a screen; both only inform the user. The Alert gets no owner, and
	 * showAndWait blocks until it is closed.
	 */
	private void abrirPIXtela() {
		if (!Permissao.isPixNaTela()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setTitle("Aviso");
			alert.setHeaderText(null);
			alert.setContentText("A função PIX na tela não está habilitada em seu sistema");
			alert.showAndWait();
		} else {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("Informação");
			alert.setHeaderText(null);
			alert.setContentText("Relatório em desenvolvimento");
			alert.showAndWait();
		}
	}

	private void chamaCartaoCompensacao() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Fluxo Compensação de cartão",
					"/fxml/relatorio/fluxorecebimentocartao/fluxocartao.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirTranferenciaBancaria() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Banco",
					"/fxml/relatorio/trasnferenciabancaria/banco.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}
	
	private void chamaRelatorioAniversariantes() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Relatório cliente aniversario",
					"/fxml/relatorio/cliente/clienteaniversario.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}
	
	private void abrirCadastroCLFa() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Relatório cadastro",
					"/fxml/relatorio/cliente/cadastro.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}
	
	private void abrirVendaPClientePedido() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Relatório Cliente Pedido",
					"/fxml/relatorio/cliente/clientepedido.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}
	private void abrirVendaPCliente() {
		if (!Permissao.isPermRelatorio() && !isTelaBloqueadaPlanoFree(
				"/fxml/relatorio/vendaporclienteitem.fxml")) {
			Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
			return;
		}

		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Relatório Cliente Item",
					"/fxml/relatorio/vendaporclienteitem.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * The showFull variant takes no controller callback.
	 */
	private void chamaLoteAnalise() {
		try {
			janelaAuxiliar.showFull("Analise Lote Validade", "/fxml/relatorio/lotesvalidade/analiselotes.fxml");
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirComissoes() {
		try {
			janelaAuxiliar.showFullComEscalaDaOrigem("Relatório Comissões",
					"/fxml/relatorio/comissoes/comissaorel.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void chamaRelatorioDefeituoso() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Produto Defeituoso",
					"/fxml/relatorio/produtodefeituoso/produtodefeituosorell.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void chamaRelatorioEstornoVendido() {
		try {
			janelaAuxiliar.showFullComEscalaDaOrigem("Relatório Estorno Produto Vendido",
					"/fxml/relatorio/estornoprodutovendido/estornoproduto.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirAssistenteIA() {
		// Gated only on the general report permission; no assistant-specific permission is
		// checked.
		if (!Permissao.isPermRelatorio()) {
			Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
			return;
		}

		try {
			// The callback receives the loaded controller, so FabricaAssistenteLocal configures it
			// before the window is used.
			janelaAuxiliar.showFullComPerfilTelaPrincipal(
					"Assistente ALRA",
					"/fxml/main/assistenteIA.fxml",
					controller -> FabricaAssistenteLocal.configurar(controller));
		} catch (Exception e) {
			// As with the DRE, the failure reason is not shown to the user.
			Alerta.mostrarAlerta(stage, "Não foi possível abrir o assistente IA.");
		}
	}

	private void abrirRelatorioCreditoLoja() {
		// Same two-level check as the DRE: general report permission plus the store-credit one.
		if (!Permissao.isPermRelatorio() || !Permissao.isPermRelCreditoLoja()) {
			Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
			return;
		}

		// The order in the callback matters. The query and the extract opener must be set before
		// carregarSaldos, or loading runs without them.
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal(
					"Relatório de crédito da loja",
					"/fxml/relatorio/creditoloja/creditoLoja.fxml",
					controller -> {
						controller.configurarConsultaSaldos(ConsultasRelatorioLocal.creditoLoja());
						controller.configurarAberturaExtrato(this::abrirExtratoCreditoCliente);
						controller.carregarSaldos();
					});
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Opened from the credit report window, so both the window and any error alert use that owner,
	 * not the main stage.
	 */
	private void abrirExtratoCreditoCliente(Stage owner, RelatorioCreditoLojaSaldo cliente) {
		try {
			new JanelaAuxiliar(owner).show(
					"Crédito da loja - " + cliente.cliente(),
					"/fxml/cadastro/cliente/creditoLoja.fxml",
					controller -> {
						// A non-null PF id takes precedence. Otherwise the PJ id is passed as it
						// is, even if it is also null.
						if (cliente.idClientePf() != null) {
							controller.carregarClientePf(cliente.idClientePf(), cliente.cliente());
						} else {
							controller.carregarClientePj(cliente.idClientePj(), cliente.cliente());
						}
					});
		} catch (Exception e) {
			Alerta.mostrarAlerta(owner, e.getMessage());
		}
	}

	private void abrirEntradaDeEstoque() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Entrada estoque",
					"/fxml/relatorio/obdevia/entradaestoquerell.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirAtualizacaoCADproduto() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Atualização no Cadastro",
					"/fxml/relatorio/atualizacaocadastro/atualizacaoproduto.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirPedidos() {
		try {
			janelaAuxiliar.showFullComEscalaDaOrigem("Pedido",
					"/fxml/relatorio/pedidorel/pedidosPainel.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirInventarioAnual() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Inventário Anual",
					"/fxml/relatorio/inventariorelatorio/inventarioAnual.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirInventario() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Inventario",
					"/fxml/relatorio/inventariorelatorio/inventariorell.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirFechamentoDeCaixa() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Relatório Fechamento Caixa",
					"/fxml/relatorio/fechamentocaixa/fechamentocxrelatorio.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void chamaRelatorioVeiculo() {
		try {
			janelaAuxiliar.showFullComEscalaDaOrigem("Relatório Veiculo",
					"/fxml/relatorio/veiculo/veiculos-painel.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void chamarRelatorioFatItens() {
		try {
			janelaAuxiliar.showFullComEscalaDaOrigem("Relatório Margem de Contribuição",
					"/fxml/relatorio/margemcontr/margem-painel.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Shares faturamentodia.fxml with abrirFaturamentoDia. Only the period set in the callback,
	 * MES here and DIA there, tells the two screens apart.
	 */
	private void abrirFaturamentoMes() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Faturamento por Mês",
					"/fxml/relatorio/faturamento/faturamentodia.fxml",
					c -> c.setPeriodoFaturamento(PeriodoFaturamento.MES));
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirFaturamentoDia() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Faturamento por Dia",
					"/fxml/relatorio/faturamento/faturamentodia.fxml",
					c -> c.setPeriodoFaturamento(PeriodoFaturamento.DIA));
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

}
