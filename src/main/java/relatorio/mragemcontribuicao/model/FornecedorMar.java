package relatorio.mragemcontribuicao.model;

public class FornecedorMar {
}
