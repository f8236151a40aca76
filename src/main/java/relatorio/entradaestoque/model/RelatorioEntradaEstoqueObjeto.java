package relatorio.entradaestoque.model;

public class RelatorioEntradaEstoqueObjeto {
}
