package relatorio.mragemcontribuicao.model;

public class CategoriaMar {
}
