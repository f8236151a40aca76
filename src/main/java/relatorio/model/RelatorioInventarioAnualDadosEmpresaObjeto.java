package relatorio.model;

public class RelatorioInventarioAnualDadosEmpresaObjeto {
}
