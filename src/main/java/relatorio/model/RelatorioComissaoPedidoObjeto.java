package relatorio.model;

public class RelatorioComissaoPedidoObjeto {
}
