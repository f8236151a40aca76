package relatorio.veiculo.model;

public class RelatorioVeiculoItensDetalhesObjeto {
}
