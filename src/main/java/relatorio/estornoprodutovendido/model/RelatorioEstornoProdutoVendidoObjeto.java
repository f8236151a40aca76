package relatorio.estornoprodutovendido.model;

public class RelatorioEstornoProdutoVendidoObjeto {
}
