package relatorio.model;

public class RelatorioClienteCadastroObjeto {
}
