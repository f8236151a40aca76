package operacional.entrega.controller;

import norvotor.ui.util.JanelaAuxiliar;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import operacional.entrega.service.EntregaService;
import operacional.entrega.service.RecebimentoEntregaContext;

/**
 * Coordena a abertura da entrega vinculada a um pedido sem duplicar cadastros.
 */
public class AberturaEntregaPedido {

	private final EntregaService service;

	public AberturaEntregaPedido() {
		this(new EntregaService());
	}

	/**
	 * Lets a caller supply the service instead of creating a new one.
	 */
	AberturaEntregaPedido(EntregaService service) {
		this.service = service;
	}

	/**
	 * Abre a entrega existente do pedido ou inicia o cadastro de uma nova.
	 */
	public void abrir(Stage origem, int idPedido, Runnable aoAtualizar) throws Exception {
		// A null id means the order has no delivery yet, so the registration form opens. Otherwise
		// the notice is shown first, and the existing delivery opens only after it is closed.
		Integer idEntrega = service.buscarEntregaDoPedido(idPedido);
		if (idEntrega != null) {
			avisarEntregaExistente(origem, idPedido);
			abrirDetalhe(origem, idEntrega, aoAtualizar);
		} else {
			abrirCadastro(origem, idPedido, aoAtualizar);
		}
	}

	/** Informa quando a entrega já existe e será reaproveitada. */
	protected void avisarEntregaExistente(Stage origem, int idPedido) {
		Alert aviso = new Alert(Alert.AlertType.INFORMATION);
		aviso.setTitle("Entrega do pedido " + idPedido);
		aviso.setHeaderText("Este pedido já possui uma entrega");
		aviso.setContentText("Ao confirmar, será aberta a entrega na situação atual.");
		for (Node node : aviso.getDialogPane().lookupAll(".label")) {
			if (node instanceof Label label) {
				label.getStyleClass().add("letra-secundaria-h2");
			}
		}
		norvotor.ui.util.JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(aviso, origem);
		// Centering runs on shown, once the dialog has its final size. Example: an origin at x=100
		// and 800 wide with a 400-wide dialog gives x = 100 + (800 - 400) / 2 = 300.
		aviso.setOnShown(evento -> {
			if (origem != null && origem.isShowing()) {
				aviso.setX(origem.getX() + (origem.getWidth() - aviso.getWidth()) / 2d);
				aviso.setY(origem.getY() + (origem.getHeight() - aviso.getHeight()) / 2d);
			}
		});
		aviso.showAndWait();
	}

	/** Abre o detalhe da entrega existente. */
	protected void abrirDetalhe(Stage origem, int idEntrega, Runnable aoAtualizar) throws Exception {
		criarJanelaDetalhe(origem).showFullComEscalaDaOrigem(
			"Entrega " + idEntrega,
			"/fxml/operacional/entrega/detalheEntrega.fxml",
			(DetalheEntregaController controller) -> configurarDetalhe(controller, idEntrega, aoAtualizar));

		// Fecha a janela de origem depois de abrir o detalhe da entrega.
		if (origem != null) {
			origem.close();
		}
	}

	static JanelaAuxiliar criarJanelaDetalhe(Stage origem) {
		// Evita vínculo com a janela anterior, que pode ser fechada após a abertura da entrega.
		return new JanelaAuxiliar(origem) {
			@Override
			protected boolean usarOwner() {
				return false;
			}
		};
	}

	static void configurarDetalhe(DetalheEntregaController controller, int idEntrega, Runnable aoAtualizar) {
		// The receiver is set before configurar, in the same order the delivery list uses.
		controller.configurarRecebedorPedido(RecebimentoEntregaContext.atual());
		controller.configurar(idEntrega, aoAtualizar);
	}

	/** Abre o cadastro da entrega com o pedido informado. */
	protected void abrirCadastro(Stage origem, int idPedido, Runnable aoAtualizar) throws Exception {
		new JanelaAuxiliar(origem).showFullComEscalaDaOrigem(
			"Entrega do pedido " + idPedido,
			"/fxml/operacional/entrega/cadastroEntrega.fxml",
			(CadastroEntregaController controller) -> controller.configurarPedidoInicial(idPedido, aoAtualizar));
	}
}
