/*
 * Holds the operational module's shared session state as public static mutable fields: operator,
 * terminal, business type, cash register opening state, colours and replaceable callbacks, all
 * reachable from anywhere with no synchronisation.
 */
package operacional;

import core.model.TipoRamoAtividade;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.function.Consumer;

import operacional.caixa.model.AberturaDeCaixaStatus;
import operacional.caixa.model.StatusCaixa;

public final class OperacionalContext {

    public static String localInstalacao = "EmpresaModelo";
    /**
     * The operator id is kept twice, as text and as int, and nothing here keeps the two in step.
     */
    public static String idFuncionario = "1";
    public static int idFunc = 1;
    public static String idSistema = "";
    public static String nomeFuncionario = "";
    public static String nomeTerminal = "";
    public static TipoRamoAtividade tipoRamoAtividade = TipoRamoAtividade.OUTRO;
    public static AberturaDeCaixaStatus aberturaDeCaixaStatus = new AberturaDeCaixaStatus(StatusCaixa.ABERTO, "");
    /**
     * Callbacks start as no-op lambdas, so calling one before a screen assigns it does nothing
     * instead of throwing.
     */
    public static Runnable cozinhaCallback = () -> {
    };
    public static Consumer<String> pagamentoPedidoCallback = pedido -> {
    };
    public static Runnable resetVendaRapidaCallback = () -> {
    };
    public static InserirItemCallback inserirItemCallback = (iQtd, iVlruni, iPerdesc, iPeracres, iObs, iEstoque) -> {
    };
    public static InfPedidoCallback infPedidoCallback = (idPedido, prefixo, editar) -> {
    };
    public static Color corDestaque = new Color(0, 51, 153);
    public static Color corInterno = new Color(204, 204, 204);
    public static Color corLetra1 = Color.BLACK;

    private OperacionalContext() {
    }

    public interface InserirItemCallback {

        void inserir(BigDecimal iQtd, BigDecimal iVlruni, BigDecimal iPerdesc, BigDecimal iPeracres, String iObs, BigDecimal iEstoque);
    }

    public interface InfPedidoCallback {

        void setar(int idPedido, String prefixo, boolean editar);
    }
}
