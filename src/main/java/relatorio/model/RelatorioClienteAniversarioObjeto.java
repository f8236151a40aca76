package relatorio.model;

public class RelatorioClienteAniversarioObjeto {
}
