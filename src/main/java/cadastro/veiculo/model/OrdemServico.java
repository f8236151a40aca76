package cadastro.veiculo.model;

public class OrdemServico {
}
