package cadastro.veiculo.model;

public class Veiculo {
}
