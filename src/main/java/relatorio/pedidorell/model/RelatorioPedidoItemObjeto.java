package relatorio.pedidorell.model;

public class RelatorioPedidoItemObjeto {
}
