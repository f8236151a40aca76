package relatorio.model;

public class RelatorioClientePedidoObjeto {
}
